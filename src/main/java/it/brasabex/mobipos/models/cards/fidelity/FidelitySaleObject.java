/*
 * Pairs a loyalty card with its profile and keeps three point counters (used, earned, available),
 * which start at zero and change only through setters. createMessageWinnerDialog builds the reward
 * message from the holder's name, card number, available points and a reward item, choosing the
 * string resource and unit by profile type. calcolaTotaleConCategorieEscluse recomputes a total
 * from sale lines, leaving out lines whose product falls in a category excluded for the given
 * card.
 */
package it.brasabex.mobipos.models.cards.fidelity;

import android.content.Context;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.cards.ProfiloFidelity;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

public class FidelitySaleObject {
    private Fidelity fidelity;
    private ProfiloFidelity profiloFidelity;
    private int puntiUsati;
    private int puntiGuadagniati;
    private int puntiDisponibili;

    public FidelitySaleObject(Fidelity fidelity, ProfiloFidelity profiloFidelity) {
        this.fidelity = fidelity;
        this.profiloFidelity = profiloFidelity;
        // The counters stay at zero until the caller sets them, so a message built before
        // setPuntiDisponibili shows 0 available points.
        this.puntiDisponibili = 0;
        this.puntiUsati = 0;
        this.puntiGuadagniati = 0;
    }

    public Fidelity getFidelity() {
        return fidelity;
    }

    public void setFidelity(Fidelity fidelity) {
        this.fidelity = fidelity;
    }

    public ProfiloFidelity getProfiloFidelity() {
        return profiloFidelity;
    }

    public void setProfiloFidelity(ProfiloFidelity profiloFidelity) {
        this.profiloFidelity = profiloFidelity;
    }

    public int getPuntiUsati() {
        return puntiUsati;
    }

    public void setPuntiUsati(int puntiUsati) {
        this.puntiUsati = puntiUsati;
    }

    public int getPuntiGuadagniati() {
        return puntiGuadagniati;
    }

    public void setPuntiGuadagnati(int puntiGuadagniati) {
        this.puntiGuadagniati = puntiGuadagniati;
    }

    public int getPuntiDisponibili() {
        return puntiDisponibili;
    }

    public void setPuntiDisponibili(int puntiDisponibili) {
        this.puntiDisponibili = puntiDisponibili;
    }

    public static String createMessageWinnerDialog(Context context, FidelitySaleObject FSO, ProfiloFidelityItem  item){
        // Switches on the profile type resolved in ProfiloFidelity. A null type throws
        // NullPointerException here.
        switch (FSO.getProfiloFidelity().getTipo()){
            case ACCUMULO_PUNTI_PERCENTUALE:
                // Percentage reward: the formatted sconto is followed by "%" as its unit argument.
                return context.getString(R.string.premioFidelityPercEVal, FSO.getFidelity().getNome(),
                FSO.getFidelity().getCognome(), FSO.getFidelity().getNumCard(),
                FSO.getPuntiDisponibili(), item.getPuntiAssegnati(), Utils.decimalFormat(item.getSconto()), "%");
            case ACCUMULO_PUNTI_VALORE:
                // Value reward reuses the same resource, swapping the unit for the currency symbol
                // from DigitUtils.
                return context.getString(R.string.premioFidelityPercEVal, FSO.getFidelity().getNome(),
                        FSO.getFidelity().getCognome(), FSO.getFidelity().getNumCard(),
                        FSO.getPuntiDisponibili(), item.getPuntiAssegnati(), Utils.decimalFormat(item.getSconto()), DigitUtils.currencySymbol());
            case ACCUMULO_PUNTI_PREMI:
                // Prize reward uses a separate resource and shows the reward product's description
                // instead of a discount. The item's premio must be non-null here, or
                // getDescrizione throws.
                return context.getString(R.string.premioFidelityPremio, FSO.getFidelity().getNome(),
                        FSO.getFidelity().getCognome(), FSO.getFidelity().getNumCard(),
                        FSO.getPuntiDisponibili(), item.getPuntiAssegnati(), item.getPremio().getDescrizione());
        }
        // Reached for any profile type other than the three accumulo cases.
        return "";
    }

    public static double calcolaTotaleConCategorieEscluse(int idCardPremio, double totaleParcheggio, ArrayList<? extends RigaVenditaAbstract> righe, DBHandler handler, PuntoVendita puntoVendita) {
        // With no excluded categories (null or empty list), the caller's totaleParcheggio is
        // returned unchanged.
        ArrayList<Integer> ids_categorie_escluse = handler.getIdCategorieEscluseFidelity(idCardPremio);
        if (ids_categorie_escluse != null && !ids_categorie_escluse.isEmpty()){
            double totale = 0;
            for (RigaVenditaAbstract rigo : righe){
                // Each line's product is reloaded using the point of sale's country and the line's
                // price list. Lines whose product is not found add nothing.
                Prodotto item = handler.getProductById(rigo.getIdProdotto(),puntoVendita.getCountryId(), rigo.getIdListino());
                if (item != null){
                    boolean isValid = true;
                    // A product matching any excluded category drops its whole line. For example,
                    // with excluded {3, 7}, lines of 10.00 in category 3 and 5.50 in category 2
                    // give 5.50.
                    for (int idCategoria : ids_categorie_escluse){
                        if (item.getIdCategoriaMerceologica() ==  idCategoria){
                            isValid = false;
                            break;
                        }
                    }
                    if (isValid) totale += rigo.getTotale();
                }
            }

            // Once exclusions exist, the result comes from the lines alone and totaleParcheggio is
            // ignored.
            return totale;
        }
        return totaleParcheggio;
    }
}
