/* Stand-in for MPAndroidChart (not served by the registry here): a vertical axis. */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public boolean granularityEnabled = false;

    public void setGranularityEnabled(boolean enabled) {
        granularityEnabled = enabled;
    }
}
