package it.brasabex.mobipos.models.estore.mobipos;


public class OrdineNoteEstore implements java.io.Serializable {

    private long idOrdine;
    private String nota;

    public long getIdOrdine() {
        return idOrdine;
    }

    public String getNota() {
        return nota;
    }
}
