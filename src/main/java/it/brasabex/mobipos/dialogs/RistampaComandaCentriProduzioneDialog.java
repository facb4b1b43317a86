/*
 * Lists the ticket printers of the current till as check boxes and collects the ticked ones on
 * confirm. onCreate reads the printers for the till id held by the application and adds one check
 * box per StpComanda, tagged with it, into llStp. Confirm copies the tagged objects into stpCheck
 * before dismissing, while cancel dismisses with stpCheck left empty.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.models.StpComanda;

/**
 * Picks the kitchen printers (production centres) whose tickets are printed again. getStpCheck is
 * empty when the dialog was closed.
 */
public class RistampaComandaCentriProduzioneDialog extends BasicDialog {

    private final DBHandler dbHandler;
    /**
     * Filled only on confirm, in the order the boxes were added.
     */
    private final ArrayList<StpComanda> stpCheck = new ArrayList<>();
    private final ArrayList<CheckBox> checkBoxes = new ArrayList<>();
    private LinearLayout llStp;

    public RistampaComandaCentriProduzioneDialog(Context mContext) {
        super(mContext);
        this.dbHandler = DBHandler.getInstance(mContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_ristampa_comanda_centri_produzione);
        // A null list from the database leaves the dialog with no boxes, and confirm then yields
        // an empty result.
        ArrayList<StpComanda> stpComande = dbHandler.getStpComande(MobiPOSApplication.getAo(getMContext()).getIdPuntoCassa());
        if (stpComande != null) {
            for (StpComanda stp : stpComande) {
                CheckBox checkBox = new CheckBox(getMContext());
                checkBox.setText(stp.getDescrizione());
                checkBox.setTextSize(18);
                // The tag carries the printer object so confirm can recover it straight from the
                // box.
                checkBox.setTag(stp);
                checkBoxes.add(checkBox);
                llStp.addView(checkBox);
            }
        }
        findViewById(R.id.btnAnnullaRistampa).setOnClickListener(v -> dismiss());
        findViewById(R.id.btnConfermaRistampa).setOnClickListener(v -> {
            for (CheckBox checkBox : checkBoxes)
                if (checkBox.isChecked())
                    stpCheck.add((StpComanda) checkBox.getTag());
            dismiss();
        });
    }

    @Override
    protected void bindView() {
        llStp = findViewById(R.id.llStpRistampa);
    }

    public ArrayList<StpComanda> getStpCheck() {
        return stpCheck;
    }
}
