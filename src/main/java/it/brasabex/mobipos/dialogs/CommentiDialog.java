/*
 * Shows each stored comment as a checkbox, alongside a free-text field. On confirm, every ticked
 * comment and the trimmed free text, if any, become rows through toMovimento. These rows are
 * collected in commentiRisto and, unless soloRitorno is set, inserted through DBHandler.
 * Cancelling leaves the list empty.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.models.Commento;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.utilslibrary.DateController;

import org.apache.commons.lang3.StringUtils;

/**
 * Adds kitchen comments (rows of type C) under a table row: the stored comments to tick, plus a
 * free text. The rows are saved at once, or, for a menu still being composed, only handed back
 * through getCommentiRisto.
 */
public class CommentiDialog extends BasicDialog {

    private final DBHandler dbHandler;
    private final MovimentoRisto movimento;
    /**
     * True when the rows are only returned and not saved; it also decides which id the rows point
     * to in toMovimento.
     */
    private final boolean soloRitorno;
    /**
     * Filled only on confirm, and read by the caller after dismissal.
     */
    private final ArrayList<MovimentoRisto> commentiRisto = new ArrayList<>();
    private final ArrayList<CheckBox> checkBoxes = new ArrayList<>();
    private LinearLayout llCommenti;
    private EditText txtCommentoLibero;

    public CommentiDialog(Context mContext, MovimentoRisto movimento) {
        this(mContext, movimento, false);
    }

    public CommentiDialog(Context mContext, MovimentoRisto movimento, boolean soloRitorno) {
        super(mContext);
        this.dbHandler = DBHandler.getInstance(mContext);
        this.movimento = movimento;
        this.soloRitorno = soloRitorno;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_commenti);
        ArrayList<Commento> commenti = dbHandler.getCommenti();
        // A null list from getCommenti leaves only the free-text field to use.
        if (commenti != null) {
            for (Commento commento : commenti) {
                CheckBox checkBox = new CheckBox(getMContext());
                checkBox.setText(commento.getDescrizione());
                checkBox.setTextSize(18);
                checkBox.setTag(commento);
                checkBoxes.add(checkBox);
                llCommenti.addView(checkBox);
            }
        }
        findViewById(R.id.btnAnnullaCommenti).setOnClickListener(v -> dismiss());
        findViewById(R.id.btnConfermaCommenti).setOnClickListener(v -> {
            // Ticked comments are added first, in stored order, and the free text goes last.
            for (CheckBox checkBox : checkBoxes)
                if (checkBox.isChecked())
                    commentiRisto.add(toMovimento(((Commento) checkBox.getTag()).getDescrizione()));
            String libero = txtCommentoLibero.getText().toString().trim();
            if (!libero.isEmpty())
                commentiRisto.add(toMovimento(StringUtils.left(libero, 50)));
            // In return-only mode nothing is written here; the rows reach the database only if the
            // caller saves them.
            if (!soloRitorno)
                for (MovimentoRisto commento : commentiRisto)
                    dbHandler.newMovimentoRisto(commento);
            dismiss();
        });
    }

    /**
     * A comment row hangs under the commented row (its riferimento), in the same table, bill and
     * turn, with quantity and prices 0.
     */
    private MovimentoRisto toMovimento(String descrizione) {
        // In return-only mode the row's reference is the commented row's own riferimento instead
        // of its id. The description fills both text fields, both dates are today in internal
        // form, and bill, turn, table, room and waiter are copied from the commented row.
        return new MovimentoRisto(movimento.getIdProdotto(), movimento.getIdIva(), movimento.getIdColore(), movimento.getIdListino(),
                movimento.getIdCassiere(), 0, soloRitorno ? movimento.getRiferimento() : movimento.getId(), 0, movimento.getIdTavolo(),
                movimento.getIdSala(), "C", descrizione, descrizione, "", "", 0, 0, 0, 0, 0,
                DateController.internToday(), DateController.internToday(), movimento.getFidelity(), movimento.getnConto(),
                movimento.getnTurno(), 1, movimento.getTara(), 0, 0, "", 0, "", 0, 0, -1, false, movimento.getIdCameriere());
    }

    @Override
    protected void bindView() {
        llCommenti = findViewById(R.id.llCommenti);
        txtCommentoLibero = findViewById(R.id.txtCommentoLibero);
    }

    public ArrayList<MovimentoRisto> getCommentiRisto() {
        return commentiRisto;
    }
}
