package br.com.welvoria.expertelectronics.expert;

/**
 * Opened from the menu's Phase button. It shows the device in its top bar.
 */
public class Phase extends DeviceScreen {

    @Override
    int layout() {
        return R.layout.activity_phase;
    }
}
