package br.com.welvoria.expertelectronics.expert;

/**
 * Opened from the menu's Analyzer button. It shows the device in its top bar.
 */
public class AnalyzerActivity extends DeviceScreen {

    @Override
    int layout() {
        return R.layout.activity_analyzer;
    }
}
