/*
 * Prints a sale's fiscal receipt on the configured printer model and records the outcome.
 * stampaFiscaleSingolo or stampaFiscaleMisti stores the sale in itemFiscaleStampa, builds an
 * IBaseFiscale callback around the caller's IStampaFiscale, and loads extra prints and the
 * withdrawal total from the database. It may then open the cash drawer, send a "PRL" withdrawal
 * command and create a new pay card, before handing the item to a model-specific print worker.
 * When the worker reports success, the callback writes the sale and related rows to the database,
 * handles the digital receipt, may transmit a kitchen order, and finally notifies the caller. Each
 * new print overwrites the shared fields, so one instance serves one print at a time; the static
 * methods send standalone cash commands.
 */
package it.brasabex.mobipos.controllers;

import android.content.Context;

import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolUtilities;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.CardOperazioneType;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.interfaces.banco.IPayment;
import it.brasabex.mobipos.interfaces.banco.IResult;
import it.brasabex.mobipos.models.Causale;
import it.brasabex.mobipos.models.ItemDigitalVenban;
import it.brasabex.mobipos.models.ItemFiscaleStampa;
import it.brasabex.mobipos.models.ItemPrecontoStampa;
import it.brasabex.mobipos.models.ItemResponseFiscale;
import it.brasabex.mobipos.models.ItemStampaComanda;
import it.brasabex.mobipos.models.MovimentiCassa;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.configurazione.drawer.GloryConfiguration;
import it.brasabex.mobipos.models.eliminacode.EliminaCode;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.workers.UpdateRefundStatusWorker;
import it.brasabex.mobipos.workers.banco.fiscal.ScontrinoRicevutaTermica;
import it.brasabex.mobipos.workers.banco.fiscal.StampaScontrinoAxonSocketProtocol;
import it.brasabex.mobipos.workers.banco.fiscal.StampaScontrinoEpsonFP81II;
import it.brasabex.mobipos.workers.banco.fiscal.StampaScontrinoRCH;
import it.brasabex.mobipos.workers.cards.payed.NewOrEditCardWorker;
import it.brasabex.mobipos.workers.estore.UpdateInConsegnaOrdineWorker;
import it.brasabex.mobipos.workers.printer.CommandToAxonMicrelec;
import it.brasabex.mobipos.workers.printer.CommandToEpson;
import it.brasabex.mobipos.workers.printer.CommandToRch;
import it.brasabex.mobipos.workers.risto.TrasmettiComandaWorker;
import it.brasabex.utilslibrary.DateController;

import java.util.ArrayList;

public class FiscalController
{
    /**
     * Rebuilt at the start of every print from the caller's IStampaFiscale. The print workers, the
     * withdrawal step and the card step all report through it.
     */
    private IBaseFiscale iBaseFiscale;
    private final IPayment iPayment;
    private final Context mContext;
    /**
     * Reset to RICARICA at each print start. It becomes EMISSIONE only after NewOrEditCardWorker
     * answers 200, and it is passed to insertOperazioneCard when the print succeeds.
     */
    private CardOperazioneType cardOperazioneType;
    private final DBHandler dbHandler;
    private final ModelPrinter modelPrinter;
    /**
     * singolo is true on the single-payment path and false on the mixed one; the success handler
     * reads it to copy the total into paga1 or paga2. printBackground is set only by the mixed
     * path. On success it forces a digital receipt record even without an email, and its negation
     * tells the mail sender whether to show UI.
     */
    private boolean singolo, printBackground;
    /**
     * Shown only while a Glory drawer withdrawal is pending; completePrelievoCheck closes it
     * through dismissProgress.
     */
    private CustomProgressDialog pd;
    /**
     * The sale being printed. The callbacks read this field when the worker finishes, not when
     * they are created, so it must stay the same until iBaseFiscale has reported.
     */
    private ItemFiscaleStampa itemFiscaleStampa;

    /**
     * The context comes from iPayment. The defaults assume a mixed, foreground print that only
     * recharges a card, until a print method resets them.
     */
    public FiscalController(IPayment iPayment, ModelPrinter modelPrinter)
    {
        mContext = iPayment.getMContext();
        this.iPayment = iPayment;
        this.dbHandler = DBHandler.getInstance(mContext);
        this.modelPrinter = modelPrinter;
        this.singolo = false;
        this.cardOperazioneType = CardOperazioneType.RICARICA;
        this.printBackground = false;
    }

    /**
     * Builds the adapter between the print workers and the caller. Success persists the sale and
     * then calls the caller's SuccessOperation. Retry asks the user and may reprint. Error removes
     * rows for used prepaid cards, then passes the error on.
     */
    private IBaseFiscale getiBaseFiscale(IStampaFiscale iStampaFiscale)
    {
        return new IBaseFiscale()
        {
            @Override
            public void SuccessOperation(ItemResponseFiscale irf)
            {
                // Marks the sale completed and copies the printer's answer into it: printed flag,
                // operation number, serial, Z-report and refunded-goods total. It also tags the
                // sale as a receipt movement.
                itemFiscaleStampa.getVenban().setCompleted(true);
                itemFiscaleStampa.getVenban().setFiscaleStampato(irf.getStampato());
                itemFiscaleStampa.getVenban().setNumero(irf.getNumeroOperazione());
                itemFiscaleStampa.getVenban().setMatricola(irf.getMatricola());
                itemFiscaleStampa.getVenban().setzClosure(irf.getzReport());
                itemFiscaleStampa.getVenban().setPagaResoMerce(irf.getTotaleReso());
                itemFiscaleStampa.getVenban().setTipoMovimento("SC");

                // Only single payments with a non-negative total are settled here. For example,
                // tipoPagamento 1 with totale 12.50 gives paga1 = 12.50. Any type other than 1 or
                // 2 leaves both fields unchanged.
                if (singolo && itemFiscaleStampa.getVenban().getTotale() >= 0)
                {
                    switch (itemFiscaleStampa.getVenban().getTipoPagamento())
                    {
                        case 1:
                            itemFiscaleStampa.getVenban().setPaga1(itemFiscaleStampa.getVenban().getTotale());
                            break;
                        case 2:
                            itemFiscaleStampa.getVenban().setPaga2(itemFiscaleStampa.getVenban().getTotale());
                            break;
                    }
                }
                // Refund rows are updated only when the printer response carries a non-empty
                // refund array.
                if (irf.getRefundArray() != null && irf.getRefundArray().length() > 0)
                    new UpdateRefundStatusWorker(mContext, irf.getRefundArray()).execute();

                // Digital-menu and delivery orders are marked as being delivered, and the order
                // and its production-monitor date are linked to the sale before it is saved below.
                if (itemFiscaleStampa.getCloudOrdini() != null && (itemFiscaleStampa.getCloudOrdini().hasOrdineMenuDigitale() || itemFiscaleStampa.getCloudOrdini().hasOrdineDelivery()))
                {
                    new UpdateInConsegnaOrdineWorker(itemFiscaleStampa.getCloudOrdini(), mContext, dbHandler, itemFiscaleStampa.getCassiere()).execute();
                    itemFiscaleStampa.getVenban().setIdOrdine(itemFiscaleStampa.getCloudOrdini());
                    itemFiscaleStampa.getVenban().setDataMonitorProduzione(itemFiscaleStampa.getCloudOrdini().getDataMonitorProduzione());
                }

                // A card operation is logged only for a card that already exists, meaning one with
                // a number and an id above zero. A card created earlier in this flow qualifies
                // once the worker has filled these in, and it is logged with type EMISSIONE.
                if (itemFiscaleStampa.getReleasePayCard() != null && !itemFiscaleStampa.getReleasePayCard().getNumCard().isEmpty() && itemFiscaleStampa.getReleasePayCard().getId() > 0)
                    dbHandler.insertOperazioneCard(itemFiscaleStampa.getReleasePayCard(), itemFiscaleStampa.getReleasePayCard().getSaldoInConto(), cardOperazioneType, itemFiscaleStampa.getVenban().getId());

                // The withdrawal-paid amount is added to paga1 and totale after printing but
                // before updateVenbanById, so the stored sale includes it. For example, totale 20
                // with a withdrawal of 5 is saved as 25, with paga1 raised by 5.
                itemFiscaleStampa.getVenban().setPaga1(itemFiscaleStampa.getVenban().getPaga1() + itemFiscaleStampa.getTotaleWithPaymentPrelievo());
                itemFiscaleStampa.getVenban().setTotale(itemFiscaleStampa.getVenban().getTotale() + itemFiscaleStampa.getTotaleWithPaymentPrelievo());
                // Persists the used prepaid cards, the sale itself, gift/prepaid rows, generated
                // coupons and custom payments, all keyed by the sale id.
                dbHandler.insertVenbanPaymentCard(itemFiscaleStampa.getUsedPayedCard(), itemFiscaleStampa.getVenban().getId());
                dbHandler.updateVenbanById(itemFiscaleStampa.getVenban());
                dbHandler.updateRowGiftPrepgateByVenban(itemFiscaleStampa.getVenban());
                dbHandler.writeVenbanGenerazioneCoupon(itemFiscaleStampa.getVenban().getVenbanGenerazioneCoupon());
                dbHandler.writeVenbanCustomPayments(itemFiscaleStampa.getVenban().getPagamentiPersonalizzati());

                // A digital receipt record is saved when an email was entered or the print ran in
                // background. Mail is sent only when an email exists. The per-printer counter,
                // keyed by the printer IP, is advanced after both steps.
                if(!itemFiscaleStampa.getEmailScontrinoDigitale().isEmpty() || printBackground)
                {
                    dbHandler.saveDigitalVenban(itemFiscaleStampa.getEmailScontrinoDigitale(),
                            itemFiscaleStampa.getVenban().getId(),
                            ItemFiscaleStampa.digitalScIncrementa(mContext, modelPrinter.getIp()));
                    if(!itemFiscaleStampa.getEmailScontrinoDigitale().isEmpty())
                        MailerController.sendScontrinoDigitale(mContext, modelPrinter, !printBackground, true, new ItemDigitalVenban(itemFiscaleStampa.getVenban().getId(),
                            ItemFiscaleStampa.digitalScIncrementa(mContext, modelPrinter.getIp()),
                            itemFiscaleStampa.getEmailScontrinoDigitale()), null);
                    ItemFiscaleStampa.setValueDigitalSc(mContext, ItemFiscaleStampa.getLastNumberDigitalSc(mContext, modelPrinter.getIp()) + 1, modelPrinter.getIp());
                }

                // Withdrawal rows are cleared only when the withdrawal command succeeded or no
                // withdrawal was needed; both cases set this flag before printing.
                if(itemFiscaleStampa.isCompleteOperationPrelievo())
                    dbHandler.removePrelievoFromRow(itemFiscaleStampa.getVenban().getId());

                // Runs after all database writes, so the caller is told of success only once the
                // sale is stored.
                completeOp(irf);
            }

            // A kitchen order is sent only for a counter sale (table id 0 and room id 0) whose
            // point of sale enables it and which still has movements to transmit. In that case the
            // caller's success arrives from the worker's callback with its message; otherwise it
            // arrives at once with an empty message. In both cases it carries the printer's change
            // and the queue-number error flag.
            private void completeOp(ItemResponseFiscale irf)
            {
                //StampaComanda
                if (itemFiscaleStampa.getPc().getMetodoStampaComanda() && itemFiscaleStampa.getTavolo() != null && itemFiscaleStampa.getTavolo().getId() == 0 && itemFiscaleStampa.getTavolo().getIdSala() == 0 &&
                        (dbHandler.checkMovimentiRistoToTrasmit(itemFiscaleStampa.getTavolo()) || dbHandler.checkMovimentiRistoToTrasmitAtKitchen(itemFiscaleStampa.getTavolo())))
                    new TrasmettiComandaWorker(mContext, new ItemStampaComanda(
                            itemFiscaleStampa.getPc(),
                            itemFiscaleStampa.getPv(),
                            itemFiscaleStampa.getTavolo(),
                            itemFiscaleStampa.getSala(),
                            itemFiscaleStampa.getCassiere(),
                            MobiPOSApplication.getAo(mContext),
                            itemFiscaleStampa.getVenban().getNumeroTicket(),
                            false,
                            itemFiscaleStampa.getEliminaCodes(), response -> iStampaFiscale.SuccessOperation(irf.getResto(), irf.haveErrorEliminaCode(),
                            response.getMessageToShow(iPayment.getMContext())))).execute();
                else
                    iStampaFiscale.SuccessOperation(irf.getResto(), irf.haveErrorEliminaCode(), "");
            }

            // Lets the user reprint after a printer failure. The dialog title is the printer
            // message followed by a fixed prompt.
            @Override
            public void RetryOperation(int operazione, String msg)
            {
                ConfirmDialog confirmD = new ConfirmDialog(mContext);
                confirmD.setTitle(msg + mContext.getResources().getString(R.string.ma_str29_1));
                confirmD.setPositiveButton(R.string.ma_str30, view ->
                {
                    // On retry the sale is reloaded from the database as the last printable one
                    // and printed again on the single path without repeating the preparation.
                    // singolo is set to true even if the first attempt was mixed.
                    Venban v = dbHandler.getLastVenbanPrintable();
                    itemFiscaleStampa.setVenban(v);
                    singolo = true;
                    stampaFiscaleSingoloStart();
                });
                // Cancelling behaves like ErrorOperation: rows for used prepaid cards are removed
                // first, then the caller gets the original code and message.
                confirmD.setNegativeButton(mContext.getResources().getString(R.string.cancel), view ->
                {
                    removeVenbanRowPrepay(itemFiscaleStampa);
                    iStampaFiscale.ErrorOperation(operazione, msg);
                });
                confirmD.show();
            }

            // Any failure reported by a worker or by the earlier steps ends here, so the used-card
            // cleanup happens before the caller is told.
            @Override
            public void ErrorOperation(int errCode, String msg)
            {
                removeVenbanRowPrepay(itemFiscaleStampa);
                iStampaFiscale.ErrorOperation(errCode, msg);
            }
        };
    }

    /**
     * Deletes the sale's used prepaid-card rows only when at least one prepaid card was used. A
     * null or empty list leaves the database unchanged.
     */
    private void removeVenbanRowPrepay(ItemFiscaleStampa itemFiscaleStampa)
    {
        if (itemFiscaleStampa.getUsedPayedCard() != null && !itemFiscaleStampa.getUsedPayedCard().isEmpty())
        dbHandler.deleteVenbanRowPayedUsed(itemFiscaleStampa.getVenban());
    }

    /**
     * Resumes the single-payment flow after the drawer step. In the Glory case this controller is
     * handed to iPayment, which calls this method later. An empty err continues: with a positive
     * withdrawal total the PRL command runs first, and only a true result goes on to card creation
     * and printing. Any other err is reported as an error with code 0.
     */
    public void completePrelievoCheck(String err)
    {
        dismissProgress();
        if (err.isEmpty())
        {
            if (itemFiscaleStampa.getTotaleWithPaymentPrelievo() > 0)
            {
                prelievoFiscal(res ->
                {
                    itemFiscaleStampa.setCompleteOperationPrelievo(res);
                    if (res)
                        stampaFiscaleSingoloCreateReleaseCard();
                    else
                    {
                        iBaseFiscale.ErrorOperation(0, mContext.getString(R.string.errorOnPrintPrelievoFiscal));
                    }
                });
            } else stampaFiscaleSingoloCreateReleaseCard();
        } else
            iBaseFiscale.ErrorOperation(0, err);
    }

    /**
     * Safe to call when no dialog was ever created; it only closes a dialog that is showing.
     */
    public void dismissProgress()
    {
        if (pd != null && pd.isShowing()) pd.dismiss();
    }

    /**
     * Entry point for a single payment. It always prints in foreground and resets the card type,
     * then prepares the item before any drawer or printer work.
     */
    public void stampaFiscaleSingolo(ItemFiscaleStampa itemFiscaleStampa, IStampaFiscale iStampaFiscale)
    {
        singolo = true;
        printBackground = false;
        cardOperazioneType = CardOperazioneType.RICARICA;
        this.itemFiscaleStampa = itemFiscaleStampa;
        this.iBaseFiscale = getiBaseFiscale(iStampaFiscale);
        updateItemFiscaleBeferoPrint();
        // A zero or negative cash total (type 1) opens a drawer withdrawal for its absolute value,
        // but only if the drawer is configured to open on negative totals. For example, -8.00
        // withdraws 8.00.
        double totaleCassaCorrente = itemFiscaleStampa.getVenban().getTotale();
        if (totaleCassaCorrente <= 0 && itemFiscaleStampa.getVenban().getTipoPagamento() == 1 && itemFiscaleStampa.getPc().getDrawerConfiguration() != null &&
                itemFiscaleStampa.getPc().getDrawerConfiguration().isApertureTotaleNegativo())
        {
            iPayment.updateTotaleVendita(totaleCassaCorrente);
            CassettoController.launchPrelievoDrawer(mContext, itemFiscaleStampa.getCassiere(), itemFiscaleStampa.getPc(), Math.abs(totaleCassaCorrente), (res, err) ->
            {
                // For a Glory drawer with a non-zero total, the flow waits behind a progress
                // dialog until completePrelievoCheck is called. A zero total or any other drawer
                // continues immediately with the error string the drawer returned.
                if ((itemFiscaleStampa.getPc().getDrawerConfiguration() instanceof GloryConfiguration) && totaleCassaCorrente != 0)
                {
                    iPayment.setFiscalController(this);
                    pd = new CustomProgressDialog(mContext, R.string.waiting, R.string.loadingOperation);
                    pd.show();
                } else completePrelievoCheck(err);
            });
        } else
        {
            // A positive withdrawal total must first be printed as a PRL command. With no
            // withdrawal, the step counts as done, so withdrawal rows are still cleared on
            // success.
            if (itemFiscaleStampa.getTotaleWithPaymentPrelievo() > 0)
                completePrelievoCheck("");
            else
            {
                itemFiscaleStampa.setCompleteOperationPrelievo(true);
                stampaFiscaleSingoloCreateReleaseCard();
            }
        }
    }

    /**
     * A release card with id 0 and an empty number is new and is created before printing. Only an
     * answer of 200 continues; any other code goes to ErrorOperation with the worker's message.
     */
    private void stampaFiscaleSingoloCreateReleaseCard()
    {
        if (itemFiscaleStampa.getReleasePayCard() != null && itemFiscaleStampa.getReleasePayCard().getId() == 0 && itemFiscaleStampa.getReleasePayCard().getNumCard().isEmpty())
        {
            new NewOrEditCardWorker(mContext, itemFiscaleStampa.getReleasePayCard(), (err, errString) ->
            {
                if (err == 200)
                {
                    cardOperazioneType = CardOperazioneType.EMISSIONE;
                    stampaFiscaleSingoloStart();
                } else
                    iBaseFiscale.ErrorOperation(err, errString);
            }).execute();
        } else stampaFiscaleSingoloStart();
    }

    /**
     * Before printing, the whole total is assigned to paga1 for type 1 or paga2 for type 2. The
     * model then selects the worker. A model not listed starts no worker, so no callback follows.
     */
    private void stampaFiscaleSingoloStart()
    {
        switch (itemFiscaleStampa.getVenban().getTipoPagamento())
        {
            case 1:
                itemFiscaleStampa.getVenban().setPaga1(itemFiscaleStampa.getVenban().getTotale());
                break;
            case 2:
                itemFiscaleStampa.getVenban().setPaga2(itemFiscaleStampa.getVenban().getTotale());
                break;
        }

        switch ((ModelloEcr) modelPrinter.getModello())
        {
            case EPSONFP81:
                new StampaScontrinoEpsonFP81II(mContext, modelPrinter, itemFiscaleStampa, iBaseFiscale).execute();
                break;
            case TERMICA57:
            case TERMICA80:
            case KOZENPRINTER:
                new ScontrinoRicevutaTermica(mContext, modelPrinter, itemFiscaleStampa, iBaseFiscale).execute();
                break;
            case RCHPRINTF:
                new StampaScontrinoRCH(mContext, modelPrinter, itemFiscaleStampa, iBaseFiscale).execute();
                break;
            case AXONSF20:
            case AXONDCRFISCAL:
            case AXONSERVICE:
                // On the single path the Axon worker always runs in foreground and receives the
                // price list chosen by iPayment.
                new StampaScontrinoAxonSocketProtocol(mContext, modelPrinter, itemFiscaleStampa, iBaseFiscale, false, MobiPOSApplication.getListino(mContext, iPayment.getIdListino())).execute();
                break;
        }
    }

    /**
     * Same as the three-argument form with printBackground false.
     */
    public void stampaFiscaleMisti(ItemFiscaleStampa itemFiscaleStampa, IStampaFiscale iStampaFiscale)
    {
        stampaFiscaleMisti(itemFiscaleStampa, iStampaFiscale, false);
    }

    /**
     * Mixed payments create a new release card before the item is prepared, unlike the single
     * path. A failure here goes straight to the caller's iStampaFiscale, because iBaseFiscale for
     * this item is built only afterwards.
     */
    public void stampaFiscaleMisti(ItemFiscaleStampa itemFiscaleStampa, IStampaFiscale iStampaFiscale, boolean printBackground)
    {
        singolo = false;
        cardOperazioneType = CardOperazioneType.RICARICA;
        if (itemFiscaleStampa.getReleasePayCard() != null && itemFiscaleStampa.getReleasePayCard().getId() == 0 && itemFiscaleStampa.getReleasePayCard().getNumCard().isEmpty())
        {
            new NewOrEditCardWorker(mContext, itemFiscaleStampa.getReleasePayCard(), (err, errString) ->
            {
                if (err == 200)
                {
                    cardOperazioneType = CardOperazioneType.EMISSIONE;
                    stampaFiscaleMistiCheckPrelievo(itemFiscaleStampa, iStampaFiscale, printBackground);
                } else
                    iStampaFiscale.ErrorOperation(err, errString);
            }).execute();
        } else stampaFiscaleMistiCheckPrelievo(itemFiscaleStampa, iStampaFiscale, printBackground);
    }

    /**
     * Stores the item, builds the callback and loads the withdrawal total. A positive total must
     * print its PRL command successfully before the receipt; a false result reports error code 0.
     */
    private void stampaFiscaleMistiCheckPrelievo(ItemFiscaleStampa itemFiscaleStampa, IStampaFiscale iStampaFiscale, boolean printBackground)
    {
        this.itemFiscaleStampa = itemFiscaleStampa;
        this.iBaseFiscale = getiBaseFiscale(iStampaFiscale);
        updateItemFiscaleBeferoPrint();
        if (itemFiscaleStampa.getTotaleWithPaymentPrelievo() > 0)
        {
            prelievoFiscal(res ->
            {
                itemFiscaleStampa.setCompleteOperationPrelievo(res);
                if (res)
                    stampaFiscaleMistiFinal(itemFiscaleStampa, printBackground);
                else
                    iBaseFiscale.ErrorOperation(0, mContext.getString(R.string.errorOnPrintPrelievoFiscal));
            });
        } else stampaFiscaleMistiFinal(itemFiscaleStampa, printBackground);
    }

    /**
     * printBackground is stored only here, just before dispatch, so the success handler reads the
     * value for this print. Unlike the single path, the payment fields are left as the caller set
     * them.
     */
    private void stampaFiscaleMistiFinal(ItemFiscaleStampa itemFiscaleStampa, boolean printBackground)
    {
        this.printBackground = printBackground;
        switch ((ModelloEcr) modelPrinter.getModello())
        {
            case EPSONFP81:
                new StampaScontrinoEpsonFP81II(mContext, modelPrinter, itemFiscaleStampa, iBaseFiscale).execute();
                break;
            case TERMICA57:
            case TERMICA80:
            case KOZENPRINTER:
                new ScontrinoRicevutaTermica(mContext, modelPrinter, itemFiscaleStampa, iBaseFiscale).execute();
                break;
            case RCHPRINTF:
                new StampaScontrinoRCH(mContext, modelPrinter, itemFiscaleStampa, iBaseFiscale).execute();
                break;
            case AXONSF20:
            case AXONDCRFISCAL:
            case AXONSERVICE:
                new StampaScontrinoAxonSocketProtocol(mContext, modelPrinter, itemFiscaleStampa, iBaseFiscale, printBackground, MobiPOSApplication.getListino(mContext, iPayment.getIdListino())).execute();
                break;
        }
    }

    /**
     * Queue numbers are loaded only for a counter sale (table and room both id 0, room not null).
     * The sale must also have no cloud order, or a KIOSK order, or a digital-menu order from
     * source 20 with a payment type other than 1. Every other case gets an empty list.
     */
    private ArrayList<EliminaCode> getEliminaCodeByVenban(ItemFiscaleStampa itemFiscaleStampa)
    {
        if (itemFiscaleStampa.getTavolo() != null &&
                itemFiscaleStampa.getTavolo().getId() == 0 &&
                itemFiscaleStampa.getSala() != null &&
                itemFiscaleStampa.getSala().getId() == 0 &&
                (itemFiscaleStampa.getCloudOrdini() == null || (itemFiscaleStampa.getCloudOrdini().getOrdineTipo().equals(TipoOrdineCloud.MENU_DIGITALE) && itemFiscaleStampa.getCloudOrdini().getSource() == 20 && itemFiscaleStampa.getCloudOrdini().getTipoPagamento() != 1) || itemFiscaleStampa.getCloudOrdini().getOrdineTipo().equals(TipoOrdineCloud.KIOSK))
        )
        {
            return dbHandler.getEliminaCodeWithPunti(itemFiscaleStampa.getVenban().getId());
        }
        return new ArrayList<>();
    }

    /**
     * Runs once per print start; the retry path skips it, so extra prints and the cash increase
     * are not applied twice. Tips and deposits are appended to any extra prints the item already
     * holds.
     */
    private void updateItemFiscaleBeferoPrint()
    {
        if (itemFiscaleStampa.getPc().isEliminaCode())
            itemFiscaleStampa.setEliminaCodes(getEliminaCodeByVenban(itemFiscaleStampa));
        itemFiscaleStampa.getExtraPrints().addAll(dbHandler.getExtraManceByVenbanId(itemFiscaleStampa.getVenban().getId()));
        itemFiscaleStampa.getExtraPrints().addAll(dbHandler.getExtraAccontoByVenbanId(itemFiscaleStampa.getVenban().getId()));
        itemFiscaleStampa.setTotaleWithPaymentPrelievo(dbHandler.getTotalePagamentoPrelievo(itemFiscaleStampa.getVenban().getId()));
        //Aggiunge ai contanti il totale pagato con prelievo
        itemFiscaleStampa.setContanti(itemFiscaleStampa.getContanti() + itemFiscaleStampa.getTotaleWithPaymentPrelievo());
    }

    /**
     * Sends the withdrawal amount as String.valueOf of the double (5.0 becomes "5.0") with the
     * cash label. For Axon, status 0 counts as success. Models without a case report true without
     * sending anything.
     */
    private void prelievoFiscal(IResult iResult)
    {
        switch ((ModelloEcr) modelPrinter.getModello())
        {
            case EPSONFP81:
                new CommandToEpson(mContext, itemFiscaleStampa.getCassiere(), "PRL", String.valueOf(itemFiscaleStampa.getTotaleWithPaymentPrelievo()), "contanti", iResult).execute();
                break;
            case RCHPRINTF:
                new CommandToRch(mContext, itemFiscaleStampa.getCassiere(), "PRL", String.valueOf(itemFiscaleStampa.getTotaleWithPaymentPrelievo()), "contanti", iResult).execute();
                break;
            case AXONSF20:
            case AXONDCRFISCAL:
            case AXONSERVICE:
                new CommandToAxonMicrelec(mContext, "PRL", String.valueOf(itemFiscaleStampa.getTotaleWithPaymentPrelievo()), itemFiscaleStampa.getCassiere(), data ->
                        iResult.updateRes(data.getStatus() == 0))
                        .execute();
                break;
            default:
                iResult.updateRes(true);
                break;
        }
    }

    /**
     * A fire-and-forget variant for pre-bills. Every worker gets a null callback, the operator is
     * cast to Cassiere, and models without a case send nothing.
     */
    public static void prelievoFiscal(Context context, ModelPrinter modelPrinter, ItemPrecontoStampa itemPrecontoStampa)
    {
        switch ((ModelloEcr) modelPrinter.getModello())
        {
            case EPSONFP81:
                new CommandToEpson(context, (Cassiere) itemPrecontoStampa.getOperatore(), "PRL", String.valueOf(itemPrecontoStampa.getTotaleWithPaymentPrelievo()), "contanti", null).execute();
                break;
            case RCHPRINTF:
                new CommandToRch(context, (Cassiere) itemPrecontoStampa.getOperatore(), "PRL", String.valueOf(itemPrecontoStampa.getTotaleWithPaymentPrelievo()), "contanti", null).execute();
                break;
            case AXONSF20:
            case AXONDCRFISCAL:
            case AXONSERVICE:
                new CommandToAxonMicrelec(context, "PRL", String.valueOf(itemPrecontoStampa.getTotaleWithPaymentPrelievo()), (Cassiere) itemPrecontoStampa.getOperatore(), null).execute();

                break;
        }
    }

    /**
     * Same as the full form with no result callback.
     */
    public static void operationiCassa(Context context, ModelPrinter modelPrinter, PuntoCassa punto, Cassiere cassiere, String tipoMovimento, String numRicevuta, String importo, Causale mc)
    {
        operationiCassa(context, modelPrinter, punto, cassiere, tipoMovimento, numRicevuta, importo, mc, null);
    }

    /**
     * Sends a cash-register command of type tipoMovimento to the configured printer. On a "MSG"
     * command the result is ignored. Otherwise a success is followed by a database update and a
     * success message, and the optional iResult is called when that message is dismissed.
     */
    public static void operationiCassa(Context context, ModelPrinter modelPrinter, PuntoCassa puntoCassa, Cassiere cassiere, String tipoMovimento, String numRicevuta, String importo, Causale mc, IResult iResult)
    {
        DBHandler dbHandler = DBHandler.getInstance(context);
        if (modelPrinter != null && modelPrinter.isConfigured())
        {
            // "ERF" resets the direct-invoice counter for the current year and the point's series.
            // Any other type records a cash movement when a reason is given, storing a PRL amount
            // negated: importo 30 is saved as -30. A failure shows a warning and passes false.
            IResult iResult1 = res ->
            {
                if (!tipoMovimento.equalsIgnoreCase("MSG"))
                {
                    if (res)
                    {
                        switch (tipoMovimento)
                        {
                            case "ERF":
                                dbHandler.resetContatoreFattura(0, String.valueOf(DateController.currentYear()), puntoCassa.getSerieFatturaDiretta());
                                break;
                            default:
                                if (mc != null)
                                    dbHandler.newMovimentoCassa(new MovimentiCassa(mc.getDescrizione(), mc.getDateMov(), mc.getOra(), tipoMovimento, cassiere.getId(), ("PRL".equalsIgnoreCase(tipoMovimento) ? -mc.getImporto() : mc.getImporto())), true);
                                break;
                        }
                        MessageController.generateMessage(context, DialogType.SUCCESS, R.string.operationSuccess, view ->
                        {
                            if (iResult != null)
                                iResult.updateRes(true);
                        });
                    } else
                        MessageController.generateMessage(context, DialogType.WARNING, R.string.printerErrorGeneric, view ->
                        {
                            if (iResult != null)
                                iResult.updateRes(false);
                        });
                }
            };

            switch ((ModelloEcr) modelPrinter.getModello())
            {
                case EPSONFP81:
                    new CommandToEpson(context, cassiere, tipoMovimento, numRicevuta, importo, iResult1).execute();
                    break;
                case RCHPRINTF:
                    new CommandToRch(context, cassiere, tipoMovimento, numRicevuta, importo, iResult1).execute();
                    break;
                case AXONSF20:
                case AXONDCRFISCAL:
                case AXONSERVICE:
                    // Axon replies are mapped here. Status 0 runs the shared handler. Status
                    // -55005 reads the device reply code, where 109 selects the invoice-number
                    // message and anything else the hardware message. Other statuses show the text
                    // from the reply error table. On these error branches only a message is shown,
                    // so iResult gets no value.
                    new CommandToAxonMicrelec(context, tipoMovimento, numRicevuta, cassiere, data ->
                    {
                        if (!tipoMovimento.equalsIgnoreCase("MSG"))
                        {
                            switch (data.getStatus())
                            {
                                case 0:
                                    iResult1.updateRes(true);
                                    break;
                                case -55005:
                                    int reply = AxonMicrelecProtocolUtilities.getReplyCode(data.getReceivedString());
                                    MessageController.generateMessage(context, DialogType.ERROR, R.string.warning, (reply == 109 ? R.string.errFiscalNumberFattura : R.string.errFiscalHardware));
                                    break;
                                default:
                                    MessageController.generateMessage(context, DialogType.ERROR, context.getResources().getString(R.string.warning), AxonMicrelecReplyPacketData.getErrors(data.getStatus()));
                                    break;
                            }
                        }
                    }).execute();
                    break;
            }
        } else
        {
            // With no printer or an unconfigured one, only an info message is shown; no command is
            // sent and iResult is not called.
            MessageController.generateMessage(context, DialogType.INFO, R.string.op_6);
        }
    }

    /**
     * Caller-facing result of a fiscal print: the change due, whether queue numbers failed, and an
     * optional kitchen-order message.
     */
    public interface IStampaFiscale
    {
        void SuccessOperation(double resto, boolean haveErrorPointDelete, String msg);

        void ErrorOperation(int errCode, String msg);
    }

    /**
     * Worker-facing result of a fiscal print. RetryOperation carries an operation code that is
     * forwarded as the error code if the user cancels.
     */
    public interface IBaseFiscale
    {
        void SuccessOperation(ItemResponseFiscale irf);

        void RetryOperation(int operazione, String msg);

        void ErrorOperation(int errCode, String msg);
    }
}
