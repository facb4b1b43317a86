package it.brasabex.mobipos.models.filters;


/**
 * Filter of the invoice list: customer name, date range (international format), series and
 * number; a number of 0 means no number filter.
 */
public class FilterItemFattura implements java.io.Serializable {

    private final String cliente;
    private final String dataDal;
    private final String dataAl;
    private final String serie;
    private final int numero;

    public FilterItemFattura(String cliente, String dataDal, String dataAl, String serie, int numero) {
        this.cliente = cliente;
        this.dataDal = dataDal;
        this.dataAl = dataAl;
        this.serie = serie;
        this.numero = numero;
    }

    public String getCliente() {
        return cliente;
    }

    public String getDataDal() {
        return dataDal;
    }

    public String getDataAl() {
        return dataAl;
    }

    public String getSerie() {
        return serie;
    }

    public int getNumero() {
        return numero;
    }
}
