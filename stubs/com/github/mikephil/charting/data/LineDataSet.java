/*
 * Stand-in for MPAndroidChart (not served by the registry here): the entries of one line and how
 * the chart draws them (line and fill colours, circles, values, curve mode).
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {
    public enum Mode { LINEAR, HORIZONTAL_BEZIER }

    private final List<Entry> entries;
    public final String label;
    public int color = Color.CYAN;
    public int circleColor = Color.CYAN;
    public int fillColor = Color.CYAN;
    public int valueTextColor = Color.BLACK;
    public float valueTextSize = 10f;
    public float circleRadius = 4f;
    public float circleHoleRadius = 2f;
    public float cubicIntensity = 0.2f;
    public boolean drawFilled = false;
    public boolean drawValues = true;
    public Mode mode = Mode.LINEAR;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public int getEntryIndex(Entry entry) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i) == entry) return i;
        }
        return -1;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    public void setCircleHoleRadius(float radius) {
        circleHoleRadius = radius;
    }

    /**
     * Stores any value as given, while MPAndroidChart clamps the intensity to between 0.05 and 1.
     */
    public void setCubicIntensity(float intensity) {
        cubicIntensity = intensity;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * In this stub HORIZONTAL_BEZIER also counts as cubic, while MPAndroidChart returns true only
     * for CUBIC_BEZIER.
     */
    public boolean isDrawCubicEnabled() {
        return mode != Mode.LINEAR;
    }
}
