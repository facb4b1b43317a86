/*
 * Declares the payment side of the banco contract: closing and completing a Venban, building
 * ItemFiscaleStampa items and sale rows, totals, rounding, Mancia entries, fidelity, the Cassetto
 * progress dialog and resto popup, plus reso and prelievo queries. It extends IManageDisplay, so
 * payment code can also drive the display through the same reference.
 */
package it.brasabex.mobipos.interfaces.banco;

import android.content.Context;

import it.brasabex.mobipos.controllers.FiscalController;
import it.brasabex.mobipos.dialogs.custom.CustomPopupWindow;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.evalue.CloseOperation;
import it.brasabex.mobipos.evalue.FilterMovTavolo;
import it.brasabex.mobipos.evalue.OpCashierType;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.ItemFiscaleStampa;
import it.brasabex.mobipos.models.Mancia;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenditaVoceGenerica;

import java.util.HashMap;

public interface IPayment extends IManageDisplay {
    boolean activeElettronics();

    /**
     * closeOperation returns nothing while completeOperation reports a boolean, so only the latter
     * lets callers branch on the outcome.
     */
    void closeOperation(Venban tavoloVenban, double resto, boolean ricevuta, OpCashierType movimento);

    boolean completeOperation(Venban venban, OpCashierType type);

    void updateInContoCardPay(Venban tavoloVenbanInPayment);

    /**
     * The amount-like doubles (amaunt, newamaunt, amount, i, sovraprezzo) share one type, so the
     * compiler cannot catch a swapped argument; callers must keep this exact order.
     */
    ItemFiscaleStampa getItemFiscaleStampa(Venban tavoloVenbanInPayment, String ID_Electronic, double amaunt, double newamaunt, double amount, double i, double sovraprezzo, int tr, HashMap<String, ElectronicPaymentStructure> electronicPaymentStructure, VenditaVoceGenerica voceGenerica, String msg);

    Venban getCurrentVenban();

    /**
     * Twenty positional parameters, with price, qty, aliquota, categoria and aliquota2 all double
     * and several ints in a row, so argument order must match exactly; a swap compiles silently.
     */
    RigaVenditaAbstract newRigaVendita(long ID, int riga, int idTavolo, int termID, long venditaID, int removed, String terminal, String descrizioneProdottoScontrino,
                                       String descrizioneProdotto, String barCode, String isCucina, double price, double qty, double aliquota,
                                       double categoria, double aliquota2, int printed, long paid, boolean servizio, boolean fiscal);

    PayedCardBasic getCardBasicInserted();

    int getCoperti(boolean includeAll);

    double getTotaleImponibile(FilterMovTavolo filter);

    MovimentoRisto getServizio(FilterMovTavolo tavoloFilter);

    long saveRiga(RigaVenditaAbstract riga);

    double addMancia(int posizione, Mancia movimento, CloseOperation classe);

    int getIdListino();

    Tavolo getCurrentTavolo();

    Sala getCurrentSala();

    Cliente getClienteByConto();

    /**
     * amount is an int, so a caller holding a double total must cast it, which drops any fraction.
     */
    void errorOperationDialog(int amount, String title);

    Fidelity getFidelity();

    /**
     * Gives callers holding only this interface a Context without casting the implementer.
     */
    Context getMContext();

    double getTotaleBancoInConto();

    void setGloryStampato(boolean b);

    double applicaArrotondamentoVenban(Venban venban, double i);

    void updateTotaleVendita(double totaleVendita);

    boolean isStampatoGlory();

    void completeVenban(double resto, Venban venban, String msg, boolean finito, OpCashierType movimento);

    /**
     * The three booleans are positional, so a call such as applicaArrotondamento(x, true, false,
     * true) must follow the show, write, close order.
     */
    double applicaArrotondamento(double sovraprezzo, boolean show, boolean write, boolean close);

    int getDecimali();

    double getTotaleBancoInContoMenoMance();

    CustomPopupWindow getCustomPopResto();

    boolean removeArrotondamento();

    void setCustomPopResto(CustomPopupWindow customPopupWindow);

    void showCustomPopUp(CustomPopupWindow customPopupWindow);

    void unLockProduct();

    void barcodeRequestFocus();

    Cassiere getCassiere();

    boolean removeMovimento(MovimentoRisto movimentoRisto);

    void updateDialogCassetto(ProgressCustomDialogCassetto progressCustomDialogCassetto);

    ProgressCustomDialogCassetto getDialogCassetto();

    boolean isDialogCassettoShowing();

    boolean stampaRicevutaPos();

    /**
     * Utilizzato per capire quando attivare o meno la possibilità di chiudere un tavolo a conto in negativo
     *
     * @return Ritorna true se la possibilità di chiudere un conto con l'importo in negativo è stata impostata
     * Ciò significa che è possibile fare un reso di un prodotto dopo aver finalizzato un conto.
     */
    boolean canCloseNegative();

    CloudOrdini getCloudOrdini();

    void setFiscalController(FiscalController fiscalController);

    boolean haveResoEscludiFiscali();

    boolean prodottoEsclusoFiscale(boolean includeFiscale);

    boolean isLockedProducts();

    /**
     * IGenericResponse is not imported, so it resolves from this same package.
     */
    IGenericResponse getResponsePreconto(IOperation op);

    void showErrorDialogAndBarcodeFocus();

    void showErrorResoNoFiscalAndBarcodeFocus();

    boolean haveReso();

    boolean onlyReso();

    boolean havePrelievi();
}
