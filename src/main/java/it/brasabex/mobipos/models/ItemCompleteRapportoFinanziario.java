package it.brasabex.mobipos.models;

import it.brasabex.mobipos.models.rapportofinanziario.ItemRFAliquoteIva;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFFormePagamento;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFVenditaExtra;
import java.util.ArrayList;

public class ItemCompleteRapportoFinanziario implements java.io.Serializable {

    private String fasceOrarie;
    private String itemRFCategorie;
    private int idCatFilter;
    private String rfProdottiFilteredByCat;
    private String itemRFRistorazione;
    private String movimentiCassa;
    private String venditaCassieri;
    private String venditaCamerieri;
    private String itemRFGiftOperatori;
    private double itemRFPrepagateOperatori;
    private String itemRFGiftGiorni;
    private double itemRFPrepagateGiorni;
    private String venditaMance;
    private ArrayList<ItemRFAliquoteIva> aliquoteIva;
    private String itemRFScontrini;
    private String itemRFAnnulli;
    private String vendutoGiorni;
    private String itemRFFatture;
    private String itemRFResi;
    private String itemRFCoperti;
    private String itemRFMance;
    private String itemRFAcconti;
    private String itemRFServizio;
    private double totaleMovimentiCassa;
    private ArrayList<ItemRFVenditaExtra> venditaExtra;
    private ArrayList<ItemRFFormePagamento> formePagamento;
    private ArrayList<ItemRFFormePagamento> formePagamentoFatture;
    private double totaleCorrispettiviIncassati;
    private double totaleCorrispettiviNonRiscossi;
    private double totaleFattureDirette;
    private double totaleInCassa;
    private double totaleFattureScontrino;
    private String riepilogoIncassi;
    private String corrispettivi;
    private String itemsRFProdotti;

    public String getFasceOrarie() {
        return fasceOrarie;
    }

    public String getItemRFCategorie() {
        return itemRFCategorie;
    }

    public int getIdCatFilter() {
        return idCatFilter;
    }

    public String getRfProdottiFilteredByCat() {
        return rfProdottiFilteredByCat;
    }

    public String getItemRFRistorazione() {
        return itemRFRistorazione;
    }

    public String getMovimentiCassa() {
        return movimentiCassa;
    }

    public String getVenditaCassieri() {
        return venditaCassieri;
    }

    public String getVenditaCamerieri() {
        return venditaCamerieri;
    }

    public String getItemRFGiftOperatori() {
        return itemRFGiftOperatori;
    }

    public double getItemRFPrepagateOperatori() {
        return itemRFPrepagateOperatori;
    }

    public String getItemRFGiftGiorni() {
        return itemRFGiftGiorni;
    }

    public double getItemRFPrepagateGiorni() {
        return itemRFPrepagateGiorni;
    }

    public String getVenditaMance() {
        return venditaMance;
    }

    public ArrayList<ItemRFAliquoteIva> getAliquoteIva() {
        return aliquoteIva;
    }

    public String getItemRFScontrini() {
        return itemRFScontrini;
    }

    public String getItemRFAnnulli() {
        return itemRFAnnulli;
    }

    public String getVendutoGiorni() {
        return vendutoGiorni;
    }

    public String getItemRFFatture() {
        return itemRFFatture;
    }

    public String getItemRFResi() {
        return itemRFResi;
    }

    public String getItemRFCoperti() {
        return itemRFCoperti;
    }

    public String getItemRFMance() {
        return itemRFMance;
    }

    public String getItemRFAcconti() {
        return itemRFAcconti;
    }

    public String getItemRFServizio() {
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

    public String getRiepilogoIncassi() {
        return riepilogoIncassi;
    }

    public String getCorrispettivi() {
        return corrispettivi;
    }

    public String getItemsRFProdotti() {
        return itemsRFProdotti;
    }
}
