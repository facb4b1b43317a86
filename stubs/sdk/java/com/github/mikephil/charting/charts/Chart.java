/* Stand-in for the chart SDK (MPAndroidChart 2.x API), not served by any registry: only the members the app calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import java.util.List;

/** A View that draws the bars or the line of the data it is given, scaled to the left axis. */
public abstract class Chart<T extends ChartData> extends View {
    protected T data;
    private String description = "";
    private final Legend legend = new Legend();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) { super(context); }
    public Chart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setData(T data) { this.data = data; invalidate(); }
    public T getData() { return data; }
    /**
     * The description is stored but onDraw never draws it, whereas MPAndroidChart draws it on the
     * chart.
     */
    public void setDescription(String description) { this.description = description; }
    public String getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    /**
     * Both animate calls only redraw at once here and ignore the duration and easing, unlike
     * MPAndroidChart, which animates over the given time.
     */
    public void animateX(int durationMillis, Easing.EasingOption option) { invalidate(); }
    public void animateY(int durationMillis, Easing.EasingOption option) { invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this stub draws nothing, whereas MPAndroidChart draws its no-data text.
        if (data == null || data.getXVals().isEmpty()) return;
        float dataMin = 0f, dataMax = 0f;
        for (List<? extends Entry> set : data.getEntrySets())
            for (Entry e : set) { dataMin = Math.min(dataMin, e.getVal()); dataMax = Math.max(dataMax, e.getVal()); }
        float min = axisLeft.getAxisMinimum(dataMin), max = axisLeft.getAxisMaximum(dataMax);
        float range = max - min == 0 ? 1f : max - min;
        float slot = (float) getWidth() / data.getXVals().size();
        for (int s = 0; s < data.getEntrySets().size(); s++) {
            paint.setColor(data.getColor(s));
            List<? extends Entry> set = data.getEntrySets().get(s);
            for (int i = 0; i < set.size(); i++) {
                Entry e = set.get(i);
                float y = getHeight() - (e.getVal() - min) / range * getHeight();
                drawEntry(canvas, e, i > 0 ? set.get(i - 1) : null, slot, y, min, range);
            }
        }
    }

    /** Draws one entry at height y; previous is the entry before it in its set. */
    protected abstract void drawEntry(Canvas canvas, Entry entry, Entry previous, float slot, float y, float min, float range);
}
