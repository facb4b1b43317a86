/*
 * Describes a function key as a label, an operation and a placement, fixed at construction because
 * no setters exist; the nested enums supply the operations and the single placement.
 */
package it.brasabex.mobipos.models.users;


public class TastoFunzione implements java.io.Serializable {

    /** The operation a function key runs on the sale screen. */
    public enum Operazione {
        ALIQUOTA_ASPORTO, ANNULLA_CONTI, ANNULLA_OPERAZIONE, ARROTONDAMENTO, AVANZA_TURNO, CONTENITORI, CONTI, COUPONS,
        IMPORT_KIOSK, IMPORT_SELFORDER, LASAGNA_MARKETING, MANCE, OP_CASSA, PAGA_PRELIEVO, REPRINT_COMANDA, RILEVAZIONI,
        SCARTO, SCONTI, SCONTO_EURO_TOTALE, SCONTO_PERC_TOTALE, SERVIZIO_PERC, SPOSTA_CONTO_TAVOLO, STAMPA_TURNO,
        CAMBIO_LISTINO, RESO, MAGGIORAZ_PERC_TOTALE, MAGGIORAZ_EURO_TOTALE, IMPORT_DOC_COMMERCIALE, IMPORTO_A_DETRA;

        /** The operation of a quick-action entry, from the name it holds. */
        public static Operazione getOperazione(String name) {
            // valueOf matches exactly and case-sensitively: "SCONTI" works, "sconti" or an unknown
            // name throws IllegalArgumentException, and null throws NullPointerException.
            return valueOf(name);
        }
    }

    /** Where the key is shown. */
    public enum Posizionamento {
        /**
         * The only constant, so any non-null placement a key holds is TOOLBAR.
         */
        TOOLBAR
    }

    private String descrizione;
    private Operazione operazione;
    private Posizionamento posizionamento;

    /**
     * No argument is checked, so any field may be null.
     */
    public TastoFunzione(String descrizione, Operazione operazione, Posizionamento posizionamento) {
        this.descrizione = descrizione;
        this.operazione = operazione;
        this.posizionamento = posizionamento;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public Operazione getOperazione() {
        return operazione;
    }

    public Posizionamento getPosizionamento() {
        return posizionamento;
    }
}
