/*
 * Stand-in for MPAndroidChart (not served by the registry here): the horizontal axis. Its labels
 * are drawn at the bottom, one every granularity step.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM }

    public XAxisPosition position = XAxisPosition.TOP;
    public float spaceMin = 0f;
    public float spaceMax = 0f;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void setSpaceMin(float space) {
        spaceMin = space;
    }

    public void setSpaceMax(float space) {
        spaceMax = space;
    }
}
