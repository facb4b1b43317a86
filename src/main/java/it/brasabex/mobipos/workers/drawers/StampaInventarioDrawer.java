/*
 * Prints a cash-drawer inventory on the configured fiscal printer in the background and reports
 * the outcome to an InterfaceAfterStampa callback. The constructor reads the point-of-sale record
 * and its drawer configuration. doInBackground first decides, by drawer model, whether the list
 * from getFondoCassaCassettoAutomatico is loaded from the local database. It then sends the
 * inventory, the dispensable list, that list and the onlyValigia flag to the printer class chosen
 * by ECR model. onPostExecute closes the progress dialog and calls exactly one of ErrorOperation
 * or CompleteOperation.
 */
package it.brasabex.mobipos.workers.drawers;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.printerlibrary.interfaces.ReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.drawer.IOperationDrawer;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.configurazione.drawer.AbstractDrawerConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.GloryConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.ItemDenominationStampa;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import it.brasabex.mobipos.printers.rch.RCHPrinter;

import java.util.ArrayList;

public class StampaInventarioDrawer extends AsyncTask<Void, Integer, ReplyPacketData> {

    private final Context mContext;
    private final ArrayList<ItemDenominationStampa> inventory;
    private final ArrayList<ItemDenominationStampa> dispensable;
    private final IOperationDrawer.InterfaceAfterStampa interfaceAfterStampa;
    private final Cassiere cassiere;
    private final boolean onlyValigia;
    private final PuntoCassa pc;
    private CustomProgressDialog pd;
    private final DBHandler dbHandler;
    /**
     * Taken from pc in the constructor, and cast to GloryConfiguration for Glory drawer models.
     */
    private final AbstractDrawerConfiguration configuration;


    public StampaInventarioDrawer(Context mContext, Cassiere cassiere, ArrayList<ItemDenominationStampa> inventory, ArrayList<ItemDenominationStampa> dispensable, boolean onlyValigia, IOperationDrawer.InterfaceAfterStampa interfaceAfterStampa) {
        this.mContext = mContext;
        this.cassiere = cassiere;
        this.inventory = inventory;
        this.dispensable = dispensable;
        this.interfaceAfterStampa = interfaceAfterStampa;
        this.onlyValigia = onlyValigia;
        this.dbHandler = DBHandler.getInstance(mContext);
        this.pc = MobiPOSApplication.getPc(mContext);
        this.configuration = pc.getDrawerConfiguration();
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(mContext.getResources().getString(R.string.waiting));
        pd.setMessage(R.string.loadingPrintInventoryDrawer);
        pd.show();
    }

    @Override
    protected ReplyPacketData doInBackground(Void... unused) {
        // Stays null unless the switch below loads it; in that case the printer receives null for
        // this list.
        ArrayList<ItemDenominationStampa> stampaCassettoAutomatico = null;

        ModelloEcr modelloEcr = ModelloEcr.getModelloByID(pc.getIdModelloEcr());
        // The drawer model is read from a fresh getDrawerConfiguration call, while the Glory check
        // uses the configuration stored at construction.
        switch (pc.getDrawerConfiguration().getModelloCassetto()) {
            // Drawer models not listed in this switch leave the list null.
            case CIMA:
                stampaCassettoAutomatico = dbHandler.getFondoCassaCassettoAutomatico();
                break;
            case GLORY_CI5:
            case GLORY_CI10:
                // When isFondoGlory is true, the database list is not loaded and stays null.
                if(((GloryConfiguration) configuration).isFondoGlory()){
                    break;
                }else{
                    stampaCassettoAutomatico = dbHandler.getFondoCassaCassettoAutomatico();
                    break;
                }
        }
        switch (modelloEcr) {
            case EPSONFP81:
                return EpsonFP81IIPrinter.getInstance(pc.getIpAddress(), mContext).stampaInventarioDrawer(cassiere, inventory, dispensable, stampaCassettoAutomatico, onlyValigia);
            case RCHPRINTF:
                return RCHPrinter.getInstance(pc.getIpAddress(), mContext).stampaInventarioDrawer(cassiere, inventory, dispensable, stampaCassettoAutomatico, onlyValigia);
            case AXONSF20:
            case AXONSERVICE:
            case AXONDCRFISCAL:
                return new SF20Printer(mContext, modelloEcr, pc.getIpAddress()).stampaInventarioDrawer(cassiere, inventory, dispensable, stampaCassettoAutomatico, onlyValigia);
            // Unsupported ECR models return null, which is reported as an inventory print error.
            default:
                return null;
        }
    }

    @Override
    protected void onPostExecute(ReplyPacketData response) {
        super.onPostExecute(response);
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        // A null reply and a failed reply are treated alike; each branch passes its message text
        // from the string resources.
        if (response == null || !response.isSuccess()) {
            interfaceAfterStampa.ErrorOperation(mContext.getString(R.string.printInventoryDrawerError));
        } else {
            interfaceAfterStampa.CompleteOperation(mContext.getString(R.string.printInventoryDrawerSuccess));
        }
    }
}
