/*
 * Builds the operators tab of the financial report from the static data on
 * RapportoFinanziarioActivity. It shows either cashier or waiter sales, chosen by the enum given
 * to the constructor. The chosen list is set on a ListView through its adapter and plotted as one
 * bar per operator, labelled by name and sized by euro value. The same type string titles the
 * "sold by" label and the chart legend. The static itemRapporto, dalPeriodo and alPeriodo must be
 * filled before this view is created.
 */
package it.brasabex.mobipos.fragments.rapfinanziario;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import it.brasabex.mobipos.adapters.rapfinanziario.RFVenCassiereAdapter;
import it.brasabex.mobipos.adapters.rapfinanziario.RFVenditeCameriereAdapter;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFVenditaCameriere;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFVenditaCassiere;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Tab operatori cassieri/camerieri
 */
public class RFTabOperatori extends Fragment {
    /**
     * Bar values, one per operator and index-aligned with xValues. Both lists stay null until a
     * non-null sales list has been read.
     */
    private ArrayList<BarEntry> yValues;
    /**
     * Operator names used as bar labels, in list order.
     */
    private ArrayList<String> xValues;
    /**
     * Picks which sales list, adapter and layout this instance shows; fixed at construction.
     */
    private final OperatoriTabType operatoriTabType;
    /**
     * Lowest and highest euro value seen by the loops below. These are fields, so they are not
     * reset at the start of onCreateView.
     */
    private float min = (float) 0.0;
    private float max = (float) 0.0;

    /**
     * Create instance fragment
     *
     * @param operatoriTabType tipo tab
     */
    public RFTabOperatori(OperatoriTabType operatoriTabType) {
        this.operatoriTabType = operatoriTabType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BarChart chart;
        BarData data;
        View view = inflater.inflate(R.layout.rftab_operatori, container, false);

        String type;
        ListView operatori = view.findViewById(R.id.listViewOperatori);
        LinearLayout llCassieri = view.findViewById(R.id.llRFOperatori);
        LinearLayout llCamerieri = view.findViewById(R.id.llRFCamerieri);
        TextView lbVendutoPer = view.findViewById(R.id.lbVendutoPer);
        chart = view.findViewById(R.id.chart);
        int i = 0;
        // Only CASSIERI takes the cashier path; any other value takes the waiter path.
        if (operatoriTabType.equals(OperatoriTabType.CASSIERI)) {
            type = getString(R.string.operator);
            llCassieri.setVisibility(View.VISIBLE);
            llCamerieri.setVisibility(View.GONE);
            if (RapportoFinanziarioActivity.itemRapporto.getVenditaCassieri() != null) {
                RFVenCassiereAdapter mAdpater = new RFVenCassiereAdapter(getActivity(), RapportoFinanziarioActivity.itemRapporto.getVenditaCassieri());
                operatori.setAdapter(mAdpater);
                xValues = new ArrayList<>();
                yValues = new ArrayList<>();
                // Each cashier adds its name and an entry indexed by position. Values 300 and 120
                // give entries (300, 0) and (120, 1), leaving max at 300.
                for (ItemRFVenditaCassiere x : RapportoFinanziarioActivity.itemRapporto.getVenditaCassieri()) {
                    if (x.getValoreEuro() < min)
                        min = (float) x.getValoreEuro();
                    if (x.getValoreEuro() > max)
                        max = (float) x.getValoreEuro();
                    xValues.add(x.getNominativo());
                    yValues.add(new BarEntry((float) x.getValoreEuro(), i++));
                }
            }
        } else {
            type = getString(R.string.cameriere);
            llCassieri.setVisibility(View.GONE);
            llCamerieri.setVisibility(View.VISIBLE);
            // Same as the cashier branch, but the data comes from the waiter sales list and is
            // shown through the waiter adapter.
            if (RapportoFinanziarioActivity.itemRapporto.getVenditaCamerieri() != null) {
                RFVenditeCameriereAdapter mAdapter = new RFVenditeCameriereAdapter(getActivity(), RapportoFinanziarioActivity.itemRapporto.getVenditaCamerieri());
                operatori.setAdapter(mAdapter);
                xValues = new ArrayList<>();
                yValues = new ArrayList<>();
                for (ItemRFVenditaCameriere x : RapportoFinanziarioActivity.itemRapporto.getVenditaCamerieri()) {
                    if (x.getValoreEuro() < min)
                        min = (float) x.getValoreEuro();
                    if (x.getValoreEuro() > max)
                        max = (float) x.getValoreEuro();
                    xValues.add(x.getNominativo());
                    yValues.add(new BarEntry((float) x.getValoreEuro(), i++));
                }
            }
        }
        // The type string is lowercased and then has its first letter capitalized, so "WAITER"
        // becomes "Waiter", before being passed to the vendutoFor format.
        lbVendutoPer.setText(getString(R.string.vendutoFor, StringUtils.capitalize(type.toLowerCase())));
        // When the chosen list was null, the chart gets no data and keeps its layout visibility.
        if (xValues != null && yValues != null) {
            BarDataSet barDataSet;
            // Equal start and end periods put one date in the legend; otherwise both dates are
            // joined by the rf37 string.
            if (RapportoFinanziarioActivity.dalPeriodo.equalsIgnoreCase(RapportoFinanziarioActivity.alPeriodo))
                barDataSet = new BarDataSet(yValues, type + " " + RapportoFinanziarioActivity.dalPeriodo);
            else
                barDataSet = new BarDataSet(yValues, type + " " + RapportoFinanziarioActivity.dalPeriodo + getResources().getString(R.string.rf37) + RapportoFinanziarioActivity.alPeriodo);

            barDataSet.setColor(getResources().getColor(R.color.colorPrimary, getContext().getTheme()));
            barDataSet.setValueTextSize(10f);
            barDataSet.setBarSpacePercent(15f);

            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(barDataSet);
            data = new BarData(xValues, dataSets);

            data.setValueTextSize(14f);

            // The scale, formatter and dashed grid go on the left axis, and the right axis is
            // disabled below.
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
            // Sets the axis top 15 percent above max, so 300 gives 345. If max is still 0, the top
            // stays 0.
            rightAxis.setAxisMaxValue(max + ((max / 100) * 15));
            // min never rises above its starting 0, so the floor is min: zero, or the lowest
            // negative value.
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

    /**
     * enum tipo tab
     *
     */
    public enum OperatoriTabType {
        /**
         * CASSIERI shows cashier sales with the llRFOperatori layout, and CAMERIERI shows waiter
         * sales with llRFCamerieri.
         */
        CASSIERI, CAMERIERI
    }
}
