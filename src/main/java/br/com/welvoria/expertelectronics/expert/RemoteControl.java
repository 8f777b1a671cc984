package br.com.welvoria.expertelectronics.expert;

/**
 * Opened from the menu's RemoteControl button. It shows the device in its top bar.
 */
public class RemoteControl extends DeviceScreen {

    @Override
    int layout() {
        return R.layout.activity_remote_control;
    }
}
