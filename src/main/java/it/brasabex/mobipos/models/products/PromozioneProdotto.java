package it.brasabex.mobipos.models.products;


public class PromozioneProdotto implements java.io.Serializable {

    private boolean soloFidelizzati;
    private String tipoOfferta;
    private double scontoEuro;
    private double percentualeSconto;

    public boolean isSoloFidelizzati() {
        return soloFidelizzati;
    }

    public String getTipoOfferta() {
        return tipoOfferta;
    }

    public double getScontoEuro() {
        return scontoEuro;
    }

    public double getPercentualeSconto() {
        return percentualeSconto;
    }
}
