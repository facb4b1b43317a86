/*
 * Declares what the banco implementation must expose to dialogs and controllers: kiosk and
 * self-order intake from JSON, row access and refresh, tare, fidelity, refund and account state,
 * totals, and focus or error handling for barcode input. Through IPayment and IManageDisplay every
 * implementer also carries the payment and display contracts and is marked Serializable.
 */
package it.brasabex.mobipos.interfaces.banco;

import android.content.res.Resources;
import android.view.View;

import it.brasabex.mobipos.dialogs.banco.PaymentsDialog;
import it.brasabex.mobipos.evalue.ResoType;
import it.brasabex.mobipos.interfaces.dialog.IDialog;
import it.brasabex.mobipos.models.ContiPuntoVendita;
import it.brasabex.mobipos.models.ManualRefund;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.TaraObj;
import it.brasabex.mobipos.models.cards.fidelity.FidelitySaleObject;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.models.estore.mobipos.OrdineEstore;
import it.brasabex.mobipos.models.products.Barcode;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.users.TastoFunzione;
import it.brasabex.mobipos.models.vendite.Venban;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interfaccia di supporto per le funzioni del banco
 */
public interface IBanco extends IPayment {

    /**
     * insertOrderKyosk and completeOrderKiosk declare the checked JSONException, so callers must
     * catch or rethrow it; insertSelfOrderMenuDigitale does not, so its implementations must
     * handle JSON errors inside.
     */
    void insertOrderKyosk(JSONObject order) throws JSONException;

    void insertSelfOrderMenuDigitale(JSONObject order);

    void completeOrderKiosk(JSONObject order, String orderId) throws JSONException;

    /**
     * Overloads the four-argument IManageDisplay version; the two are told apart by the first
     * argument, a PuntoCassa here versus a PresentationDisplayRow.
     */
    void WriteOnPresentationDisplay(PuntoCassa pc, double parziale, double totaleVendita);

    void setBottomStatusbar();

    /**
     * The wildcard lets implementers return a list of any RigaVenditaAbstract subtype; callers can
     * read rows as RigaVenditaAbstract but cannot add to the list except null.
     */
    ArrayList<? extends RigaVenditaAbstract> getRows();

    void reloadRows();

    void setPaymentsDialog(PaymentsDialog paymentsDialog);

    void updatePuntiFidelity(double punti);

    /**
     * Overloaded by the no-argument showDialogWrongFunction below, which takes no listener.
     */
    void showDialogWrongFunction(View.OnClickListener listener);

    void updateWaageTara(boolean resetOnSale, double textcar);

    TaraObj getTaraObj();

    void setTaraObj(TaraObj taraObj);

    RigaVenditaAbstract getLastRow();

    RigaVenditaAbstract getFirstRow();

    void showDialogWrongFunction();

    void addRowToCopy(RigaVenditaAbstract riga);

    void updateRighi(RigaVenditaAbstract row, boolean aggiungi);

    double getQty();

    /**
     * Same signature as Context.getResources, so an implementer extending an Activity satisfies it
     * without extra code.
     */
    Resources getResources();

    void updateFidelityRow();

    void listViewClickHandler(View view);

    double getTotaleBancoNotInconto();

    double getTotaleBanco();

    void resetFidelityCard();

    FidelitySaleObject getFidelityObj();

    double getTaraByTaraObj();

    void showNotFoundProductAndBarcodeFocus();

    void launchBarcodeBilance(Barcode barcode);

    double getTotaleDigit();

    void setRefund(ResoType r);

    void unsetRefund();

    Venban getLastVenban();

    ContiPuntoVendita getCurentConto();

    int getContryID();

    double getTotaleBancoMenoMance();

    IDialog getDialog();

    ManualRefund getManualRefund();

    void resetDigits();

    void caricaNumeroConto();

    void resetMovimentiLoaded();

    void changeOperatorRequest(Cassiere cassiere);

    void resetTaraObj();

    void doOneClick(View view);

    void completeLoadConto(ContiPuntoVendita conto);

    void completeTrasferisciOrdineEstore(OrdineEstore resp, String idTavolo);

    void doTastoFuzioneOperation(TastoFunzione.Operazione op);

    ResoType resoActive();

    void startBillAndReload();

    void addCardBasic(PayedCardBasic paycard);
}
