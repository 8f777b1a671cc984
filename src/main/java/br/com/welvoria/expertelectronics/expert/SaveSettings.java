package br.com.welvoria.expertelectronics.expert;

/**
 * Opened from the menu's SaveSettings button. It shows the device in its top bar.
 */
public class SaveSettings extends DeviceScreen {

    @Override
    int layout() {
        return R.layout.activity_save_settings;
    }
}
