/*
 * Stand-in for MPAndroidChart (not served by the registry here): only the members that EQCH and
 * EQIN call, written from those callers. Turns an axis value into its label.
 */
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {
    public abstract String getFormattedValue(float value);
}
