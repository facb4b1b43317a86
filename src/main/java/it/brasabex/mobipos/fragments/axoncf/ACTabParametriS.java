/*
 * Shows the parameter fields read from the printer, one editable line each, and writes them back
 * as a single slash-joined string. A read goes through confAxon and can come from the read button,
 * from reLaunch, or after a successful save. Its reply replaces parametriLetti, and showRead
 * rebuilds the EditTexts from that array. This keeps txtParametri the same length as
 * parametriLetti, which isModified relies on when it compares them index by index. A failed read
 * empties both through clearView.
 */
package it.brasabex.mobipos.fragments.axoncf;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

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
import it.brasabex.mobipos.models.model.ModelPrinter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Tab dei parametri S della stampante Axon (firmware 126 e seguenti): i campi della lettura dal
 * quarto in poi, uno per riga, inviati di nuovo uniti da "/".
 */
public class ACTabParametriS extends Fragment implements IFragmentModified {

    private final IConfAxon confAxon;
    /**
     * Starts empty, so the tab shows no rows until a read succeeds.
     */
    private String[] parametriLetti = new String[0];
    private LinearLayout llRighe;
    private final ArrayList<EditText> txtParametri = new ArrayList<>();

    public ACTabParametriS(IConfAxon confAxon, ModelPrinter modelPrinter) {
        this.confAxon = confAxon;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ac_tab_righe, container, false);
        llRighe = view.findViewById(R.id.llRighe);
        view.findViewById(R.id.btLeggiRighe).setOnClickListener(v -> launchLettura(new CustomProgressDialog(getContext())));
        view.findViewById(R.id.btInviaRighe).setOnClickListener(v -> launchSave());
        showRead();
        return view;
    }

    private void showRead() {
        // Clearing both the layout and the list first keeps txtParametri index-aligned with
        // parametriLetti after every rebuild.
        llRighe.removeAllViews();
        txtParametri.clear();
        for (String parametro : parametriLetti) {
            EditText txt = new EditText(getContext());
            txt.setSingleLine();
            txt.setText(parametro);
            txtParametri.add(txt);
            llRighe.addView(txt);
        }
    }

    private void launchLettura(CustomProgressDialog pd) {
        confAxon.launchReadAxon(AxonOpType.PARAMETRIS, pd, true, new IAxonRead() {
            @Override
            public void readComplete(ArrayList<AxonMicrelecReplyPacketData> replyPacketList) {
                // Only the first reply packet is parsed.
                String[] campi = replyPacketList.get(0).getReceivedString().split("/");
                // The first three slash-separated fields are skipped: "a/b/c/x/y" gives the rows x
                // and y, and a reply of three fields or fewer gives no rows.
                parametriLetti = campi.length > 3 ? Arrays.copyOfRange(campi, 3, campi.length) : new String[0];
                showRead();
            }

            @Override
            public void errorRead() {
                clearView();
            }
        });
    }

    private void launchSave() {
        StringBuilder parametri = new StringBuilder();
        // Slashes typed into a field are dropped, since the slash is the separator, and each value
        // is followed by one; for example the fields "1" and "2/3" are sent as "1/23/".
        for (EditText txt : txtParametri)
            parametri.append(txt.getText().toString().replace("/", "")).append("/");
        ArrayList<String> lista = new ArrayList<>();
        lista.add(parametri.toString());
        // Code 0 gives a success message whose button reads the parameters again, so the fields
        // show what the printer now holds. Any other code shows the returned message as an error
        // with no follow-up.
        confAxon.launchWriteAxon(AxonOpType.PARAMETRIS, (code, message) ->
                MessageController.generateMessage(getContext(), code == 0 ? DialogType.SUCCESS : DialogType.ERROR,
                        code == 0 ? getString(R.string.updateRowSuccess) : message,
                        code == 0 ? v -> launchLettura(new CustomProgressDialog(getContext())) : null), lista);
    }

    @Override
    public boolean isModified() {
        // Any field that differs from the value it was built from counts as a change; with no rows
        // read this returns false.
        for (int i = 0; i < txtParametri.size(); i++) {
            if (!txtParametri.get(i).getText().toString().equals(parametriLetti[i]))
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
        parametriLetti = new String[0];
        // The view may not exist yet; the empty array is then picked up when onCreateView calls
        // showRead.
        if (llRighe != null)
            showRead();
    }

    @Override
    public void reLaunch() {
        // The read is posted to run after 200 ms rather than started at once.
        new Handler().postDelayed(() -> launchLettura(new CustomProgressDialog(getContext())), 200);
    }
}
