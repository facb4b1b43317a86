package it.brasabex.mobipos.models.estore.mobipos;


public class OrdineNoteEstore implements java.io.Serializable {

    private long idOrdine;
    private String nota;

    /** The note that a drive-through customer sends for an order. */
    public OrdineNoteEstore(long idOrdine, String nota) {
        this.idOrdine = idOrdine;
        this.nota = nota;
    }

    public long getIdOrdine() {
        return idOrdine;
    }

    public String getNota() {
        return nota;
    }
}
