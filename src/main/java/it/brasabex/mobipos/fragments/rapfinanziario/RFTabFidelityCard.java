/*
 * Fills the fidelity card tab, but only when the report filter's getIdCameriere() is 0 or less. In
 * that case it hides llNascondiFidelity, binds getItemRFFidelityCard() to a ListView through
 * RFFidelityCardAdapter, and draws one bar per card from getTotale(), labelled by
 * getFidelityCard(). The chart starts INVISIBLE and is shown only once its data is set, so with a
 * positive getIdCameriere() or a null list it stays hidden. With a positive id, llNascondiFidelity
 * also keeps whatever visibility the layout gives it.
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
import it.brasabex.mobipos.adapters.rapfinanziario.RFFidelityCardAdapter;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFFidelityCard;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class RFTabFidelityCard extends Fragment {

    /**
     * Running extremes of card totals, starting at 0, so min never exceeds 0 and max never falls
     * below 0. They are not reset between view creations on the same instance.
     */
    private float min = 0f;
    private float max = 0f;
    /**
     * The view and series fields are assigned only in onCreateView.
     */
    private BarChart chart;
    private ArrayList<String> xValues;
    private ArrayList<BarEntry> yValues;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rftab_fidelity, container, false);
        listView = rootView.findViewById(R.id.listView);
        chart = rootView.findViewById(R.id.chart);
        // Hidden up front; every path that stops before the end of the data branch leaves it
        // invisible.
        chart.setVisibility(View.INVISIBLE);
        LinearLayout llNascondiFidelity = rootView.findViewById(R.id.llNascondiFidelity);

        // The filter comes from a static field of RapportoFinanziarioActivity, so it has to be
        // non-null before this view is created.
        if (RapportoFinanziarioActivity.filterRapportoFinanziario.getIdCameriere() <= 0) {
            // Hidden only in this branch; for a positive id, the layout's own visibility for
            // llNascondiFidelity applies.
            llNascondiFidelity.setVisibility(View.GONE);
            if (RapportoFinanziarioActivity.itemRapporto.getItemRFFidelityCard() != null) {
                RFFidelityCardAdapter fidelityCardAdapter = new RFFidelityCardAdapter(getActivity(), RapportoFinanziarioActivity.itemRapporto.getItemRFFidelityCard());
                listView.setAdapter(fidelityCardAdapter);

                xValues = new ArrayList<>();
                yValues = new ArrayList<>();
                // Bars get x indexes 0, 1, 2 and so on in list order, matching the labels added to
                // xValues.
                int id = 0;
                for (ItemRFFidelityCard fidelityCard : RapportoFinanziarioActivity.itemRapporto.getItemRFFidelityCard()) {
                    if (fidelityCard.getTotale() < min)
                        min = fidelityCard.getTotale();
                    if (fidelityCard.getTotale() > max)
                        max = fidelityCard.getTotale();
                    xValues.add(fidelityCard.getFidelityCard());
                    yValues.add(new BarEntry(fidelityCard.getTotale(), id));
                    id++;
                }
                if (xValues != null && yValues != null) {
                    BarDataSet dataSet;
                    // When the report covers a single period, the legend is the capitalized title
                    // plus dalPeriodo; otherwise rf37 joins dalPeriodo and alPeriodo.
                    if (RapportoFinanziarioActivity.dalPeriodo.equalsIgnoreCase(RapportoFinanziarioActivity.alPeriodo)) {
                        dataSet = new BarDataSet(yValues,  StringUtils.capitalize(getString( R.string.tabFidelity)) + " " + RapportoFinanziarioActivity.dalPeriodo);
                    }else {
                        dataSet = new BarDataSet(yValues,  StringUtils.capitalize(getString( R.string.tabFidelity)) + " " + RapportoFinanziarioActivity.dalPeriodo + getResources().getString(R.string.rf37) + RapportoFinanziarioActivity.alPeriodo);
                    }
                    dataSet.setColor(getResources().getColor(R.color.colorPrimary, this.getContext().getTheme()));
                    dataSet.setValueTextSize(14f);
                    dataSet.setBarSpacePercent(15f);
                    ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                    dataSets.add(dataSet);
                    BarData data = new BarData(xValues, dataSets);
                    data.setValueTextSize(14f);

                    YAxis leftAxis = chart.getAxisLeft();
                    leftAxis.removeAllLimitLines();
                    leftAxis.setValueFormatter(new MyYAxisValueFormatter());
                    // With forced zero off, the explicit minimum set below decides the bottom of
                    // the axis.
                    leftAxis.setStartAtZero(false);
                    leftAxis.enableGridDashedLine(10f, 10f, 0f);
                    leftAxis.setDrawLimitLinesBehindData(true);

                    chart.getAxisRight().setEnabled(false);
                    chart.animateX(1000, Easing.EasingOption.EaseInBounce);

                    Legend legend = chart.getLegend();
                    legend.setForm(Legend.LegendForm.LINE);
                    // The top of the axis is max plus 20; for example, card totals 12 and 35 give
                    // 55.
                    leftAxis.setAxisMaxValue(max + 20f);
                    // For totals 12 and 35, min stays 0, so the floor is 0; if one card totalled
                    // -5, the floor would be -5.
                    if (min > 0f)
                        leftAxis.setAxisMinValue(0f);
                    else
                        leftAxis.setAxisMinValue(min);

                    chart.setData(data);
                    chart.setDescription("");
                    // Revealed only after setData, so the chart appears only when it has bars to
                    // draw.
                    chart.setVisibility(View.VISIBLE);
                }
            }
        }

        return rootView;
    }

}
