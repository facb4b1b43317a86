/*
 * Sets the number of people to the covers of the table's account, at least 1, and lets the plus
 * and minus buttons change it. Either print button marks the table as pre-billed, in memory and in
 * the database, and builds an ItemPrecontoStampa from the table's rows filtered as NONINCONTO. It
 * then closes the dialog, leaving printing to the caller. The constructor's context objects are
 * only carried into the print item or used for the lookups.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.FilterMovTavolo;
import it.brasabex.mobipos.models.ItemPrecontoStampa;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;

/**
 * Pre-bill of a table: prints the rows not yet paid, whole or split "alla romana" among a number
 * of people (the covers by default). getStampaPreconto is what to print, or null when the dialog
 * was closed.
 */
public class PrecontoDialog extends BasicDialog {

    private final DBHandler dbHandler;
    private final PuntoCassa pc;
    private final Cassiere cassiere;
    private final int nConto;
    private final Tavolo tavolo;
    private final Sala sala;
    private final long numeroTicket;
    private int persone;
    private ItemPrecontoStampa stampaPreconto;
    private TextView txtPersone;

    public PrecontoDialog(Context mContext, PuntoCassa pc, Cassiere cassiere, int nConto, Tavolo tavolo, Sala sala, long numeroTicket) {
        super(mContext);
        this.dbHandler = DBHandler.getInstance(mContext);
        this.pc = pc;
        this.cassiere = cassiere;
        this.nConto = nConto;
        this.tavolo = tavolo;
        this.sala = sala;
        this.numeroTicket = numeroTicket;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_preconto);
        // A table with 0 covers still starts at 1 person, so the split never divides by zero
        // people.
        persone = Math.max(1, dbHandler.getCopertiFromTavoloAndSala(tavolo.getId(), sala.getId(), nConto, false));
        updatePersone();
        findViewById(R.id.btnMenoPersone).setOnClickListener(v -> {
            if (persone > 1)
                persone--;
            updatePersone();
        });
        findViewById(R.id.btnPiuPersone).setOnClickListener(v -> {
            persone++;
            updatePersone();
        });
        findViewById(R.id.btnAnnullaPreconto).setOnClickListener(v -> dismiss());
        // 0 passed as the number of split bills means the whole bill; the split button passes the
        // current people count.
        findViewById(R.id.btnPrecontoIntero).setOnClickListener(v -> stampa(0));
        findViewById(R.id.btnPrecontoRomana).setOnClickListener(v -> stampa(persone));
    }

    private void updatePersone() {
        txtPersone.setText(String.valueOf(persone));
    }

    /**
     * The table goes to state 2 (pre-bill printed) as with a direct pre-bill.
     */
    private void stampa(int numeroContiRomana) {
        // The state is set on the Tavolo object and in the database before the print item is
        // built, and stays set whatever the caller then does with the item.
        tavolo.setStato(2);
        dbHandler.updateStatoTavolo(2, tavolo.getId(), nConto);
        // Only the rows matching the NONINCONTO filter for this table go into the pre-bill.
        stampaPreconto = new ItemPrecontoStampa(null, dbHandler.getMovimentBy(tavolo, FilterMovTavolo.NONINCONTO, false),
                numeroTicket, nConto, cassiere, tavolo, sala, numeroContiRomana);
        dismiss();
    }

    @Override
    protected void bindView() {
        txtPersone = findViewById(R.id.txtPersonePreconto);
    }

    public ItemPrecontoStampa getStampaPreconto() {
        return stampaPreconto;
    }
}
