package br.com.welvoria.expertelectronics.expert;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the highest and lowest voltage that the menu and the limiter have recorded under the
 * "Voltage" preferences, or says that none is recorded yet.
 */
public class Monitor extends DeviceScreen {

    @Override
    int layout() {
        return R.layout.activity_monitor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences(MainActivity.PREFS, MODE_PRIVATE);
        TextView maxText = findViewById(R.id.MonitorMaxText);
        TextView minText = findViewById(R.id.MonitorMinText);
        if (prefs.contains("MaxVoltage") || prefs.contains("MinVoltage")) {
            maxText.setText("MAX " + prefs.getFloat("MaxVoltage", 0f) + "v");
            minText.setText("MIN " + prefs.getFloat("MinVoltage", 0f) + "v");
        } else {
            maxText.setText(R.string.no_record);
        }
    }
}
