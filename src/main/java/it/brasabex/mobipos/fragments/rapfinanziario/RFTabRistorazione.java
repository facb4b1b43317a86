/*
 * Builds the restaurant tab of the financial report from
 * RapportoFinanziarioActivity.itemRapporto's restaurant rows. It loads the rooms (Sala) of the
 * point of sale passed to the constructor through DBHandler. The rows and rooms go both to the
 * list adapter and to each row's getDescrizione, which supplies the bar labels. The single bar
 * chart is labelled with the report period and gets 15% headroom above its largest total.
 */
package it.brasabex.mobipos.fragments.rapfinanziario;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import it.brasabex.mobipos.adapters.rapfinanziario.RFRistorazioneAdapter;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFRistorazione;

import java.util.ArrayList;

public class RFTabRistorazione extends Fragment {

    private ListView listView;
    private BarChart mChart;
    private ArrayList<String> xValues;
    private ArrayList<BarEntry> yValues;
    /**
     * min and max are set to 0 only when the fragment is constructed, so a later onCreateView on
     * the same instance starts from the extremes left by the previous build.
     */
    private float min = 0;
    private float max = 0;
    /**
     * Its id selects the rooms read from the database.
     */
    private final PuntoVendita pv;

    public RFTabRistorazione(PuntoVendita pv) {
        this.pv = pv;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rftab_ristorazione, container, false);

        listView = view.findViewById(R.id.listView);
        mChart = view.findViewById(R.id.chart);
        // With no restaurant rows, the list gets no adapter and the chart gets no data.
        if (RapportoFinanziarioActivity.itemRapporto.getItemRFRistorazione() != null) {
            // The same room list feeds both the adapter and the bar labels, so the two show
            // consistent room names.
            ArrayList<Sala> listaSale = DBHandler.getInstance(getContext()).getAllSale(pv.getId());
            RFRistorazioneAdapter teamProdottiAdapter = new RFRistorazioneAdapter(getActivity(), RapportoFinanziarioActivity.itemRapporto.getItemRFRistorazione(), listaSale);
            listView.setAdapter(teamProdottiAdapter);
            xValues = new ArrayList<>();
            yValues = new ArrayList<>();
            int i = 0;
            // Each row adds one label and one bar at consecutive indices, and can lower min or
            // raise max.
            for (ItemRFRistorazione val : RapportoFinanziarioActivity.itemRapporto.getItemRFRistorazione()) {
                xValues.add(val.getDescrizione(getContext(), listaSale));

                if (val.getTotale() < min)
                    min = val.getTotale();

                if (val.getTotale() > max)
                    max = val.getTotale();

                yValues.add(new BarEntry((float) val.getTotale(), i++));
            }
            if (xValues != null && yValues != null) {
                BarDataSet set;
                if (RapportoFinanziarioActivity.dalPeriodo.equalsIgnoreCase(RapportoFinanziarioActivity.alPeriodo)) {
                    set = new BarDataSet(yValues, getString(R.string.venduto) + " " + RapportoFinanziarioActivity.dalPeriodo);
                } else {
                    set = new BarDataSet(yValues, getString(R.string.venduto) + " " + RapportoFinanziarioActivity.dalPeriodo + getString(R.string.rf37) + RapportoFinanziarioActivity.alPeriodo);
                }
                set.setColor(getResources().getColor(R.color.colorPrimary, getContext().getTheme()));
                set.setValueTextSize(10);
                set.setBarSpacePercent(15f);

                ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                dataSets.add(set);

                BarData data = new BarData(xValues, dataSets);
                data.setValueTextSize(10);
                YAxis yAxis = mChart.getAxisLeft();
                yAxis.removeAllLimitLines();

                MyYAxisValueFormatter yAxisFormatter = new MyYAxisValueFormatter();
                yAxis.setValueFormatter(yAxisFormatter);

                yAxis.setStartAtZero(false);
                yAxis.enableGridDashedLine(10f, 10f, 0f);
                yAxis.setDrawLimitLinesBehindData(true);

                mChart.getAxisRight().setEnabled(false);
                mChart.animateX(1000, Easing.EasingOption.EaseInBounce);
                mChart.getLegend().setForm(Legend.LegendForm.LINE);

                // The headroom is 15% of the largest total: a max of 200 gives 200 + 2 × 15 = 230.
                // If no total is positive, max stays 0 and so does the axis top.
                yAxis.setAxisMaxValue((max + (max / 100) * 15));
                // min is only ever lowered from 0, so the axis bottom is 0 or the most negative
                // total.
                if (min > 0)
                    yAxis.setAxisMinValue(0);
                else
                    yAxis.setAxisMinValue(min);

                mChart.setData(data);
                mChart.setDescription("");
                mChart.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }
}
