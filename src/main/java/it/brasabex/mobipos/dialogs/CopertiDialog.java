/*
 * Lets the cashier set a cover count of at least 1 with minus and plus buttons. Confirm builds one
 * type-O row for the table's current bill and inserts it. Only if the insert succeeds are the
 * count and total recorded on the table. The dialog cannot be cancelled with the back key, so it
 * ends through its confirm or cancel button.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import java.math.BigDecimal;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;

/**
 * Asks how many covers sit at the table when the room requires them, and writes the cover row (type
 * O) at the room's cover price. isIserted tells whether the row was written.
 */
public class CopertiDialog extends BasicDialog {

    private final DBHandler dbHandler;
    private final PuntoCassa pc;
    private final int idListino;
    private final Cassiere cassiere;
    private final Tavolo tavolo;
    private final Sala sala;
    /**
     * Starts at 1 and the minus button never takes it lower; plus has no upper bound.
     */
    private int coperti = 1;
    private boolean inserted = false;
    private TextView txtCoperti;

    public CopertiDialog(Context mContext, PuntoCassa pc, int idListino, Cassiere cassiere, Tavolo tavolo, Sala sala) {
        super(mContext);
        this.dbHandler = DBHandler.getInstance(mContext);
        this.pc = pc;
        this.idListino = idListino;
        this.cassiere = cassiere;
        this.tavolo = tavolo;
        this.sala = sala;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_coperti);
        // With back-key cancel blocked, the confirm and cancel buttons are the only ways out.
        setCancelable(false);
        ((TextView) findViewById(R.id.txtTitoloCoperti)).setText(getString(R.string.copertiTavolo, tavolo.getDescrizione()));
        updateCoperti();
        findViewById(R.id.btnMenoCoperti).setOnClickListener(v -> {
            if (coperti > 1)
                coperti--;
            updateCoperti();
        });
        findViewById(R.id.btnPiuCoperti).setOnClickListener(v -> {
            coperti++;
            updateCoperti();
        });
        findViewById(R.id.btnAnnullaCoperti).setOnClickListener(v -> dismiss());
        findViewById(R.id.btnConfermaCoperti).setOnClickListener(v -> {
            String descrizione = getString(R.string.coperto).toUpperCase();
            // The room's cover price serves as both price fields. The total is coperti times
            // prezzo, rounded half up to 2 decimals; for example, 3 covers at 2.35 give 7.05.
            double prezzo = sala.getCoperto();
            // The row carries the point of sale's cover VAT id, the given price list, the cashier,
            // the table, the room and the table's current bill number.
            MovimentoRisto coperto = new MovimentoRisto(0, pc.getIdIvaCoperto(), 1, idListino, cassiere.getId(), 0, 0, 0,
                    tavolo.getId(), sala.getId(), "O", descrizione, descrizione, "", "", 0, coperti, prezzo, prezzo,
                    Precision.round(coperti * prezzo, 2, BigDecimal.ROUND_HALF_UP), DateController.internToday(), DateController.internToday(),
                    "", tavolo.getnConto(), 1, 1, 0, 0L, 0L, "", 0, "", 0, 0L, 0, false, 0);
            // An insert result of -1 counts as failure. The table's covers are updated only after
            // a successful insert, so a failed insert changes neither.
            inserted = dbHandler.newMovimentoRisto(coperto) != -1;
            if (inserted)
                dbHandler.updateCopertiTavolo(tavolo.getId(), tavolo.getnConto(), coperti, coperto.getTotale());
            dismiss();
        });
    }

    /**
     * Only redraws the number; the value itself lives in coperti.
     */
    private void updateCoperti() {
        txtCoperti.setText(String.valueOf(coperti));
    }

    @Override
    protected void bindView() {
        txtCoperti = findViewById(R.id.txtNumeroCoperti);
    }

    public boolean isIserted() {
        return inserted;
    }
}
