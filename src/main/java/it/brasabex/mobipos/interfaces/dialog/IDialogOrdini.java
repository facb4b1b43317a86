/*
 * Contract for an order dialog. Callers can get the dialog itself, swap its main dialog through
 * changeMainDialog, attach a dismiss listener, and read the selected OrdineEstore or
 * OrdineDeliverect along with the isEmettiScontrinoFiscale flag.
 */
package it.brasabex.mobipos.interfaces.dialog;

import android.content.DialogInterface;

import it.brasabex.mobipos.models.estore.deliverect.OrdineDeliverect;
import it.brasabex.mobipos.models.estore.mobipos.OrdineEstore;

public interface IDialogOrdini {

    IDialogOrdini getIDialog();

    void setDismissListner(final DialogInterface.OnDismissListener listner);

    IDialogOrdini changeMainDialog();

    OrdineEstore getSelectedOrdineEstore();

    OrdineDeliverect getSelectedOrdineDeliverect();

    boolean isEmettiScontrinoFiscale();

}
