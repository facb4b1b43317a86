/* Stand-in for the chart SDK (MPAndroidChart 2.x API), not served by any registry: only the members the app calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.Entry;

public class BarChart extends Chart<BarData> {
    public BarChart(Context context) { super(context); }
    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected void drawEntry(Canvas canvas, Entry entry, Entry previous, float slot, float y, float min, float range) {
        float space = slot * data.getDataSets().get(0).getBarSpacePercent() / 200f;
        float left = entry.getXIndex() * slot + space;
        canvas.drawRect(left, y, left + slot - 2 * space, getHeight() - (0 - min) / range * getHeight(), paint);
    }
}
