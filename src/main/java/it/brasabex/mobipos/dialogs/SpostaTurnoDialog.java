package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.gridlayout.widget.GridLayout;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;

/**
 * Moves a row to another turn (course). With "sposta successivi" the rows from that turn on move
 * one turn later, so the chosen turn is left to the row alone.
 */
public class SpostaTurnoDialog extends BasicDialog {

    /**
     * Turns offered: 1 to MAX_TURNI.
     */
    private static final int MAX_TURNI = 9;

    private boolean complete = false;
    private int turnoSelected;
    private GridLayout gridTurni;
    private CheckBox chkSposta;

    public SpostaTurnoDialog(Context mContext) {
        super(mContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_sposta_turno);
        for (int turno = 1; turno <= MAX_TURNI; turno++) {
            Button button = new Button(getMContext());
            button.setText(getString(R.string.turnoN, turno));
            button.setTag(turno);
            button.setOnClickListener(v -> {
                turnoSelected = (int) v.getTag();
                complete = true;
                dismiss();
            });
            gridTurni.addView(button);
        }
        findViewById(R.id.btnAnnullaTurno).setOnClickListener(v -> dismiss());
    }

    @Override
    protected void bindView() {
        gridTurni = findViewById(R.id.gridTurni);
        chkSposta = findViewById(R.id.chkSpostaSuccessivi);
    }

    public boolean isComplete() {
        return complete;
    }

    public int getTurnoSelected() {
        return turnoSelected;
    }

    public boolean getTurnoSposta() {
        return chkSposta.isChecked();
    }
}
