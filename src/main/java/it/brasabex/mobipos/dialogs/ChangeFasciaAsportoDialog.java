/*
 * Puts the current slot's hours into the message. It then offers one button per other take-away
 * slot that can still take the qtyInAttesa waiting products on the order's delivery date. Tapping
 * a slot has DBHandler move the order, keeps the returned order in newAsporto and dismisses;
 * cancelling leaves newAsporto null. When no slot qualifies, a no-slots note is appended to the
 * message.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.models.FasceAsporto;
import it.brasabex.mobipos.models.tavoli.Asporto;

/**
 * The take-away order's time slot has no room for its products: lists the slots of its delivery
 * day that still have room for them and moves the order to the one chosen. getNewAsporto is the
 * moved order, or null when the dialog was closed.
 */
public class ChangeFasciaAsportoDialog extends BasicDialog {

    private final DBHandler dbHandler;
    private final Asporto asporto;
    private final FasceAsporto fasciaAttuale;
    /**
     * Products of this order still waiting; they are added to what each slot already holds when
     * its capacity is checked.
     */
    private final int qtyInAttesa;
    private Asporto newAsporto;
    private TextView txtMessage;
    private LinearLayout llFasce;

    public ChangeFasciaAsportoDialog(Context mContext, Asporto asporto, FasceAsporto fasciaAttuale, int qtyInAttesa) {
        super(mContext);
        this.dbHandler = DBHandler.getInstance(mContext);
        this.asporto = asporto;
        this.fasciaAttuale = fasciaAttuale;
        this.qtyInAttesa = qtyInAttesa;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_change_fascia_asporto);
        txtMessage.setText(getString(R.string.maxAsportoProductCloseOp, fasciaAttuale.getOraInizio(), fasciaAttuale.getOraFine()));
        findViewById(R.id.btnAnnullaFascia).setOnClickListener(v -> dismiss());
        ArrayList<FasceAsporto> fasce = dbHandler.getFasceAsporto();
        for (FasceAsporto fascia : fasce) {
            // The current slot is matched by id and never offered, since the order is being moved
            // out of it.
            if (fascia.getId() == fasciaAttuale.getId())
                continue;
            // Quantity already in production for this slot on the order's delivery date; the
            // order's id is passed along to the query.
            int inviate = dbHandler.getQtaProdottoProduzioneBy(fascia, asporto.getDataConsegna(), asporto.getId());
            // A slot with qty 0 or less has no limit and is always offered; otherwise it is
            // skipped when the total would exceed its qty. For example, with qty 20 and inviate
            // 15, qtyInAttesa 5 gives 20 and is offered, while qtyInAttesa 6 gives 21 and is
            // skipped.
            if (fascia.getQty() > 0 && inviate + qtyInAttesa > fascia.getQty())
                continue;
            Button button = new Button(getMContext());
            button.setText(fascia.getOraInizio() + " - " + fascia.getOraFine());
            button.setOnClickListener(v -> {
                newAsporto = dbHandler.updateFasciaAsporto(asporto, fascia);
                dismiss();
            });
            llFasce.addView(button);
        }
        // The number of buttons added tells whether any slot qualified.
        if (llFasce.getChildCount() == 0)
            txtMessage.append("\n" + getString(R.string.noFasceAsporto));
    }

    @Override
    protected void bindView() {
        txtMessage = findViewById(R.id.txtMessageFascia);
        llFasce = findViewById(R.id.llFasce);
    }

    public Asporto getNewAsporto() {
        return newAsporto;
    }
}
