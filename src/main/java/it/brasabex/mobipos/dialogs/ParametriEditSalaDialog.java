/*
 * Binds six checkboxes to the six flags of the room layout's getMostra array, each by its index.
 * Confirm copies the boxes back into the array, passes it to setMostra and sets edit. Close only
 * dismisses. Both buttons share one listener that tells them apart by view id.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.models.Sala;

/**
 * What the table tiles of a room's layout show; isEdit tells the caller whether it was changed.
 */
public class ParametriEditSalaDialog extends BasicDialog {
    /**
     * The order of these ids is the index order of the getMostra flags, so id i is read from and
     * written to flag i; reordering them mixes up the settings.
     */
    private static final int[] CHECKS = {R.id.chkDescrizione, R.id.chkCoperti, R.id.chkTotale, R.id.chkTempo, R.id.chkOperatore, R.id.chkPrenotazione};
    private final Sala sala;
    private final CheckBox[] checks = new CheckBox[CHECKS.length];
    private Button btConferma;
    private ImageButton btClose;
    private boolean edit;

    public ParametriEditSalaDialog(Context context, Sala sala) {
        super(context);
        this.sala = sala;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_parametri_sala);
        boolean[] mostra = sala.getCfLayout().getMostra();
        // Expects getMostra to return at least six entries, one per checkbox.
        for (int i = 0; i < checks.length; i++)
            checks[i].setChecked(mostra[i]);

        View.OnClickListener listener = v -> {
            if (v.getId() == R.id.btConferma) {
                for (int i = 0; i < checks.length; i++)
                    mostra[i] = checks[i].isChecked();
                sala.getCfLayout().setMostra(mostra);
                // edit becomes true on any confirm, even when no box changed.
                edit = true;
            }
            dismiss();
        };
        btConferma.setOnClickListener(listener);
        btClose.setOnClickListener(listener);
    }

    public boolean isEdit() {
        return edit;
    }

    @Override
    protected void bindView() {
        for (int i = 0; i < CHECKS.length; i++)
            checks[i] = findViewById(CHECKS[i]);
        btConferma = findViewById(R.id.btConferma);
        btClose = findViewById(R.id.btClose);
    }
}
