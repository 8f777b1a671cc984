package br.com.welvoria.expertelectronics.expert;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Labels the gain axis of the channel EQ chart in whole decibels, e.g. "-6 dB".
 */
public class MyYAxisValueFormatter extends ValueFormatter {

    @Override
    public String getFormattedValue(float value) {
        return Math.round(value) + " dB";
    }
}
