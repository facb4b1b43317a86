package it.brasabex.mobipos.models.estore.menudigitale;

import it.brasabex.mobipos.models.estore.OrdineValoreNutrizionale;
import java.util.ArrayList;

public class OrdineBodyMenuDigitale implements java.io.Serializable {

    private int idProdotto;
    private String descrizioneProdotto;
    private int idListino;
    private String descrizioneScontrinoProdotto;
    private int qty;
    private double prezzoSingolo;
    private double totale;
    private int idSezione;
    private ArrayList<OrdineRowVariantiMenuDigitale> varianti;
    private String cottura;
    private int idMenu;
    private ArrayList<OrdineValoreNutrizionale> valoriNutrizionali;

    public int getIdProdotto() {
        return idProdotto;
    }

    public String getDescrizioneProdotto() {
        return descrizioneProdotto;
    }

    public int getIdListino() {
        return idListino;
    }

    public String getDescrizioneScontrinoProdotto() {
        return descrizioneScontrinoProdotto;
    }

    public int getQty() {
        return qty;
    }

    public double getPrezzoSingolo() {
        return prezzoSingolo;
    }

    public double getTotale() {
        return totale;
    }

    public int getIdSezione() {
        return idSezione;
    }

    public ArrayList<OrdineRowVariantiMenuDigitale> getVarianti() {
        return varianti;
    }

    public void setVarianti(ArrayList<OrdineRowVariantiMenuDigitale> varianti) {
        this.varianti = varianti;
    }

    public String getCottura() {
        return cottura;
    }

    public int getIdMenu() {
        return idMenu;
    }

    public void setValoriNutrizionali(ArrayList<OrdineValoreNutrizionale> valoriNutrizionali) {
        this.valoriNutrizionali = valoriNutrizionali;
    }

    public ArrayList<OrdineValoreNutrizionale> getValoriNutrizionali() {
        return valoriNutrizionali;
    }
}
