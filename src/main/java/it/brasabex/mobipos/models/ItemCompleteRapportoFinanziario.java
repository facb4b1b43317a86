/*
 * Collects every section of a financial report into one Serializable object that a caller fills
 * through setters and a screen reads through getters. Most setters just store the list or object
 * they receive, but three values are derived at set time: totaleInCassa in setTotali,
 * totaleMovimentiCassa in setMovimentiCassa and the category-filtered product list in
 * setIdCatFilter. The filtered list is built from itemsRFProdotti, so setItemsRFProdotti has to
 * run before setIdCatFilter for the filter to produce anything. Getters hand back the stored
 * references themselves, so a caller that edits a returned list edits the report.
 */
package it.brasabex.mobipos.models;

import it.brasabex.mobipos.models.rapportofinanziario.*;
import java.util.ArrayList;

/**
 * Java serialization of an instance also needs every field's runtime type to be serializable,
 * including each list element and the values of the two maps.
 */
public class ItemCompleteRapportoFinanziario implements java.io.Serializable {

    private ArrayList<ItemRFFasciaOraria> fasceOrarie;
    /**
     * The main item and the sub items share the ItemRFCategorie type, so one class serves both
     * levels of the expandable list.
     */
    private ArrayList<ItemListExpadable<ItemRFCategorie, ItemRFCategorie>> itemRFCategorie;
    /**
     * Holds 0 until setIdCatFilter runs, and 0 is the value setIdCatFilter treats as no category
     * filter, though the filtered list itself stays null until that call.
     */
    private int idCatFilter;
    private int idSottoCatFilter;
    private ArrayList<ItemRFFidelityCard> itemRFFidelityCard;
    /**
     * Null until setIdCatFilter runs with itemsRFProdotti set; after that it is the fresh list
     * built by that method.
     */
    private ArrayList<ItemRFProdotti> rfProdottiFilteredByCat;
    private ArrayList<ItemRFRistorazione> itemRFRistorazione;
    private ArrayList<MovimentiCassa> movimentiCassa;
    private ArrayList<ItemRFVenditaCassiere> venditaCassieri;
    private ArrayList<ItemRFVenditaCameriere> venditaCamerieri;
    private ArrayList<ItemRFPayCardOperatori> itemRFGiftOperatori;
    private ArrayList<ItemRFPayCardOperatori> itemRFPrepagateOperatori;
    private ArrayList<ItemRFPayCardGiorni> itemRFGiftGiorni;
    private ArrayList<ItemRFPayCardGiorni> itemRFPrepagateGiorni;
    private ArrayList<ItemRFVenditaMance> venditaMance;
    private ArrayList<ItemRFAliquoteIva> aliquoteIva;
    private ItemRFScontrini itemRFScontrini;
    private ItemRFAnnulli itemRFAnnulli;
    private ArrayList<ItemRFVendutoGiorni> vendutoGiorni;
    private ItemRFFatture itemRFFatture;
    private ItemRFResi itemRFResi;
    /**
     * Coperti, acconti and servizio start as a zero ItemRFTotali, so their getters return an
     * object rather than null even when the report never set them.
     */
    private ItemRFTotali itemRFCoperti = new ItemRFTotali(0, 0);
    /**
     * Unlike the three totals around it, this one has no initial value, and getItemRFMance returns
     * null until setItemRFMance is called.
     */
    private ItemRFTotali itemRFMance;
    private ItemRFTotali itemRFAcconti = new ItemRFTotali(0, 0);
    private ItemRFTotali itemRFServizio = new ItemRFTotali(0, 0);
    /**
     * Derived, not set directly: setMovimentiCassa recomputes it as the sum of getValore over the
     * list it stores.
     */
    private double totaleMovimentiCassa;
    private ArrayList<ItemRFVenditaExtra> venditaExtra;
    private ArrayList<ItemRFFormePagamento> formePagamento;
    private ArrayList<ItemRFFormePagamento> formePagamentoFatture;
    private double totaleCorrispettiviIncassati;
    private double totaleCorrispettiviNonRiscossi;
    private double totaleFattureDirette;
    /**
     * Derived by setTotali and recomputed on every call; it stays 0.0 until the first call.
     */
    private double totaleInCassa;
    private double totaleFattureScontrino;
    private java.util.Map<String, Float> riepilogoIncassi;
    /**
     * Keyed by Double, so a lookup finds an entry only for a key equal under Double.equals: 22.0
     * and 22.00001 are separate keys, and so are 0.0 and -0.0.
     */
    private java.util.Map<Double, ItemRFAliquoteIva> corrispettivi;
    /**
     * Source list for setIdCatFilter; replacing it does not rebuild rfProdottiFilteredByCat.
     */
    private ArrayList<ItemRFProdotti> itemsRFProdotti;

    public ArrayList<ItemRFFasciaOraria> getFasceOrarie() {
        return fasceOrarie;
    }

    public ArrayList<ItemListExpadable<ItemRFCategorie, ItemRFCategorie>> getItemRFCategorie() {
        return itemRFCategorie;
    }

    public int getIdCatFilter() {
        return idCatFilter;
    }

    public ArrayList<ItemRFProdotti> getRfProdottiFilteredByCat() {
        return rfProdottiFilteredByCat;
    }

    public ArrayList<ItemRFRistorazione> getItemRFRistorazione() {
        return itemRFRistorazione;
    }

    public ArrayList<MovimentiCassa> getMovimentiCassa() {
        return movimentiCassa;
    }

    public ArrayList<ItemRFVenditaCassiere> getVenditaCassieri() {
        return venditaCassieri;
    }

    public ArrayList<ItemRFVenditaCameriere> getVenditaCamerieri() {
        return venditaCamerieri;
    }

    public ArrayList<ItemRFPayCardOperatori> getItemRFGiftOperatori() {
        return itemRFGiftOperatori;
    }

    public ArrayList<ItemRFPayCardOperatori> getItemRFPrepagateOperatori() {
        return itemRFPrepagateOperatori;
    }

    public ArrayList<ItemRFPayCardGiorni> getItemRFGiftGiorni() {
        return itemRFGiftGiorni;
    }

    public ArrayList<ItemRFPayCardGiorni> getItemRFPrepagateGiorni() {
        return itemRFPrepagateGiorni;
    }

    public ArrayList<ItemRFVenditaMance> getVenditaMance() {
        return venditaMance;
    }

    public ArrayList<ItemRFAliquoteIva> getAliquoteIva() {
        return aliquoteIva;
    }

    public ItemRFScontrini getItemRFScontrini() {
        return itemRFScontrini;
    }

    public ItemRFAnnulli getItemRFAnnulli() {
        return itemRFAnnulli;
    }

    public ArrayList<ItemRFVendutoGiorni> getVendutoGiorni() {
        return vendutoGiorni;
    }

    public ItemRFFatture getItemRFFatture() {
        return itemRFFatture;
    }

    public ItemRFResi getItemRFResi() {
        return itemRFResi;
    }

    public ItemRFTotali getItemRFCoperti() {
        return itemRFCoperti;
    }

    public ItemRFTotali getItemRFMance() {
        return itemRFMance;
    }

    public ItemRFTotali getItemRFAcconti() {
        return itemRFAcconti;
    }

    public ItemRFTotali getItemRFServizio() {
        return itemRFServizio;
    }

    public double getTotaleMovimentiCassa() {
        return totaleMovimentiCassa;
    }

    public ArrayList<ItemRFVenditaExtra> getVenditaExtra() {
        return venditaExtra;
    }

    public ArrayList<ItemRFFormePagamento> getFormePagamento() {
        return formePagamento;
    }

    public ArrayList<ItemRFFormePagamento> getFormePagamentoFatture() {
        return formePagamentoFatture;
    }

    public double getTotaleCorrispettiviIncassati() {
        return totaleCorrispettiviIncassati;
    }

    public double getTotaleCorrispettiviNonRiscossi() {
        return totaleCorrispettiviNonRiscossi;
    }

    public double getTotaleFattureDirette() {
        return totaleFattureDirette;
    }

    public double getTotaleInCassa() {
        return totaleInCassa;
    }

    public double getTotaleFattureScontrino() {
        return totaleFattureScontrino;
    }

    public java.util.Map<String, Float> getRiepilogoIncassi() {
        return riepilogoIncassi;
    }

    public java.util.Map<Double, ItemRFAliquoteIva> getCorrispettivi() {
        return corrispettivi;
    }

    public ArrayList<ItemRFProdotti> getItemsRFProdotti() {
        return itemsRFProdotti;
    }

    public ArrayList<ItemRFFidelityCard> getItemRFFidelityCard() {
        return itemRFFidelityCard;
    }

    /**
     * Filters the products by category and subcategory (0 for all): getRfProdottiFilteredByCat
     * then holds the products sold in that category, or all of them with idCat 0.
     */
    public void setIdCatFilter(int idCat, int idSottoCat) {
        this.idCatFilter = idCat;
        this.idSottoCatFilter = idSottoCat;
        // Without products only the ids are recorded, and rfProdottiFilteredByCat keeps whatever
        // it held before, which is null on a fresh report.
        if (itemsRFProdotti == null) {
            return;
        }
        // A new list on every call, so a list a caller got from an earlier
        // getRfProdottiFilteredByCat is left as it was.
        rfProdottiFilteredByCat = new ArrayList<>();
        for (ItemRFProdotti prodotto : itemsRFProdotti) {
            // With idCat 4 and idSottoCat 0, every product of category 4 passes. With idCat 4 and
            // idSottoCat 7, only those whose subcategory is also 7 pass. With idCat 0, every
            // product passes and idSottoCat is not looked at, even if it is 7.
            if (idCat == 0 || (prodotto.getIdCat() == idCat && (idSottoCat == 0 || prodotto.getIdSottoCat() == idSottoCat))) {
                rfProdottiFilteredByCat.add(prodotto);
            }
        }
    }

    public void setItemRFScontrini(ItemRFScontrini itemRFScontrini) {
        this.itemRFScontrini = itemRFScontrini;
    }

    public void setItemRFAnnulli(ItemRFAnnulli itemRFAnnulli) {
        this.itemRFAnnulli = itemRFAnnulli;
    }

    public void setItemRFFatture(ItemRFFatture itemRFFatture) {
        this.itemRFFatture = itemRFFatture;
    }

    public void setItemRFResi(ItemRFResi itemRFResi) {
        this.itemRFResi = itemRFResi;
    }

    public void setItemRFMance(ItemRFTotali itemRFMance) {
        this.itemRFMance = itemRFMance;
    }

    public void setVendutoGiorni(ArrayList<ItemRFVendutoGiorni> vendutoGiorni) {
        this.vendutoGiorni = vendutoGiorni;
    }

    public void setFasceOrarie(ArrayList<ItemRFFasciaOraria> fasceOrarie) {
        this.fasceOrarie = fasceOrarie;
    }

    public void setVenditaCassieri(ArrayList<ItemRFVenditaCassiere> venditaCassieri) {
        this.venditaCassieri = venditaCassieri;
    }

    /**
     * Stores the list only; call setIdCatFilter afterwards to rebuild the filtered products from
     * it.
     */
    public void setItemsRFProdotti(ArrayList<ItemRFProdotti> itemsRFProdotti) {
        this.itemsRFProdotti = itemsRFProdotti;
    }

    public void setItemRFRistorazione(ArrayList<ItemRFRistorazione> itemRFRistorazione) {
        this.itemRFRistorazione = itemRFRistorazione;
    }

    public void setFormePagamento(ArrayList<ItemRFFormePagamento> formePagamento) {
        this.formePagamento = formePagamento;
    }

    public void setAliquoteIva(ArrayList<ItemRFAliquoteIva> aliquoteIva) {
        this.aliquoteIva = aliquoteIva;
    }

    public void setCorrispettivi(java.util.Map<Double, ItemRFAliquoteIva> corrispettivi) {
        this.corrispettivi = corrispettivi;
    }

    public void setVenditaCamerieri(ArrayList<ItemRFVenditaCameriere> venditaCamerieri) {
        this.venditaCamerieri = venditaCamerieri;
    }

    public void setVenditaExtra(ArrayList<ItemRFVenditaExtra> venditaExtra) {
        this.venditaExtra = venditaExtra;
    }

    public void setVenditaMance(ArrayList<ItemRFVenditaMance> venditaMance) {
        this.venditaMance = venditaMance;
    }

    public void setItemRFCategorie(ArrayList<ItemListExpadable<ItemRFCategorie, ItemRFCategorie>> itemRFCategorie) {
        this.itemRFCategorie = itemRFCategorie;
    }

    public void setItemRFGiftGiorni(ArrayList<ItemRFPayCardGiorni> itemRFGiftGiorni) {
        this.itemRFGiftGiorni = itemRFGiftGiorni;
    }

    public void setItemRFPrepagateGiorni(ArrayList<ItemRFPayCardGiorni> itemRFPrepagateGiorni) {
        this.itemRFPrepagateGiorni = itemRFPrepagateGiorni;
    }

    public void setItemRFGiftOperatori(ArrayList<ItemRFPayCardOperatori> itemRFGiftOperatori) {
        this.itemRFGiftOperatori = itemRFGiftOperatori;
    }

    public void setItemRFPrepagateOperatori(ArrayList<ItemRFPayCardOperatori> itemRFPrepagateOperatori) {
        this.itemRFPrepagateOperatori = itemRFPrepagateOperatori;
    }

    public void setRiepilogoIncassi(java.util.Map<String, Float> riepilogoIncassi) {
        this.riepilogoIncassi = riepilogoIncassi;
    }

    /**
     * The takings: collected and not collected receipts, direct invoices and invoiced receipts;
     * the total sold (in cassa) is the sum of the first three.
     */
    public void setTotali(double corrispettiviIncassati, double corrispettiviNonRiscossi, double fattureDirette, double fattureScontrino) {
        this.totaleCorrispettiviIncassati = corrispettiviIncassati;
        this.totaleCorrispettiviNonRiscossi = corrispettiviNonRiscossi;
        this.totaleFattureDirette = fattureDirette;
        this.totaleFattureScontrino = fattureScontrino;
        // With 100, 20, 30 and 40 the in-cassa total is 150: fattureScontrino is stored but left
        // out of the sum.
        this.totaleInCassa = corrispettiviIncassati + corrispettiviNonRiscossi + fattureDirette;
    }

    public void setMovimentiCassa(ArrayList<MovimentiCassa> movimentiCassa) {
        this.movimentiCassa = movimentiCassa;
        // The list must be non-null because it is streamed right away; an empty list gives a total
        // of 0.0, and negative values lower the sum.
        this.totaleMovimentiCassa = movimentiCassa.stream().mapToDouble(MovimentiCassa::getValore).sum();
    }
}
