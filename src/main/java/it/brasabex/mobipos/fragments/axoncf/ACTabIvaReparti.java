/*
 * Builds twenty editable rows of description and VAT code in code and fills them from the values
 * last read from the printer through confAxon. repartiLetti holds those read values: showRead
 * copies it into the fields, isModified compares the fields against it, and clearView resets it to
 * empty strings. Sending rebuilds every row from the fields, and a successful write offers a fresh
 * read so the screen matches the printer again.
 */
package it.brasabex.mobipos.fragments.axoncf;

import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.AxonOpType;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.IFragmentModified;
import it.brasabex.mobipos.interfaces.axon.IAxonRead;
import it.brasabex.mobipos.interfaces.axon.IConfAxon;

import java.util.ArrayList;

/**
 * Tab dei 20 reparti della stampante Axon: per ciascuno descrizione e codice IVA. Ogni risposta
 * della lettura porta descrizione e IVA dal quarto campo; l'invio manda "riga/descrizione/iva/".
 */
public class ACTabIvaReparti extends Fragment implements IFragmentModified {
    private static final int NUM_REPARTI = 20;

    private final IConfAxon confAxon;
    /**
     * Each entry is a pair of description and VAT code. clearRead fills every entry with empty
     * strings, so showRead and isModified never meet a null pair.
     */
    private final String[][] repartiLetti = new String[NUM_REPARTI][];
    private final EditText[] txtDescrizioni = new EditText[NUM_REPARTI];
    private final EditText[] txtIva = new EditText[NUM_REPARTI];

    public ACTabIvaReparti(IConfAxon confAxon) {
        this.confAxon = confAxon;
        // The stored values are reset here, before any view exists, so the first showRead shows
        // empty rows.
        clearRead();
    }

    private void clearRead() {
        for (int i = 0; i < NUM_REPARTI; i++)
            repartiLetti[i] = new String[]{"", ""};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ac_tab_righe, container, false);
        LinearLayout llRighe = view.findViewById(R.id.llRighe);
        // The views are kept in arrays indexed like repartiLetti, so row i shows department i+1.
        // The width weights 1, 6 and 2 split each row between the number, the description and the
        // VAT code.
        for (int i = 0; i < NUM_REPARTI; i++) {
            LinearLayout riga = new LinearLayout(getContext());
            TextView numero = new TextView(getContext());
            numero.setText(String.valueOf(i + 1));
            txtDescrizioni[i] = new EditText(getContext());
            txtDescrizioni[i].setSingleLine();
            txtIva[i] = new EditText(getContext());
            txtIva[i].setInputType(InputType.TYPE_CLASS_NUMBER);
            riga.addView(numero, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            riga.addView(txtDescrizioni[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 6));
            riga.addView(txtIva[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
            llRighe.addView(riga);
        }
        // The rows are refilled from the stored values, so a recreated view shows the last read
        // instead of blanks.
        showRead();
        view.findViewById(R.id.btLeggiRighe).setOnClickListener(v -> launchLettura(new CustomProgressDialog(getContext())));
        view.findViewById(R.id.btInviaRighe).setOnClickListener(v -> launchSave());
        return view;
    }

    private void showRead() {
        for (int i = 0; i < NUM_REPARTI; i++) {
            txtDescrizioni[i].setText(repartiLetti[i][0]);
            txtIva[i].setText(repartiLetti[i][1]);
        }
    }

    private void launchLettura(CustomProgressDialog pd) {
        confAxon.launchReadAxon(AxonOpType.REPARATI, pd, true, new IAxonRead() {
            @Override
            public void readComplete(ArrayList<AxonMicrelecReplyPacketData> replyPacketList) {
                // The loop stops at 20 rows or at the end of the replies. Extra replies are
                // ignored, and rows without a reply keep their previous values.
                for (int i = 0; i < NUM_REPARTI && i < replyPacketList.size(); i++) {
                    String[] campi = replyPacketList.get(i).getReceivedString().split("/");
                    // For a reply "a/b/c/BAR/10" the split gives campi[3] "BAR" and campi[4] "10".
                    // A reply with fewer fields gives empty strings instead of an index error.
                    repartiLetti[i] = new String[]{campi.length > 3 ? campi[3] : "", campi.length > 4 ? campi[4] : ""};
                }
                showRead();
            }

            @Override
            public void errorRead() {
                // A failed read wipes both the stored values and the shown rows.
                clearView();
            }
        });
    }

    private void launchSave() {
        ArrayList<String> righe = new ArrayList<>();
        for (int i = 0; i < NUM_REPARTI; i++)
            righe.add((i + 1) + "/" + txtDescrizioni[i].getText().toString().replace("/", " ") + "/" + txtIva[i].getText() + "/");
        // Code 0 means success: the dialog shows the success text and its action reads the rows
        // again. Any other code shows the message returned with it, and no action is attached.
        confAxon.launchWriteAxon(AxonOpType.REPARATI, (code, message) ->
                MessageController.generateMessage(getContext(), code == 0 ? DialogType.SUCCESS : DialogType.ERROR,
                        code == 0 ? getString(R.string.updateRowSuccess) : message,
                        code == 0 ? v -> launchLettura(new CustomProgressDialog(getContext())) : null), righe);
    }

    @Override
    public boolean isModified() {
        for (int i = 0; i < NUM_REPARTI; i++) {
            // The null check covers calls made before onCreateView has created the fields. A row
            // counts as changed if either its description or its VAT code differs from the last
            // read.
            if (txtDescrizioni[i] != null && (!txtDescrizioni[i].getText().toString().equals(repartiLetti[i][0])
                    || !txtIva[i].getText().toString().equals(repartiLetti[i][1])))
                return true;
        }
        return false;
    }

    @Override
    public void setClosed() {
        // Nothing to do
    }

    @Override
    public void clearView() {
        clearRead();
        // showRead runs only once the views exist, since it writes into the field arrays.
        if (txtIva[0] != null)
            showRead();
    }

    @Override
    public void reLaunch() {
        // The read starts after a 200 ms delay, posted through a Handler created on the calling
        // thread.
        new Handler().postDelayed(() -> launchLettura(new CustomProgressDialog(getContext())), 200);
    }
}
