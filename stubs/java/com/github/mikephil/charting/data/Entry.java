package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's Entry (MPAndroidChart is not served under any name that fits its 3.0
 * API): one point of a line, with an optional attached object.
 */
public class Entry {

    private final float x;
    private final float y;
    private final Object data;

    public Entry(float x, float y, Object data) {
        this.x = x;
        this.y = y;
        this.data = data;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public Object getData() {
        return data;
    }
}
