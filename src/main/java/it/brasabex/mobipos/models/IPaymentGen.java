/*
 * Implements IPayment for code that needs this interface while no sale is open. Only three things
 * carry real data: the context from the constructor, the till's price list read through
 * MobiPOSApplication, and a stored FiscalController. Every other method does nothing or returns a
 * fixed value. Callers must expect null for the current bill, table, room, cashier, card, popup
 * and callbacks, 0 for totals, counts and saved ids, and false for every check. getDecimali is the
 * one exception and answers 2. Nothing passes between calls beyond the two fields.
 */
package it.brasabex.mobipos.models;

import android.content.Context;

import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.FiscalController;
import it.brasabex.mobipos.dialogs.custom.CustomPopupWindow;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.evalue.CloseOperation;
import it.brasabex.mobipos.evalue.FilterMovTavolo;
import it.brasabex.mobipos.evalue.OpCashierType;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.interfaces.banco.IGenericResponse;
import it.brasabex.mobipos.interfaces.banco.IPayment;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenditaVoceGenerica;

import java.util.HashMap;

/**
 * The payment side of a receipt printed with no sale screen behind it (the orders that the sync
 * service prints by itself): the till's context and sale price list, no screen, drawer or display
 * to update.
 */
public class IPaymentGen implements IPayment {

    /**
     * Transient, so Java serialization skips it; being final as well, it stays null in a
     * deserialized copy.
     */
    private final transient Context context;
    /**
     * Also transient; it is filled only by setFiscalController.
     */
    private transient FiscalController fiscalController;

    public IPaymentGen(Context context) {
        this.context = context;
    }

    /**
     * Returns the context given at construction, which getIdListino below also uses.
     */
    @Override public Context getMContext() { return context; }
    /**
     * Looked up on every call from the PuntoCassa that MobiPOSApplication.getPc returns for this
     * context; it is not cached here.
     */
    @Override public int getIdListino() { return MobiPOSApplication.getPc(context).getIdListinoVendita(); }
    @Override public void setFiscalController(FiscalController fiscalController) { this.fiscalController = fiscalController; }
    /**
     * No screen holds a total here, so the new total is dropped.
     */
    @Override public void updateTotaleVendita(double totaleVendita) { }

    /**
     * Constant false; a caller that branches on it takes the false path every time.
     */
    @Override public boolean activeElettronics() { return false; }
    /**
     * Both closing callbacks do nothing, and completeOperation returns false, so no closing step
     * here reports success.
     */
    @Override public void closeOperation(Venban tavoloVenban, double resto, boolean ricevuta, OpCashierType movimento) { }
    @Override public boolean completeOperation(Venban venban, OpCashierType type) { return false; }
    @Override public void updateInContoCardPay(Venban tavoloVenbanInPayment) { }
    /**
     * Builds no print item and returns null for any arguments, so a caller must not dereference
     * the result.
     */
    @Override public ItemFiscaleStampa getItemFiscaleStampa(Venban tavoloVenbanInPayment, String ID_Electronic, double amaunt, double newamaunt, double amount, double i, double sovraprezzo, int tr, HashMap<String, ElectronicPaymentStructure> electronicPaymentStructure, VenditaVoceGenerica voceGenerica, String msg) { return null; }
    @Override public Venban getCurrentVenban() { return null; }
    /**
     * Creates no sale row and returns null; saveRiga below stores nothing and returns 0.
     */
    @Override public RigaVenditaAbstract newRigaVendita(long ID, int riga, int idTavolo, int termID, long venditaID, int removed, String terminal, String descrizioneProdottoScontrino, String descrizioneProdotto, String barCode, String isCucina, double price, double qty, double aliquota, double categoria, double aliquota2, int printed, long paid, boolean servizio, boolean fiscal) { return null; }
    @Override public PayedCardBasic getCardBasicInserted() { return null; }
    @Override public int getCoperti(boolean includeAll) { return 0; }
    @Override public double getTotaleImponibile(FilterMovTavolo filter) { return 0; }
    @Override public MovimentoRisto getServizio(FilterMovTavolo tavoloFilter) { return null; }
    @Override public long saveRiga(RigaVenditaAbstract riga) { return 0; }
    /**
     * Returns 0 for any position and movement, and stores nothing.
     */
    @Override public double addMancia(int posizione, Mancia movimento, CloseOperation classe) { return 0; }
    @Override public Tavolo getCurrentTavolo() { return null; }
    @Override public Sala getCurrentSala() { return null; }
    @Override public Cliente getClienteByConto() { return null; }
    @Override public void errorOperationDialog(int amount, String title) { }
    @Override public Fidelity getFidelity() { return null; }
    @Override public double getTotaleBancoInConto() { return 0; }
    @Override public void setGloryStampato(boolean b) { }
    /**
     * Returns 0 whatever venban and i are; applicaArrotondamento below likewise returns 0 for any
     * surcharge.
     */
    @Override public double applicaArrotondamentoVenban(Venban venban, double i) { return 0; }
    @Override public boolean isStampatoGlory() { return false; }
    @Override public void completeVenban(double resto, Venban venban, String msg, boolean finito, OpCashierType movimento) { }
    @Override public double applicaArrotondamento(double sovraprezzo, boolean show, boolean write, boolean close) { return 0; }
    /**
     * The only numeric answer other than 0 and the price list: amounts are taken with 2 decimals.
     */
    @Override public int getDecimali() { return 2; }
    @Override public double getTotaleBancoInContoMenoMance() { return 0; }
    @Override public CustomPopupWindow getCustomPopResto() { return null; }
    @Override public boolean removeArrotondamento() { return false; }
    @Override public void setCustomPopResto(CustomPopupWindow customPopupWindow) { }
    @Override public void showCustomPopUp(CustomPopupWindow customPopupWindow) { }
    @Override public void unLockProduct() { }
    @Override public void barcodeRequestFocus() { }
    /**
     * Returns null, so code that reads the operator from here must test for null first.
     */
    @Override public Cassiere getCassiere() { return null; }
    @Override public boolean removeMovimento(MovimentoRisto movimentoRisto) { return false; }
    @Override public void updateDialogCassetto(ProgressCustomDialogCassetto progressCustomDialogCassetto) { }
    @Override public ProgressCustomDialogCassetto getDialogCassetto() { return null; }
    @Override public boolean isDialogCassettoShowing() { return false; }
    @Override public boolean stampaRicevutaPos() { return false; }
    @Override public boolean canCloseNegative() { return false; }
    @Override public CloudOrdini getCloudOrdini() { return null; }
    @Override public boolean haveResoEscludiFiscali() { return false; }
    @Override public boolean prodottoEsclusoFiscale(boolean includeFiscale) { return false; }
    @Override public boolean isLockedProducts() { return false; }
    /**
     * Returns null for any op, so no pre-bill response callback is ever handed out.
     */
    @Override public IGenericResponse getResponsePreconto(IOperation op) { return null; }
    @Override public void showErrorDialogAndBarcodeFocus() { }
    @Override public void showErrorResoNoFiscalAndBarcodeFocus() { }
    @Override public boolean haveReso() { return false; }
    @Override public boolean onlyReso() { return false; }
    @Override public boolean havePrelievi() { return false; }

    /**
     * These display methods, down to sendCommandFiscal, all do nothing: no text or beep reaches
     * any display.
     */
    @Override public void manageDisplay(String line1, String line2, boolean beep) { }
    @Override public void manageDisplayOpen() { }
    @Override public void manageDisplayProdEPrezzo(String nomeProdotto, double prezzo) { }
    @Override public void manageDisplaySconto(RigaVenditaAbstract rigaVenditaAbstract, double totalePuntato) { }
    @Override public void manageDisplayTotale() { }
    @Override public void manageDisplayClose() { }
    @Override public void WriteTotaleVenditaOnPresentationDisplay(double paymentAmount, PuntoCassa pc, double parzialeVendita) { }
    @Override public void manageDisplayNewRow(RigaVenditaAbstract rigaVenditaAbstract) { }
    @Override public void WriteOnPresentationDisplay(PresentationDisplayRow presentationDisplayRow, PuntoCassa pc, double parzialeVendita, double totaleVendita) { }
    /**
     * Drops the command, so this class sends nothing to the fiscal side.
     */
    @Override public void sendCommandFiscal(String command) { }
}
