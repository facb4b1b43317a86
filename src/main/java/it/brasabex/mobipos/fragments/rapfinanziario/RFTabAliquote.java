/*
 * Fills the aliquote tab of the financial report from the report object held statically in
 * RapportoFinanziarioActivity. onCreateView binds getAliquoteIva() to a ListView through
 * RFAliquoteIvaAdapter and turns the same items into a bar chart, one bar per item labelled by its
 * description. While the bars are built, the lowest and highest totals are tracked in two fields
 * and then used to bound the chart's left axis. When getAliquoteIva() returns null, the view is
 * returned with no adapter and no chart data.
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
import it.brasabex.mobipos.adapters.rapfinanziario.RFAliquoteIvaAdapter;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFAliquoteIva;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class RFTabAliquote extends Fragment {

	/**
	 * Running extremes of the item totals. Both start at 0, so min can only be 0 or negative and
	 * max only 0 or positive. They are not reset inside onCreateView, so a view rebuilt on the
	 * same instance starts from the previous values.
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
		View rootView = inflater.inflate(R.layout.rftab_aliquote, container, false);
		ListView listView = rootView.findViewById(R.id.listViewAliquote);
		BarChart chart = rootView.findViewById(R.id.chart);
		if(RapportoFinanziarioActivity.itemRapporto.getAliquoteIva() != null) {
			RFAliquoteIvaAdapter aliquoteIvaAdapter = new RFAliquoteIvaAdapter(getActivity(), RapportoFinanziarioActivity.itemRapporto.getAliquoteIva());
			listView.setAdapter(aliquoteIvaAdapter);
			
			ArrayList<String> xValues = new ArrayList<>();
			ArrayList<BarEntry> yValues = new ArrayList<>();
			// id is the bar's x index, so bar i lines up with xValues.get(i) when BarData pairs
			// labels and entries by position.
			int id = 0;
			for(ItemRFAliquoteIva aliquoteIva : RapportoFinanziarioActivity.itemRapporto.getAliquoteIva()) {
				// Totals are cast to float because the chart stores float values.
				if(aliquoteIva.getTotale() < min)
					min = (float) aliquoteIva.getTotale();
				if(aliquoteIva.getTotale() > max)
					max = (float) aliquoteIva.getTotale();
				xValues.add(aliquoteIva.getDescrizioneAliquota());
				yValues.add(new BarEntry((float) aliquoteIva.getTotale(), id));
				id++;
			}
			
			BarDataSet dataSet;
			// When the report covers a single period, the legend is the capitalized tab title plus
			// dalPeriodo; otherwise the string rf37 is placed between dalPeriodo and alPeriodo.
			if (RapportoFinanziarioActivity.dalPeriodo.equalsIgnoreCase(RapportoFinanziarioActivity.alPeriodo)) {
				dataSet = new BarDataSet(yValues,  StringUtils.capitalize(getString( R.string.tabAliquote)) + " " + RapportoFinanziarioActivity.dalPeriodo);
			}else {
				dataSet = new BarDataSet(yValues, StringUtils.capitalize(getString( R.string.tabAliquote)) + " " + RapportoFinanziarioActivity.dalPeriodo + getResources().getString(R.string.rf37) + RapportoFinanziarioActivity.alPeriodo);
			}
			dataSet.setColor(getResources().getColor(R.color.colorPrimary, this.getContext().getTheme()));
			dataSet.setValueTextSize(14);
			// Sets the bar spacing to 15 percent.
			dataSet.setBarSpacePercent(15f);
			ArrayList<IBarDataSet> dataSets = new ArrayList<>();
			dataSets.add(dataSet);
			BarData data = new BarData(xValues, dataSets);
			data.setValueTextSize(14);
			
			YAxis leftAxis = chart.getAxisLeft();
			leftAxis.removeAllLimitLines();
			leftAxis.setValueFormatter(new MyYAxisValueFormatter());
			// Automatic start at zero is off, so the explicit minimum set below decides the bottom
			// of the axis, even when it is negative.
			leftAxis.setStartAtZero(false);
			leftAxis.enableGridDashedLine(10f, 10f, 0f);
			leftAxis.setDrawLimitLinesBehindData(true);
			
			chart.getAxisRight().setEnabled(false);
			chart.animateX(1000, Easing.EasingOption.EaseInBounce);

			Legend legend = chart.getLegend();
			legend.setForm(Legend.LegendForm.LINE);
			// Leaves 20 units above the highest bar; for example, a top total of 120 gives an axis
			// ceiling of 140.
			leftAxis.setAxisMaxValue(max + 20f);
			// Because min never rises above 0, the floor ends up as min. That is 0 when no total
			// is negative, or the most negative total otherwise, e.g. -30 for totals -30 and 80.
			if(min > 0f)
				leftAxis.setAxisMinValue(0f);
			else
				leftAxis.setAxisMinValue(min);

			// Data is attached only after the axis bounds are set; setDescription("") clears the
			// chart's description text.
			chart.setData(data);
			chart.setDescription("");
		}
		return rootView;
	}
}
