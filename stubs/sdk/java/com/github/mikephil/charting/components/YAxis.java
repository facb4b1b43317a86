/* Stand-in for the chart SDK (MPAndroidChart 2.x API), not served by any registry: only the members the app calls. */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public class YAxis {
    private boolean enabled = true, startAtZero = true;
    private Float min, max;
    private YAxisValueFormatter valueFormatter;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
    public void setStartAtZero(boolean startAtZero) { this.startAtZero = startAtZero; }
    public void setAxisMinValue(float min) { this.min = min; }
    public void setAxisMaxValue(float max) { this.max = max; }
    public void setValueFormatter(YAxisValueFormatter valueFormatter) { this.valueFormatter = valueFormatter; }
    public void setDrawLimitLinesBehindData(boolean behind) { }
    public void removeAllLimitLines() { }
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) { }

    /** The lowest value shown: the set minimum, else zero or the data's own minimum. */
    public float getAxisMinimum(float dataMin) { return min != null ? min : startAtZero ? Math.min(0f, dataMin) : dataMin; }
    public float getAxisMaximum(float dataMax) { return max != null ? max : dataMax; }
    public String getFormattedLabel(float value) { return valueFormatter != null ? valueFormatter.getFormattedValue(value, this) : String.valueOf(value); }
}
