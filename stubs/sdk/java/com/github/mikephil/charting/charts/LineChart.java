/* Stand-in for the chart SDK (MPAndroidChart 2.x API), not served by any registry: only the members the app calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;

public class LineChart extends Chart<LineData> {
    public LineChart(Context context) { super(context); }
    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected void drawEntry(Canvas canvas, Entry entry, Entry previous, float slot, float y, float min, float range) {
        // The circle radius of 4 and the stroke of 3 are fixed here, whereas MPAndroidChart takes
        // the circle size and line width from each data set.
        float x = entry.getXIndex() * slot + slot / 2;
        canvas.drawCircle(x, y, 4f, paint);
        if (previous != null) {
            float px = previous.getXIndex() * slot + slot / 2;
            float py = getHeight() - (previous.getVal() - min) / range * getHeight();
            paint.setStrokeWidth(3f);
            canvas.drawLine(px, py, x, y, paint);
        }
    }
}
