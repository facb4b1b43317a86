/*
 * Fills the extra tab of the financial report. onCreateView takes getVenditaExtra() from the
 * report held statically in RapportoFinanziarioActivity and binds it to a ListView via
 * RFExtraAdapter. It also draws one bar per item, valued by getValoreEuro() and labelled by
 * getDescrizione(). The lowest and highest values, gathered in the same pass, bound the chart's
 * left axis, and the chart is made visible only after its data is set. When the list is null, the
 * view comes back with no adapter and the chart untouched.
 */
package it.brasabex.mobipos.fragments.rapfinanziario;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import it.brasabex.mobipos.adapters.rapfinanziario.RFExtraAdapter;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFVenditaExtra;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class RFTabExtra extends Fragment {
	
	/**
	 * Chart and list references are kept as fields but are only assigned and used inside
	 * onCreateView.
	 */
	private BarChart charVarIngr;
	private ListView listViewVarIngr;
	/**
	 * Parallel lists rebuilt on each onCreateView: label i in xValues belongs to the bar whose x
	 * index is i.
	 */
	private ArrayList<String> xValues;
	private ArrayList<BarEntry> yValues;

	/**
	 * Running extremes starting at 0, so min stays at or below 0 and max at or above 0. They carry
	 * over between view creations on the same instance.
	 */
	private float min = 0f;
	private float max = 0f;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.rftab_extra, container, false);
		charVarIngr =  rootView.findViewById(R.id.charVarIngr);
		listViewVarIngr = rootView.findViewById(R.id.listViewVarIngr);
		if(RapportoFinanziarioActivity.itemRapporto.getVenditaExtra() != null) {
			RFExtraAdapter extraAdapter = new RFExtraAdapter(getActivity(), RapportoFinanziarioActivity.itemRapporto.getVenditaExtra());
			listViewVarIngr.setAdapter(extraAdapter);
			
			xValues = new ArrayList<>();
			yValues = new ArrayList<>();
			// Bars are indexed 0, 1, 2 and so on in list order, matching the order in which labels
			// are added.
			int id = 0;
			for(ItemRFVenditaExtra ingrVendute : RapportoFinanziarioActivity.itemRapporto.getVenditaExtra()) {
				if(ingrVendute.getValoreEuro() < min)
					min = (float) ingrVendute.getValoreEuro();
				if(ingrVendute.getValoreEuro() > max)
					max = (float) ingrVendute.getValoreEuro();
				xValues.add(ingrVendute.getDescrizione());
				yValues.add(new BarEntry((float) ingrVendute.getValoreEuro(), id));
				id++;
			}
			if(xValues!=null && yValues!=null) {
				BarDataSet dataSet;
				// When the report covers a single period, the legend is the capitalized title plus
				// dalPeriodo; otherwise rf37 joins dalPeriodo and alPeriodo.
				if (RapportoFinanziarioActivity.dalPeriodo.equalsIgnoreCase(RapportoFinanziarioActivity.alPeriodo)) {
					dataSet = new BarDataSet(yValues,  StringUtils.capitalize(getString(R.string.varIngredientiVendute)) + " " + RapportoFinanziarioActivity.dalPeriodo);
				}else {
					dataSet = new BarDataSet(yValues, StringUtils.capitalize(getString(R.string.varIngredientiVendute)) + " " + RapportoFinanziarioActivity.dalPeriodo + getResources().getString(R.string.rf37)+ RapportoFinanziarioActivity.alPeriodo);
				}

				dataSet.setColor(getResources().getColor(R.color.colorPrimary, this.getContext().getTheme()));
				dataSet.setValueTextSize(14);
				dataSet.setBarSpacePercent(15f);
				ArrayList<IBarDataSet> dataSets = new ArrayList<>();
				dataSets.add(dataSet);
				BarData data = new BarData(xValues, dataSets);
				data.setValueTextSize(14);

				YAxis leftAxis = charVarIngr.getAxisLeft();
				leftAxis.removeAllLimitLines();
				leftAxis.setValueFormatter(new MyYAxisValueFormatter());
				// With forced zero off, the explicit minimum set below decides the bottom of the
				// axis.
				leftAxis.setStartAtZero(false);
				leftAxis.enableGridDashedLine(10f, 10f, 0f);
				leftAxis.setDrawLimitLinesBehindData(true);

				charVarIngr.getAxisRight().setEnabled(false);
				charVarIngr.animateX(1000, Easing.EasingOption.EaseInBounce);

				Legend legend = charVarIngr.getLegend();
				legend.setForm(Legend.LegendForm.LINE);
				// The axis top is the largest value plus 20; for example, 45.5 gives 65.5.
				leftAxis.setAxisMaxValue(max + 20f);
				// min is never positive here, so the floor is 0 unless some value is negative, in
				// which case it is that lowest value.
				if (min > 0f)
					leftAxis.setAxisMinValue(0f);
				else
					leftAxis.setAxisMinValue(min);

				charVarIngr.setData(data);
				charVarIngr.setDescription("");
				// Shown only on this path, so the chart keeps the layout's own visibility when
				// getVenditaExtra() is null.
				charVarIngr.setVisibility(View.VISIBLE);
			}
		}
		return rootView;
	}
}
