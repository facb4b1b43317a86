/*
 * Fills the fasce orarie tab. onCreateView sets up a vertical RecyclerView with divider lines and
 * binds getFasceOrarie(), from the report held statically in RapportoFinanziarioActivity, through
 * RFFasciaOrariaAdapter. It then plots the same items as a filled line chart, one point per item
 * labelled by getDescrizione(). Unlike the bar-chart tabs, it leaves the chart axes at their
 * defaults. With a null list, the RecyclerView is configured but gets no adapter, and the chart
 * gets no data.
 */
package it.brasabex.mobipos.fragments.rapfinanziario;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.RapportoFinanziarioActivity;
import it.brasabex.mobipos.adapters.rapfinanziario.RFFasciaOrariaAdapter;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFFasciaOraria;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class RFTabFasceOrarie extends Fragment {

	private float min = 0f;
	private float max = 0f;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.rftab_fasceorarie, container, false);
		RecyclerView recyclerView = rootView.findViewById(R.id.listViewFasceOrarie);
		LineChart chart = rootView.findViewById(R.id.chart);

		// The layout manager and divider are set on every call, before the null check, so they are
		// in place whether or not an adapter follows.
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
		if (RapportoFinanziarioActivity.itemRapporto.getFasceOrarie() != null) {
			RFFasciaOrariaAdapter fasciaOrariaAdapter = new RFFasciaOrariaAdapter(getActivity(), RapportoFinanziarioActivity.itemRapporto.getFasceOrarie());
			recyclerView.setAdapter(fasciaOrariaAdapter);

			ArrayList<String> xValues = new ArrayList<>();
			ArrayList<Entry> yValues = new ArrayList<>();

			// id is the x index of each point, so point i sits under label xValues.get(i), in list
			// order.
			int id = 0;
			for (ItemRFFasciaOraria fasciaOraria : RapportoFinanziarioActivity.itemRapporto.getFasceOrarie()) {
				xValues.add(fasciaOraria.getDescrizione());
				if (fasciaOraria.getTotale() < min)
					min = fasciaOraria.getTotale();
				if (fasciaOraria.getTotale() > max)
					max = fasciaOraria.getTotale();
				yValues.add(new Entry(fasciaOraria.getTotale(), id));
				id++;
			}

			LineDataSet dataSet;
			// When the report covers a single period, the legend is the capitalized title plus
			// dalPeriodo; otherwise rf37 joins dalPeriodo and alPeriodo.
			if (RapportoFinanziarioActivity.dalPeriodo.equalsIgnoreCase(RapportoFinanziarioActivity.alPeriodo)) {
				dataSet = new LineDataSet(yValues,  StringUtils.capitalize(getString( R.string.tabOrario)) + " " + RapportoFinanziarioActivity.dalPeriodo);
			}else {
				dataSet = new LineDataSet(yValues,  StringUtils.capitalize(getString( R.string.tabOrario)) + " " + RapportoFinanziarioActivity.dalPeriodo + getResources().getString(R.string.rf37) + RapportoFinanziarioActivity.alPeriodo);
			}
			dataSet.setColor((getResources().getColor(R.color.colorPrimary, this.getContext().getTheme())));
			dataSet.setValueTextSize(14);
			// Fills the area under the line in addition to drawing it.
			dataSet.setDrawFilled(true);

			LineData data = new LineData(xValues, dataSet);

			// The animation is configured before the data is attached and runs along the Y axis
			// for 1000 ms.
			chart.animateY(1000, Easing.EasingOption.EaseInBounce);
			chart.setData(data);
			chart.setDescription("");
		}
		return rootView;
	}
}
