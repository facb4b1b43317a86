/* Stand-in for the chart SDK (MPAndroidChart 2.x API), not served by any registry: only the members the app calls. */
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {
    private boolean drawFilled;

    public LineDataSet(List<Entry> yVals, String label) { super(yVals, label); }
    public void setDrawFilled(boolean filled) { this.drawFilled = filled; }
    public boolean isDrawFilledEnabled() { return drawFilled; }
}
