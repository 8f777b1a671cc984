package br.com.welvoria.expertelectronics.expert;

/**
 * Opened from the menu's Crossover button. It shows the device in its top bar.
 */
public class Crossover extends DeviceScreen {

    @Override
    int layout() {
        return R.layout.activity_crossover;
    }
}
