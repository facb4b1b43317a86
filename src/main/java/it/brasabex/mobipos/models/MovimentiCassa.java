/*
 * Immutable movement record with an operation text, date and time strings, a tipo code, a cashier
 * id, an amount and a sync flag. New movements get id 0 and sync false, and the copy constructor
 * rebuilds one with an assigned id.
 */
package it.brasabex.mobipos.models;

import it.brasabex.utilslibrary.Utils;

public class MovimentiCassa {

    /**
     * Codes for tipo; the constructors accept any string, so these values are not enforced here.
     */
    public static final String TIPO_FONDOCASSA = "FND";
    public static final String TIPO_PRELIEVO = "PRL";
    public static final String TIPO_VERSAMENTO = "VRS";
    private final int id;
    private final String operazione;
    private final String data;
    private final String tipo;
    private final double valore;
    private final int idCassiere;
    private final String ora;
    private final boolean sync;

    public MovimentiCassa(String operazione, String data, String ora, String tipo, int idCassiere, double valore) {
        this(0, operazione, data, ora, tipo, idCassiere, valore, 0);
    }

    public MovimentiCassa(Causale causale, int idCassiere, double valore) {
        // Copies descrizione, date, time and type from causale, with id 0 and sync false.
        this(0, causale.getDescrizione(), causale.getDateMov(), causale.getOra(), causale.getType(), idCassiere, valore, 0);
    }

    public MovimentiCassa(int id, MovimentiCassa mc) {
        // Copies mc under a new id; sync goes to 1 or 0 and back, so it keeps its value.
        this(id, mc.getOperazione(), mc.getData(), mc.getOra(), mc.getTipo(), mc.getIdCassiere(), mc.getValore(), mc.isSync() ? 1 : 0);
    }

    public MovimentiCassa(int id, String operazione, String data, String ora, String tipo, int idCassiere, double valore, int sync) {
        this.id = id;
        this.operazione = operazione;
        this.data = data;
        this.tipo = tipo;
        this.valore = valore;
        this.idCassiere = idCassiere;
        this.ora = ora;
        // Only exactly 1 means synced, so 0, 2 or -1 all give false.
        this.sync = sync == 1;
    }

    public String getTipo() {
        return tipo;
    }

    public int getId() {
        return id;
    }

    public String getOperazione() {
        return operazione;
    }

    public String getOperazione(int n) {
        // Leading and trailing spaces are removed before n is applied.
        return Utils.substring(operazione.trim(), n);
    }

    public String getData() {
        return data;
    }

    public double getValore() {
        return valore;
    }

    public int getIdCassiere() {
        return idCassiere;
    }

    public String getOra() {
        return ora;
    }

    public boolean isSync() {
        return sync;
    }
}
