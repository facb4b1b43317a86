package it.brasabex.mobipos.models.filters;


/**
 * Period (international format) of the stock or waste movements, with the waste reason and the
 * cashier, 0 meaning any.
 */
public class FilterItemMovimentiScarto implements java.io.Serializable {

    private int idCassiere;
    private int causaleScarto;
    private String dal;
    private String al;

    public FilterItemMovimentiScarto(String dal, String al, int causaleScarto, int idCassiere) {
        this.dal = dal;
        this.al = al;
        this.causaleScarto = causaleScarto;
        this.idCassiere = idCassiere;
    }

    public FilterItemMovimentiScarto(String dal, String al) {
        this(dal, al, 0, 0);
    }

    public int getIdCassiere() {
        return idCassiere;
    }

    public int getCausaleScarto() {
        return causaleScarto;
    }

    public String getDal() {
        return dal;
    }

    public String getAl() {
        return al;
    }
}
