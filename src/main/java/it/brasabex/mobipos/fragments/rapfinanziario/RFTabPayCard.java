/*
 * Builds the gift-card or prepaid-card tab of the financial report, choosing between the two by
 * the PayCardTabType given to the constructor. All data comes from static fields of
 * RapportoFinanziarioActivity: itemRapporto supplies the per-operator and per-day lists,
 * filterRapportoFinanziario the waiter filter, and dalPeriodo/alPeriodo the chart labels. These
 * must be set before the view is created. Per-operator rows feed the RecyclerView adapter. Per-day
 * rows are summed into issued and redeemed totals and counts, and when there are at least two days
 * they are also drawn as two line charts.
 */
package it.brasabex.mobipos.fragments.rapfinanziario;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import it.brasabex.mobipos.adapters.rapfinanziario.RFVenditaGiftCardCassiereAdapter;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFPayCardGiorni;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFPayCardOperatori;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class RFTabPayCard extends Fragment {

    /**
     * Decides which pair of lists is read from the report and which prefix the chart labels get.
     */
    private final PayCardTabType payCardTabType;

    public RFTabPayCard(PayCardTabType payCardTabType) {
        this.payCardTabType = payCardTabType;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both card types share the same gift-card layout, so only the data and the labels differ
        // between the two tabs.
        View view = inflater.inflate(R.layout.rftab_giftcard, container, false);

        RecyclerView listGiftCassieri = view.findViewById(R.id.listGiftCassieri);
        LineChart chartEmesse = view.findViewById(R.id.chartEmesse);
        // Both charts stay invisible unless the per-day list has more than one row, because only
        // that branch gives them data.
        chartEmesse.setVisibility(View.INVISIBLE);
        LineChart chartRiscosse = view.findViewById(R.id.chartRiscosse);
        chartRiscosse.setVisibility(View.INVISIBLE);
        TextView giftEuroEmessi = view.findViewById(R.id.giftEuroEmessi);
        TextView numGiftEmessi = view.findViewById(R.id.numGiftEmessi);
        TextView giftEuroRiscosse = view.findViewById(R.id.giftEuroRiscosse);
        TextView numGiftRiscosse = view.findViewById(R.id.numGiftRiscosse);
        LinearLayout layout = view.findViewById(R.id.llNascondi);

        listGiftCassieri.setLayoutManager(new LinearLayoutManager(getContext()));
        listGiftCassieri.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        //Giftcard e giftcard per cassiere
        ArrayList<ItemRFPayCardOperatori> itemRFGiftOperatori = null;
        // Any value other than GIFT_CARD, so here PREPAGATE, reads the prepaid lists instead.
        if (payCardTabType.equals(PayCardTabType.GIFT_CARD)) {
            itemRFGiftOperatori = RapportoFinanziarioActivity.itemRapporto.getItemRFGiftOperatori();
        } else {
            itemRFGiftOperatori = RapportoFinanziarioActivity.itemRapporto.getItemRFPrepagateOperatori();
        }

        //Giftcard e giftcard per giorni
        ArrayList<ItemRFPayCardGiorni> itemRFGiftGiorni = null;
        if (payCardTabType.equals(PayCardTabType.GIFT_CARD)) {
            itemRFGiftGiorni = RapportoFinanziarioActivity.itemRapporto.getItemRFGiftGiorni();
        } else {
            itemRFGiftGiorni = RapportoFinanziarioActivity.itemRapporto.getItemRFPrepagateGiorni();
        }
        // The llNascondi layout is hidden by default and is shown only when a waiter filter is
        // active.
        layout.setVisibility(View.GONE);
        // With a waiter id above 0, the tab shows llNascondi and empties both report lists in
        // place. It then returns before the adapter, charts and totals are set, so the total
        // TextViews keep whatever text the layout gives them.
        if (RapportoFinanziarioActivity.filterRapportoFinanziario.getIdCameriere() > 0) {
            layout.setVisibility(View.VISIBLE);
            if (itemRFGiftOperatori != null)
                itemRFGiftOperatori.clear();

            if (itemRFGiftGiorni != null)
                itemRFGiftGiorni.clear();
            return view;
        }
        // A null operator list leaves the RecyclerView with no adapter.
        if (itemRFGiftOperatori != null) {
            RFVenditaGiftCardCassiereAdapter itGiftAdapter = new RFVenditaGiftCardCassiereAdapter(getActivity(), itemRFGiftOperatori);
            listGiftCassieri.setAdapter(itGiftAdapter);
        }

        if (itemRFGiftGiorni != null) {
            float totGiftCardEmesse = 0;
            int numGiftCardEmesse = 0;
            float totGiftCardRiscosse = 0;
            int numGiftCardRiscosse = 0;
            // The row count picks one of three cases. With more than one day, charts are drawn and
            // totals are summed. With exactly one day, its values are copied. With an empty list,
            // all four totals stay 0 and are shown as zero.
            if (itemRFGiftGiorni.size() > 1) {
                // The gift-card label uses a fixed "Gift card " text. The prepaid label takes
                // R.string.prepagata, lowercases it and capitalizes the first letter.
                String valEmesseString = (payCardTabType.equals(PayCardTabType.GIFT_CARD) ? "Gift card " : StringUtils.capitalize(getContext().getString(R.string.prepagata).toLowerCase())) + " " + getString(R.string.ValEmesse) + " ";
                String valRiscosseString = (!payCardTabType.equals(PayCardTabType.GIFT_CARD) ? StringUtils.capitalize(getContext().getString(R.string.prepagata).toLowerCase()) : "Gift card ") + " " + getString(R.string.ValRiscoesse) + " ";
                ArrayList<String> xGiftGiorniValues = new ArrayList();
                ArrayList<Entry> yGiftEmesseValues = new ArrayList();
                ArrayList<Entry> yGiftRiscosseValues = new ArrayList();
                int index = 0;
                // Each day adds one x label and one entry to each chart at the same index, so bar
                // i lines up with label i. For example, three days issuing 10.5, 20 and 0 produce
                // indices 0 to 2 and an issued total of 30.5.
                for (ItemRFPayCardGiorni it : itemRFGiftGiorni) {
                    xGiftGiorniValues.add(it.getDescrizione());
                    yGiftEmesseValues.add(new Entry((float) it.getTotaleEmessi(), index));
                    yGiftRiscosseValues.add(new Entry((float) it.getTotaleRiscossi(), index));

                    // Totals are accumulated in float, matching the float values given to the
                    // chart entries.
                    totGiftCardEmesse += it.getTotaleEmessi();
                    numGiftCardEmesse += it.getNumScontriniEmessi();

                    totGiftCardRiscosse += it.getTotaleRiscossi();
                    numGiftCardRiscosse += it.getNumScontriniRiscossi();
                    index++;
                }

                LineDataSet emesseSet;
                // When the start and end period match (ignoring case), the label names a single
                // period. Otherwise it joins the start period, R.string.rf37 and the end period.
                if (RapportoFinanziarioActivity.dalPeriodo.equalsIgnoreCase(RapportoFinanziarioActivity.alPeriodo)) {
                    emesseSet = new LineDataSet(yGiftEmesseValues, valEmesseString + RapportoFinanziarioActivity.dalPeriodo);
                } else {
                    emesseSet = new LineDataSet(yGiftEmesseValues, valEmesseString + RapportoFinanziarioActivity.dalPeriodo + getResources().getString(R.string.rf37) + RapportoFinanziarioActivity.alPeriodo);
                }

                LineDataSet riscosseSet;
                if (RapportoFinanziarioActivity.dalPeriodo.equalsIgnoreCase(RapportoFinanziarioActivity.alPeriodo)) {
                    riscosseSet = new LineDataSet(yGiftRiscosseValues, valRiscosseString + RapportoFinanziarioActivity.dalPeriodo);
                } else {
                    riscosseSet = new LineDataSet(yGiftRiscosseValues, valRiscosseString + RapportoFinanziarioActivity.dalPeriodo + getResources().getString(R.string.rf37) + RapportoFinanziarioActivity.alPeriodo);
                }

                // Both data sets use the theme's colorPrimary and draw a filled area under the
                // line.
                emesseSet.setColor(getResources().getColor(R.color.colorPrimary, getContext().getTheme()));
                emesseSet.setValueTextSize(10);
                emesseSet.setDrawFilled(true);

                riscosseSet.setColor(getResources().getColor(R.color.colorPrimary, getContext().getTheme()));
                riscosseSet.setValueTextSize(10);
                riscosseSet.setDrawFilled(true);

                // Both charts share one x-label list, so their days line up.
                LineData emesseData = new LineData(xGiftGiorniValues, emesseSet);
                LineData riscosseData = new LineData(xGiftGiorniValues, riscosseSet);

                // Each chart animates its y values over 1000 ms, then receives its data and only
                // then becomes visible.
                chartRiscosse.animateY(1000, Easing.EasingOption.EaseInCirc);

                chartRiscosse.setData(riscosseData);
                // An empty string replaces the chart's default description text.
                chartRiscosse.setDescription("");
                chartRiscosse.setVisibility(View.VISIBLE);
                chartEmesse.animateY(1000, Easing.EasingOption.EaseInCirc);

                chartEmesse.setData(emesseData);
                chartEmesse.setDescription("");
                chartEmesse.setVisibility(View.VISIBLE);
            } else if (!itemRFGiftGiorni.isEmpty()) {
                // A single day is shown as totals only, with no chart, since one point gives no
                // line.
                totGiftCardEmesse = itemRFGiftGiorni.get(0).getTotaleEmessi();
                numGiftCardEmesse = itemRFGiftGiorni.get(0).getNumScontriniEmessi();
                totGiftCardRiscosse = itemRFGiftGiorni.get(0).getTotaleRiscossi();
                numGiftCardRiscosse = itemRFGiftGiorni.get(0).getNumScontriniRiscossi();
            }

            // Amounts go through Utils.decimalFormat, while counts are shown as plain integers.
            giftEuroEmessi.setText(Utils.decimalFormat(totGiftCardEmesse));
            numGiftEmessi.setText(String.valueOf(numGiftCardEmesse));
            giftEuroRiscosse.setText(Utils.decimalFormat(totGiftCardRiscosse));
            numGiftRiscosse.setText(String.valueOf(numGiftCardRiscosse));
        }
        return view;
    }

    /**
     * Selects whether the tab reads the gift-card lists or the prepaid lists from the report.
     */
    public enum PayCardTabType {
        GIFT_CARD,
        PREPAGATE
    }

}
