package it.brasabex.mobipos.models.estore.mobipos;

import it.brasabex.mobipos.models.estore.OrdineValoreNutrizionale;
import java.util.ArrayList;

public class OrdineBodyEstore implements java.io.Serializable {

    private long idProdotto;
    private ArrayList<OrdineRowVarianteEstore> varianti;
    private ArrayList<OrdineValoreNutrizionale> valoriNutrizionali;
    private int idProdottoAssociato;
    private int idListino;
    private String descrizioneProdotto;
    private double qty;
    private double prezzoSingolo;
    private double totale;
    private int idSezioneMenu;
    private int idMenu;

    public long getIdProdotto() {
        return idProdotto;
    }

    public void setVarianti(ArrayList<OrdineRowVarianteEstore> varianti) {
        this.varianti = varianti;
    }

    public ArrayList<OrdineRowVarianteEstore> getVarianti() {
        return varianti;
    }

    public void setValoriNutrizionali(ArrayList<OrdineValoreNutrizionale> valoriNutrizionali) {
        this.valoriNutrizionali = valoriNutrizionali;
    }

    public ArrayList<OrdineValoreNutrizionale> getValoriNutrizionali() {
        return valoriNutrizionali;
    }

    public int getIdProdottoAssociato() {
        return idProdottoAssociato;
    }

    public int getIdListino() {
        return idListino;
    }

    public String getDescrizioneProdotto() {
        return descrizioneProdotto;
    }

    public double getQty() {
        return qty;
    }

    public double getPrezzoSingolo() {
        return prezzoSingolo;
    }

    public double getTotale() {
        return totale;
    }

    public int getIdSezioneMenu() {
        return idSezioneMenu;
    }

    public int getIdMenu() {
        return idMenu;
    }
}
