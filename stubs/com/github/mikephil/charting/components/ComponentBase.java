/*
 * Stand-in for MPAndroidChart (not served by the registry here): a part of the chart that can be
 * switched off.
 */
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
