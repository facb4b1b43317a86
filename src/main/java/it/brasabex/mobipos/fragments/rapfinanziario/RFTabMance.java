/*
 * Builds the tips tab of the financial report from the static data on RapportoFinanziarioActivity.
 * Each tip row is listed through RFVenManceAdapter and plotted as one bar of its total. When the
 * report filter names a waiter, no chart or list is built: the llMovMance layout is shown instead
 * and the shared tip list is emptied. The static itemRapporto, dalPeriodo and alPeriodo are read
 * directly, so they must be filled before this view is created.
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
import it.brasabex.mobipos.adapters.rapfinanziario.RFVenManceAdapter;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFVenditaMance;

import java.util.ArrayList;

/**
 * Tab Mance
 */
public class RFTabMance extends Fragment {
    /**
     * Bar values, one per tip row and index-aligned with xValues. Both lists stay null until a
     * non-null tip list has been read.
     */
    private ArrayList<BarEntry> yValues;
    /**
     * Bar labels taken from each row's description. Position k labels the bar whose entry index is
     * k.
     */
    private ArrayList<String> xValues;

    /**
     * Create instance fragment
     *
     */
    public RFTabMance() {
        // Empty constructor for fragment manager to recreate fragment
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rftab_mance, container, false);

        LinearLayout llSelectDaily = view.findViewById(R.id.llMovMance);
        // Hidden by default; only the waiter-filtered case below shows it.
        llSelectDaily.setVisibility(View.GONE);
        if (RapportoFinanziarioActivity.filterRapportoFinanziario.getIdCameriere() > 0) {
            llSelectDaily.setVisibility(View.VISIBLE);
            // Clears the list on the shared report object itself, so any later reader of
            // getVenditaMance() sees it empty.
            RapportoFinanziarioActivity.itemRapporto.getVenditaMance().clear();
            return view;
        }

        // min only moves below 0 and max only above 0, so the axis range always includes zero.
        float min = (float) 0.0;
        float max = (float) 0.0;

        ListView mance = view.findViewById(R.id.listViewMovimentiCassa);
        BarChart chart = view.findViewById(R.id.chart);
        BarData data;
        int i = 0;
        if (RapportoFinanziarioActivity.itemRapporto.getVenditaMance() != null) {
            RFVenManceAdapter mAdapter = new RFVenManceAdapter(getActivity(), RapportoFinanziarioActivity.itemRapporto.getVenditaMance());
            mance.setAdapter(mAdapter);
            xValues = new ArrayList<>();
            yValues = new ArrayList<>();
            // Each row adds one label and one entry whose x index is its position. For totals 12.5
            // and -3 the entries are (12.5, 0) and (-3, 1), leaving min at -3 and max at 12.5.
            for (ItemRFVenditaMance x : RapportoFinanziarioActivity.itemRapporto.getVenditaMance()) {
                if (x.getTotale() < min)
                    min = (float) x.getTotale();
                if (x.getTotale() > max)
                    max = (float) x.getTotale();
                xValues.add(x.getDescrizione());
                yValues.add(new BarEntry((float) x.getTotale(), i++));
            }
        }
        // When the tip list was null, no chart data is set and the chart keeps its layout
        // visibility.
        if (xValues != null && yValues != null) {
            BarDataSet barDataSet;
            // With equal start and end periods the legend shows the tips label and one date;
            // otherwise both dates are joined by the rf37 string.
            if (RapportoFinanziarioActivity.dalPeriodo.equalsIgnoreCase(RapportoFinanziarioActivity.alPeriodo))
                barDataSet = new BarDataSet(yValues, getString(R.string.mance) + " " + RapportoFinanziarioActivity.dalPeriodo);
            else
                barDataSet = new BarDataSet(yValues, getString(R.string.mance) + " " + RapportoFinanziarioActivity.dalPeriodo + getResources().getString(R.string.rf37) + RapportoFinanziarioActivity.alPeriodo);

            barDataSet.setColor(getResources().getColor(R.color.colorPrimary, getContext().getTheme()));
            barDataSet.setValueTextSize(10f);
            barDataSet.setBarSpacePercent(15f);

            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(barDataSet);
            data = new BarData(xValues, dataSets);

            data.setValueTextSize(14f);

            // The left axis carries the scale and value formatter; the right axis is disabled
            // below.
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
            // Adds 15 percent headroom above the largest total, so a max of 200 gives an axis top
            // of 230. With no positive totals, max and the top both stay 0.
            rightAxis.setAxisMaxValue(max + ((max / 100) * 15));
            // min is never above 0 here, so the floor is min: 0 without negative totals, otherwise
            // the most negative one.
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
