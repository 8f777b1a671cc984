package br.com.welvoria.expertelectronics.expert;

/**
 * Opened from the menu's PhaseEQ button. It shows the device in its top bar.
 */
public class PhaseEQ extends DeviceScreen {

    @Override
    int layout() {
        return R.layout.activity_phase_eq;
    }
}
