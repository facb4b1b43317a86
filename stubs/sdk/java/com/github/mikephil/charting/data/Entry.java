/* Stand-in for the chart SDK (MPAndroidChart 2.x API), not served by any registry: only the members the app calls. */
package com.github.mikephil.charting.data;

public class Entry {
    private final float val;
    private final int xIndex;

    public Entry(float val, int xIndex) { this.val = val; this.xIndex = xIndex; }
    public float getVal() { return val; }
    public int getXIndex() { return xIndex; }
}
