package it.brasabex.mobipos.activities;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;

import it.brasabex.eventbus.RefreshUIEvent;
import it.brasabex.gloryandroidmodule.glorycashregister.denomination.Denomination;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.CassettoController;
import it.brasabex.mobipos.controllers.FiscalController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.CallPopupWindow;
import it.brasabex.mobipos.dialogs.ComunicazioniDialog;
import it.brasabex.mobipos.dialogs.banco.PaymentsDialog;
import it.brasabex.mobipos.dialogs.custom.CustomPopupWindow;
import it.brasabex.mobipos.dialogs.drawer.DrawerFeaturesDialog;
import it.brasabex.mobipos.dialogs.drawer.DrawerInventoryDialog;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.dialogs.estore.OrdiniCalendarDialog;
import it.brasabex.mobipos.dialogs.estore.menudigitale.OrdiniDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.evalue.TypeOperationStampaDrawer;
import it.brasabex.mobipos.evalue.ValigiaType;
import it.brasabex.mobipos.interfaces.banco.IBanco;
import it.brasabex.mobipos.interfaces.dialog.IDialog;
import it.brasabex.mobipos.interfaces.dialog.IDialogOrdini;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.Comunicazione;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.configurazione.drawer.AbstractDrawerConfiguration;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.drawers.StampaInfoDrawerWorker;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Base activity for the counter screens. It turns RefreshUIEvent messages into menu badges,
 * dialogs and popups, and keeps the cash drawer sale state between events.
 */
public abstract class BancoAbstractActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener,IBanco, View.OnClickListener {
    protected Cassiere cassiere;

    protected DBHandler dbHandler;

    protected ModelPrinter modelloEcr;
    protected View anchorCustomPop;
    protected CloudOrdini cloudOrdini;
    protected FiscalController fiscalController;
    protected ActivationObject ao;
    protected PuntoCassa pc;
    protected DrawerInventoryDialog dialogDrawer;
    protected Menu optionMenu;

    protected ProgressCustomDialogCassetto progressDialogCassetto = null;
    protected CustomPopupWindow customPopupHeartBeat = null;
    protected CustomPopupWindow customPopupErrorDrawer = null;
    protected CustomPopupWindow customPopupWaitingResto = null;
    protected CustomPopupWindow customPopupWindowVerification = null;
    protected CustomPopupWindow customPopupCloseTavolo = null;
    /**
     * operationChangeActive is set by event 9 and cleared by events 10 and 11. gloryCheckStampato
     * is set by event 9 and used up by event 8, so event 8 completes a payment at most once for
     * each event 9.
     */
    protected boolean operationChangeActive,gloryCheckStampato=false,gloryCheckCassetto = false;
    /**
     * -1 means no receipt number has been recorded yet. Event 8 stores the database value minus
     * one, and event 11 adds one back when no progress dialog gives the transaction number.
     */
    protected int lastVenbanNumber = -1;
    /**
     * -1 means no inventory reading from before the sale is stored. The check in event 11 is
     * skipped while the value is -1.
     */
    protected double inventarioPrimaDellaVendita = -1;
    protected double totalVendita = 0;

    protected PaymentsDialog paymentsDialog = null;
    protected CallPopupWindow callPopupWindow;

    /**
     * Popups are anchored to this dialog's root view while it is showing. Drawer events also go to
     * it when it is a DrawerInventoryDialog.
     */
    public IDialog saveDialog;


    /**
     * Runs on the main thread because every branch touches views. Any exception in a branch is
     * caught and logged below, so changes made before the failure stay in place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final RefreshUIEvent event) {
        try {
            // Set only for the GLORY_CI5, GLORY_CI10 and CIMA drawer models. Events 6, 7 and 8 do
            // nothing with the drawer when it stays null.
            AbstractDrawerConfiguration configurationCassetto = null;
            if (pc != null && pc.getDrawerConfiguration() != null) {
                switch (pc.getDrawerConfiguration().getModelloCassetto()) {
                    case GLORY_CI5:
                    case GLORY_CI10:
                    case CIMA:
                        configurationCassetto = pc.getDrawerConfiguration();
                        break;
                }
            }


            // The message must be a JSON object with an integer "Action". Anything else throws and
            // ends up in the log.
            JSONObject x = new JSONObject(event.getMessage());
            MainLogger.getInstance(this).writeLog(this.cassiere,"EVENT ->"+x);
            //l'attributo "Action" del json indica il tipo di evento ricevuto
            switch (x.getInt("Action")){
                case 3:
                    if(cassiere.getGestioneOrdiniEstore()){
                        JSONObject data = x.getJSONObject("Data");
                        // "Tipo" is used as an ordinal of TipoOrdineCloud, so the sender's codes
                        // must match the enum order. A value out of range throws and is only
                        // logged.
                        final TipoOrdineCloud type = TipoOrdineCloud.values()[data.getInt("Tipo")];
                        MenuItem menuItem = optionMenu.findItem(R.id.item_delivery_notification);
                        menuItem.setVisible(true);
                        Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                        LinearLayout l1= (LinearLayout) optionMenu.findItem(R.id.item_delivery_notification).getActionView();
                        ImageView textView =l1.findViewById(R.id.takeAway);
                        //Imposto l'icona corretta
                        if(type==TipoOrdineCloud.MENU_DIGITALE){
                            textView.setImageResource(R.drawable.ic_read);
                        }else{
                            textView.setImageResource(R.drawable.take_away);
                        }
                        // Each new event replaces the click listener, so the type of the latest
                        // event decides which dialog opens.
                        textView.setOnClickListener(view -> {
                            if(type==TipoOrdineCloud.MENU_DIGITALE){
                                MainLogger.getInstance(this).writeLog(this.cassiere,"Consultazione Self-Orders al banco");
                                OrdiniDialog dialog = new OrdiniDialog(this,this.cassiere, cloudOrdini != null && cloudOrdini.hasOrdineMenuDigitale(), this.pc);
                                dialog.setOnDismissListener(di -> {
                                    optionMenu.findItem(R.id.item_delivery_notification).setVisible(false);
                                    if (dialog.isEmettiScontrinoFiscale()) {
                                        if (dialog.getSelectedOrdineMenuDigitale() != null) {
                                            TrasferisciOrdineInVendita(dialog.getSelectedOrdineMenuDigitale());
                                        }
                                    }
                                    barcodeRequestFocus();
                                });
                                dialog.show();
                                return;
                            }
                            MainLogger.getInstance(this).writeLog(this.cassiere,"Consultazione Ordini Delivery");
                            IDialogOrdini dialog;
                            // A stored value of 0 selects the list dialog; any other value selects
                            // the calendar dialog.
                            if((Integer) Utils.LoadPreferences("dialog_ordini",this,"int",0)==0){
                                dialog = it.brasabex.mobipos.dialogs.estore.OrdiniDialog.display(getSupportFragmentManager(),this.cassiere,type,null, cloudOrdini != null && cloudOrdini.hasOrdineDelivery());
                            }else{
                                dialog = OrdiniCalendarDialog.display(getSupportFragmentManager(),this.cassiere,null, cloudOrdini != null && cloudOrdini.hasOrdineDelivery());
                            }
                            dialog.setDismissListner(di -> {
                                optionMenu.findItem(R.id.item_delivery_notification).setVisible(false);
                                IDialogOrdini d = dialog.getIDialog();
                                if (d.isEmettiScontrinoFiscale()) {

                                    // An eStore order takes priority over a Deliverect order if
                                    // both are selected.
                                    if (d.getSelectedOrdineEstore() != null) {
                                        TrasferisciOrdineInVendita(d.getSelectedOrdineEstore());
                                    } else if (d.getSelectedOrdineDeliverect() != null) {
                                        TrasferisciOrdineInVendita(d.getSelectedOrdineDeliverect());
                                    }
                                }
                                barcodeRequestFocus();
                            });
                        });
                        textView.startAnimation(shake);
                    }
                    return;
                case 4:
                    // The list is read again on click, so the dialog shows the messages as they
                    // are then, not as they were when the event came in.
                    LinkedList<Comunicazione> comunicazioni = dbHandler.getComunicazioniByIdCassiere(this.cassiere.getId());
                    if(comunicazioni!=null && !comunicazioni.isEmpty()){
                        MenuItem menuItem = optionMenu.findItem(R.id.item_notification);
                        menuItem.setVisible(true);
                        Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                        LinearLayout l1= (LinearLayout) optionMenu.findItem(R.id.item_notification).getActionView();
                        ImageView textView =l1.findViewById(R.id.bell);
                        textView.setOnClickListener(view -> {
                            LinkedList<Comunicazione> comunicazioneLinkedList = dbHandler.getComunicazioniByIdCassiere(cassiere.getId());
                            if(comunicazioneLinkedList!=null && !comunicazioneLinkedList.isEmpty()){
                                ComunicazioniDialog c = new ComunicazioniDialog(this,comunicazioneLinkedList, this.cassiere, true);
                                c.setOnDismissListener(di -> optionMenu.findItem(R.id.item_notification).setVisible(false));
                                c.show();
                            }
                        });
                        textView.startAnimation(shake);
                    }
                    return;
                case 6:
                    if(configurationCassetto!=null){
                        // The old heartbeat popup is closed first, so only one is ever on screen.
                        if(customPopupHeartBeat!=null && customPopupHeartBeat.isShowing()){
                            customPopupHeartBeat.dismiss();
                        }

                        View.OnClickListener listener = null;

                        // When the roller check was flagged by event 21, tapping the popup opens
                        // the drawer features. Otherwise the listener stays null.
                        if((boolean) Utils.LoadPreferences("check_glory_verify",this,"boolean",false)){
                            listener= v -> {
                                DrawerFeaturesDialog dialog=new DrawerFeaturesDialog(this,cassiere);
                                dialog.show();
                            };
                        }

                        String msgError=(boolean) Utils.LoadPreferences("check_glory_verify",this,"boolean",false)?getString(R.string.requestCheckRulliMsg):getString(R.string.noConnectionFound);
                        // The duration passed is 180000 (3 × 60000).
                        customPopupHeartBeat = new CustomPopupWindow(this, getString(R.string.controlloDrawer,configurationCassetto.getModelloCassetto().getDescrizione()),msgError, 3*60000, DialogType.ERROR);

                        customPopupHeartBeat.setonClickListenerLayout(listener);

                        customPopupHeartBeat.showAtLocation(getAnchorCustomPop(), Gravity.BOTTOM | Gravity.START, 5,50);
                    }
                    barcodeRequestFocus();
                    return;
                case 7: //EVENT_DENOMINATION_CASH_COUNT_UPDATE
                    JSONObject j = x.getJSONObject("Data");
                    final int deviceReadName = j.getInt("DeviceId");
                    if(configurationCassetto!=null) {
                        // Counts are ignored when the progress dialog is missing, hidden or
                        // already showing an error.
                        if (progressDialogCassetto != null && progressDialogCassetto.isShowing() && !progressDialogCassetto.isFindError()) {
                            ArrayList<Denomination> denominationlist = CassettoController.jSonArrayToDenomination(j.getJSONArray("Denomination"));
                            double inserited = 0;
                            // Denomination values are in cents. For example, 3 pieces of 500 add 3
                            // × 5.00 = 15.00.
                            for (Denomination d : denominationlist)
                                inserited += ((double) d.getPiece() * (d.getValue() / 100d));

                            inserited = Precision.round(inserited, 2, 4);

                            // Device id 1 is counted as banknotes; every other id is counted as
                            // coins.
                            if (deviceReadName == 1)
                                progressDialogCassetto.updateTotaleBanconote(inserited);
                            else
                                progressDialogCassetto.updateTotaleMonete(inserited);
                        }
                    }
                    barcodeRequestFocus();
                    return;
                case 8: //EVENT_CASH_COUNT_COMPLETE
                    // Needs both the sale started by event 9 and the column printed. The flag is
                    // cleared at once, so a repeated event 8 does nothing.
                    if(operationChangeActive && gloryCheckStampato) { //Controllo che sia in stato di vendita e che sia stata stampata la colonnina sullo scontrino fiscale
                        gloryCheckStampato=false;
                        if(configurationCassetto!=null) {
                            if (progressDialogCassetto != null && progressDialogCassetto.isShowing() && !progressDialogCassetto.isFindError()) {

                                double resto=0;
                                // Amount still due. For example, 20.00 to pay with 5.00 already
                                // inserted gives 15.00. The change below is then the total
                                // inserted minus this, so 20.00 − 15.00 = 5.00.
                                totalVendita=Precision.round(progressDialogCassetto.getImportToPaid() - progressDialogCassetto.getImportInserted(),2,4);
                                //ho inserito l'importo totale e devo emettere lo scontrino
                                resto=Utils.substract(progressDialogCassetto.getTotalAmountInserted(),totalVendita);

                                lastVenbanNumber = dbHandler.getLastVenbanNumber() - 1;

                                // Outside the subtotal path, the receipt is printed here. When
                                // opened from the subtotal, the payments dialog finishes instead:
                                // invoice first, then pre-bill, otherwise it marks the cash as
                                // paid.
                                if (!progressDialogCassetto.isOpentedFromSubTotale()) { //non è stato aperto da subtotale
                                    if (!gloryCheckCassetto) {
                                        stampaScontrinoContanti(Precision.round(progressDialogCassetto.getTotalAmountInserted(), 2, 4));
                                        progressDialogCassetto.dismiss();
                                        // The change popup is shown only when no payments dialog
                                        // exists and there is change to give. It is not created
                                        // again while one is still showing.
                                        if(paymentsDialog==null && resto>0){

                                            if(customPopupWaitingResto==null || !customPopupWaitingResto.isShowing()) {
                                                customPopupWaitingResto = new CustomPopupWindow(this, R.string.restOut, R.string.removeRest, 10000);
                                                customPopupWaitingResto.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                                            }
                                        }
                                    } else {
                                        if(progressDialogCassetto!=null) {
                                            if (progressDialogCassetto.isPreconto() && progressDialogCassetto.getItemPrecontoStampa() != null) {
                                                launchStampaPreconto(progressDialogCassetto.getItemPrecontoStampa());
                                            }
                                            if(progressDialogCassetto.isShowing())
                                                progressDialogCassetto.dismiss();
                                        }
                                    }

                                } else {
                                    //Controllare se l'operazione era un preconto o una stampa fattura
                                    if (progressDialogCassetto.getItemInvoicePrintable() != null) {
                                        paymentsDialog.SendInvoiceToPrinter(pc, progressDialogCassetto.getItemInvoicePrintable());
                                    } else {
                                        if (progressDialogCassetto.isPreconto()) {
                                            paymentsDialog.completeOperationPreconto();
                                        } else {
                                            double payment = Precision.round(progressDialogCassetto.getTotalAmountInserted(), 2, 4);
                                            paymentsDialog.setContantiPaid(true, payment);
                                            paymentsDialog.checkPricePagamentiMisti(paymentsDialog.paymentItem);
                                        }
                                    }
                                    progressDialogCassetto.dismiss();
                                }
                            }
                        }
                    }
                    barcodeRequestFocus();
                    return;
                case 9: //EVENT_FISCAL_RECEIPT_PRINT_POSITION_OK
                    // Arms the sale that event 8 completes. This is skipped when the drawer dialog
                    // already reports an error.
                    if(progressDialogCassetto==null || !progressDialogCassetto.isFindError()) {
                        operationChangeActive = true;
                        gloryCheckStampato = true;
                        if (paymentsDialog != null && paymentsDialog.isShowing()) {
                            paymentsDialog.updateTotalAmountDepositGlory();
                        }
                        if(progressDialogCassetto!=null && progressDialogCassetto.isShowing()) {
                            progressDialogCassetto.setBtOperation1Enable(true);
                        }
                    }
                    barcodeRequestFocus();
                    return;
                case 10: //EVENT_CASH_PAYMENT_RECEIVED
                    // Ends the sale state, so a later inventory check compares the two readings
                    // without adding the sale total.
                    operationChangeActive=false;
                    totalVendita=Precision.round(progressDialogCassetto.getImportToPaid()-progressDialogCassetto.getImportInserted(),2,4);

                    barcodeRequestFocus();
                    return;
                case 11:
                    j=x.getJSONObject("Data");
                    if(j!=null){
                        // Only a "ControlPane" reading is the inventory after the sale. Any other
                        // SegNo stores the inventory before the sale instead. Both are in cents,
                        // so 12345 becomes 123.45.
                        if(j.getString("SegNo").equalsIgnoreCase("ControlPane")){
                            double inventario=Precision.round(j.getDouble("TotalInventory")/100,2,4);

                            MainLogger.getInstance(this).writeLog(this.cassiere,"CHECK INVENTARIO - TOTALE PRIMA DELLA VENDITA "+inventarioPrimaDellaVendita+" TOTALE DOPO LA VENDITA "+inventario);
                            String msgError="";
                            // The check needs a stored starting reading, a positive new reading
                            // and a sale total that is not zero.
                            if(inventarioPrimaDellaVendita!=-1 && inventario>0 && totalVendita!=0){
                                //Controllo l'inventario
                                modelloEcr = pc.getModelloEcr();
                                double diff=0;

                                if(operationChangeActive) {
                                    // Expected inventory is the starting reading plus the sale,
                                    // for example 100.00 + 15.00 = 115.00. A reading of 114.50
                                    // gives a difference of 0.50. Rounding to 2 decimals turns
                                    // tiny double errors into 0, so they are not reported.
                                    double sumTotalVendita = inventarioPrimaDellaVendita + totalVendita;
                                    if (sumTotalVendita != inventario) {
                                        //Devo emettere un errore e sbloccare la vendita
                                        diff=Precision.round(inventarioPrimaDellaVendita+ totalVendita - inventario,2,4);
                                        if (Precision.round(diff,2,4)==0) {
                                            diff = 0;
                                        }

                                        //dissbloccare l'operazione di pagamento
                                        inventarioPrimaDellaVendita = -1;
                                        //Eliminare pop-up
                                        if(customPopupWaitingResto!=null && customPopupWaitingResto.isShowing()) {
                                            customPopupWaitingResto.dismiss();
                                        }
                                    }
                                }else{
                                    // Without an active sale, any rounded change between the two
                                    // readings counts as a difference.
                                    if(inventarioPrimaDellaVendita!=inventario && Precision.round(inventarioPrimaDellaVendita-inventario,2,4)!=0) {
                                        diff = Precision.round(inventarioPrimaDellaVendita - inventario, 2, 4);
                                    }
                                }

                                // A difference prints a RESTO report, but only when the till has
                                // an ECR model. It also marks the check as " ERROR" and unlocks
                                // the product. On a match the fiscal controller gets an empty
                                // message.
                                if(diff!=0) {
                                    //EMETTO
                                    if (modelloEcr != null) { //Stampo solo se la cassa ha un modello ECR
                                        int numTransaction = progressDialogCassetto != null ? progressDialogCassetto.getNumtransaction() : lastVenbanNumber + 1;
                                        new StampaInfoDrawerWorker(this, diff, numTransaction, TypeOperationStampaDrawer.RESTO).execute();
                                    }
                                    msgError=" ERROR";
                                    unLockProduct();
                                }

                                if(fiscalController!=null)
                                    fiscalController.completePrelievoCheck(msgError);
                            }

                            // The sale state is reset after every ControlPane reading, even when
                            // the check was skipped.
                            inventarioPrimaDellaVendita = -1;
                            operationChangeActive = false;
                            totalVendita = 0;
                        }else{
                            inventarioPrimaDellaVendita = Precision.round(j.getDouble("TotalInventory")/100,2,4);
                        }
                    }
                    barcodeRequestFocus();
                    return;
                case 12: //EVENT_CASH_CANCELED_BY_ERROR
                    j = x.getJSONObject("Data");
                    if(j!=null) {
                        long errorcode = j.getLong("ErrorCode");
                        String urlIntervento = j.getString("RecoveryUrl");

                        // A popup anchored to a dialog that is no longer showing is closed, so it
                        // is rebuilt below on the window's root view.
                        if(anchorCustomPop != getWindow().getDecorView().getRootView() && (saveDialog==null || !saveDialog.isShowing())){
                            if(customPopupErrorDrawer!=null && customPopupErrorDrawer.isShowing())
                                customPopupErrorDrawer.dismiss();
                        }

                        if(customPopupErrorDrawer==null || !customPopupErrorDrawer.isShowing()) {
                            View.OnClickListener l = v -> CassettoController.launchResetDrawer(this,cassiere);

                            Thread.sleep(100);
                            if(progressDialogCassetto!=null && progressDialogCassetto.isShowing())
                                progressDialogCassetto.setTitle("Errore cassetto...");

                            View rootView = null;
                            int xoff=5;
                            // While a saved dialog is showing, the popup is anchored to it with x
                            // offset 0 so it appears over that dialog.
                            if(saveDialog!=null && saveDialog.isShowing()){
                                rootView = saveDialog.getRootView();
                                xoff = 0;
                            }
                            if(rootView != null){
                                anchorCustomPop = rootView;
                            }else {
                                anchorCustomPop = getWindow().getDecorView().getRootView();
                            }

                            String strMessageError = "";

                            // The error code line is added only for positive codes. Event 15 keeps
                            // the text up to the first newline, and the message built here always
                            // contains one.
                            if(errorcode>0){
                                strMessageError = "Error code : "+errorcode+"\n";
                            }
                            strMessageError += "Eseguire l'operazione consigliata dall'immagine.\n" +
                                    "Cliccare per resettare";
                            customPopupErrorDrawer = new CustomPopupWindow(this, "Errore", strMessageError, 0, l, urlIntervento,DialogType.ERROR);

                            // Cancelling is offered only when money has already been inserted. It
                            // prints an ERRHARDWARE report for that amount with transaction number
                            // 0.
                            if(progressDialogCassetto!=null && progressDialogCassetto.isShowing() && progressDialogCassetto.getTotalAmountInserted()>0){
                                customPopupErrorDrawer.setAnnullaOperazione(v -> {
                                    MainLogger.getInstance(this).writeLog(cassiere,"ANNULLATA OPERAZIONE - CON ERROR CODE : "+errorcode);
                                    new StampaInfoDrawerWorker(this, progressDialogCassetto.getTotalAmountInserted(), 0, TypeOperationStampaDrawer.ERRHARDWARE).execute();
                                    if(progressDialogCassetto!=null && progressDialogCassetto.isShowing())
                                        progressDialogCassetto.dismiss();
                                });
                            }

                            customPopupErrorDrawer.showAtLocation(anchorCustomPop, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, xoff, 50);
                        }
                    }
                    barcodeRequestFocus();
                    return;
                case 13: //Evento Popup attesa Banconote

                    j=x.getJSONObject("Data");
                    if(j!=null){
                        // This reacts only to device id 1 at position id 2, and only while a sale
                        // is active.
                        if(j.getInt("DeviceId")==1 && j.getInt("DevicePositionId")==2){
                            if(operationChangeActive){
                                if(customPopupWaitingResto!=null && customPopupWaitingResto.isShowing()) {
                                    // Only the general "remove change" message is swapped for the
                                    // banknote one, so a banknote popup already on screen is left
                                    // as it is. The replaced popup gives the barcode focus back
                                    // when it closes.
                                    if (customPopupWaitingResto!=null && customPopupWaitingResto.isShowing() && customPopupWaitingResto.getStrMessage().equalsIgnoreCase(getString(R.string.removeRest))) {
                                        customPopupWaitingResto.setOnDismissListener(this::barcodeRequestFocus);
                                        customPopupWaitingResto = new CustomPopupWindow(this, R.string.restOut, R.string.removeRestBanknote, 10000);
                                        customPopupWaitingResto.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                                    }
                                }else{
                                    customPopupWaitingResto = new CustomPopupWindow(this, R.string.restOut, R.string.removeRestBanknote, 10000);
                                    customPopupWaitingResto.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                                }
                            }
                        }
                    }
                    barcodeRequestFocus();

                    return;
                case 14: //Evento Popup attesa Banconote
                    j=x.getJSONObject("Data");
                    if(j!=null){
                        if(j.getInt("DeviceId")==1 && j.getInt("DevicePositionId")==2){
                            // Only the general "remove change" popup is closed here. The banknote
                            // popup closes by its own timeout.
                            if(customPopupWaitingResto!=null && customPopupWaitingResto.isShowing() && customPopupWaitingResto.getStrMessage().equalsIgnoreCase(getString(R.string.removeRest))){
                                customPopupWaitingResto.dismiss();
                            }
                        }
                    }
                    barcodeRequestFocus();
                    return;
                case 15: //EVENT_WINDOW_CLOSING_CASSETTO
                    if(progressDialogCassetto!=null && progressDialogCassetto.isShowing()){
                        progressDialogCassetto.setTitle(R.string.loadingResettingDrawer);
                    }
                    if(customPopupErrorDrawer!=null && customPopupErrorDrawer.isShowing()){
                        // The tap-to-reset listener is removed, so tapping during a reset does not
                        // start another one.
                        customPopupErrorDrawer.setonClickListenerLayout(null);
                        String msg = customPopupErrorDrawer.getStrMessage();
                        int lineEnd = msg.indexOf("\n");
                        // Keeps the first line of the message, which is the error code when there
                        // is one, and adds the reset notice after it.
                        msg = msg.substring(0,lineEnd)+"\n"+getString(R.string.resetDrawer);
                        customPopupErrorDrawer.updateStrMessage(msg);
                    }
                    barcodeRequestFocus();
                    return;
                case 16: //EVENT_CASSO_PAYMENT_MODE
                case 17: //EVENT_CASSO_REFUND_MODE:
                    if(progressDialogCassetto!=null && progressDialogCassetto.isShowing()){
                        progressDialogCassetto.setTitle(R.string.insertPaymentDrawer);
                    }
                    if(customPopupErrorDrawer!=null && customPopupErrorDrawer.isShowing()){
                        customPopupErrorDrawer.dismiss();
                    }
                    barcodeRequestFocus();
                    return;
                case 18: //EVENT_DEVICE_RM_CASSETTE_EXCHANGE_FOR_CASH_TRANSPORT
                    j=x.getJSONObject("Data");
                    if(j!=null) {
                        // Device 1 is the banknote case and device 2 is the coin case. The event
                        // is accepted only at positions 21 or 73.
                        if ((j.getInt("DeviceId")==1 || j.getInt("DeviceId")==2)  &&  (j.getInt("DevicePositionId") == 21  || j.getInt("DevicePositionId") == 73)){
                            ValigiaType type;
                            if(j.getInt("DeviceId")==1 ){
                                type = ValigiaType.BANCONOTE;
                            }else{
                                type = ValigiaType.MONETE;
                            }

                            // The open drawer dialog gets the event first, then a saved
                            // DrawerInventoryDialog. Only when neither is showing is a new dialog
                            // opened.
                            if(dialogDrawer!=null && dialogDrawer.isShowing()){
                                dialogDrawer.removedValigia(type);
                            }else if(saveDialog!=null && saveDialog instanceof DrawerInventoryDialog && saveDialog.isShowing()) {
                                ((DrawerInventoryDialog) saveDialog).removedValigia(type);
                            }else {
                                dialogDrawer = DrawerInventoryDialog.instance(cassiere,type);
                                dialogDrawer.show(getSupportFragmentManager());
                            }
                        }
                    }
                    barcodeRequestFocus();
                    return;
                case 19: //EVENT_DEVICE_RM_CASSETTE_EXCHANGE_AMOUNT_PRINT
                    j=x.getJSONObject("Data");
                    if(j!=null) {
                        // Amount is in cents. For example, 150000 becomes 1500.00.
                        double importoValigia = Precision.round(j.getLong("Amount")/100d,2,4);
                        if(dialogDrawer!=null && dialogDrawer.isShowing()){
                            dialogDrawer.printValigia(importoValigia);
                        }else if(saveDialog!=null && saveDialog instanceof DrawerInventoryDialog && saveDialog.isShowing()) {
                            ((DrawerInventoryDialog) saveDialog).printValigia(importoValigia);
                        }
                    }
                    barcodeRequestFocus();
                    return;
                case 20: //EVENT_DEVICE_RM_CASSETTE_EXCHANGE_AMOUNT_PRINT_COMPLETION
                    j=x.getJSONObject("Data");
                    if(j!=null) {
                        // An Amount of 0 is passed on as true; any other value as false.
                        long ok = j.getLong("Amount");
                        if(dialogDrawer!=null && dialogDrawer.isShowing()){
                            dialogDrawer.updateClosePopUpValigia(ok==0);
                        }else if(saveDialog!=null && saveDialog instanceof DrawerInventoryDialog && saveDialog.isShowing()) {
                            ((DrawerInventoryDialog) saveDialog).updateClosePopUpValigia(ok==0);
                        }else if(saveDialog!=null && saveDialog instanceof ProgressCustomDialogCassetto && saveDialog.isShowing()) {
                            saveDialog.dismiss();
                        }
                    }
                    barcodeRequestFocus();
                    return;
                case 21: //EVENT_VERIFY_SERVICES_GLORY
                    j=x.getJSONObject("Data");
                    if(j!=null) {
                        if(customPopupWindowVerification ==null || !customPopupWindowVerification.isShowing()){
                            String msg = getString(R.string.requestCheckRulli);

                            StringBuilder text=new StringBuilder(msg);
                            // optJSONArray gives null when "Denomination" is missing. In that case
                            // the default text is shown and the saved preference is left
                            // unchanged.
                            if(j.optJSONArray("Denomination")!=null) {
                                ArrayList<Denomination> denominationlist = CassettoController.jSonArrayToDenomination(j.getJSONArray("Denomination"));
                                // Event 6 reads this flag to choose its message and its click
                                // action.
                                Utils.SavePreference("check_glory_verify",!denominationlist.isEmpty(),this);
                                if(!denominationlist.isEmpty()) {
                                    text = new StringBuilder((getString(R.string.requestCheckRulliCoin) + " : \n"));
                                    int i = 0;
                                    for (Denomination d : denominationlist) {
                                        // Five values per line: a newline goes before items 0, 5,
                                        // 10 and so on. For example, 7 values make a line of 5 and
                                        // a line of 2.
                                        text.append((i % 5 != 0) ? " - " : "\n").append(Utils.decimalFormat(d.getValue() / 100d));
                                        i++;
                                    }
                                }
                            }

                            View.OnClickListener listener= v -> {
                                DrawerFeaturesDialog dialog=new DrawerFeaturesDialog(this,cassiere);
                                dialog.show();
                            };
                            customPopupWindowVerification = new CustomPopupWindow(this, getResources().getString(R.string.warning),text.toString(), 0, listener, DialogType.WARNING);

                            customPopupWindowVerification.showAtLocation(getAnchorCustomPop(), Gravity.BOTTOM | Gravity.START, 5,50);
                        }
                    }
                    barcodeRequestFocus();
                    return;
                case 22: //CLOSE AND RESET CASSETTO CONFIGURATION.
                    j=x.getJSONObject("Data");
                    if(j!=null) {
                        String type = j.getString("type");
                        // Same rebuild of an out-of-date anchor as in event 12.
                        if(anchorCustomPop != getWindow().getDecorView().getRootView() && (saveDialog==null || !saveDialog.isShowing())){
                            if(customPopupErrorDrawer!=null && customPopupErrorDrawer.isShowing())
                                customPopupErrorDrawer.dismiss();
                        }

                        if(customPopupErrorDrawer==null || !customPopupErrorDrawer.isShowing()) {
                            customPopupErrorDrawer = new CustomPopupWindow(this, getResources().getString(R.string.warning), getString(R.string.pleaseCloseModule,type), 10000, DialogType.WARNING);
                            customPopupErrorDrawer.showAtLocation(getAnchorCustomPop(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                        }
                    }
                    barcodeRequestFocus();
                    return;
                case 25:
                    // Kiosk help requests are shown only when the kiosk module is active. Tapping
                    // the popup logs that the operator has read the request.
                    if(ao.isModuloKiosk()){
                        j=x.getJSONObject("Data");
                        MainLogger.getInstance(this).writeLog(this.cassiere,"Ricevuta richiesta di intervento dalla postazione kiosk "+j.getString("PostazioneKiosk")+"per il seguente problema "+j.getString("ErrorMessage"));
                        Spanned span= Html.fromHtml("La postazione Kiosk "+j.getString("PostazioneKiosk")+" richiede l'intervento di un operatore per il seguente problema:\n<span>" +
                                "<b><font color='#8B0000'>"+ j.getString("ErrorMessage")+"</font></b>" +
                                "</span>");
                        String text=" Ha letto la richiesta di intervento dalla postazione kiosk "+j.getString("PostazioneKiosk")+"per il seguente problema "+j.getString("ErrorMessage");
                        View.OnClickListener l = v -> MainLogger.getInstance(this).writeLog(cassiere,text);

                        CustomPopupWindow customPop=new CustomPopupWindow(this, getString(R.string.requestKioskOperator, j.getString("PostazioneKiosk")), span, 0, l,DialogType.WARNING);
                        customPop.showAtLocation(getAnchorCustomPop(), Gravity.BOTTOM | Gravity.START, 5,50);
                    }
                    return;
                case 26:
                    j=x.getJSONObject("Data");
                    openCallPopUp(j.getString("Number"));
                    updateCallIncoming();
                    return;
                case 27:
                    j=x.getJSONObject("Data");
                    // The popup closes only if it still shows the number that ended, so a newer
                    // call's popup stays open.
                    if(callPopupWindow!=null && callPopupWindow.isShowing() && callPopupWindow.isCurrentNumber(j.getString("Number")))
                        callPopupWindow.dismiss();
                    updateCallIncoming();
                    return;
                case 28:
                    //Risincronizzato - quindi verifico impostazioni.
                    Cassiere c = dbHandler.getCassiereSync(cassiere.getId(),null,false);
                    if(c!=null){
                        cassiere = c;
                    }
                    return;
                case 29:
                    // Only one table-close warning is shown at a time.
                    if(customPopupCloseTavolo==null || !customPopupCloseTavolo.isShowing()){
                        customPopupCloseTavolo = new CustomPopupWindow(this, R.string.warning,R.string.closeTavloBySale,0, null, DialogType.WARNING);
                        customPopupCloseTavolo.showAtLocation(getAnchorCustomPop(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 5,50);
                    }
                    return;
                default:
                    return;
            }
        }catch (Exception e){
            // The handler never rethrows. The message and stack trace go to the log.
            MainLogger.getInstance(this).writeLog(this.cassiere,"BANCO ON EVENT "+e.getMessage()+" | "+Arrays.toString(e.getStackTrace()));
        }
    }

}
