/*
 * Fills the general tab of the financial report from RapportoFinanziarioActivity's static
 * itemRapporto. It shows totals for receipts, voids, invoices, returns and discounts; in
 * restaurant mode it also shows covers, tips, deposits and service, plus a line chart of sold
 * totals by description. onCreateView first sets figures to zero and writes the real values. It
 * then applies the date, room and waiter filters, which overwrite some figures with zero and
 * reveal the matching llNascondi layouts. The cash total is computed last from the text already on
 * screen, so every step that changes that text must come before it.
 */
package it.brasabex.mobipos.fragments.rapfinanziario;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.RapportoFinanziarioActivity;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFVendutoGiorni;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class RFTabGenerale extends Fragment {

    /**
     * Extremes of the sold totals seen while building the chart. They start at 0 and are not reset
     * inside onCreateView.
     */
    private float min = 0;
    private float max = 0;
    /**
     * Supplies isModuloRistorazione, which decides whether the cover, service, tip and deposit
     * rows are filled or hidden.
     */
    private final ActivationObject ao;

    public RFTabGenerale(ActivationObject ao){
        this.ao = ao;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rftab_generale, container, false);

        LineChart mChart = view.findViewById(R.id.chart);
        // INVISIBLE still reserves the chart's space; with a null or empty sold list the chart
        // never becomes visible.
        mChart.setVisibility(View.INVISIBLE);

        final LinearLayout layFatture = view.findViewById(R.id.llNascondiFatture);
        final LinearLayout layTotale = view.findViewById(R.id.llNascondiTotale);
        final LinearLayout layReso = view.findViewById(R.id.llNascondiReso);
        final LinearLayout layAnnullati = view.findViewById(R.id.llNascondiAnnullati);
        final LinearLayout laySconti = view.findViewById(R.id.llNascondiSconti);
        final FrameLayout frameMance = view.findViewById(R.id.frameMance);
        final FrameLayout acconti = view.findViewById(R.id.frameAcconti);

        final TextView euroSconti = view.findViewById(R.id.euroSconti);
        final TextView euroReso = view.findViewById(R.id.euroReso);
        final TextView numMovimentiSconti = view.findViewById(R.id.numMovimentiSconti);
        final TextView numMovimentiReso = view.findViewById(R.id.numMovimentiReso);
        final TextView totEuroScontrini = view.findViewById(R.id.totEuroScontrini);
        final TextView numScontriniTot = view.findViewById(R.id.numScontriniTot);
        final TextView numScontrini = view.findViewById(R.id.numScontrini);
        final TextView totaleMovimenti = view.findViewById(R.id.totaleMovimenti);
        final TextView totaleCassa = view.findViewById(R.id.totaleCassa);
        final TextView totaleFatture = view.findViewById(R.id.totaleFatture);
        final TextView numFatture = view.findViewById(R.id.numFatture);
        final TextView totEuroAnnulli = view.findViewById(R.id.totEuroAnnulli);
        final TextView numScontriniAnnullati = view.findViewById(R.id.numScontriniAnnullati);
        final TextView totalePezziAnnullati = view.findViewById(R.id.totalePezziAnnullati);
        final TextView totaleEuroAcconti = view.findViewById(R.id.totaleEuroAcconti);
        final TextView numAcconti = view.findViewById(R.id.numAcconti);
        final TextView totaleMance = view.findViewById(R.id.totaleMance);
        final TextView numMance = view.findViewById(R.id.numMance);
        final TextView totaleCoperto = view.findViewById(R.id.totaleCoperto);
        final TextView numCoperti = view.findViewById(R.id.numCoperti);
        final TextView totaleServizio = view.findViewById(R.id.totaleServizio);
        final TextView numServizio = view.findViewById(R.id.numServizio);
        final LinearLayout linearCoperto = view.findViewById(R.id.linearCoperto);
        final LinearLayout llServizio = view.findViewById(R.id.llServizio);

        // Every currency label gets the currency name before any amount is written.
        setEuroText(view);

        // Zero defaults for each figure. Figures not overwritten later keep them, such as
        // totaleMovimenti when cash movements do not apply and the cover figures outside
        // restaurant mode.
        euroReso.setText(Utils.decimalFormat(0));
        euroSconti.setText(Utils.decimalFormat(0));
        numMovimentiReso.setText(String.valueOf(0));
        numMovimentiSconti.setText(String.valueOf(0));
        totEuroScontrini.setText(Utils.decimalFormat(0));
        numScontrini.setText(String.valueOf(0));
        totaleMovimenti.setText(Utils.decimalFormat(0));
        totaleCassa.setText(Utils.decimalFormat(0));
        totaleFatture.setText(Utils.decimalFormat(0));
        totaleCoperto.setText(Utils.decimalFormat(0));
        numCoperti.setText(String.valueOf(0));

        totEuroScontrini.setText(Utils.decimalFormat(RapportoFinanziarioActivity.itemRapporto.getItemRFScontrini().getTotaleEuroScontrini()));
        numScontrini.setText(String.valueOf( RapportoFinanziarioActivity.itemRapporto.getItemRFScontrini().getTotaleNumeroScontrini()));
        // Piece totals are cast to int for display, so 12.7 pieces shows as 12.
        numScontriniTot.setText(String.valueOf((int)RapportoFinanziarioActivity.itemRapporto.getItemRFScontrini().getTotalePezzi()));
        totEuroAnnulli.setText(Utils.decimalFormat(RapportoFinanziarioActivity.itemRapporto.getItemRFAnnulli().getTotale()));
        numScontriniAnnullati.setText(String.valueOf(RapportoFinanziarioActivity.itemRapporto.getItemRFAnnulli().getNumero()));
        totalePezziAnnullati.setText(String.valueOf((int)RapportoFinanziarioActivity.itemRapporto.getItemRFAnnulli().getTotalePezzi()));

        if (RapportoFinanziarioActivity.itemRapporto.getVendutoGiorni() != null && !RapportoFinanziarioActivity.itemRapporto.getVendutoGiorni().isEmpty()) {

            ArrayList<String> xVals = new ArrayList<>();
            ArrayList<Entry> yVals = new ArrayList<>();

            // count gives each point the x index of its label in xVals: the third entry is plotted
            // at index 2 under the third description.
            int count = 0;
            for (ItemRFVendutoGiorni fVend : RapportoFinanziarioActivity.itemRapporto.getVendutoGiorni()) {
                xVals.add(fVend.getDescrizione());

                if(fVend.getTotale()<min){
                    min = fVend.getTotale();
                }
                if(fVend.getTotale()>max){
                    max = fVend.getTotale();
                }
                yVals.add(new Entry(fVend.getTotale(), count));
                count++;
            }

            LineDataSet set1;
            // The legend is the capitalised sold label with one period when both bounds match
            // ignoring case. Otherwise both bounds are joined by the rf37 string.
            if(RapportoFinanziarioActivity.dalPeriodo.equalsIgnoreCase(RapportoFinanziarioActivity.alPeriodo))
                set1 = new LineDataSet(yVals, StringUtils.capitalize(getString(R.string.venduto))+" " + RapportoFinanziarioActivity.dalPeriodo);
            else
                set1 = new LineDataSet(yVals, StringUtils.capitalize(getString(R.string.venduto))+" " + RapportoFinanziarioActivity.dalPeriodo +getResources().getString(R.string.rf37)+RapportoFinanziarioActivity.alPeriodo);

            set1.setColor(getResources().getColor(R.color.colorPrimary, getContext().getTheme()));
            set1.setValueTextSize(14);
            // Fills the area under the line.
            set1.setDrawFilled(true);

            LineData data = new LineData(xVals, set1);
            // Points animate vertically over 1000 ms; the chart is shown only once its data is
            // set.
            mChart.animateY(1000, Easing.EasingOption.EaseInBounce);
            mChart.setData(data);
            mChart.setDescription("");
            mChart.setVisibility(View.VISIBLE);
        }

        // Real invoice, return and discount figures replace the zero defaults here, but the filter
        // blocks below may zero them again.
        numFatture.setText(String.valueOf(RapportoFinanziarioActivity.itemRapporto.getItemRFFatture().getNumero()));
        totaleFatture.setText(Utils.decimalFormat(RapportoFinanziarioActivity.itemRapporto.getItemRFFatture().getTotaleEuro()));

        // RESI
        numMovimentiReso.setText(String.valueOf(RapportoFinanziarioActivity.itemRapporto.getItemRFResi().getTotaleMovimenti()));
        euroReso.setText(Utils.decimalFormat(RapportoFinanziarioActivity.itemRapporto.getItemRFResi().getTotaleEuro()));

        // SCONTI
        euroSconti.setText(Utils.decimalFormat(RapportoFinanziarioActivity.itemRapporto.getItemRFScontrini().getTotaleEuroSconti()));
        numMovimentiSconti.setText(String.valueOf(RapportoFinanziarioActivity.itemRapporto.getItemRFScontrini().getTotaleMovimentiSconti()));

        // All five llNascondi layouts start hidden. Each filter below reveals the ones whose
        // figures it zeroes.
        layFatture.setVisibility(View.GONE);
        layTotale.setVisibility(View.GONE);
        layReso.setVisibility(View.GONE);
        layAnnullati.setVisibility(View.GONE);
        laySconti.setVisibility(View.GONE);

        // Restaurant mode fills covers, tips, deposits and service. Otherwise those rows are
        // removed with GONE.
        if(ao.isModuloRistorazione()) {

            numCoperti.setText(String.valueOf(RapportoFinanziarioActivity.itemRapporto.getItemRFCoperti().getTotaleNumero()));
            totaleCoperto.setText(Utils.decimalFormat(RapportoFinanziarioActivity.itemRapporto.getItemRFCoperti().getTotaleEuro()));

            numMance.setText(String.valueOf(RapportoFinanziarioActivity.itemRapporto.getItemRFMance().getTotaleNumero()));
            totaleMance.setText(Utils.decimalFormat(RapportoFinanziarioActivity.itemRapporto.getItemRFMance().getTotaleEuro()));

            numAcconti.setText(String.valueOf(RapportoFinanziarioActivity.itemRapporto.getItemRFAcconti().getTotaleNumero()));
            totaleEuroAcconti.setText(Utils.decimalFormat(RapportoFinanziarioActivity.itemRapporto.getItemRFAcconti().getTotaleEuro()));

            numServizio.setText(String.valueOf(RapportoFinanziarioActivity.itemRapporto.getItemRFServizio().getTotaleNumero()));
            totaleServizio.setText(Utils.decimalFormat(RapportoFinanziarioActivity.itemRapporto.getItemRFServizio().getTotaleEuro()));
        }
        else{
            linearCoperto.setVisibility(View.GONE);
            llServizio.setVisibility(View.GONE);
            frameMance.setVisibility(View.GONE);
            acconti.setVisibility(View.GONE);
        }

        // FILTRO DATA EDITATA
        if(RapportoFinanziarioActivity.filterRapportoFinanziario.dateIsEdit()){
            // An edited date zeroes the invoice figures and reveals llNascondiFatture.
            layFatture.setVisibility(View.VISIBLE);
            totaleFatture.setText(Utils.decimalFormat(0));
            totaleFatture.setText(Utils.decimalFormat(0));
            numFatture.setText("0");
        }

        // FILTRO SALA
        if(RapportoFinanziarioActivity.filterRapportoFinanziario.getIdSala()!=0){
            // A room filter (id not 0) zeroes invoices, cash movements and the cash total. The
            // cash total is then recomputed below from the zeroed movements plus receipts.
            layFatture.setVisibility(View.VISIBLE);
            layTotale.setVisibility(View.VISIBLE);
            totaleCassa.setText(Utils.decimalFormat(0));
            totaleMovimenti.setText(Utils.decimalFormat(0));
            numFatture.setText("0");
            totaleFatture.setText(Utils.decimalFormat(0));
            totaleFatture.setText(Utils.decimalFormat(0));
        }

        // FILTRO cameriere
        if(RapportoFinanziarioActivity.filterRapportoFinanziario.getIdCameriere()>0){
            // RIPULITURA BILANCIO
            layFatture.setVisibility(View.VISIBLE);
            // With a waiter selected, all five layouts are shown and every figure except receipts,
            // covers and service is zeroed.
            layTotale.setVisibility(View.VISIBLE);
            layReso.setVisibility(View.VISIBLE);
            layAnnullati.setVisibility(View.VISIBLE);
            laySconti.setVisibility(View.VISIBLE);

            totaleMovimenti.setText(Utils.decimalFormat(0));
            totaleCassa.setText(Utils.decimalFormat(0));
            numFatture.setText("0");
            totaleFatture.setText(Utils.decimalFormat(0));
            euroSconti.setText(Utils.decimalFormat(0));
            numMovimentiSconti.setText(String.valueOf(0));
            euroReso.setText(Utils.decimalFormat(0));
            numMovimentiReso.setText(String.valueOf(0));
            totEuroAnnulli.setText(Utils.decimalFormat(0));
            numScontriniAnnullati.setText(String.valueOf(0));
            totalePezziAnnullati.setText(String.valueOf(0));
            numMance.setText(String.valueOf(0));
            totaleMance.setText(Utils.decimalFormat(0));
            numAcconti.setText(String.valueOf(0));
            totaleEuroAcconti.setText(Utils.decimalFormat(0));
        }

        // Cash movements are shown only when the list exists and neither a waiter nor a room is
        // selected. In every other case totaleMovimenti keeps a zero set earlier.
        if (RapportoFinanziarioActivity.itemRapporto.getMovimentiCassa() != null) {
            if(RapportoFinanziarioActivity.filterRapportoFinanziario.getIdCameriere()==0 &&
                    RapportoFinanziarioActivity.filterRapportoFinanziario.getIdSala()==0){
                totaleMovimenti.setText(Utils.decimalFormat(RapportoFinanziarioActivity.itemRapporto.getTotaleMovimentiCassa()));
            }
        }

        // Parses the two displayed amounts back with Utils.zeroIfNullOrEmpty and adds them, so the
        // total reflects every filter applied above. With movements of 50 and receipts of 1200,
        // the total shown is 1250.
        double totalecassa = Utils.zeroIfNullOrEmpty(totaleMovimenti.getText().toString()) + Utils.zeroIfNullOrEmpty(totEuroScontrini.getText().toString());

        totaleCassa.setText(Utils.decimalFormat(totalecassa));

        return view;
    }

    /**
     * Writes the capitalised currency name into the eleven labels lb1Euro to lb11Euro.
     */
    private void setEuroText(View view){
        String currency = StringUtils.capitalize(DigitUtils.currencyName());
        ((TextView)view.findViewById(R.id.lb1Euro)).setText(currency);
        ((TextView)view.findViewById(R.id.lb2Euro)).setText(currency);
        ((TextView)view.findViewById(R.id.lb3Euro)).setText(currency);
        ((TextView)view.findViewById(R.id.lb4Euro)).setText(currency);
        ((TextView)view.findViewById(R.id.lb5Euro)).setText(currency);
        ((TextView)view.findViewById(R.id.lb6Euro)).setText(currency);
        ((TextView)view.findViewById(R.id.lb7Euro)).setText(currency);
        ((TextView)view.findViewById(R.id.lb8Euro)).setText(currency);
        ((TextView)view.findViewById(R.id.lb9Euro)).setText(currency);
        ((TextView)view.findViewById(R.id.lb10Euro)).setText(currency);
        ((TextView)view.findViewById(R.id.lb11Euro)).setText(currency);
    }
}
