/*
 * Collects one cash movement. The radio group picks its type code, the description field suggests
 * saved reasons from DBHandler, and the amount accepts a comma or a point. On OK the input is
 * checked and wrapped in a Causale with today's date and time, and then the dialog closes. After
 * that, commandoToFiscal gets the type, the amount with two decimals, "contanti" and the Causale.
 * All the wiring happens in bindView; onCreate only loads the layout.
 */
package it.brasabex.mobipos.dialogs.fiscal;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.Locale;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.IFiscalOp;
import it.brasabex.mobipos.models.Causale;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;

/**
 * A cash movement: withdrawal (PRL), deposit (VRS) or float (FND), as far as the cashier may make
 * each, with its description (one of the saved reasons, or typed) and amount in cash. The caller's
 * IFiscalOp sends it to the till.
 */
public class OperazioniCassaDialog extends BasicDialog {

    private final IFiscalOp iFiscalOp;
    private final Cassiere cassiere;

    public OperazioniCassaDialog(IFiscalOp iFiscalOp, Cassiere cassiere) {
        super(iFiscalOp.getContext());
        this.iFiscalOp = iFiscalOp;
        this.cassiere = cassiere;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_operazioni_cassa);
    }

    @Override
    protected void bindView() {
        // When only withdrawal is allowed, withdrawal shows even without the cashier's permission
        // and the other two types are hidden.
        boolean soloPrelievo = iFiscalOp.isOnlyPrelievo();
        findViewById(R.id.rbOpCassaPrelievo).setVisibility(cassiere.isPrelievo() || soloPrelievo ? View.VISIBLE : View.GONE);
        findViewById(R.id.rbOpCassaVersamento).setVisibility(cassiere.isVersamento() && !soloPrelievo ? View.VISIBLE : View.GONE);
        findViewById(R.id.rbOpCassaFondo).setVisibility(cassiere.isFondoCassa() && !soloPrelievo ? View.VISIBLE : View.GONE);
        RadioGroup rgTipo = findViewById(R.id.rgOpCassaTipo);
        AutoCompleteTextView edDescrizione = findViewById(R.id.edOpCassaDescrizione);
        EditText edImporto = findViewById(R.id.edOpCassaImporto);
        // The saved reasons are offered as the description; the reasons' list adds and edits them.
        Runnable causali = () -> {
            ArrayList<String> descrizioni = new ArrayList<>();
            for (Causale causale : DBHandler.getInstance(getMContext()).getCausali())
                descrizioni.add(causale.getDescrizione());
            edDescrizione.setAdapter(new ArrayAdapter<>(getMContext(), android.R.layout.simple_dropdown_item_1line, descrizioni));
        };
        causali.run();
        findViewById(R.id.btOpCassaCausali).setOnClickListener(v -> {
            int checked = rgTipo.getCheckedRadioButtonId();
            // The list opens on the checked type's code, falling back to PRL when no type is
            // checked.
            CausaliListDialog dialog = new CausaliListDialog(getMContext(), checked == R.id.rbOpCassaVersamento ? "VRS" : checked == R.id.rbOpCassaFondo ? "FND" : "PRL");
            dialog.setOnDismissListener(d -> {
                // Suggestions are rebuilt only when the closed list reports isCreated(); otherwise
                // the old adapter stays.
                if (dialog.isCreated())
                    causali.run();
            });
            dialog.show();
        });
        findViewById(R.id.btOpCassaCancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.btOpCassaOk).setOnClickListener(v -> {
            int checked = rgTipo.getCheckedRadioButtonId();
            // No checked radio gives null, which is refused below together with a bad amount.
            String tipo = checked == R.id.rbOpCassaPrelievo ? "PRL" : checked == R.id.rbOpCassaVersamento ? "VRS" : checked == R.id.rbOpCassaFondo ? "FND" : null;
            double importo;
            try {
                // A comma becomes a point, so "12,50" and "12.50" both give 12.5, while "1.234,50"
                // turns into "1.234.50", fails to parse and counts as 0.
                importo = Double.parseDouble(edImporto.getText().toString().trim().replace(',', '.'));
            } catch (NumberFormatException e) {
                importo = 0;
            }
            // A missing type or an amount of 0 or less stops here with a warning, and the dialog
            // stays open.
            if (tipo == null || importo <= 0) {
                MessageController.generateMessage(getMContext(), false, DialogType.WARNING, R.string.opCassaIncompleta);
                return;
            }
            String descrizione = edDescrizione.getText().toString().trim();
            // An empty description is replaced by the type's own label; for example, a deposit
            // with no text gets the versamento string.
            Causale causale = new Causale(tipo, descrizione.isEmpty() ? getString(checked == R.id.rbOpCassaPrelievo ? R.string.prelievo : checked == R.id.rbOpCassaVersamento ? R.string.versamento : R.string.fondoCassa) : descrizione,
                    DateController.internTodayDate(), DateController.internTime());
            causale.setImporto(importo);
            // The dialog closes before the command is sent.
            dismiss();
            // Locale.US keeps a point as the decimal separator whatever the device locale: 12.5
            // becomes "12.50" and 3.456 becomes "3.46".
            iFiscalOp.commandoToFiscal(tipo, String.format(Locale.US, "%.2f", importo), "contanti", causale);
        });
    }
}
