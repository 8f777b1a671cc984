package br.com.welvoria.expertelectronics.expert;

/**
 * Opened from the menu's Gain button. It shows the device in its top bar.
 */
public class Gain extends DeviceScreen {

    @Override
    int layout() {
        return R.layout.activity_gain;
    }
}
