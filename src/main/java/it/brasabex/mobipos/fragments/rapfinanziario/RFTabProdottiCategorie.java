/*
 * Shows categories and products sold in the financial report, each as a list and a bar chart, with
 * data read from RapportoFinanziarioActivity's static itemRapporto and period fields. Tapping a
 * category stores its category and subcategory ids as a filter on itemRapporto, and reloadProduct
 * then rebuilds the product list and chart from getRfProdottiFilteredByCat. The clear button
 * resets the selection to -1 and the filter to 0,0, then reloads. Both chart builds share the
 * xValues, yValues, min and max fields, so each build starts them afresh. reloadProduct depends on
 * the view fields found in onCreateView, so it can only run after them.
 */
package it.brasabex.mobipos.fragments.rapfinanziario;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.annotation.NonNull;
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
import it.brasabex.mobipos.adapters.rapfinanziario.RFCategorieAdapter;
import it.brasabex.mobipos.adapters.rapfinanziario.RFProdottiAdapter;
import it.brasabex.mobipos.models.ItemListExpadable;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFCategorie;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFProdotti;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class RFTabProdottiCategorie extends Fragment {

    /**
     * The views are held as fields so that reloadProduct can update them again after a click, not
     * only during onCreateView.
     */
    private RecyclerView listViewCategorie;
    private ListView listViewProdotti;
    /**
     * Kept as a field because the click and clear listeners read the selection from it and reset
     * it.
     */
    private RFCategorieAdapter mostSalesProductsAdapter;
    private BarChart chartCategorie;
    private BarChart chartProdotti;
    private ImageButton btClearFilter;
    /**
     * These are scratch lists for whichever chart is being built, replaced with new lists at the
     * start of each build.
     */
    private ArrayList<String> xValues;
    private ArrayList<BarEntry> yValues;
    /**
     * min and max are reset to 0 before each chart is built, so an axis range covers only the
     * bars that it shows.
     */
    private float min = 0;
    private float max = 0;

    /**
     * This only delegates to the superclass.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rftab_prodotti, container, false);

        listViewCategorie = view.findViewById(R.id.listViewCategorie);
        listViewCategorie.setLayoutManager(new LinearLayoutManager(getContext()));
        listViewCategorie.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        listViewProdotti = view.findViewById(R.id.listViewProdotti);
        chartCategorie = view.findViewById(R.id.chartCategorie);
        chartProdotti = view.findViewById(R.id.chartProdotti);
        btClearFilter = view.findViewById(R.id.btClearFilter);

        // Both charts stay hidden until their data is set.
        chartProdotti.setVisibility(View.INVISIBLE);
        chartCategorie.setVisibility(View.INVISIBLE);

        // With no category data, no category adapter, chart or clear-button listener is set up,
        // but reloadProduct still runs below.
        if (RapportoFinanziarioActivity.itemRapporto.getItemRFCategorie() != null) {
            // The click callback reads the selected row from the adapter, sets the filter from its
            // category and subcategory ids, and rebuilds the products.
            mostSalesProductsAdapter = new RFCategorieAdapter(getActivity(), RapportoFinanziarioActivity.itemRapporto.getItemRFCategorie(), clicco -> {
                ItemRFCategorie curr = mostSalesProductsAdapter.getItemSelected();
                RapportoFinanziarioActivity.itemRapporto.setIdCatFilter(curr.getIdCat(), curr.getIdSottoCat());
                reloadProduct();
                return false;
            });
            listViewCategorie.setAdapter(mostSalesProductsAdapter);
            xValues = new ArrayList<>();
            yValues = new ArrayList<>();
            int i = 0;
            min = 0;
            max = 0;
            // Categories are flattened so that each main category is followed by its
            // subcategories, with consecutive bar indices. For example, A (100) with A1 (60) and
            // A2 (40), then B (-5), gives labels A, A1, A2, B at indices 0 to 3, with min -5 and
            // max 100.
            for (ItemListExpadable<ItemRFCategorie, ItemRFCategorie> val : RapportoFinanziarioActivity.itemRapporto.getItemRFCategorie()) {
                if (val.getMainItem().getTotale() < min)
                    min = (float) val.getMainItem().getTotale();

                if (val.getMainItem().getTotale() > max)
                    max = (float) val.getMainItem().getTotale();

                xValues.add(val.getMainItem().getDescrizione());
                yValues.add(new BarEntry((float) val.getMainItem().getTotale(), i++));

                for (ItemRFCategorie vale : val.getListOfItem()) {
                    if (vale.getTotale() < min)
                        min = (float) vale.getTotale();

                    if (vale.getTotale() > max)
                        max = (float) vale.getTotale();

                    xValues.add(vale.getDescrizione());
                    yValues.add(new BarEntry((float) vale.getTotale(), i++));
                }
            }
            if (xValues != null && yValues != null) {
                BarDataSet set;
                if (RapportoFinanziarioActivity.dalPeriodo.equalsIgnoreCase(RapportoFinanziarioActivity.alPeriodo)) {
                    set = new BarDataSet(yValues, StringUtils.capitalize(getString(R.string.categorieVendute)) + " " + RapportoFinanziarioActivity.dalPeriodo);
                } else {
                    set = new BarDataSet(yValues, StringUtils.capitalize(getString(R.string.categorieVendute)) + " " + RapportoFinanziarioActivity.dalPeriodo + getResources().getString(R.string.rf37) + RapportoFinanziarioActivity.alPeriodo);
                }
                set.setColor(getResources().getColor(R.color.colorPrimary, getContext().getTheme()));
                set.setValueTextSize(14);
                set.setBarSpacePercent(15f);

                ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                dataSets.add(set);

                // All labels and bars go into one data set, so main categories and subcategories
                // share one colour.
                BarData data = new BarData(xValues, dataSets);
                data.setValueTextSize(14);
                YAxis yAxis = chartCategorie.getAxisLeft();
                yAxis.removeAllLimitLines();

                MyYAxisValueFormatter yAxisFormatter = new MyYAxisValueFormatter();
                yAxis.setValueFormatter(yAxisFormatter);

                // Turning off the forced zero start lets the explicit minimum set below take
                // effect.
                yAxis.setStartAtZero(false);
                yAxis.enableGridDashedLine(10f, 10f, 0f);
                yAxis.setDrawLimitLinesBehindData(true);

                chartCategorie.getAxisRight().setEnabled(false);
                chartCategorie.animateX(1000, Easing.EasingOption.EaseInBounce);
                chartCategorie.getLegend().setForm(Legend.LegendForm.LINE);

                // A fixed headroom of 20 sits above the tallest bar: a max of 100 gives an axis
                // top of 120, and all-zero totals give 20.
                yAxis.setAxisMaxValue(max + 20);
                // min starts at 0 and is only lowered. The axis bottom is therefore 0 when no
                // total is negative, or the most negative total, such as -5.
                if (min > 0)
                    yAxis.setAxisMinValue(0);
                else
                    yAxis.setAxisMinValue(min);

                chartCategorie.setData(data);
                chartCategorie.setDescription("");
                chartCategorie.setVisibility(View.VISIBLE);
            }
            // Clearing drops the list selection and the stored filter, then rebuilds the products
            // with filter 0,0.
            btClearFilter.setOnClickListener(click -> {
                mostSalesProductsAdapter.setSelected(-1);
                RapportoFinanziarioActivity.itemRapporto.setIdCatFilter(0, 0);
                reloadProduct();
            });
        }
        // This runs on every view creation, so the product part reflects whatever filter
        // itemRapporto already holds.
        reloadProduct();
        return view;
    }

    /**
     * The clear button is shown only while a category filter other than 0 is stored. INVISIBLE
     * keeps its space in the layout.
     */
    private void reloadProduct() {
        btClearFilter.setVisibility(RapportoFinanziarioActivity.itemRapporto.getIdCatFilter() != 0 ? View.VISIBLE : View.INVISIBLE);
        // A null product list leaves the previous adapter and chart as they were.
        if (RapportoFinanziarioActivity.itemRapporto.getRfProdottiFilteredByCat() != null) {
            // A new adapter is built on each reload instead of updating the existing one.
            RFProdottiAdapter teamProdottiAdapter = new RFProdottiAdapter(getActivity(), RapportoFinanziarioActivity.itemRapporto.getRfProdottiFilteredByCat());
            listViewProdotti.setAdapter(teamProdottiAdapter);
            xValues = new ArrayList<>();
            yValues = new ArrayList<>();
            int i = 0;
            min = 0;
            max = 0;
            for (ItemRFProdotti val : RapportoFinanziarioActivity.itemRapporto.getRfProdottiFilteredByCat()) {
                if (val.getTotale() < min)
                    min = (float) val.getTotale();

                if (val.getTotale() > max)
                    max = (float) val.getTotale();

                // Product bars are labelled by getCodice, not by description as the category bars
                // are.
                xValues.add(val.getCodice());
                yValues.add(new BarEntry((float) val.getTotale(), i++));
            }
            if (xValues != null && yValues != null) {
                BarDataSet set;
                if (RapportoFinanziarioActivity.dalPeriodo.equalsIgnoreCase(RapportoFinanziarioActivity.alPeriodo)) {
                    set = new BarDataSet(yValues, StringUtils.capitalize(getString(R.string.prodVenduti)) + " " + RapportoFinanziarioActivity.dalPeriodo);
                } else {
                    set = new BarDataSet(yValues, StringUtils.capitalize(getString(R.string.prodVenduti)) + " " + RapportoFinanziarioActivity.dalPeriodo + getResources().getString(R.string.rf37) + RapportoFinanziarioActivity.alPeriodo);
                }
                set.setColor(getResources().getColor(R.color.colorPrimary, getContext().getTheme()));
                set.setValueTextSize(14);
                set.setBarSpacePercent(15f);

                ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                dataSets.add(set);

                BarData data = new BarData(xValues, dataSets);
                data.setValueTextSize(14);
                YAxis yAxis = chartProdotti.getAxisLeft();
                yAxis.removeAllLimitLines();

                MyYAxisValueFormatter yAxisFormatter = new MyYAxisValueFormatter();
                yAxis.setValueFormatter(yAxisFormatter);

                yAxis.setStartAtZero(false);
                yAxis.enableGridDashedLine(10f, 10f, 0f);
                yAxis.setDrawLimitLinesBehindData(true);

                chartProdotti.getAxisRight().setEnabled(false);
                chartProdotti.animateX(1000, Easing.EasingOption.EaseInBounce);
                chartProdotti.getLegend().setForm(Legend.LegendForm.LINE);

                // Uses the same fixed headroom of 20 and the same min rule as the category chart.
                yAxis.setAxisMaxValue(max + 20);
                if (min > 0)
                    yAxis.setAxisMinValue(0);
                else
                    yAxis.setAxisMinValue(min);

                chartProdotti.setData(data);
                chartProdotti.setDescription("");
                chartProdotti.setVisibility(View.VISIBLE);
            }
        }
    }
}
