package it.brasabex.mobipos.models.estore.mobipos;


public class OrdineNoteEstore implements java.io.Serializable {

    private boolean idOrdine;
    private String nota;

    public boolean getIdOrdine() {
        return idOrdine;
    }

    public String getNota() {
        return nota;
    }
}
