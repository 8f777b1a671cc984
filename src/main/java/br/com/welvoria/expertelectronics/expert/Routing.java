package br.com.welvoria.expertelectronics.expert;

/**
 * Opened from the menu's Routing button. It shows the device in its top bar.
 */
public class Routing extends DeviceScreen {

    @Override
    int layout() {
        return R.layout.activity_routing;
    }
}
