/*
 * Dialog that reprints fiscal closures from the printer, chosen either by a closure date or by a
 * closure number. The radio group flips isData and swaps which input is visible. The print button
 * reads that flag to build one of two commands with its argument, sends it through
 * CommandToAxonMicrelec, and shows success or the printer's error text.
 */
package it.brasabex.mobipos.dialogs.fiscal;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import it.brasabex.guielementlibrary.DataTimePicker;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.workers.printer.CommandToAxonMicrelec;
import it.brasabex.utilslibrary.DateController;

public class RistampaChiusureFiscaliDialog extends BasicDialog {

    private Button btStampa;
    private RadioGroup radioTipoRicerca;
    private EditText edtChiusura;
    private DataTimePicker dataChiusura;
    private LinearLayout llNumeroChiusura;
    /**
     * True when date mode is selected; the print button reads it on each click, so the command
     * matches the visible input.
     */
    private boolean isData;

    public RistampaChiusureFiscaliDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_stampa_chiusura_fiscale);
        // Starts in number mode: only the date picker is hidden here, and isData is set false
        // below.
        dataChiusura.setVisibility(View.GONE);
        btStampa.setOnClickListener(_v -> {
            String dati,command;
            if(isData) {
                // Converts the picker's international-format date to six digits (day, month and
                // two-digit year) as the RCFDATA argument.
                dati = DateController.traduceDate(dataChiusura.getDataInternational(), DateController.getInternationalPatternData().toPattern(), "ddMMyy");
                command = "RCFDATA";
            }
            else{
                int numeroChiusura;
                try {
                    numeroChiusura = Integer.parseInt(edtChiusura.getText().toString());
                } catch (NumberFormatException e) {
                    // empty or invalid input falls through to the warning below
                    numeroChiusura = 0;
                }
                // Zero covers both unparsable text and a typed 0: "abc", "" or "-3" stop here with
                // a warning and nothing is sent, while "12" goes on as "12".
                if(numeroChiusura <= 0) {
                    MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.insertValHigher0);
                    return;
                }
                dati = String.valueOf(numeroChiusura);
                command = "RCFNUM";
            }
            // Status 0 is success and closes the dialog through the message's callback; any other
            // status is turned into text by getErrors, and the dialog stays open for a retry.
            new CommandToAxonMicrelec(getMContext(),command,dati,null,data -> {
                if(data.getStatus() == 0){
                    MessageController.generateMessage(getMContext(), DialogType.SUCCESS, R.string.printComplet, _v2 -> dismiss());
                } else {
                    MessageController.generateMessage(getMContext(), DialogType.ERROR, AxonMicrelecReplyPacketData.getErrors(data.getStatus()));
                }
            }).execute();
        });

        isData = false;
        radioTipoRicerca.setOnCheckedChangeListener((_v, layoutId) -> {
            // Any checked id other than rdData switches back to number mode.
            if(layoutId == R.id.rdData){
                isData = true;
                dataChiusura.setVisibility(View.VISIBLE);
                llNumeroChiusura.setVisibility(View.GONE);
            }else{
                isData = false;
                dataChiusura.setVisibility(View.GONE);
                llNumeroChiusura.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void bindView() {
        btStampa = findViewById(R.id.btStampa);
        radioTipoRicerca = findViewById(R.id.radioTipoRicerca);
        edtChiusura = findViewById(R.id.edtNumeroChiusura);
        dataChiusura = findViewById(R.id.dataChiusura);
        llNumeroChiusura = findViewById(R.id.llNumeroChiusura);
        findViewById(R.id.close).setOnClickListener(_v -> dismiss());
    }
}
