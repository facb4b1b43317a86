/*
 * Builds the cash-movements tab of the financial report from the static data on
 * RapportoFinanziarioActivity. Each movement is listed through RFMovimentiCassaAdapter and plotted
 * as one bar of its value, labelled by its operation. A report filtered by room or by waiter gets
 * no chart or list: the llMovimentiCassa layout is shown and the shared movement list is emptied.
 * The static itemRapporto, dalPeriodo and alPeriodo must be filled before this view is created.
 */
package it.brasabex.mobipos.fragments.rapfinanziario;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.RapportoFinanziarioActivity;
import it.brasabex.mobipos.adapters.rapfinanziario.MyYAxisValueFormatter;
import it.brasabex.mobipos.adapters.rapfinanziario.RFMovimentiCassaAdapter;
import it.brasabex.mobipos.models.MovimentiCassa;

import java.util.ArrayList;

/**
 * Tab Movimenti di cassa
 */
public class RFTabMovimentiCassa extends Fragment {
    /**
     * Bar values, one per movement and index-aligned with xValues. Both lists stay null until a
     * non-null movement list has been read.
     */
    private ArrayList<BarEntry> yValues;
    /**
     * Operation names used as bar labels, in the same order as the entries.
     */
    private ArrayList<String> xValues;

    /**
     * Create instance fragment
     *
     */
    public RFTabMovimentiCassa() {
        // Empty constructor for fragment manager to recreate fragment
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rftab_mov_cassa, container, false);

        LinearLayout llSelectDaily = view.findViewById(R.id.llMovimentiCassa);
        // Hidden unless the filter check below holds.
        llSelectDaily.setVisibility(View.GONE);

        // Any non-zero room id triggers this, including a negative one, while the waiter id must
        // be positive.
        if (RapportoFinanziarioActivity.filterRapportoFinanziario.getIdSala() != 0
                || RapportoFinanziarioActivity.filterRapportoFinanziario.getIdCameriere() > 0) {
            // Empties the list held on the shared report object, so other readers of
            // getMovimentiCassa() see no movements afterwards.
            RapportoFinanziarioActivity.itemRapporto.getMovimentiCassa().clear();
            llSelectDaily.setVisibility(View.VISIBLE);
            return view;
        }

        // Both bounds start at 0 and only move outward, so zero is always inside the plotted
        // range.
        float min = (float) 0.0;
        float max = (float) 0.0;

        ListView movimentiCassa = view.findViewById(R.id.listViewMovimentiCassa);
        BarChart chart = view.findViewById(R.id.chart);
        BarData data;
        int i = 0;
        if (RapportoFinanziarioActivity.itemRapporto.getMovimentiCassa() != null) {
            RFMovimentiCassaAdapter mAdapter = new RFMovimentiCassaAdapter(getActivity(), RapportoFinanziarioActivity.itemRapporto.getMovimentiCassa());
            movimentiCassa.setAdapter(mAdapter);
            xValues = new ArrayList<>();
            yValues = new ArrayList<>();
            // Each movement adds one label and one entry indexed by its position. Values 50 and
            // -20 give entries (50, 0) and (-20, 1), with min -20 and max 50.
            for (MovimentiCassa x : RapportoFinanziarioActivity.itemRapporto.getMovimentiCassa()) {
                if (x.getValore() < min)
                    min = (float) x.getValore();
                if (x.getValore() > max)
                    max = (float) x.getValore();
                xValues.add(x.getOperazione());
                yValues.add(new BarEntry((float) x.getValore(), i++));
            }
        }
        // When the movement list was null, no chart data is set and the chart keeps its layout
        // visibility.
        if (xValues != null && yValues != null) {
            BarDataSet barDataSet;
            // A single-day report names one date in the legend; a range joins both dates with the
            // rf37 string.
            if (RapportoFinanziarioActivity.dalPeriodo.equalsIgnoreCase(RapportoFinanziarioActivity.alPeriodo))
                barDataSet = new BarDataSet(yValues, getString(R.string.movCassa) + " " + RapportoFinanziarioActivity.dalPeriodo);
            else
                barDataSet = new BarDataSet(yValues, getString(R.string.movCassa) + " " + RapportoFinanziarioActivity.dalPeriodo + getResources().getString(R.string.rf37) + RapportoFinanziarioActivity.alPeriodo);

            barDataSet.setColor(getResources().getColor(R.color.colorPrimary, getContext().getTheme()));
            barDataSet.setValueTextSize(10f);
            barDataSet.setBarSpacePercent(15f);

            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(barDataSet);
            data = new BarData(xValues, dataSets);

            data.setValueTextSize(14f);

            // The scale, formatter and dashed grid go on the left axis, and the right axis is
            // switched off.
            YAxis rightAxis = chart.getAxisLeft();
            rightAxis.removeAllLimitLines();
            rightAxis.setValueFormatter(new MyYAxisValueFormatter());
            rightAxis.setStartAtZero(false);
            rightAxis.enableGridDashedLine(10f, 10f, 0f);
            rightAxis.setDrawLimitLinesBehindData(true);

            YAxis leftAxis = chart.getAxisRight();
            leftAxis.setEnabled(false);

            // animate calls invalidate()...
            chart.animateX(1000, Easing.EasingOption.EaseInBounce);

            Legend legend = chart.getLegend();
            legend.setForm(Legend.LegendForm.LINE);
            // Puts the axis top 15 percent above the largest value, for example 50 becomes 57.5.
            // When every value is negative, max stays 0 and so does the top.
            rightAxis.setAxisMaxValue(max + ((max / 100) * 15));
            // Because min cannot exceed 0, the floor is always min: zero, or the lowest negative
            // movement.
            if (min > 0)
                rightAxis.setAxisMinValue(0);
            else
                rightAxis.setAxisMinValue(min);

            chart.setData(data);
            chart.setDescription("");
            chart.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
