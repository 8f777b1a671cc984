/*
 * Stand-in for MPAndroidChart (not served by the registry here): one point of a data set. Two
 * entries are equal only when they are the same object, as the callers compare them.
 */
package com.github.mikephil.charting.data;

public class Entry {
    private float x;
    private float y;

    public Entry() {
    }

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }
}
