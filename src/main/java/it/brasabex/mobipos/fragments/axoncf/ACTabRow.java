/*
 * Edits six printer text rows, each limited to maxSize characters, for the operation type it is
 * given. righeLette holds the last values read, and reset copies them into the fields. A read
 * reply and clearView both end in that one copy. The caller gets the read callback from
 * launchLettura and the payload to write from launchSave. isModified compares the fields with
 * righeLette to tell whether anything is unsaved.
 */
package it.brasabex.mobipos.fragments.axoncf;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.AxonOpType;
import it.brasabex.mobipos.interfaces.axon.IAxonFunctionFG;
import it.brasabex.mobipos.interfaces.axon.IAxonRead;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Righe di intestazione o di piè di pagina della stampante Axon: la risposta della lettura porta
 * una riga per campo dal quarto in poi, l'invio le manda unite da "/".
 */
public class ACTabRow extends Fragment implements IAxonFunctionFG {
    /**
     * Both the read parsing and the save payload use exactly this many rows.
     */
    private static final int NUM_RIGHE = 6;

    private final AxonOpType axonOpType;
    private final int maxSize;
    /**
     * Le righe dell'ultima lettura
     */
    private final String[] righeLette = new String[NUM_RIGHE];
    private final EditText[] txtRighe = new EditText[NUM_RIGHE];

    public ACTabRow(AxonOpType axonOpType, PuntoCassa pc, int maxSize) {
        this.axonOpType = axonOpType;
        this.maxSize = maxSize;
        // Starting from empty strings lets onCreateView and isModified show and compare rows
        // before any read.
        Arrays.fill(righeLette, "");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ac_tab_row, container, false);
        LinearLayout llRighe = rootView.findViewById(R.id.llRighe);
        for (int i = 0; i < NUM_RIGHE; i++) {
            txtRighe[i] = new EditText(getContext());
            txtRighe[i].setSingleLine();
            // The length filter keeps typed text within maxSize characters.
            txtRighe[i].setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxSize)});
            // Fields take the last values read, so a recreated view keeps them.
            txtRighe[i].setText(righeLette[i]);
            llRighe.addView(txtRighe[i]);
        }
        return rootView;
    }

    @Override
    public AxonOpType getAxonOpType() {
        return axonOpType;
    }

    @Override
    public boolean isModified() {
        for (int i = 0; i < NUM_RIGHE; i++) {
            // Fields are null until the view is created and are then not counted as changes.
            if (txtRighe[i] != null && !txtRighe[i].getText().toString().equals(righeLette[i]))
                return true;
        }
        return false;
    }

    @Override
    public void clearView() {
        Arrays.fill(righeLette, "");
        reset();
    }

    @Override
    public void reset() {
        for (int i = 0; i < NUM_RIGHE; i++) {
            if (txtRighe[i] != null)
                txtRighe[i].setText(righeLette[i]);
        }
    }

    /**
     * Propone il piè di pagina di cortesia, centrato sulla riga della stampante.
     */
    @Override
    public void predisponi(DBHandler dbHandler) {
        for (int i = 0; i < NUM_RIGHE; i++)
            txtRighe[i].setText("");
        // Only the first row gets the courtesy text, passed through Utils.centerString with
        // maxSize; the other five are left blank.
        txtRighe[0].setText(Utils.centerString(getString(R.string.pieCortesia), maxSize));
    }

    @Override
    public ArrayList<String> launchSave() {
        StringBuilder righe = new StringBuilder();
        // Each row has its slashes turned into spaces and is passed through Utils.substring with
        // maxSize before its separator. Six rows always give six slashes: with short texts, "A",
        // "B/C" and four empty rows become "A/B C/////".
        for (EditText txt : txtRighe)
            righe.append(Utils.substring(txt.getText().toString().replace("/", " "), maxSize)).append("/");
        ArrayList<String> lista = new ArrayList<>();
        lista.add(righe.toString());
        return lista;
    }

    @Override
    public IAxonRead launchLettura(CustomProgressDialog dlg) {
        return new IAxonRead() {
            @Override
            public void readComplete(ArrayList<AxonMicrelecReplyPacketData> replyPacketList) {
                String[] campi = replyPacketList.get(0).getReceivedString().split("/");
                for (int i = 0; i < NUM_RIGHE; i++)
                    righeLette[i] = i + 3 < campi.length ? campi[i + 3] : "";
                reset();
            }

            @Override
            public void errorRead() {
                // A failed read wipes both the stored rows and the fields.
                clearView();
            }
        };
    }
}
