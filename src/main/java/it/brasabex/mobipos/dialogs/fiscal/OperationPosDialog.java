/*
 * Both closings go through PosController.launchChiusura, told apart by its last flag, and each is
 * logged under the cashier first. Realignment starts ReallinamentoBPEWorker directly. The voucher
 * buttons are shown only when the till's meal-voucher model is set and differs from NESSUNA.
 */
package it.brasabex.mobipos.dialogs.fiscal;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.PosController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.models.model.ModelloBP;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.epayments.argentea.ReallinamentoBPEWorker;

/**
 * The operations on the till's card terminal: its closing and, with a meal voucher terminal, the
 * vouchers' closing and realignment.
 */
public class OperationPosDialog extends BasicDialog {

    private final PuntoCassa pc;
    private final Cassiere cassiere;

    public OperationPosDialog(Context context, PuntoCassa pc, Cassiere cassiere) {
        super(context);
        this.pc = pc;
        this.cassiere = cassiere;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_operation_pos);
        // Each step is null-checked, so a till without a voucher configuration or model simply
        // hides the voucher buttons.
        boolean buoniPasto = pc.getArgenteaAmoneyBPE() != null && pc.getArgenteaAmoneyBPE().getModelloBP() != null
                && pc.getArgenteaAmoneyBPE().getModelloBP() != ModelloBP.NESSUNA;
        findViewById(R.id.btChiusuraBpe).setVisibility(buoniPasto ? View.VISIBLE : View.GONE);
        findViewById(R.id.btRiallineamentoBpe).setVisibility(buoniPasto ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void bindView() {
        // bindView wires every button, hidden ones too; the visibility set in onCreate decides
        // which can be pressed, since gone views take no clicks.
        findViewById(R.id.close).setOnClickListener(v -> dismiss());
        findViewById(R.id.btChiusuraPos).setOnClickListener(v -> {
            MainLogger.getInstance(getMContext()).writeLog(cassiere, "Chiusura POS");
            // false selects the card terminal closing; the voucher closing below passes true.
            PosController.launchChiusura(getMContext(), cassiere, pc, false);
        });
        findViewById(R.id.btChiusuraBpe).setOnClickListener(v -> {
            MainLogger.getInstance(getMContext()).writeLog(cassiere, "Chiusura buoni pasto");
            PosController.launchChiusura(getMContext(), cassiere, pc, true);
        });
        // Unlike the two closings, realignment is not logged.
        findViewById(R.id.btRiallineamentoBpe).setOnClickListener(v -> new ReallinamentoBPEWorker(getMContext(), cassiere).execute());
    }
}
