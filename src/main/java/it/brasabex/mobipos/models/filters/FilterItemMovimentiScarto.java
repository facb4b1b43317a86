package it.brasabex.mobipos.models.filters;


public class FilterItemMovimentiScarto implements java.io.Serializable {

    private int idCassiere;
    private String causaleScarto;
    private String dal;
    private String al;

    public int getIdCassiere() {
        return idCassiere;
    }

    public String getCausaleScarto() {
        return causaleScarto;
    }

    public String getDal() {
        return dal;
    }

    public String getAl() {
        return al;
    }
}
