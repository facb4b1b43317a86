/* Stand-in for the chart SDK (MPAndroidChart 2.x API), not served by any registry: only the members the app calls. */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> {
    private final List<T> entries;
    private final String label;
    private int color = 0xFF1E88E5;
    private float valueTextSize = 10f;

    public DataSet(List<T> entries, String label) { this.entries = entries != null ? entries : new ArrayList<>(); this.label = label; }
    public List<T> getYVals() { return entries; }
    public String getLabel() { return label; }
    public void setColor(int color) { this.color = color; }
    public int getColor() { return color; }
    public void setValueTextSize(float size) { this.valueTextSize = size; }
    public float getValueTextSize() { return valueTextSize; }
}
