/*
 * Builds the payment-forms tab of the financial report from static state in
 * RapportoFinanziarioActivity: the report data in itemRapporto, the filter, and the period bounds
 * dalPeriodo and alPeriodo. onCreateView fills a list with every payment form and a bar chart with
 * only the primary ones. When the filter's date was not edited, it then fills a second list and
 * bar chart with invoice payment forms. Both charts are built the same way and share the min and
 * max fields, which are reset before each pass. A waiter filter returns the view before either
 * list or chart is filled.
 */
package it.brasabex.mobipos.fragments.rapfinanziario;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import it.brasabex.mobipos.adapters.rapfinanziario.RFFormePagamentoAdapter;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFFormePagamento;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class RFTabFormePagamento extends Fragment {

        /**
         * Lowest and highest values of the chart being built. Both restart at 0 on each pass, so
         * min never goes above 0 and max never goes below it.
         */
        private float min = 0;
        private float max = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rftab_formepagamento, container, false);

        final RecyclerView listviewFormePagamento = view.findViewById(R.id.listviewFormePagamento);
        final BarChart mChart = view.findViewById(R.id.chart);
        final LinearLayout layFatture = view.findViewById(R.id.llNascondiFatture);
        final LinearLayout layPagamenti = view.findViewById(R.id.llNascondiPagamenti);
        final RecyclerView listviewFormePagamentoFatture = view.findViewById(R.id.listviewFormePagamentoFatture);
        final BarChart mChartFatture = view.findViewById(R.id.chartFatture);

        // With a waiter selected (id above 0), the view comes back with llNascondiFatture hidden,
        // no adapter on either list and no data on either chart.
        if(RapportoFinanziarioActivity.filterRapportoFinanziario.getIdCameriere()>0){
            layFatture.setVisibility(View.GONE);
            return view;
        }

        // Each list needs a layout manager before it can show rows. Each also gets a vertical
        // divider between items.
        listviewFormePagamento.setLayoutManager(new LinearLayoutManager(getContext()));
        listviewFormePagamento.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        listviewFormePagamentoFatture.setLayoutManager(new LinearLayoutManager(getContext()));
        listviewFormePagamentoFatture.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        // llNascondiPagamenti is hidden on every path that gets past the waiter check.
        layPagamenti.setVisibility(View.GONE);

        if (RapportoFinanziarioActivity.itemRapporto.getFormePagamento() != null) {
            // The list shows every payment form, while the chart below plots only the primary
            // ones.
            listviewFormePagamento.setAdapter(new RFFormePagamentoAdapter(getActivity(), RapportoFinanziarioActivity.itemRapporto.getFormePagamento()));

            ArrayList<String> xVals = new ArrayList<>();
            ArrayList<BarEntry> yVals = new ArrayList<>();

            min = 0;
            max = 0;
            // count is each bar's x index and advances only for charted entries, so a bar's index
            // matches the position of its label in xVals. For example, forms A (primary), B (not
            // primary) and C (primary) give bars at 0 and 1, labelled A and C.
            int count = 0;
            for (ItemRFFormePagamento fPag : RapportoFinanziarioActivity.itemRapporto.getFormePagamento()) {
                if(fPag.isPrimaria()) {
                    if (fPag.getValore() < min) {
                        min = fPag.getValore();
                    }
                    if (fPag.getValore() > max) {
                        max = fPag.getValore();
                    }
                    yVals.add(new BarEntry(fPag.getValore(), count));
                    xVals.add(fPag.getTipoPagamento());
                    count++;
                }
            }

            // The legend is the capitalised tab title followed by one period when dalPeriodo and
            // alPeriodo match ignoring case. Otherwise it is followed by both bounds joined with
            // the rf37 string.
            BarDataSet set1;
            // create a dataset with its label
            if(RapportoFinanziarioActivity.dalPeriodo.equalsIgnoreCase(RapportoFinanziarioActivity.alPeriodo))
                set1 = new BarDataSet(yVals, StringUtils.capitalize(getString(R.string.tabFormPagamento))+" " + RapportoFinanziarioActivity.dalPeriodo);
            else
                set1 = new BarDataSet(yVals, StringUtils.capitalize(getString(R.string.tabFormPagamento))+" " + RapportoFinanziarioActivity.dalPeriodo +getResources().getString(R.string.rf37)+RapportoFinanziarioActivity.alPeriodo);

            set1.setColor(getResources().getColor(R.color.colorPrimary, getContext().getTheme()));
            set1.setValueTextSize(14);
            // Leaves 15 percent of each bar's slot as spacing.
            set1.setBarSpacePercent(15);

            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);

            // Labels are matched to entries by x index, so xVals and yVals must keep the same
            // length and order.
            BarData data = new BarData(xVals, dataSets);
            data.setValueTextSize(14);

            YAxis yAxis = mChart.getAxisLeft();

            // remove all old limit lines
            yAxis.removeAllLimitLines();

            // add value formatter
            yAxis.setValueFormatter(new MyYAxisValueFormatter());

            // Turned off so the explicit minimum set below can put the axis bottom under zero when
            // a value is negative.
            yAxis.setStartAtZero(false);

            // add grid
            yAxis.enableGridDashedLine(10f, 10f, 0f);

            // draw limit lines behind data instead of on top
            yAxis.setDrawLimitLinesBehindData(true);

            mChart.getAxisRight().setEnabled(false);
            // Bars animate along x over 1000 ms with a bounce easing.
            mChart.animateX(1000, Easing.EasingOption.EaseInBounce);
            mChart.getLegend().setForm(Legend.LegendForm.LINE);

            // set limit
            yAxis.setAxisMaxValue(max+20);

            // The top has just been set to max plus 20 units of headroom. Since min is at most 0,
            // the bottom becomes min: values 50, -10 and 30 give an axis from -10 to 70, and all
            // non-negative values give a bottom of 0.
            if(min>0)
                yAxis.setAxisMinValue(0);
            else
                yAxis.setAxisMinValue(min);

            // Data is attached after the axis is configured, and the description is blanked so no
            // description text is drawn.
            mChart.setData(data);
            mChart.setDescription("");
        }

        // Invoice payment forms are filled only when the filter's date was not edited. In that
        // case llNascondiFatture is hidden; with an edited date it keeps its inflated visibility.
        if(!RapportoFinanziarioActivity.filterRapportoFinanziario.dateIsEdit()){
            layFatture.setVisibility(View.GONE);

            if (RapportoFinanziarioActivity.itemRapporto.getFormePagamentoFatture() != null) {
                // Unlike the first chart, every invoice entry is plotted, not only primary ones,
                // so count always equals the list position.
                listviewFormePagamentoFatture.setAdapter(new RFFormePagamentoAdapter(getActivity(), RapportoFinanziarioActivity.itemRapporto.getFormePagamentoFatture()));

                ArrayList<String> xVals = new ArrayList<>();
                ArrayList<BarEntry> yVals = new ArrayList<>();

                // Reset because the first chart's pass left its own extremes in these shared
                // fields.
                min = 0;
                max = 0;
                int count = 0;
                for (ItemRFFormePagamento fPag : RapportoFinanziarioActivity.itemRapporto.getFormePagamentoFatture()) {

                    if (fPag.getValore() < min) {
                        min = fPag.getValore();
                    }
                    if (fPag.getValore() > max) {
                        max = fPag.getValore();
                    }
                    yVals.add(new BarEntry(fPag.getValore(), count));
                    xVals.add(fPag.getTipoPagamento());
                    count++;
                }

                BarDataSet set1;
                // create a dataset with its label
                if(RapportoFinanziarioActivity.dalPeriodo.equalsIgnoreCase(RapportoFinanziarioActivity.alPeriodo))
                    set1 = new BarDataSet(yVals, StringUtils.capitalize(getString(R.string.tabFormPagamento))+" " + RapportoFinanziarioActivity.dalPeriodo);
                else
                    set1 = new BarDataSet(yVals, StringUtils.capitalize(getString(R.string.tabFormPagamento))+" " + RapportoFinanziarioActivity.dalPeriodo +getResources().getString(R.string.rf37)+RapportoFinanziarioActivity.alPeriodo);

                set1.setColor(getResources().getColor(R.color.colorPrimary, getContext().getTheme()));
                set1.setValueTextSize(14);
                set1.setBarSpacePercent(15);

                ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                dataSets.add(set1);

                BarData data = new BarData(xVals, dataSets);
                data.setValueTextSize(14);

                // This is the same axis setup as the first chart, applied to the invoice chart.
                YAxis yAxis = mChartFatture.getAxisLeft();

                // remove all old limit lines
                yAxis.removeAllLimitLines();

                // add value formatter
                yAxis.setValueFormatter(new MyYAxisValueFormatter());

                yAxis.setStartAtZero(false);

                // add grid
                yAxis.enableGridDashedLine(10f, 10f, 0f);

                // draw limit lines behind data instead of on top
                yAxis.setDrawLimitLinesBehindData(true);

                mChartFatture.getAxisRight().setEnabled(false);
                mChartFatture.animateX(1000, Easing.EasingOption.EaseInBounce);
                mChartFatture.getLegend().setForm(Legend.LegendForm.LINE);

                // set limit
                yAxis.setAxisMaxValue(max+20);

                // The same bounds rule as the first chart, using invoice values only: entries 200
                // and 80 give an axis from 0 to 220.
                if(min>0)
                    yAxis.setAxisMinValue(0);
                else
                    yAxis.setAxisMinValue(min);

                mChartFatture.setData(data);
                mChartFatture.setDescription("");
            }
        }
        return view;
    }
}
