package it.brasabex.mobipos.dialogs;

import android.content.Context;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.utilslibrary.Utils;

/**
 * Reprint of a sale that holds both sold and returned rows: the cashier picks the fiscal receipt
 * (operation 4) or the return document (operation 5); getTipoOperazione() is -1 when nothing is to
 * be printed.
 */
public class RistampaMovimentoDialog extends ConfirmDialog {
    private int tipoOperazione = -1;

    public RistampaMovimentoDialog(Context context, Venban venban) {
        super(context, context.getString(R.string.ristampaMovimento),
                context.getString(R.string.ristampaMovimentoMsg, venban.getNumero(), Utils.decimalFormat(venban.getTotale())));
        setCancelable(true);
        setPositiveButton(R.string.ristampaScontrinoFiscale, v -> tipoOperazione = 4);
        setNegativeButton(R.string.ristampaDocumentoReso, v -> tipoOperazione = 5);
        setCancelButton(R.string.cancel, null);
    }

    public int getTipoOperazione() {
        return tipoOperazione;
    }
}
