/*
 * Drives an Axon/Micrelec fiscal printer through an IAxonMicrelecProtocol instance. It prints
 * non-fiscal documents such as invoices, pre-bills, receipt copies, coupons and reports, reads and
 * writes configuration, voids documents and runs fiscal closures. Most public methods call
 * instanceAxon, check status, start a queue, print, send m/, stop and read the queue, and
 * disconnect in finally. Failures come back as an AxonMicrelecReplyPacketData holding the
 * exception's packet or a local code such as -55003. Helpers like stampaIntestazione only write
 * lines inside a queue the caller opened. All methods share the protocol instance, till, store and
 * date formats set in the constructor.
 */
package it.brasabex.mobipos.printers.axon;

import android.content.Context;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.library.printerlibrary.axon.IAxonMicrelecProtocol;
import it.brasabex.library.printerlibrary.axon.InfoDeviceAxon;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.CouponsController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.evalue.AxonOpType;
import it.brasabex.mobipos.interfaces.IAsyncLoading;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.coupons.CouponRegolaGenerazione;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloBaseFiscale;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import org.apache.commons.lang3.StringUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.models.AliquotaIva;
import it.brasabex.mobipos.models.ItemInvoicePrintable;
import it.brasabex.mobipos.models.ItemResocontoIva;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.ftpa.Fattura;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.Precision;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONArray;
import it.brasabex.mobipos.models.configurazione.drawer.PagamicoConfiguration;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentItem;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.vendite.VenbanExtraPrint;
import java.math.BigDecimal;
import it.brasabex.mobipos.controllers.EliminaCodeController;
import it.brasabex.mobipos.models.eliminacode.EliminaCode;
import it.brasabex.mobipos.models.eliminacode.PreparazioneCode;
import it.brasabex.mobipos.models.ItemPrecontoStampa;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.tavoli.Asporto;
import java.util.List;
import java.util.stream.Collectors;
import it.brasabex.mobipos.models.Intestazione;
import it.brasabex.mobipos.models.ItemResocontoUm;
import it.brasabex.mobipos.models.filters.FilterAsporto;
import it.brasabex.mobipos.models.filters.FilterItemMovimentiScarto;
import it.brasabex.mobipos.models.magazzino.MovimentoMagazzino;
import it.brasabex.mobipos.models.magazzino.ProdottoMovimentoMagazzino;
import it.brasabex.mobipos.models.magazzino.Scarto;
import it.brasabex.mobipos.models.magazzino.ScartoRiga;
import it.brasabex.library.printerlibrary.WritePrinterParams.Alignment;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.evalue.CardOperazioneType;
import it.brasabex.mobipos.models.ChiusuraFiscaleCloud;
import it.brasabex.mobipos.models.ItemFiscaleStampa;
import it.brasabex.mobipos.models.ItemMonitorFiscale;
import it.brasabex.mobipos.models.cards.payment.GiftCard;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.models.epayment.ChiusuraPOSResult;
import it.brasabex.mobipos.models.estore.OrdineValoreNutrizionale;
import it.brasabex.mobipos.evalue.TypeOperationStampaDrawer;
import it.brasabex.mobipos.models.configurazione.drawer.ItemDenominationStampa;
import java.util.GregorianCalendar;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.vendite.VenbanPayment;
import java.util.Locale;
import it.brasabex.mobipos.models.FilterRapportoFinanziario;
import it.brasabex.mobipos.models.ItemCompleteRapportoFinanziario;
import it.brasabex.mobipos.models.ItemListExpadable;
import it.brasabex.mobipos.models.MovimentiCassa;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoGrouped;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFAliquoteIva;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFCategorie;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFFormePagamento;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFProdotti;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFVenditaCameriere;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFVenditaCassiere;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFVenditaExtra;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFVenditaMance;
import it.brasabex.library.network.Implement.IDownloadProgress;
import it.brasabex.mobipos.gui.distinta.TagliView;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.users.OperatoreAbstract;
import java.io.File;
import java.util.Date;
import org.json.JSONObject;

/**
 * One instance serves one printer model, and every method reuses the protocol object chosen in the
 * constructor. Two calls running at the same time on one SF20Printer would therefore share one
 * connection and one print queue.
 */
public class SF20Printer {

    /**
     * Shared WritePrinterParams reused across print calls: the default, the centred one, the
     * one-argument true constructor used as bold, and the (false, true) constructor used for TOTAL
     * and header lines. Methods that need other combinations build their own objects inline.
     */
    private static final WritePrinterParams NO_PARAMS = new WritePrinterParams();
    private static final WritePrinterParams NO_PARAMS_CENTER = new WritePrinterParams(WritePrinterParams.Alignment.CENTER);
    private static final WritePrinterParams BOLD_PARAMS = new WritePrinterParams(true);
    private static final WritePrinterParams D_HEIGHT_PARAMS = new WritePrinterParams(false, true);

    /**
     * Decides the transport (isDcrFiscale, isServiceAxon, otherwise IP). It also supplies the
     * paper width behind every is80mm() layout switch and the row widths from maxSize,
     * getMaxRowSizeLess and formatRow2Param.
     */
    private final ModelPrinter modelPrinter;
    private final Context mContext;
    private final DBHandler dbHandler;

    /**
     * Output formats for printed dates, taken from DateController's current patterns with every
     * '/' turned into '-'. Printed text throughout this class has its '/' replaced the same way,
     * matching the '/'-separated command strings sent to the printer.
     */
    private final SimpleDateFormat format;
    private final SimpleDateFormat formatHour;

    /**
     * Parsers for dates stored in the international patterns, date only and date with time. Stored
     * values are parsed with these and printed with format or formatHour; a string that does not
     * match throws ParseException.
     */
    private final SimpleDateFormat parseFormat;
    private final SimpleDateFormat parseFormatHour;
    /**
     * Protocol object picked once by getInstanceByModel. instanceAxon re-initialises it at the
     * start of each top-level method, and those methods call disconnect in their finally blocks.
     */
    private final IAxonMicrelecProtocol instance;
    /**
     * Till, store and activation data read once from MobiPOSApplication in the constructor. They
     * drive invoice numbering, footers, barcodes and the ids on the PV-PC-CASSIERE line.
     */
    private final PuntoCassa pc;
    private final ActivationObject ao;
    private final PuntoVendita pv;

    //endregion

    //region init

    /**
     * Inizializza l'istanza di AxonMicrelec per la comunicazione con l'hydra
     */
    public void instanceAxon() {
        // Prepares the shared protocol object for the transport it was built for. The service and
        // USB serial variants get the context and the model's max row size, then connect right
        // away. A failed connect is only logged and printed, so the caller is not told and carries
        // on with its next command. The network variant is initialised with the model's IP and
        // gets no connect call here.
        if (instance instanceof AxonMicrelecServiceProtocol) {
            ((AxonMicrelecServiceProtocol) instance).init(mContext, modelPrinter.maxSize());
            try {
                instance.connect();
            } catch (Exception e) {
                MainLogger.getInstance(mContext).writeLog("SERVICE AXON | " + e.getMessage());
                e.printStackTrace();
            }
        } else if (instance instanceof AxonMicrelecSerialProtocol) {
            ((AxonMicrelecSerialProtocol) instance).init(mContext, true, modelPrinter.maxSize());
            try {
                instance.connect();
            } catch (Exception e) {
                MainLogger.getInstance(mContext).writeLog("USB SERIAL AXON | " + e.getMessage());
                e.printStackTrace();
            }
        } else { //wi-fi
            ((AxonMicrelecProtocol) instance).init(modelPrinter.getIp(), true, false, mContext, modelPrinter.maxSize());
        }
    }

    /**
     * Fornisce l'istanza del protocollo axon corretto in base al modello passato
     *
     * @param model il modello di stampante
     * @return l'istanza Axon adeguata
     */
    private static IAxonMicrelecProtocol getInstanceByModel(ModelPrinter model) {
        // The DCR fiscal check comes first, so a model flagged as both DCR and service gets the
        // serial protocol. A model flagged as neither uses the IP-based AxonMicrelecProtocol.
        if (model.isDcrFiscale()) {
            return AxonMicrelecSerialProtocol.getInstance();
        } else if (model.isServiceAxon()) {
            return AxonMicrelecServiceProtocol.getInstance();
        }
        return AxonMicrelecProtocol.getInstance();
    }

    /**
     * Costruttore base dell'oggeto SF20Printer
     *
     * @param context   il context
     * @param modelPrinter il modello di stampante scelto
     */
    public SF20Printer(Context context, ModelPrinter modelPrinter) {
        // The protocol is chosen from the model before the date formats are built. No connection
        // is opened here; that happens in instanceAxon.
        this.mContext = context;
        dbHandler = DBHandler.getInstance(context);
        this.modelPrinter = modelPrinter;
        pc = MobiPOSApplication.getPc(context);
        pv = MobiPOSApplication.getPv(context);
        ao = MobiPOSApplication.getAo(context);
        instance = getInstanceByModel(modelPrinter);
        parseFormat = DateController.getInternationalPatternData();
        parseFormatHour = DateController.getInternationalPattern();
        // Example: a current pattern dd/MM/yyyy becomes dd-MM-yyyy, so printed dates never contain
        // '/'.
        format = new SimpleDateFormat(DateController.getInstance(context).getStrCurrPatternData().replace("/", "-"));
        formatHour = new SimpleDateFormat(DateController.getInstance(context).getStrCurrPattern().replace("/", "-"));
    }

    /**
     * Costruttore base dell'oggeto SF20Printer
     *
     * @param context   il context
     * @param model il modello fiscale della stampante scelta
     * @param ipAddress l'indirizzo ip della stampante
     */
    public SF20Printer(Context context, ModelloBaseFiscale model, String ipAddress) {
        // Wraps the fiscal base model and IP address in a ModelPrinter and delegates to the main
        // constructor.
        this(context,new ModelPrinter(model,ipAddress));
    }

    //endregion

    //region Getter e Setter

    public ModelPrinter getModelPrinter() {
        return modelPrinter;
    }

    /**
     * Restituisce il formato data e ora corrente
     *
     * @return il formato
     */
    public SimpleDateFormat getFormatHour() {
        return formatHour;
    }

    /**
     * Restituisce l'istanza di IAxonMicrelecProtocol
     *
     * @return l'istanza
     */
    public IAxonMicrelecProtocol getInstance() {
        return instance;
    }

    //endregion

    /**
     * Stampa a parte il coupon dato in input
     *
     * @param coupon coupon da stampare
     */
    public void stampaCoupon(CouponRegolaGenerazione coupon) throws AxonMicrelecProtocolException, IOException, InterruptedException, ParseException {
        // Prints a standalone coupon as one queued batch: a title, the non-empty header rows of
        // its configuration with their own alignment, the discount, its conditions, the validity
        // period and the code as a barcode. It does not call instanceAxon or checkPrinterStatus,
        // so the protocol must already be initialised by the caller, yet it disconnects at the
        // end. ParseException from the validity dates and protocol errors propagate to the caller.
        instance.startQueuing();
        //stampa intestazione coupon
        instance.printNonFiscalBreakLine();
        instance.printNonFiscalLine("Coupon", new WritePrinterParams(true, true, true, WritePrinterParams.Alignment.CENTER));
        instance.printNonFiscalBreakLine();

        instance.printNonFiscalEmptyLine();
        // Records whether any header row was printed, so that a separating empty line is added
        // only when the header block is not empty.
        boolean riga = false;
        // Failures inside the header block, such as a null row in the coupon configuration, are
        // caught and printed. The coupon is then still printed, without its header.
        try {
            if (!StringUtils.isEmpty(coupon.getIntestazioneConfigurazione().getRow1().getText())) {
                instance.printNonFiscalLine(coupon.getIntestazioneConfigurazione().getRow1().getText(), new WritePrinterParams(CouponsController.getAlignementCouponWritePrinterParams(coupon.getIntestazioneConfigurazione().getRow1().getAlign())));
                riga = true;
            }

            if (!StringUtils.isEmpty(coupon.getIntestazioneConfigurazione().getRow2().getText())) {
                instance.printNonFiscalLine(coupon.getIntestazioneConfigurazione().getRow2().getText(), new WritePrinterParams(CouponsController.getAlignementCouponWritePrinterParams(coupon.getIntestazioneConfigurazione().getRow2().getAlign())));
                riga = true;
            }

            if (!StringUtils.isEmpty(coupon.getIntestazioneConfigurazione().getRow3().getText())) {
                instance.printNonFiscalLine(coupon.getIntestazioneConfigurazione().getRow3().getText(), new WritePrinterParams(CouponsController.getAlignementCouponWritePrinterParams(coupon.getIntestazioneConfigurazione().getRow3().getAlign())));
                riga = true;
            }

            if (!StringUtils.isEmpty(coupon.getIntestazioneConfigurazione().getRow4().getText())) {
                instance.printNonFiscalLine(coupon.getIntestazioneConfigurazione().getRow4().getText(), new WritePrinterParams(CouponsController.getAlignementCouponWritePrinterParams(coupon.getIntestazioneConfigurazione().getRow4().getAlign())));
                riga = true;
            }

            if (!StringUtils.isEmpty(coupon.getIntestazioneConfigurazione().getRow5().getText())) {
                instance.printNonFiscalLine(coupon.getIntestazioneConfigurazione().getRow5().getText(), new WritePrinterParams(CouponsController.getAlignementCouponWritePrinterParams(coupon.getIntestazioneConfigurazione().getRow5().getAlign())));
                riga = true;
            }

            if (riga)
                instance.printNonFiscalEmptyLine();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //print body
        instance.printNonFiscalLine("Sconto " + (coupon.getTipo() == 2 ? Utils.decimalFormat(coupon.getValore()) + " euro" : (int) coupon.getValore() + " %"), NO_PARAMS_CENTER);
        // The discount line above shows a type 2 coupon as an amount in euro. Any other type is
        // shown as a percentage cast to int, so 12.7 prints as 12 %. The minimum-spend line
        // appears only when that amount is non-zero.
        if (coupon.getSpesaMinimaCoupon() != 0) {
            instance.printNonFiscalLine("Utilizzabile su spesa minima " + Utils.decimalFormat(coupon.getSpesaMinimaCoupon()) + " euro", new WritePrinterParams(WritePrinterParams.Alignment.CENTER));
        }

        if (coupon.isUsaSoloFidelizzati()) {
            instance.printNonFiscalLine("Utilizzabile solo con Carta Fedelta", new WritePrinterParams(WritePrinterParams.Alignment.CENTER));
        }
        // Validity dates are parsed with the international pattern and printed in the current one.
        // An unparsable from or to value throws ParseException out of the method after part of the
        // coupon has already been queued.
        instance.printNonFiscalLine("Valido dal " + format.format(parseFormat.parse(coupon.getFrom())) + " al " + format.format(parseFormat.parse(coupon.getTo())), new WritePrinterParams(WritePrinterParams.Alignment.CENTER));
        instance.printNonFiscalLine("nei punti vendita aderenti.", new WritePrinterParams(WritePrinterParams.Alignment.CENTER));
        //footer
        //stampa barcode
        instance.printNonFiscalEmptyLine(2);
        // G100 printers get the [/40/... barcode command and, below it, the code as plain text.
        // Other printers get the [/60/... form and no text line. In both forms the code's length
        // comes before the code itself, so code ABC123 gives .../6/ABC123/.
        String cmd = instance.getIsG100() ? "[/40/0/0/99/" + coupon.getCodice().length() + "/" + coupon.getCodice() + "/" : "[/60/2/2/73/" + coupon.getCodice().length() + "/" + coupon.getCodice() + "/";
        instance.writeCommand(cmd);
        instance.printNonFiscalEmptyLine(2);
        if (instance.getIsG100())
            instance.printNonFiscalLine(coupon.getCodice(),NO_PARAMS_CENTER);
        instance.printNonFiscalEmptyLine();
        // Closing sequence shared by the printouts in this class: the m/ command, stopQueing to
        // end the batch, getStatusQueing to read its outcome, then disconnect.
        instance.writeCommand("m/");
        instance.stopQueing();
        instance.getStatusQueing();
        instance.disconnect();
    }

    /**
     * Voids a sales document by sending +/1/ followed by the date as DateController.SF20Date
     * renders it, the Z-closure number and the document number. Returns status 0 when the command
     * goes through and the protocol packet on a printer error. Anything else is logged with its
     * stack trace and returned as -55003.
     */
    public AxonMicrelecReplyPacketData voidFiscalDocument(Venban venban) {
        AxonMicrelecReplyPacketData retData;
        try {
            instanceAxon();
            instance.checkPrinterStatus();
            instance.writeCommand("+/1/" + DateController.SF20Date(venban.getData()) + "/" + venban.getzClosure() + "/" + venban.getNumero() + "/");
            retData = new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException e) {
            retData = e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - ANNULLO DOCUMENTO COMMERCIALE DI VENDITA AXON HYDRA - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            retData = new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            // Runs on every path, including when instanceAxon or the status check failed.
            instance.disconnect();
        }
        return retData;
    }

    /**
     * Legge le informazioni della stampante
     *
     * @return un oggetto InfoDeviceAxon contenete tutte le informazioni
     */
    public InfoDeviceAxon getInfoPrinter() {
        // Reads the printer's device information. If the first status check fails with status 20,
        // 21 or 94, it sends +/ and checks once more. Any other protocol status from the first
        // check is swallowed and the device info is still requested. Returns null when anything
        // after that fails.
        instanceAxon();
        try {
            try {
                instance.checkPrinterStatus();
            } catch (AxonMicrelecProtocolException ex) {
                // Only these three statuses trigger the +/ command and a second check. If the
                // second check also fails, the exception reaches the outer catch and the method
                // returns null.
                if (ex.getAxonMicrelecReplyPacketData().getStatus() == 20 ||
                        ex.getAxonMicrelecReplyPacketData().getStatus() == 21 ||
                        ex.getAxonMicrelecReplyPacketData().getStatus() == 94) {
                    instance.writeCommand("+/");
                    instance.checkPrinterStatus();
                }
            }
            return instance.getInfoDeviceAxon();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            instance.disconnect();
        }
    }

    /**
     * determina se <tt>true</tt> se la cassa può fare scontrini digitali altrimenti <tt>false</tt>
     *
     * @return true se la cassa può fare scontrini digitali altrimenti false
     */
    public boolean candDoScontrinoDigitale() {
        // Same recovery pattern as getInfoPrinter, but it returns canDoDigital from the protocol,
        // or false when recovery or the query fails.
        instanceAxon();
        try {
            try {
                instance.checkPrinterStatus();
            } catch (AxonMicrelecProtocolException ex) {
                if (ex.getAxonMicrelecReplyPacketData().getStatus() == 20 ||
                        ex.getAxonMicrelecReplyPacketData().getStatus() == 21 ||
                        ex.getAxonMicrelecReplyPacketData().getStatus() == 94) {
                    instance.writeCommand("+/");
                    instance.checkPrinterStatus();
                }
            }
            return instance.canDoDigital();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            instance.disconnect();
        }
    }

    /**
     * Writes one kind of configuration to the printer, chosen by buttonType, from the prepared
     * strings in lista. Header, footer and parameter writes return the printer's reply directly.
     * The VAT, payment, department and logo writes collect replies, but the method returns a plain
     * status 0 once all their commands are sent. Protocol errors return the exception's packet;
     * I/O errors or interruption return -55003 with the message.
     */
    public AxonMicrelecReplyPacketData writeConfiguration(AxonOpType buttonType, IAsyncLoading<Integer> startProgressBar, ArrayList<String> lista) {
        ArrayList<AxonMicrelecReplyPacketData> retReplies = new ArrayList<>();
        instanceAxon();
        try {
            instance.checkPrinterStatus();
            switch (buttonType) {
                case INTESTAZIONE:
                    // The single-command kinds (INTESTAZIONE, IVA, PIE, PARAMETRIS) use only the
                    // first element of lista, each prefixed with its own command letter.
                    return instance.writeCommand("L/" + lista.get(0));
                case IVA:
                    retReplies.add(instance.writeCommand("b/" + lista.get(0)));
                    break;
                case PIE:
                    return instance.writeCommand("#/" + lista.get(0));
                case PAGAMENTI:
                    // Payment and department tables are written as exactly 20 entries, so lista
                    // must hold at least 20 strings. A shorter list throws
                    // IndexOutOfBoundsException, which none of the catch blocks handle, so it
                    // leaves the method after the finally disconnect. The progress callback
                    // receives 1 to 20 and may be null.
                    for (int i = 0; i < 20; i++) {
                        if (startProgressBar != null)
                            startProgressBar.update(i + 1);
                        // A 100 ms pause comes before each command. The same pause is used in the
                        // logo loop and in the read loops of readConfiguration.
                        Thread.sleep(100);
                        retReplies.add(instance.writeCommand("E/" + lista.get(i)));
                    }
                    break;
                case REPARATI:
                    for (int i = 0; i < 20; i++) {
                        if (startProgressBar != null)
                            startProgressBar.update(i + 1);
                        Thread.sleep(100);
                        retReplies.add(instance.writeCommand("N/" + lista.get(i)));
                    }
                    break;
                case PARAMETRIS:
                    return instance.writeCommand("&/" + lista.get(0));
                case LOGO:
                    // Logo data arrives as ready-made commands: each element of lista goes to the
                    // printer unchanged, in list order.
                    for (int z = 0; z < lista.size(); z++) {
                        Thread.sleep(100);
                        retReplies.add(instance.writeCommand(lista.get(z)));
                    }
                    break;
            }
            return new AxonMicrelecReplyPacketData(0, "");
        } catch (IOException | InterruptedException e) {
            return new AxonMicrelecReplyPacketData(-55003, e.getMessage());
        } catch (AxonMicrelecProtocolException e) {
            return e.getAxonMicrelecReplyPacketData();
        } finally {
            instance.disconnect();
        }
    }

    /**
     * Reads one kind of configuration and returns every printer reply in request order. The switch
     * works on the enum's ordinal, so reordering the constants of AxonOpType changes which command
     * each button sends. Two cases query 20 indexed entries with a progress callback; the others
     * send a single query. I/O errors and interruption are rethrown as
     * AxonMicrelecProtocolException with status -55003, and protocol errors propagate unchanged.
     */
    public ArrayList<AxonMicrelecReplyPacketData> readConfiguration(AxonOpType button, IAsyncLoading<Integer> startProgressBar) throws AxonMicrelecProtocolException {
        ArrayList<AxonMicrelecReplyPacketData> replies = new ArrayList<>();
        instanceAxon();
        try {
            instance.checkPrinterStatus();
            // i casi seguono l'ordine dei valori di AxonOpType
            switch (button.ordinal()) {
                case 3:
                    for (int i = 1; i <= 20; i++) {
                        if (startProgressBar != null)
                            startProgressBar.update(i);
                        Thread.sleep(100);
                        // Query indexes run from 1 to 20, so the commands go out as :/1/ to :/20/,
                        // and the progress value equals the index.
                        replies.add(instance.writeCommand(":/" + i + "/"));
                    }
                    break;
                case 0:
                    replies.add(instance.writeCommand("O/"));
                    break;
                case 1:
                    replies.add(instance.writeCommand("f/"));
                    break;
                case 2:
                    replies.add(instance.writeCommand("e/"));
                    break;
                case 5:
                    replies.add(instance.writeCommand("|/"));
                    break;
                case 4:
                    for (int i = 1; i <= 20; i++) {
                        if (startProgressBar != null)
                            startProgressBar.update(i);
                        Thread.sleep(100);
                        replies.add(instance.writeCommand("{/" + i + "/"));
                    }
                    break;
            }
        } catch (IOException | InterruptedException e) {
            throw new AxonMicrelecProtocolException(new AxonMicrelecReplyPacketData(-55003, e.getMessage()));
        } finally {
            instance.disconnect();
        }
        return replies;
    }

    /**
     * Sends a base64 image to the customer display with the 7/0/4/ command, with no status check
     * first. Returns 0 on success, the packet on a protocol error and -55002 on any other failure.
     * The connection is always closed.
     */
    public AxonMicrelecReplyPacketData showImageOnDisplay(String base64) {
        instanceAxon();
        AxonMicrelecReplyPacketData retData;
        try {
            instance.writeCommand("7/0/4/" + base64 + "/");
            retData = new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException e) {
            retData = e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            retData = new AxonMicrelecReplyPacketData(-55002, "");
        } finally {
            instance.disconnect();
        }

        return retData;
    }

    /**
     * Stampa fattura differita riepilogativa
     *
     * @param itemInvoicePrintable [in] oggeto contente le informazioni da stampare per la fattura
     * @param idVenBanArr          [in] JSONArray di idVenban che rappresentano a quali scontrino andare ad attribuire la fattura
     * @param cassiere             [in] cassiere loggato
     * @param isProforma           [in] se proforma o fattura
     * @param noNumerazione        [in] se non si vuole utilizzare una numerazione
     * @return AxonMicrelecReplyPacketData
     */
    public AxonMicrelecReplyPacketData stampaFatturaRiepilogativa(final ItemInvoicePrintable itemInvoicePrintable, final JSONArray idVenBanArr,
                                                                  final Cassiere cassiere, boolean isProforma, final boolean noNumerazione) {
        // Prints a summary invoice covering several receipts, repeated getNumeroCopieFattura
        // times, each copy as its own queued batch. When numbering is active and the till takes
        // invoice numbers from the printer, the number is read before printing and the printer's
        // counter is set to it after all copies. Rows from every receipt are grouped, filtered and
        // listed, and their VAT is summed per rate into a summary and totals. Returns 0, the
        // protocol packet, or -55003 with a log entry.
        AxonMicrelecReplyPacketData data;
        try {
            instanceAxon();
            this.instance.checkPrinterStatus();
            // increaseRetryParametersIfBusy is given the number of referenced receipts as its size
            // argument.
            this.instance.increaseRetryParametersIfBusy(idVenBanArr.length());
            if (!noNumerazione) {
                if (pc.getNumerazioneFatturaDaStp()) { //Richiedo il documento fiscale solamente se PC configurato con numerazione fattura da STP
                    // The reply to X is split on '/', and its seventh field (index 6) plus one
                    // becomes the invoice number. A reply with fewer fields throws
                    // ArrayIndexOutOfBoundsException and ends in the -55003 branch. Example: field
                    // 6 equal to 41 gives invoice number 42.
                    String[] split = this.instance.writeCommand("X").getReceivedString().split("/");
                    int numDoc = Integer.parseInt(split[6]) + 1;
                    itemInvoicePrintable.setNumeroFattura(numDoc);
                }
            }

            // Each copy runs the full layout with its own startQueuing/stopQueing cycle, so a
            // failure on a later copy leaves the earlier copies already printed.
            for (int i = 1; i <= itemInvoicePrintable.getNumeroCopieFattura(); i++) {
                this.instance.startQueuing();
                stampaIntestazione(1, true);
                this.instance.printNonFiscalEmptyLine();
                this.instance.printNonFiscalLine("Spett.le", NO_PARAMS);
                // Customer name and address go through printNonFiscalMultiLine. Tax code and VAT
                // number use single-line calls, and each is skipped when empty.
                this.instance.printNonFiscalMultiLine(itemInvoicePrintable.getClienteFattura().getDescrizione(), NO_PARAMS);
                if (!StringUtils.isEmpty(itemInvoicePrintable.getClienteFattura().getIndirizzo()))
                    this.instance.printNonFiscalMultiLine(itemInvoicePrintable.getClienteFattura().getIndirizzo(), NO_PARAMS);
                if (!StringUtils.isEmpty(itemInvoicePrintable.getClienteFattura().getCf()))
                    this.instance.printNonFiscalLine(itemInvoicePrintable.getClienteFattura().getCf(), NO_PARAMS);
                if (!StringUtils.isEmpty(itemInvoicePrintable.getClienteFattura().getPiva()))
                    this.instance.printNonFiscalLine(itemInvoicePrintable.getClienteFattura().getPiva(), NO_PARAMS);
                //  ######## RIFERIMENTO AMMINISTRATIVO ############
                if (!StringUtils.isEmpty(itemInvoicePrintable.getFtPaData().getRiferimentoAmministrativo().getRiferimento())) {
                    this.instance.printNonFiscalLine(mContext.getString(R.string.rifAmministrativo), NO_PARAMS);
                    this.instance.printNonFiscalLine(itemInvoicePrintable.getFtPaData().getRiferimentoAmministrativo().getRiferimento(), NO_PARAMS);
                }

                // ########## LINEA DI INTESTAZIONE RICEVUTA ##################
                this.instance.printNonFiscalEmptyLine();
                this.instance.printNonFiscalBreakLine();
                // A credit note takes precedence over the proforma flag. The invoice date has '/'
                // replaced by '-', like every printed date.
                if (itemInvoicePrintable.isNotaCredito()) {
                    this.instance.printNonFiscalLine("NOTA DI CREDITO NUM. " + itemInvoicePrintable.getNumeroFattura() + "-" + itemInvoicePrintable.getSerieFattura() + " DEL " + itemInvoicePrintable.getDataFattura().replace("/", "-"), new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
                } else {
                    if (isProforma) {
                        this.instance.printNonFiscalLine("PROFORMA NUM. " + itemInvoicePrintable.getNumeroFattura() + "-" + itemInvoicePrintable.getSerieFattura() + " DEL " + itemInvoicePrintable.getDataFattura().replace("/", "-"), new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
                    } else {
                        this.instance.printNonFiscalLine("FATTURA NUM. " + itemInvoicePrintable.getNumeroFattura() + "-" + itemInvoicePrintable.getSerieFattura() + " DEL " + itemInvoicePrintable.getDataFattura().replace("/", "-"), new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
                    }
                }

                //+++++++++ DATI CONTRATTO fattura elettronica ++++++++++++++++++++
                if (!StringUtils.isEmpty(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getTipoContratto())) {
                    // The contract type code is looked up in Fattura.TYPE_CONTRATTO, and the same
                    // position indexes the tipoContratto string array, so both lists must keep the
                    // same order.
                    int pos = Utils.findItem(Fattura.TYPE_CONTRATTO, t -> t.equalsIgnoreCase(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getTipoContratto()));

                    String value = mContext.getResources().getStringArray(R.array.tipoContratto)[pos];
                    if (!StringUtils.isEmpty(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getDataContratto())) {
                        // When present, the contract date is parsed with the international pattern
                        // and appended after the localised 'del' string. A malformed date throws
                        // ParseException into the -55003 branch.
                        value += mContext.getString(R.string.del) + format.format(parseFormat.parse(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getDataContratto()));
                    }
                    this.instance.printNonFiscalLine(value, NO_PARAMS);
                }
                if (!StringUtils.isEmpty(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getIdentificativoContratto())) {
                    this.instance.printNonFiscalLine("Indentificativo : " + itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getIdentificativoContratto(), NO_PARAMS);
                }
                if (!StringUtils.isEmpty(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione())) {
                    this.instance.printNonFiscalLine("Commessa/Convenzione : " + itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione(), NO_PARAMS);
                }
                if (!StringUtils.isEmpty(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getCup())) {
                    this.instance.printNonFiscalLine("CUP : " + itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getCup(), NO_PARAMS);
                }
                if (!StringUtils.isEmpty(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getCig())) {
                    this.instance.printNonFiscalLine("CIG : " + itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getCig(), NO_PARAMS);
                }
                this.instance.printNonFiscalBreakLine();

                // ########### NOME ALL'INTERNO DELLA TABELLA #############
                String rowFormat;
                if (modelPrinter.is80mm())
                    rowFormat = "%-30s%8s%10s";
                else
                    rowFormat = "%-16s%7s%9s";
                // The row format's column widths add up to the paper width: 30+8+10 = 48
                // characters on 80 mm paper and 16+7+9 = 32 otherwise. widthDesc keeps each
                // description cut to the first column.
                final int widthDesc = modelPrinter.is80mm() ? 30 : 16;
                this.instance.printNonFiscalLine(String.format(rowFormat, "DESCRIZIONE", "Q.TA", "TOTAL"), NO_PARAMS);
                this.instance.printNonFiscalBreakLine();

                // ########### CICLO PRODOTTI PER LA STAMPA DEI PRODOTTI NELL'ATTUALE RIGA #############
                HashMap resocontoIvaHashMap = new HashMap<>();
                // The per-rate VAT accumulator above is keyed by the row's VAT id and rebuilt for
                // each copy, so every copy recomputes the same totals; its HashMap order is not
                // defined. Receipts are listed in JSON array order, with an empty line between
                // them.
                for (int x = 0; x < idVenBanArr.length(); x++) {
                    if (x != 0)
                        this.instance.printNonFiscalEmptyLine();

                    // Each id is loaded from the database. Its rows are grouped by
                    // MobiposController.raggruppaMovimenti, with the store's isRaggruppaVarianti
                    // flag and 2 as the third argument, before printing.
                    Venban v = dbHandler.getVenbanByIdVenban(idVenBanArr.getLong(x));
                    this.instance.printNonFiscalLine("Rif. Sc. num. " + v.getNumero() + " del " + format.format(parseFormat.parse(v.getData())), NO_PARAMS);

                    //Raggruppo tutti i movimenti come da configurazione
                    for (TreeNode node : MobiposController.raggruppaMovimenti(dbHandler.getVenbanRowsBy(v.getId()), pv.isRaggruppaVarianti(), 2).toTreeList()) {
                        // Rows of type PVP are skipped, as are returns (RE) and rows whose product
                        // is excluded for flag 0 in the database. Skipped rows add nothing to the
                        // VAT summary.
                        VenbanRow row = (VenbanRow) node.getValue();
                        if (row.getTipo().equalsIgnoreCase("PVP"))
                            continue;
                        long productId = MobiposController.getIdProductByRowOnList(node);
                        if (row.getTipo().equalsIgnoreCase("RE") || dbHandler.getEscludiByProductId(productId, 0)) {
                            continue;
                        }

                        this.instance.printNonFiscalLine(
                                String.format(rowFormat, row.getDescrizioneProdottoEcr(widthDesc),
                                        row.getQtyToPrint(), row.getTotaleToPrint()), NO_PARAMS
                        );

                        // The first row for a rate creates its summary entry. A rate not found in
                        // the database is left out of the summary, although the row itself was
                        // already printed.
                        if (!resocontoIvaHashMap.containsKey(row.getIdIva())) {
                            AliquotaIva aliquota = dbHandler.getAliquotaIvaById(row.getIdIva());
                            if (aliquota != null) {
                                // The net amount is taken out of the gross total: imponibile =
                                // totale / (rate + 100) * 100, rounded half-up to 6 decimals (4 is
                                // BigDecimal.ROUND_HALF_UP). VAT is the difference. Example:
                                // totale 12.20 at rate 22 gives 10.00 net and 2.20 VAT.
                                double imponibile = Precision.round((row.getTotale() / (aliquota.getAliquota() + 100)) * 100d, 6, 4);
                                double iva = Precision.round(row.getTotale() - imponibile, 6, 4);
                                resocontoIvaHashMap.put(row.getIdIva(), new ItemResocontoIva(imponibile, iva, aliquota.getDescrizione()));
                            }
                        } else {
                            // Later rows with the same rate add their own net and VAT to the
                            // existing entry instead of recomputing from a summed gross, so
                            // rounding at 6 decimals happens per row.
                            ItemResocontoIva resocontoIva = (ItemResocontoIva) resocontoIvaHashMap.get(row.getIdIva());
                            AliquotaIva aliquota = dbHandler.getAliquotaIvaById(row.getIdIva());
                            if (aliquota != null && resocontoIva != null) {
                                double imponibile = Precision.round((row.getTotale() / (aliquota.getAliquota() + 100)) * 100d, 6, 4);
                                double iva = Precision.round(row.getTotale() - imponibile, 6, 4);
                                resocontoIva.setImponibile(resocontoIva.getImponibile() + imponibile);
                                resocontoIva.setIva(resocontoIva.getIva() + iva);
                                resocontoIvaHashMap.put(row.getIdIva(), resocontoIva);
                            }
                        }
                    }
                }

                // ########### RIEPILOGO IVA ##########################
                String rowFormatRiepIva;
                if (modelPrinter.is80mm())
                    rowFormatRiepIva = "%-26s%11s%11s";
                else
                    rowFormatRiepIva = "%-15s%10s%7s";
                // The VAT summary columns also fill the width: 26+11+11 = 48 on 80 mm paper and
                // 15+10+7 = 32 otherwise.
                final int widthIva = modelPrinter.is80mm() ? 26 : 15;
                this.instance.printNonFiscalBreakLine();
                this.instance.printNonFiscalLine(String.format(rowFormatRiepIva, "DESCRIZIONE ", "IMPONIBILE", "IVA"), NO_PARAMS);
                this.instance.printNonFiscalBreakLine();
                // Totals are summed while each rate is printed. Per-rate lines show the unrounded
                // sums through Utils.decimalFormat, while the VAT and invoice totals below are
                // first rounded half-up to 2 decimals.
                Iterator it = resocontoIvaHashMap.entrySet().iterator();
                double iva = 0, imponibile = 0;
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    ItemResocontoIva obj = (ItemResocontoIva) pair.getValue();
                    imponibile += obj.getImponibile();
                    iva += obj.getIva();
                    this.instance.printNonFiscalLine(String.format(rowFormatRiepIva, obj.getDescrizioneIva(widthIva), Utils.decimalFormat(obj.getImponibile()), Utils.decimalFormat(obj.getIva())), NO_PARAMS);
                }
                this.instance.printNonFiscalBreakLine();
                // With split payment, the legal note is added. Further down, VAT is shown as
                // reversed, so the amount due equals the net total.
                if (itemInvoicePrintable.isSplitPayment()) {
                    this.instance.printNonFiscalMultiLine("IVA VERSATA DAL COMMITTENTE AI SENSI ART. 17-ter DPR 633~72", NO_PARAMS_CENTER);
                    this.instance.printNonFiscalBreakLine();
                }
                this.instance.printNonFiscalLine(String.format("%s %10s", "TOTAL IMPONIBILE: ", Utils.decimalFormat(imponibile)), NO_PARAMS);
                this.instance.printNonFiscalLine(String.format("%s %10s", "TOTAL IVA: ", Utils.decimalFormat(Precision.round(iva, 2, 4))), NO_PARAMS);
                // This overload takes four flags instead of WritePrinterParams. Its second flag is
                // set only when there is no split payment, so the invoice total is printed
                // differently from the split-payment TOTAL A PAGARE line.
                this.instance.printNonFiscalLine(String.format("%s %10s", "TOTAL FATTURA EURO: ", Utils.decimalFormat(Precision.round(iva + imponibile, 2, 4))), false, !itemInvoicePrintable.isSplitPayment(), false, false);
                if (itemInvoicePrintable.isSplitPayment()) {
                    this.instance.printNonFiscalBreakLine();
                    // Example with net 100.00 and VAT 22.00: invoice total 122.00, STORNO 22.00
                    // and TOTAL A PAGARE 100.00.
                    this.instance.printNonFiscalLine(String.format("%s %7s", "STORNO IVA SPLIT PAYMENT:", Utils.decimalFormat(Precision.round(iva, 2, 4))), NO_PARAMS);
                    this.instance.printNonFiscalLine(String.format("%s %10s", "TOTAL A PAGARE:", Utils.decimalFormat(Precision.round(imponibile, 2, 4))), D_HEIGHT_PARAMS);
                }
                this.instance.printNonFiscalBreakLine();

                // ############ DATI DI PAGAMENTO ##################
                this.instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(20), "PAGAMENTO :", itemInvoicePrintable.getPagamentoFTPA().getDescrizione(20)), D_HEIGHT_PARAMS);
                this.instance.printNonFiscalEmptyLine();

                // ########## NOTE FATTURA ##############################
                if (itemInvoicePrintable.getNote() != null && !itemInvoicePrintable.getNote().isEmpty()) {
                    // The notes block is printed only when the notes are non-null and non-empty.
                    this.instance.printNonFiscalLine("Note fattura", new WritePrinterParams(WritePrinterParams.Alignment.CENTER));
                    this.instance.printNonFiscalMultiLine(itemInvoicePrintable.getNote(), NO_PARAMS_CENTER);
                    this.instance.printNonFiscalBreakLine();
                }

                // ###########  FILIALE, TERMINALE E CASSIERE #######################
                stampaFilialeTermCassiere(ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), cassiere.getId());
                // The PV-PC-CASSIERE line above uses the activation object's store and till ids
                // together with the logged cashier's id.
                this.instance.printNonFiscalBreakLine();

                // The footer follows the isProforma argument: a proforma announces the electronic
                // invoice that follows, otherwise the paper-copy wording is printed.
                if (isProforma)
                    this.instance.printNonFiscalLine("SEGUE FATTURA ELETTRONICA", NO_PARAMS_CENTER);
                else {
                    this.instance.printNonFiscalMultiLine("COPIA CARTACEA FATT. ELETTRONICA GENERATA IN FORMATO XML  (FPR12) SECONDO DISP." +
                            " D.L.127 5~8~2015 E SUCCESSIVE MODIFICAZIONI", NO_PARAMS_CENTER);
                    this.instance.printNonFiscalBreakLine();
                    this.instance.printNonFiscalMultiLine("COPIA CARTACEA SENZA VALIDITA' FISCALE", NO_PARAMS_CENTER);
                }
                this.instance.printNonFiscalBreakLine();

                // ############# CHIUSURA FATTURA ########################
                this.instance.writeCommand("m/");
                // Ends this copy's batch after the m/ command; getStatusQueing reads its result
                // before the next copy starts.
                this.instance.stopQueing();
                this.instance.getStatusQueing();
            }

            // Runs once after all copies, under the same condition as the read at the start, so
            // the printer's counter is set only when the number came from the printer.
            if (!noNumerazione && pc.getNumerazioneFatturaDaStp()) {
                // Builds the counter string from the till's direct-invoice series, passed through
                // Utils.substring with 3 and right-padded with spaces to 3, plus the number
                // left-padded with zeros to 6. Example: series AB and number 42 give I/AB
                // 000042/1/.
                this.instance.writeCommand("I/" + StringUtils.rightPad(Utils.substring(pc.getSerieFatturaDiretta(), 3), 3, " ") + StringUtils.leftPad(String.valueOf(itemInvoicePrintable.getNumeroFattura()), 6, "0") + "/1/");
            }

            data = new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException e) {
            data = e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            // Any non-protocol error, such as a database, JSON or parsing failure, is logged with
            // its stack trace and reported as -55003.
            MainLogger.getInstance(mContext).writeLog("ERROR - STAMPA FATT RIEPILOGATIVA AXON HYDRA - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            data = new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            this.instance.disconnect();
        }
        return data;
    }

    /**
     * Stampa codice filiale,terminale e cassiere
     *
     * @param idPV    idPuntoVendita
     * @param idPC    idPuntoCassa
     * @param cassier id cassiere
     * @throws AxonMicrelecProtocolException Eccezione protocollo
     * @throws IOException                   Eccezione I/O
     * @throws InterruptedException          Eccezione
     */
    public void stampaFilialeTermCassiere(final long idPV, final long idPC, final long cassier) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        // Writes the identification line inside an open queue. Store and till ids are padded to 4
        // digits and the cashier to 8, with spaces replaced by zeros: store 12, till 3 and cashier
        // 345 print as 0012-0003-00000345. Longer ids are printed in full, because %4s never
        // truncates.
        this.instance.printNonFiscalLine("PV-PC-CASSIERE", NO_PARAMS);
        this.instance.printNonFiscalLine(
                String.format("%4s", idPV).replace(' ', '0') + "-" +
                        String.format("%4s", idPC).replace(' ', '0') + "-" +
                        String.format("%8s", cassier).replace(' ', '0'),
                NO_PARAMS
        );
    }

    /**
     * Stampa codice filiale,terminale,cassiere,tavolo e sala
     *
     * @param idPV   idPuntoVendita
     * @param idPC   idPuntoCassa
     * @param cassier id cassiere
     * @param tavolo oggetto tavolo da cui prendere il nome da stampare
     * @param sala   oggetto sala da cui prendere la descrizione della stessa
     * @throws AxonMicrelecProtocolException Eccezione protocollo
     * @throws IOException                   Eccezione I/O
     * @throws InterruptedException          Eccezione
     */
    public void stampaFilialeTermCassiere(final long idPV, final long idPC, final long cassier, final Tavolo tavolo, final Sala sala) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        // Same line, plus the table's print description and the room description, each passed
        // through Utils.substring with 14. tavolo and sala must not be null.
        this.instance.printNonFiscalLine("PV-PC-CASSIERE-TAVOLO-SALA", NO_PARAMS);
        this.instance.printNonFiscalLine(
                String.format("%4s", idPV).replace(' ', '0') + "-" +
                        String.format("%4s", idPC).replace(' ', '0') + "-" +
                        String.format("%8s", cassier).replace(' ', '0') + "-" +
                        Utils.substring(tavolo.getDescrizionePrint(), 14) + "-" +
                        Utils.substring(sala.getDescrizione(), 14),
                NO_PARAMS
        );
    }

    /**
     * Prints an invoice for one receipt, getNumeroCopieFattura times, each copy as its own queued
     * batch. A copy holds the header, customer, title, contract data, rows with VAT id, tips,
     * deposits, a VAT summary per rate, totals, payment, notes and footer. Bank POS receipts
     * attached to the payments are then printed, and the printer's invoice counter is updated
     * unless this is a reprint. Returns 0, the protocol packet, or -55003 with a log entry.
     */
    public AxonMicrelecReplyPacketData stampaFattura(ItemInvoicePrintable fatturaPrintable, Venban mVenban, Cassiere mCassiere, boolean isRistampa) {
        AxonMicrelecReplyPacketData pack;
        try {
            instanceAxon();
            // Rows are grouped once before printing and reused by every copy. The tree size times
            // the copy count is the value passed to increaseRetryParametersIfBusy.
            TreeNode root = MobiposController.raggruppaMovimenti(dbHandler.getVenbanRowsBy(mVenban.getId()), pv.isRaggruppaVarianti(), 2);
            instance.checkPrinterStatus();
            // On a reprint the stored invoice number is kept: the printer is neither asked for the
            // next number nor has its counter rewritten at the end.
            if (pc.getNumerazioneFatturaDaStp() && !isRistampa) {
                // Field 6 of the X reply plus one gives the new number, as in
                // stampaFatturaRiepilogativa.
                String s = instance.writeCommand("X").getReceivedString();
                String[] elements = s.split("/");
                int number = (Integer.parseInt(elements[6]) + 1);
                fatturaPrintable.setNumeroFattura(number);
            }
            instance.increaseRetryParametersIfBusy(root.getSize() * fatturaPrintable.getNumeroCopieFattura());
            for (int i = 1; i <= fatturaPrintable.getNumeroCopieFattura(); i++) {
                instance.startQueuing();
                stampaIntestazione(1, true);
                instance.printNonFiscalEmptyLine();
                // Only the first copy carries the COPIA CLIENTE label.
                if (i == 1) {
                    instance.printNonFiscalLine("COPIA CLIENTE", NO_PARAMS_CENTER);
                }
                instance.printNonFiscalEmptyLine();
                //INFO CLIENTE
                instance.printNonFiscalMultiLine(fatturaPrintable.getClienteFattura().getDescrizione(), NO_PARAMS);
                // The address is printed without an emptiness check. Tax code and VAT number are
                // printed only when present.
                instance.printNonFiscalMultiLine(fatturaPrintable.getClienteFattura().getIndirizzo(), NO_PARAMS);
                if (!StringUtils.isEmpty(fatturaPrintable.getClienteFattura().getCf())) {
                    instance.printNonFiscalLine(fatturaPrintable.getClienteFattura().getCf(), NO_PARAMS);
                }
                if (!StringUtils.isEmpty(fatturaPrintable.getClienteFattura().getPiva())) {
                    instance.printNonFiscalLine(fatturaPrintable.getClienteFattura().getPiva(), NO_PARAMS);
                }
                if (!StringUtils.isEmpty(fatturaPrintable.getFtPaData().getRiferimentoAmministrativo().getRiferimento())) {
                    instance.printNonFiscalLine(this.mContext.getString(R.string.rifAmministrativo), NO_PARAMS);
                    instance.printNonFiscalLine(fatturaPrintable.getFtPaData().getRiferimentoAmministrativo().getRiferimento(), NO_PARAMS);
                }
                instance.printNonFiscalEmptyLine(2);
                if (fatturaPrintable.isNotaCredito()) {
                    instance.printNonFiscalLine("NOTA DI CREDITO NUM. " + fatturaPrintable.getNumeroFattura() + "-" + fatturaPrintable.getSerieFattura() + " DEL " + fatturaPrintable.getDataFattura().replace("/", "-"), NO_PARAMS_CENTER);
                } else if (fatturaPrintable.isProforma())
                    instance.printNonFiscalLine("PROFORMA NUM. " + fatturaPrintable.getNumeroFattura() + "-" + fatturaPrintable.getSerieFattura() + " DEL " + fatturaPrintable.getDataFattura().replace("/", "-"), NO_PARAMS_CENTER);
                else
                    instance.printNonFiscalLine("FATTURA NUM. " + fatturaPrintable.getNumeroFattura() + "-" + fatturaPrintable.getSerieFattura() + " DEL " + fatturaPrintable.getDataFattura().replace("/", "-"), NO_PARAMS_CENTER);
                if (!StringUtils.isEmpty(fatturaPrintable.getFtPaData().getRiferimentoContratto().getTipoContratto())) {
                    int position = Utils.findItem(Fattura.TYPE_CONTRATTO, s -> s.equalsIgnoreCase(fatturaPrintable.getFtPaData().getRiferimentoContratto().getTipoContratto()));
                    String tipoContratto = this.mContext.getResources().getStringArray(R.array.tipoContratto)[position];
                    if (!StringUtils.isEmpty(fatturaPrintable.getFtPaData().getRiferimentoContratto().getDataContratto()))
                        tipoContratto += this.mContext.getString(R.string.del) + format.format(parseFormat.parse(fatturaPrintable.getFtPaData().getRiferimentoContratto().getDataContratto()));
                    instance.printNonFiscalLine(tipoContratto, NO_PARAMS);
                }
                if (!StringUtils.isEmpty(fatturaPrintable.getFtPaData().getRiferimentoContratto().getIdentificativoContratto())) {
                    instance.printNonFiscalLine(this.mContext.getString(R.string.identificativo) + " : " + fatturaPrintable.getFtPaData().getRiferimentoContratto().getIdentificativoContratto(), NO_PARAMS);
                }
                if (!StringUtils.isEmpty(fatturaPrintable.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione())) {
                    instance.printNonFiscalLine("Commessa/Convenzione : " + fatturaPrintable.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione(), NO_PARAMS);
                }
                if (!StringUtils.isEmpty(fatturaPrintable.getFtPaData().getRiferimentoContratto().getCup())) {
                    instance.printNonFiscalLine("CUP : " + fatturaPrintable.getFtPaData().getRiferimentoContratto().getCup(), NO_PARAMS);
                }
                if (!StringUtils.isEmpty(fatturaPrintable.getFtPaData().getRiferimentoContratto().getCig())) {
                    instance.printNonFiscalLine("CIG : " + fatturaPrintable.getFtPaData().getRiferimentoContratto().getCig(), NO_PARAMS);
                }
                instance.printNonFiscalBreakLine();
                //TITOLI COLONNE
                String format = (modelPrinter.is80mm() ? "%7s%-29s%8s%4s" : "%6s%-16s%7s%3s");
                // The local format string above shadows the date field, which is why the date code
                // further down uses this.format. Its columns are quantity, description, total and
                // VAT id: 7+29+8+4 = 48 on 80 mm and 6+16+7+3 = 32 otherwise.
                int descrWidth = modelPrinter.is80mm() ? 29 : 16;
                instance.printNonFiscalLine(String.format(format, "Q.TA", "DESCRIZIONE", "TOTAL", "CI"), NO_PARAMS);
                instance.printNonFiscalBreakLine();
                //SCONTRINI FISCALI
                HashMap<Integer, ItemResocontoIva> aliquoteIvaTot = new HashMap<>();
                // The Rif. Sc. line, with the receipt number and date, is left out when the
                // invoice is marked diretta.
                if (!fatturaPrintable.isDiretta()) {
                    instance.printNonFiscalLine("Rif. Sc. num. " + mVenban.getNumero() + " del " + this.format.format(parseFormat.parse(mVenban.getData())), NO_PARAMS);
                }
                for (TreeNode mRoot : (ArrayList<TreeNode>) root.toTreeList()) {
                    VenbanRow rigaPrinc = ((VenbanRow) mRoot.getValue());
                    if (rigaPrinc.getTipo().equalsIgnoreCase("PVP"))
                        continue;
                    long mId_prod = MobiposController.getIdProductByRowOnList(mRoot);
                    // Besides PVP rows, returns (RE) and products excluded for flag 0 are neither
                    // printed nor added to the VAT summary.
                    if (!rigaPrinc.getTipo().equalsIgnoreCase("RE") && !dbHandler.getEscludiByProductId(mId_prod, 0)) {
                        // Discount rows of types SC, SCF and SCC have no quantity column. Other
                        // rows print their quantity and, when discounted, an extra line.
                        if (rigaPrinc.getTipo().equalsIgnoreCase("SC") || rigaPrinc.getTipo().equalsIgnoreCase("SCF") || rigaPrinc.getTipo().equalsIgnoreCase("SCC")) {
                            instance.printNonFiscalLine(String.format(format, "", rigaPrinc.getDescrizioneProdottoEcr(descrWidth), Utils.decimalFormat(rigaPrinc.getTotale()), rigaPrinc.getIdIva()), NO_PARAMS);
                        } else {
                            instance.printNonFiscalLine(String.format(format, rigaPrinc.getQtyToPrint(), rigaPrinc.getDescrizioneProdottoEcr(descrWidth), Utils.decimalFormat(rigaPrinc.getTotale()), rigaPrinc.getIdIva()), NO_PARAMS);
                            if (rigaPrinc.getPrezzo() != rigaPrinc.getPrezzoScontato()) {
                                // The discount amount is qty * (prezzo - prezzoScontato), rounded
                                // half-up to 2 decimals, printed with a minus sign and
                                // right-aligned in 14 characters. Example: 2 x (5.00 - 4.00)
                                // prints -2.00.
                                instance.printNonFiscalLine(String.format("%14s", "-" + Utils.decimalFormat(Precision.round(rigaPrinc.getQty() * (rigaPrinc.getPrezzo() - rigaPrinc.getPrezzoScontato()), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                            }
                        }
                        // VAT accumulates per rate id as in stampaFatturaRiepilogativa: net =
                        // gross / (rate + 100) * 100 at 6 decimals, and VAT is the difference.
                        if (!aliquoteIvaTot.containsKey(rigaPrinc.getIdIva())) {
                            AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(rigaPrinc.getIdIva());
                            if (aliquotaIva != null) {
                                double imponibileRiga = Precision.round(((rigaPrinc.getTotale()) / (aliquotaIva.getAliquota() + 100)) * 100, 6, BigDecimal.ROUND_HALF_UP);
                                double impostaRiga = Precision.round(rigaPrinc.getTotale() - imponibileRiga, 6, BigDecimal.ROUND_HALF_UP);
                                aliquoteIvaTot.put(rigaPrinc.getIdIva(), new ItemResocontoIva(imponibileRiga, impostaRiga, aliquotaIva.getDescrizione()));
                            }
                        } else {
                            ItemResocontoIva it = aliquoteIvaTot.get(rigaPrinc.getIdIva());
                            AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(rigaPrinc.getIdIva());
                            if (aliquotaIva != null && it != null) {
                                double imponibileRiga = Precision.round(((rigaPrinc.getTotale()) / (aliquotaIva.getAliquota() + 100)) * 100, 6, BigDecimal.ROUND_HALF_UP);
                                double impostaRiga = Precision.round(rigaPrinc.getTotale() - imponibileRiga, 6, BigDecimal.ROUND_HALF_UP);
                                it.setImponibile(it.getImponibile() + imponibileRiga);
                                it.setIva(it.getIva() + impostaRiga);
                                aliquoteIvaTot.put(rigaPrinc.getIdIva(), it);
                            }
                        }
                    }
                }
                //MANCE
                for (VenbanExtraPrint print : dbHandler.getExtraManceByVenbanId(mVenban.getId())) {
                    // Tips always print with quantity 1. A tip whose VAT rate is unknown is
                    // printed but adds nothing to the summary.
                    AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(print.getIdIva());
                    instance.printNonFiscalLine(String.format(format, "1", this.mContext.getString(R.string.mancia), Utils.decimalFormat(print.getTotale()), print.getIdIva()), NO_PARAMS);
                    if (aliquotaIva == null)
                        continue;
                    if (!aliquoteIvaTot.containsKey(aliquotaIva.getId())) {
                        double imponibileRiga = Precision.round(((print.getTotale()) / (aliquotaIva.getAliquota() + 100)) * 100, 6, BigDecimal.ROUND_HALF_UP);
                        double impostaRiga = Precision.round(print.getTotale() - imponibileRiga, 6, BigDecimal.ROUND_HALF_UP);
                        aliquoteIvaTot.put(print.getIdIva(), new ItemResocontoIva(imponibileRiga, impostaRiga, aliquotaIva.getDescrizione()));
                    } else {
                        ItemResocontoIva it = aliquoteIvaTot.get(print.getIdIva());
                        double imponibileRiga = Precision.round(((print.getTotale()) / (aliquotaIva.getAliquota() + 100)) * 100, 6, BigDecimal.ROUND_HALF_UP);
                        double impostaRiga = Precision.round(print.getTotale() - imponibileRiga, 6, BigDecimal.ROUND_HALF_UP);
                        it.setImponibile(it.getImponibile() + imponibileRiga);
                        it.setIva(it.getIva() + impostaRiga);
                        aliquoteIvaTot.put(print.getIdIva(), it);
                    }
                }
                //ACCONTI
                for (VenbanExtraPrint print : dbHandler.getExtraAccontoByVenbanId(mVenban.getId())) {
                    // Deposits are printed only when their VAT rate exists, and only then enter
                    // the summary with the same net and VAT split.
                    AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(print.getIdIva());
                    if (aliquotaIva != null) {
                        instance.printNonFiscalLine(String.format(format, "", this.mContext.getString(R.string.acconto), Utils.decimalFormat(print.getTotale()), aliquotaIva.getId()), NO_PARAMS);
                        if (!aliquoteIvaTot.containsKey(aliquotaIva.getId())) {
                            double imponibileRiga = Precision.round(((print.getTotale()) / (aliquotaIva.getAliquota() + 100)) * 100, 6, BigDecimal.ROUND_HALF_UP);
                            double impostaRiga = Precision.round(print.getTotale() - imponibileRiga, 6, BigDecimal.ROUND_HALF_UP);
                            aliquoteIvaTot.put(print.getIdIva(), new ItemResocontoIva(imponibileRiga, impostaRiga, aliquotaIva.getDescrizione()));
                        } else {
                            ItemResocontoIva it = aliquoteIvaTot.get(print.getIdIva());
                            if (it != null) {
                                double imponibileRiga = Precision.round(((print.getTotale()) / (aliquotaIva.getAliquota() + 100)) * 100, 6, BigDecimal.ROUND_HALF_UP);
                                double impostaRiga = Precision.round(print.getTotale() - imponibileRiga, 6, BigDecimal.ROUND_HALF_UP);
                                it.setImponibile(it.getImponibile() + imponibileRiga);
                                it.setIva(it.getIva() + impostaRiga);
                                aliquoteIvaTot.put(print.getIdIva(), it);
                            }
                        }
                    }

                }
                //RESOCONTO IVA
                instance.printNonFiscalBreakLine();
                // The VAT summary columns are rate id, description, net and VAT: 5+24+10+9 = 48 on
                // 80 mm and 4+16+7+5 = 32 otherwise. Each rate's VAT is rounded half-up to 2
                // decimals for display.
                String formatIva = (modelPrinter.is80mm() ? "%5s%-24s%10s%9s" : "%4s%-16s%7s%5s");
                int descrWidthIva = (modelPrinter.is80mm() ? 24 : 16);
                instance.printNonFiscalLine(String.format(formatIva, "CI ", "DESCRIZIONE", "IMPONIBILE", "IVA"), NO_PARAMS);
                instance.printNonFiscalBreakLine();
                double totImponibile = 0.0;
                double totIva = 0.0;
                // Totals add the unrounded per-rate sums. The VAT total is rounded to 2 decimals
                // before it is added to the net for the invoice total.
                for (Map.Entry<Integer, ItemResocontoIva> st : aliquoteIvaTot.entrySet()) {
                    ItemResocontoIva it = st.getValue();
                    totImponibile += it.getImponibile();
                    totIva += it.getIva();
                    instance.printNonFiscalLine(String.format(formatIva, st.getKey(), it.getDescrizioneIva(descrWidthIva), Utils.decimalFormat(it.getImponibile()), Utils.decimalFormat(Precision.round(it.getIva(), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                }
                if (fatturaPrintable.isSplitPayment()) {
                    instance.printNonFiscalMultiLine("IVA VERSATA DAL COMMITTENTE AI SENSI ART. 17-ter DPR 633~72", NO_PARAMS_CENTER);
                    instance.printNonFiscalEmptyLine();
                }
                instance.printNonFiscalBreakLine();
                //TOTALI
                instance.printNonFiscalLine(String.format("%s %10s", "TOTAL IMPONIBILE:", Utils.decimalFormat(totImponibile)), NO_PARAMS);
                instance.printNonFiscalLine(String.format("%s %10s", "TOTAL IVA:", Utils.decimalFormat(Precision.round(totIva, 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                // Example: totImponibile 100.00 and totIva 21.999 give VAT 22.00 and an invoice
                // total of 122.00.
                instance.printNonFiscalLine(String.format("%s %10s", "TOTAL FATTURA EURO:", Utils.decimalFormat(Precision.round(totIva, 2, BigDecimal.ROUND_HALF_UP) + totImponibile)), false, !fatturaPrintable.isSplitPayment(), false, false);
                if (fatturaPrintable.isSplitPayment()) {
                    instance.printNonFiscalBreakLine();
                    instance.printNonFiscalLine(String.format("%s %7s", "STORNO IVA SPLIT PAYMENT:", Utils.decimalFormat(Precision.round(totIva, 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                    instance.printNonFiscalLine(String.format("%s %10s", "TOTAL A PAGARE:", Utils.decimalFormat(Precision.round(totImponibile, 2, BigDecimal.ROUND_HALF_UP))), D_HEIGHT_PARAMS);
                }
                instance.printNonFiscalBreakLine();
                //METODO PAGAMENTO
                instance.printNonFiscalLine(String.format("%s", "PAGAMENTO"), NO_PARAMS);
                // The payment description is cut by getDescrizione(48) and padded to 48
                // characters, whatever the paper width.
                instance.printNonFiscalLine(String.format("%-48s", fatturaPrintable.getPagamentoFTPA().getDescrizione(48)), NO_PARAMS);
                //NOTE
                instance.printNonFiscalEmptyLine();
                if (fatturaPrintable.getNote() != null && !fatturaPrintable.getNote().isEmpty()) {
                    instance.printNonFiscalLine("Note fattura", new WritePrinterParams(WritePrinterParams.Alignment.CENTER));
                    instance.printNonFiscalMultiLine(fatturaPrintable.getNote(), NO_PARAMS);
                    instance.printNonFiscalBreakLine();
                }
                stampaFilialeTermCassiere(ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), mCassiere.getId());
                instance.printNonFiscalBreakLine();
                // Here the footer follows the till setting getFatturaProforma, while the title
                // uses the invoice's own isProforma flag.
                if (!pc.getFatturaProforma()) {
                    instance.printNonFiscalLine("COPIA CARTACEA FATT. ELETTRONICA", new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                    instance.printNonFiscalLine("GENERATA IN FORMATO XML  (FPR12)", NO_PARAMS_CENTER);
                    instance.printNonFiscalLine("SECONDO DISP. D.L.127 5~8~2015", NO_PARAMS_CENTER);
                    instance.printNonFiscalLine("E SUCCESSIVE MODIFICAZIONI", NO_PARAMS_CENTER);
                    instance.printNonFiscalBreakLine();
                    instance.printNonFiscalLine("COPIA CARTACEA", new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
                    instance.printNonFiscalLine("SENZA VALIDITA' FISCALE", new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
                } else {
                    instance.printNonFiscalLine("SEGUE FATTURA ELETTRONICA", new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                }
                instance.printNonFiscalBreakLine();
                instance.writeCommand("m/");
                instance.stopQueing();
                instance.getStatusQueing();
            }
            //check se nelle ricevute della fattura è stata attaccata la ricevuta di POS bancario
            if (((ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null) || (pc.getDrawerConfiguration() != null && pc.getDrawerConfiguration() instanceof PagamicoConfiguration && ((PagamicoConfiguration) pc.getDrawerConfiguration()).isPosBancario())) && fatturaPrintable.getElectronicPaymentsPaid() != null) {
                // POS receipts are printed again only when one of two setups holds: electronic
                // payments enabled with a POS configuration, or a Pagamico drawer configuration
                // with a bank POS. The invoice must also carry paid electronic payments. Each paid
                // item with a non-empty receipt text is printed.
                for (Map.Entry<String, ElectronicPaymentStructure> entry : fatturaPrintable.getElectronicPaymentsPaid().entrySet()) {
                    for (ElectronicPaymentItem item : entry.getValue().getElectronicPaymentItems()) {
                        // Copy count: a SATISPAY(ARG) entry with SatisPay receipts enabled uses
                        // the SatisPay copies. Otherwise a Pagamico bank POS uses its receipt
                        // copies. Otherwise the POS receipt setting decides, and 0 copies makes
                        // stampaRicevutaPos print nothing.
                        if (item.isPayed() && !StringUtils.isEmpty(item.getPaymentPosResult().getRicevuta()))
                            stampaRicevutaPos((entry.getKey().equalsIgnoreCase("SATISPAY(ARG)") && pc.isStampaRicevutaSatisPay()) ? pc.getCopieRicevuteSatisPay() : (pc.getDrawerConfiguration() != null && pc.getDrawerConfiguration() instanceof PagamicoConfiguration && ((PagamicoConfiguration) pc.getDrawerConfiguration()).isPosBancario()) ? ((PagamicoConfiguration) pc.getDrawerConfiguration()).getRicevutePos() : pc.isStampaRicevutaPos() ? pc.getCopieRicevutaPos() : 0, item.getPaymentPosResult().getRicevuta());
                    }
                }
            }
            // Sets the printer's invoice counter after the copies and POS receipts, with the same
            // series and padding as stampaFatturaRiepilogativa.
            if (pc.getNumerazioneFatturaDaStp() && !isRistampa) {
                instance.writeCommand("I/" + StringUtils.rightPad(Utils.substring(pc.getSerieFatturaDiretta(), 3), 3, " ") + StringUtils.leftPad(String.valueOf(fatturaPrintable.getNumeroFattura()), 6, "0") + "/1/");
            }
            pack = new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException e) {
            pack = e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR STAMPA AXON HYDRA MOVIMENTI ACTIVITY - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            pack = new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            instance.disconnect();
        }
        return pack;
    }

    /**
     * Print ticket code elimination
     *
     * @param codes Array code
     * @return exit result
     */
    public AxonMicrelecReplyPacketData printTallonCode(ArrayList<EliminaCode> codes) {
        // Prints a queue-number slip for the given codes. The slip content is printed only if
        // EliminaCodeController.updatePreparazioneCode accepts the codes. Either way the batch
        // gets an empty line and the closing commands. Returns 0, the protocol packet, or -55003.
        AxonMicrelecReplyPacketData data;
        try {
            instanceAxon();
            instance.checkPrinterStatus();
            instance.startQueuing();
            EliminaCodeController eliminaCodeController = EliminaCodeController.getInstace(mContext);
            if (eliminaCodeController.updatePreparazioneCode(codes)) {
                instance.printNonFiscalEmptyLine();
                // Header and footer texts are skipped when null, empty or the literal string null.
                // Each line, split on newline, is printed centred.
                if (pc.getHeaderEliminaCode() != null && !pc.getHeaderEliminaCode().isEmpty() && !pc.getHeaderEliminaCode().equalsIgnoreCase("null")) {
                    String[] arrayHeader = pc.getHeaderEliminaCode().split("\\n");
                    for (String str : arrayHeader) {
                        instance.printNonFiscalLine(Utils.fixStringSf20(str), NO_PARAMS_CENTER);
                    }
                }
                // The lone number is printed with (false, true, CENTER) parameters when there is a
                // single code for a single preparation point and only one point is configured.
                // Otherwise each preparation point gets a line with its description, cut to the
                // row width minus 12, and its number.
                if (codes.size() == 1 && codes.get(0).getPreparazioneCodes().size() == 1 && dbHandler.haveOnlyOnePuntoPreparazione()) {
                    instance.printNonFiscalLine(String.valueOf(codes.get(0).getPreparazioneCodes().get(0).getNumerazione()), new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
                } else {
                    for (EliminaCode el : codes) {
                        for (PreparazioneCode pre : el.getPreparazioneCodes()) {
                            String line = pre.getDescrizione(modelPrinter.getMaxRowSizeLess(12)) + " : " + pre.getNumerazione();
                            instance.printNonFiscalLine(line, false, true, false, false);
                        }
                    }
                }

                if (pc.getTestoEliminaCode() != null && !pc.getTestoEliminaCode().isEmpty() && !pc.getTestoEliminaCode().equalsIgnoreCase("null")) {
                    instance.printNonFiscalEmptyLine();
                    for (String str : pc.getTestoEliminaCode().split("\\n")) {
                        instance.printNonFiscalLine(Utils.fixStringSf20(str), NO_PARAMS_CENTER);
                    }
                }
                instance.printNonFiscalEmptyLine();
            }
            instance.printNonFiscalEmptyLine();
            instance.writeCommand("m/");
            instance.stopQueing();
            instance.getStatusQueing();
            data = new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException ex) {
            data = ex.getAxonMicrelecReplyPacketData();
        } catch (Exception ex) {
            data = new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            instance.disconnect();
        }
        return data;
    }

    /**
     * Method to print preconto.
     *
     * @param item the ItemPrecontoStampa object
     * @return the AxonMicrelecReplyPacketData object
     */
    public AxonMicrelecReplyPacketData stampaPreconto(ItemPrecontoStampa item) {
        /* create a data packet for action response */
        final AxonMicrelecReplyPacketData data;
        // Prints a pre-bill for a table, takeaway or counter sale as one queued batch. It holds
        // the type 3 header, table or delivery data, optional ticket and account, operator, rows,
        // tips and deposits, cover, service, total, per-person share, footer, queue numbers, an
        // optional barcode and the identification line. Returns 0, the protocol packet, -55003 for
        // other errors, or -550021 when nothing printable was sold.
        try {
            /* Check that at least one sold product is not excluded */
            final List<Long> idProdottos = item.getVenbanRows().toValueList().stream().filter(RigaVenditaAbstract::isRowVendita).mapToLong(RigaVenditaAbstract::getIdProdotto).distinct().boxed().collect(Collectors.toList());
            if (!dbHandler.contaisNotEsclusi(new ArrayList<>(idProdottos), 1)) {
                return new AxonMicrelecReplyPacketData(-550021, "");
            }
            instanceAxon();
            instance.checkPrinterStatus();
            /* Start queuing the packets */
            instance.startQueuing();
            /* print header */
            stampaIntestazione(3, true);
            /* definition Table */
            if (item.getTavolo() != null && item.getSala() != null) {
                // Table details print only when both table and room are given. Id 0 for both means
                // a counter sale and prints the banco label.
                instance.printNonFiscalBreakLine();
                if (item.getTavolo().getId() == 0 && item.getSala().getId() == 0) {
                    /* If no table and no room, print BANCO */
                    instance.printNonFiscalLine(mContext.getString(R.string.banco), NO_PARAMS);
                } else {
                    // A room id of 0 with an Asporto table means takeaway. It prints number,
                    // customer, delivery type and time, then phone, address, rider, payment,
                    // change and notes as far as they are present.
                    if (item.getSala().getId() == 0 && item.getTavolo() instanceof Asporto) {
                        /* If takeaway, print the delivery data */
                        instance.printNonFiscalLine("  " + mContext.getString(R.string.prDatiAsporto) + ((Asporto) item.getTavolo()).getNumero(), BOLD_PARAMS);
                        instance.printNonFiscalLine("- " + mContext.getString(R.string.customerUpper), BOLD_PARAMS);
                        instance.printNonFiscalLine("  " + item.getTavolo().getDescrizionePrint(), NO_PARAMS);
                        instance.printNonFiscalLine("- " + mContext.getString(R.string.typeConsegnaUpper), BOLD_PARAMS);
                        instance.printNonFiscalLine("  " + ((Asporto) item.getTavolo()).getTipoDesc(mContext), NO_PARAMS);
                        instance.printNonFiscalLine("- " + mContext.getString(R.string.prDataDelivery), BOLD_PARAMS);
                        instance.printNonFiscalLine("  " + ((Asporto) item.getTavolo()).getDataOraConsegnaCurrent(mContext).replace("/", "-"), NO_PARAMS);
                        // The phone comes from the takeaway's customer record and is skipped when
                        // that customer is missing or has no phone.
                        final Cliente cliente = dbHandler.getClienteById(((Asporto) item.getTavolo()).getIdClienteAsporto());
                        if (cliente != null && !cliente.getPhone().isEmpty()) {
                            instance.printNonFiscalLine("- " + mContext.getString(R.string.phone), BOLD_PARAMS);
                            instance.printNonFiscalLine("  " + cliente.getPhone(), NO_PARAMS);
                        }
                        if (!((Asporto) item.getTavolo()).getIndirizzo().isEmpty()) {
                            instance.printNonFiscalLine("- " + mContext.getString(R.string.adress), BOLD_PARAMS);
                            instance.printNonFiscalMultiLine(((Asporto) item.getTavolo()).getIndirizzo(), NO_PARAMS);
                        }
                        // Rider, payment type and change given are printed only for home delivery
                        // (DOMICILIO), and change only when it is greater than zero.
                        if (((Asporto) item.getTavolo()).getTipo().ordinal() == Asporto.Tipo.DOMICILIO.ordinal()) {
                            if (!((Asporto) item.getTavolo()).getDescRider().isEmpty()) {
                                instance.printNonFiscalLine("- " + mContext.getString(R.string.rider), BOLD_PARAMS);
                                instance.printNonFiscalLine("  " + ((Asporto) item.getTavolo()).getDescRider(), NO_PARAMS);
                            }
                            instance.printNonFiscalLine("- " + mContext.getString(R.string.payment), BOLD_PARAMS);
                            instance.printNonFiscalLine("  " + ((Asporto) item.getTavolo()).getTipoPagamentoPrint(mContext), NO_PARAMS);
                            if (((Asporto) item.getTavolo()).getRestoCosegnato() > 0) {
                                instance.printNonFiscalLine("- " + mContext.getString(R.string.restoConsegnato), BOLD_PARAMS);
                                instance.printNonFiscalLine("  " + Utils.decimalFormat(((Asporto) item.getTavolo()).getRestoCosegnato()), NO_PARAMS);
                            }
                        }
                        if (!((Asporto) item.getTavolo()).getNote().isEmpty()) {
                            instance.printNonFiscalLine("- Note", BOLD_PARAMS);
                            instance.printNonFiscalMultiLine(((Asporto) item.getTavolo()).getNote(), BOLD_PARAMS);
                        }
                    } else {
                        /* print table, room and, with more than one account, the account */
                        instance.printNonFiscalLine(mContext.getString(R.string.table) + " : " + item.getTavolo().getDescrizionePrint(), NO_PARAMS);

                        instance.printNonFiscalLine(mContext.getString(R.string.sala) + " : " + item.getSala().getDescrizione(), NO_PARAMS);

                        // The account line appears only when the table has more than one account.
                        if (item.getTavolo().getnConto() > 1) {
                            instance.printNonFiscalLine(mContext.getString(R.string.cc) + " : " + item.getDescConto(), NO_PARAMS);
                        }
                    }
                }
                instance.printNonFiscalBreakLine();
            }
            // The ticket number is printed only when it is non-zero, the till enables it and no
            // queue codes are attached, since queue codes print their own numbers further down.
            if (item.getNumeroTicket() != 0 && pc.getStampaNumeroTicket() && (item.getEliminaCodes() == null || item.getEliminaCodes().isEmpty())) {
                instance.printNonFiscalEmptyLine();
                instance.printNonFiscalLine("TICKET NUMERO : " + item.getNumeroTicket(), D_HEIGHT_PARAMS);
                instance.printNonFiscalEmptyLine();
            }
            if (item.havePrintConto()) {
                instance.printNonFiscalLine(mContext.getResources().getString(R.string.p_03) + Utils.substring(dbHandler.getContoById(item.getnConto()).getDescrizione(), 30), D_HEIGHT_PARAMS);
            }
            instance.printNonFiscalLine("Operatore : " + item.getOperatore().getNominativo(), D_HEIGHT_PARAMS);
            instance.printNonFiscalBreakLine();
            /* Declare variables for sums */
            double tot = 0;
            // tot gathers only printed rows, plus tips, deposits and computed service. totRighe
            // also includes type C and excluded rows and is the base for automatic service and the
            // barcode. Cover and service are collected here and printed as separate lines.
            double coperto = 0;
            double servizio = 0;
            int nCoperti = 0;
            double totRighe = 0;
            /* Iterate the rows, printing only the ones not excluded */
            for (TreeNode node : item.getVenbanRows().toTreeList()) {
                final RigaVenditaAbstract riga = (RigaVenditaAbstract) node.getValue();
                if (riga.getTipo().equalsIgnoreCase("PVP")) {
                    continue;
                }
                final long idProdotto = MobiposController.getIdProductByRowOnList(node);
                // Type C rows and products excluded for flag 1 are neither printed nor added to
                // tot, but they still reach totRighe below.
                if (!riga.getTipo().equalsIgnoreCase("C") && !dbHandler.getEscludiByProductId(idProdotto, 1)) {
                    // Cover rows (O) add their quantity to the cover count and their amount to
                    // coperto instead of printing a line. Service rows (SRV) add to servizio.
                    if (riga.getTipo().equalsIgnoreCase("O")) {
                        nCoperti += riga.getQty();
                        coperto += riga.getTotale();
                    } else if (riga.getTipo().equalsIgnoreCase("SRV")) {
                        servizio += riga.getTotale();
                    } else if (riga.getTipo().equalsIgnoreCase("SC") || riga.getTipo().equalsIgnoreCase("SCF") || riga.getTipo().equalsIgnoreCase("SCC")) {
                        // Discounts (SC, SCF, SCC) print description and total. MR rows print with
                        // a '* ' prefix and two fewer description characters.
                        instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), riga.getDescrizioneProdottoEcr(modelPrinter.getMaxRowSizeLess(14)), Utils.decimalFormat(riga.getTotale())), NO_PARAMS);
                    } else if (riga.getTipo().equalsIgnoreCase("MR")) {
                        instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "* " + riga.getDescrizioneProdottoEcr(modelPrinter.getMaxRowSizeLess(16)), Utils.decimalFormat(riga.getTotale())), NO_PARAMS);
                    } else {
                        /* row products */
                        final Prodotto prodotto = dbHandler.getProductById(idProdotto, pv.getCountryId(), riga.getIdListino());
                        // A product sold by weight prints its description, a tare and net line in
                        // kg with three decimals, then quantity x price with the amount. The tare
                        // part appears only when the tare is positive.
                        if (prodotto != null && prodotto.getaPeso()) {
                            instance.printNonFiscalLine(riga.getDescrizioneProdottoEcr(), NO_PARAMS);
                            instance.printNonFiscalLine((riga.getTara() > 0 ? "Tara " + Utils.threeDecimalFormat(riga.getTara()) + " kg " : "") + "Netto " + Utils.threeDecimalFormat(riga.getQty()) + " kg", NO_PARAMS);
                            // When the row is discounted, the weight line shows the undiscounted
                            // amount, prezzo * qty rounded to 2 decimals, and the discount follows
                            // on its own line. Otherwise it shows the row total.
                            if (riga.getPrezzo() != riga.getPrezzoScontato()) {
                                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), riga.getQtyToPrint() + " kg x " + Utils.decimalFormat(riga.getPrezzo()), Utils.decimalFormat(Precision.round(riga.getPrezzo() * riga.getQty(), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                            } else {
                                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), riga.getQtyToPrint() + " kg x " + Utils.decimalFormat(riga.getPrezzo()), Utils.decimalFormat(riga.getTotale())), NO_PARAMS);
                            }
                        } else {
                            // A quantity of exactly 1.00 prints one line with the unit price. Any
                            // other quantity prints 'qty x price' and then the description with
                            // qty * price rounded half-up to 2 decimals, e.g. 3 x 2.50 gives 7.50.
                            if (riga.getQty() == 1.00) {
                                /* if quantity equal 1 print only description + price */
                                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), riga.getDescrizioneProdottoEcr(modelPrinter.getMaxRowSizeLess(14)), Utils.decimalFormat(riga.getPrezzo())), NO_PARAMS);
                            } else {
                                /* print quantity and price then print description + price * quantity on next row */
                                instance.printNonFiscalLine(riga.getQtyToPrint() + " x " + Utils.decimalFormat(riga.getPrezzo()), NO_PARAMS);
                                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), riga.getDescrizioneProdottoEcr(modelPrinter.getMaxRowSizeLess(14)), Utils.decimalFormat(Precision.round(riga.getQty() * riga.getPrezzo(), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                            }
                        }
                        // The discount line shows SCONTO with the row's discount percent and minus
                        // qty * (prezzo - prezzoScontato). Example: 2 x (10.00 - 8.00) prints
                        // -4.00.
                        if (riga.getPrezzo() != riga.getPrezzoScontato()) {
                            instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "SCONTO " + Utils.decimalFormat(riga.getSconto()) + " %", "-" + Utils.decimalFormat(Precision.round((Utils.substract(riga.getPrezzo(), riga.getPrezzoScontato()) * riga.getQty()), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                        }
                    }
                    /* total of the printed rows */
                    tot += riga.getTotale();
                }
                /* total of all rows */
                totRighe += riga.getTotale();
            }
            // Tips and deposits are read only for a saved, completed sale, and they enter both
            // totals.
            if (item.getVenban() != null && item.getVenban().getCompleted()) {
                final List<VenbanExtraPrint> manceR = dbHandler.getExtraManceByVenbanId(item.getVenban().getId());
                for (VenbanExtraPrint m : manceR) {
                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), mContext.getString(R.string.mancia), Utils.decimalFormat(Precision.round(m.getTotale(), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                    totRighe += m.getTotale();
                    tot += m.getTotale();
                }
                final List<VenbanExtraPrint> accontoR = dbHandler.getExtraAccontoByVenbanId(item.getVenban().getId());
                for (VenbanExtraPrint a : accontoR) {
                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), mContext.getString(R.string.acconto), Utils.decimalFormat(a.getTotale())), NO_PARAMS);
                    totRighe += a.getTotale();
                    tot += a.getTotale();
                }
            }
            /* print scontrino coperto */
            if (coperto != 0) {
                // Cover prints as one summed line: 4 covers at 2.00 print COPERTO 8.00 and,
                // further down, Num. Coperti: 4.
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "COPERTO", Utils.decimalFormat(coperto)), NO_PARAMS);
            }
            // Service is computed only when no SRV row supplied it and the room charges service
            // automatically: round(percent * totRighe / 100, 2). Example: 10 % of 45.50 gives
            // 4.55, which is added to tot.
            if (servizio == 0 && item.getSala() != null && item.getSala().isServizioAutomatico()){
                servizio = Precision.round((item.getSala().getServizioPerc() * totRighe) / 100, 2, BigDecimal.ROUND_HALF_UP);
                tot += servizio;
            }
            if (servizio != 0) {
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "SERVIZIO", Utils.decimalFormat(servizio)), NO_PARAMS);
            }
            instance.printNonFiscalBreakLine();
            /* print Totale */
            instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL", Utils.decimalFormat(tot)), D_HEIGHT_PARAMS);
            instance.printNonFiscalEmptyLine();
            if (nCoperti != 0) {
                instance.printNonFiscalLine("Num. Coperti: " + nCoperti, NO_PARAMS);
                instance.printNonFiscalEmptyLine();
            }
            // With split-the-bill enabled and more than one share, tot is divided evenly, so 60.00
            // over 4 prints 15.00 per person.
            if (pc.getContoRomana() && item.getNumeroContiRomana() > 1) {
                instance.printNonFiscalLine("Tot. a Persona:" + Utils.decimalFormat(tot / ((double) item.getNumeroContiRomana())) + " Euro", NO_PARAMS);
            }
            // The footer lines come from the type 3 header record, through
            // stampaPiePaginaIntestazionePreconto.
            stampaPiePaginaIntestazionePreconto();
            instance.printNonFiscalEmptyLine();
            //Stampa numero per elimina code
            if (item.getEliminaCodes() != null && !item.getEliminaCodes().isEmpty()) {
                // Queue numbers follow the same rules as printTallonCode, but inside this
                // pre-bill's batch and only when updatePreparazioneCode succeeds.
                if (EliminaCodeController.getInstace(mContext).updatePreparazioneCode(item.getEliminaCodes())) {
                    instance.printNonFiscalEmptyLine();
                    if (pc.getHeaderEliminaCode() != null && !pc.getHeaderEliminaCode().isEmpty() && !pc.getHeaderEliminaCode().equalsIgnoreCase("null")) {
                        String[] lines = pc.getHeaderEliminaCode().split("\\n");
                        for (String line : lines) {
                            instance.printNonFiscalLine(Utils.fixStringSf20(line), new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
                        }
                    }
                    if (item.getEliminaCodes().size() == 1 && item.getEliminaCodes().get(0).getPreparazioneCodes().size() == 1 && dbHandler.haveOnlyOnePuntoPreparazione()) {
                        instance.printNonFiscalLine(String.valueOf(item.getEliminaCodes().get(0).getPreparazioneCodes().get(0).getNumerazione()), new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
                    } else {
                        for (EliminaCode eliminaCode : item.getEliminaCodes()) {
                            for (PreparazioneCode preparazioneCode : eliminaCode.getPreparazioneCodes()) {
                                instance.printNonFiscalLine(preparazioneCode.getDescrizione(modelPrinter.getMaxRowSizeLess(12)) + " : " + preparazioneCode.getNumerazione(), NO_PARAMS);
                            }
                        }
                    }
                    if (pc.getTestoEliminaCode() != null && !pc.getTestoEliminaCode().isEmpty() && !pc.getTestoEliminaCode().equalsIgnoreCase("null")) {
                        instance.printNonFiscalEmptyLine();
                        final String[] linesFoot = pc.getTestoEliminaCode().split("\\n");
                        for (String lineFoot : linesFoot) {
                            instance.printNonFiscalLine(Utils.fixStringSf20(lineFoot), NO_PARAMS_CENTER);
                        }
                    }
                    instance.printNonFiscalEmptyLine();
                }
            }
            // The barcode is printed only for sales without a table (no table, or table and room
            // id 0) and only when the till's pre-bill function is 2. Its content comes from
            // generateBarcodeByPreconto with the account, row count and totRighe.
            if ((item.getTavolo() == null || (item.getTavolo().getIdSala() == 0 && item.getTavolo().getId() == 0)) && pc.getFunzionePreconto() == 2) {
                final String corrispettivi = MobiposController.generateBarcodeByPreconto(item.getnConto(), item.getVenbanRows().getSize(), totRighe);
                instance.writeCommand("[/40/0/0/99/" + corrispettivi.length() + "/" + corrispettivi + "/");
                instance.printNonFiscalEmptyLine();
            }
            // The identification line carries the pre-bill's own operator.
            stampaFilialeTermCassiere(ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), item.getOperatore().getId());
            instance.writeCommand("m/");
            /* Stop Queue */
            instance.stopQueing();
            /* Read queue status */
            instance.getStatusQueing();
            data = new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException apce) {
            // Returning from the catch still runs the finally disconnect.
            return apce.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            return new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            instance.disconnect();
        }
        return data;
    }

    /**
     * Method to check if the printer is G100.
     *
     * @return true if it is or false otherwise
     */
    public boolean checkIsG100() {
        // Tells whether the printer reports itself as G100, using the same status recovery as
        // getInfoPrinter. Returns false when the check fails; the connection is closed in the
        // catch, while on success it is left open.
        instanceAxon();
        try {
            try {
                instance.checkPrinterStatus();
            } catch (AxonMicrelecProtocolException e) {
                if (e.getAxonMicrelecReplyPacketData().getStatus() == 20 || e.getAxonMicrelecReplyPacketData().getStatus() == 21 || e.getAxonMicrelecReplyPacketData().getStatus() == 94) {
                    instance.writeCommand("+/");
                    instance.checkPrinterStatus();
                }
            }
            return instance.getIsG100();
        } catch (Exception e) {
            e.printStackTrace();
            instance.disconnect();
        }
        return false;
    }

    /**
     * Prints a POS receipt text nCopie times on the current connection, each copy as its own batch
     * closed with m/. The text is split first on triple newlines and then on newlines, so each
     * line is printed centred, with '/' turned into '-'. An nCopie of 0 or less prints nothing.
     */
    public void stampaRicevutaPos(int nCopie, String ricevutaPos) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        for (int i = 0; i < nCopie; i++) {
            instance.startQueuing();

            String[] text = ricevutaPos.split("\\n\\n\\n");

            for (String s : text) {
                String[] lines = s.split("\\n");
                for (String line : lines) {
                    line = Utils.fixStringSf20(line.replace("/", "-"));
                    instance.printNonFiscalLine(line, NO_PARAMS_CENTER);
                }
            }

            instance.writeCommand("m/");

            instance.stopQueing();
            instance.getStatusQueing();
        }
    }

    public void stampaPiePaginaScontrinoFiscale(Intestazione intestazione) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        if (intestazione.getPie1() != null && !StringUtils.isEmpty(intestazione.getPie1().getPie())) {
            switch (intestazione.getPie1().getBehaviour()) {
                case 1:
                    instance.writeCommand("[/40/0/0/99/" + intestazione.getPie1().getPie().replace("/", "~").length() + "/" + intestazione.getPie1().getPie().replace("/", "~") + "/");
                    instance.printNonFiscalEmptyLine();
                    break;
                case 2:
                    instance.writeCommand("[/60/2/2/73/" + intestazione.getPie1().getPie().length() + "/" + intestazione.getPie1().getPie() + "/");
                    instance.printNonFiscalEmptyLine();
                    break;
                default:
                    instance.printNonFiscalLine(intestazione.getPie1().getPie().trim(), NO_PARAMS_CENTER);
                    break;
            }
        }

        if (intestazione.getPie2() != null && !StringUtils.isEmpty(intestazione.getPie2().getPie()))
            instance.printNonFiscalLine(intestazione.getPie2().getPie().trim(), NO_PARAMS_CENTER);

        if (intestazione.getPie3() != null && !StringUtils.isEmpty(intestazione.getPie3().getPie()))
            instance.printNonFiscalLine(intestazione.getPie3().getPie().trim(), NO_PARAMS_CENTER);

        if (intestazione.getPie4() != null && !StringUtils.isEmpty(intestazione.getPie4().getPie()))
            instance.printNonFiscalLine(intestazione.getPie4().getPie(), NO_PARAMS_CENTER);

        if (intestazione.getPie5() != null && !StringUtils.isEmpty(intestazione.getPie5().getPie()))
            instance.printNonFiscalLine(intestazione.getPie5().getPie(), NO_PARAMS_CENTER);
    }

    /**
     * Prints the waste movements of a period in one batch. It holds the type 3 header with its
     * rows, a title with the single date or the from/to range, each movement's body and the
     * identification line. Returns 0, the protocol packet, or -55003, which also covers an
     * unparsable filter date.
     */
    public AxonMicrelecReplyPacketData PrintReportScartiInPeriod(ArrayList<Scarto> movimenti, Cassiere cassiere, FilterItemMovimentiScarto filter) {
        AxonMicrelecReplyPacketData result;
        try {
            instanceAxon();
            instance.checkPrinterStatus();

            instance.startQueuing();

            stampaIntestazione(3, true);

            // When the from and to strings are equal, ignoring case, one date is printed;
            // otherwise a title and a DAL ... AL ... line.
            if (filter.getDal().equalsIgnoreCase(filter.getAl()))
                instance.printNonFiscalLine("MOVIMENTI DI SCARTO DEL " + format.format(parseFormat.parse(filter.getDal())), new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
            else {
                instance.printNonFiscalLine("MOVIMENTI DI SCARTO", new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
                instance.printNonFiscalMultiLine("DAL " + format.format(parseFormat.parse(filter.getDal())) + " AL " + format.format(parseFormat.parse(filter.getAl())), new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
            }

            instance.printNonFiscalEmptyLine();

            instance.increaseRetryParametersIfBusy(movimenti.size());

            for (Scarto m : movimenti) {
                stampaCorpoMovimentoScarto(m);
            }

            instance.printNonFiscalEmptyLine();

            // Here the ids come from the store and till objects, whereas invoice and pre-bill
            // printouts use the activation object's ids.
            stampaFilialeTermCassiere(pv.getId(), pc.getId(), cassiere.getId());

            instance.printNonFiscalEmptyLine();

            instance.writeCommand("m/");

            instance.stopQueing();
            instance.getStatusQueing();

            result = new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException e) {
            result = e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            result = new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            instance.disconnect();
        }
        return result;
    }

    /**
     * Lists takeaway deliveries grouped by rider for the filter's delivery period. For each rider
     * it prints every order's number, description, payment type, cash received, change and total,
     * then the rider's sums. Returns 0, the protocol packet, or -55003.
     */
    public AxonMicrelecReplyPacketData printAsportoForRider(ArrayList<Asporto> movimenti, Cassiere cassiere, FilterAsporto filter) {
        try {
            instanceAxon();
            instance.checkPrinterStatus();

            instance.startQueuing();

            instance.printNonFiscalMultiLine("Elenco consegna a domicilio per rider", new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));

            if (filter.getConsegnatoDa().equalsIgnoreCase(filter.getConsegnatoA()))
                instance.printNonFiscalLine(" DEL " + format.format(parseFormat.parse(filter.getConsegnatoDa())), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
            else
                instance.printNonFiscalLine("DAL " + format.format(parseFormat.parse(filter.getConsegnatoDa())) + " AL " + format.format(parseFormat.parse(filter.getConsegnatoA())), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));

            instance.printNonFiscalEmptyLine();

            instance.increaseRetryParametersIfBusy(movimenti.size());

            // Riders are collected in first-appearance order with distinct. Each group is then
            // filled by a case-insensitive match on the rider description.
            ArrayList<String> riders = movimenti
                    .stream()
                    .map(Asporto::getDescRider)
                    .distinct()
                    .collect(Collectors.toCollection(ArrayList::new));

            instance.printNonFiscalBreakLine();

            String format;
            // Four columns: 3+14+15+16 = 48 on 80 mm and 3+9+10+10 = 32 otherwise. This local is
            // declared after the date lines, which therefore still use the date field.
            if (modelPrinter.is80mm()) format = "%-3s%14s%15s%16s";
            else
                format = "%-3s%9s%10s%10s";

            instance.printNonFiscalLine("NUMERO    DESCRIZIONE", BOLD_PARAMS);
            instance.printNonFiscalLine(String.format(format, "", "CONTANTI", "RESTO", "TOTAL"), BOLD_PARAMS);

            for (String rider : riders) {
                ArrayList<Asporto> filtered = movimenti
                        .stream()
                        .filter(obj -> obj.getDescRider().equalsIgnoreCase(rider))
                        .collect(Collectors.toCollection(ArrayList::new));

                instance.printNonFiscalBreakLine();
                instance.printNonFiscalLine("RIDER : " + rider, BOLD_PARAMS);
                instance.printNonFiscalBreakLine();

                double totalePagatoCon = 0, totaleResto = 0, totale = 0;

                for (Asporto a : filtered) {
                    totalePagatoCon += a.getPagatoCon();
                    totaleResto += a.getRestoCosegnato();
                    totale += a.getTotale();
                    instance.printNonFiscalLine(String.format("#%-8s %s", a.getNumero(), a.getDescrizionePrint()), NO_PARAMS);
                    // For POS payments the cash and change columns are left blank, but the rider's
                    // sums still add getPagatoCon and getRestoCosegnato for those orders.
                    instance.printNonFiscalLine(String.format(format, a.getTipoPagamentoPrint(),
                            a.getTipoPagamento().equals(Asporto.TipoPagamento.POS) ? "" : Utils.decimalFormat(a.getPagatoCon()),
                            a.getTipoPagamento().equals(Asporto.TipoPagamento.POS) ? "" : Utils.decimalFormat(a.getRestoCosegnato()),
                            Utils.decimalFormat(a.getTotale())), NO_PARAMS);
                }

                instance.printNonFiscalBreakLine();

                instance.printNonFiscalLine(String.format(format, "", Utils.decimalFormat(totalePagatoCon), Utils.decimalFormat(totaleResto), Utils.decimalFormat(totale)), NO_PARAMS);
            }

            instance.printNonFiscalBreakLine();

            instance.printNonFiscalEmptyLine();

            stampaFilialeTermCassiere(pv.getId(), pc.getId(), cassiere.getId());

            instance.printNonFiscalEmptyLine();

            instance.writeCommand("m/");

            instance.stopQueing();
            instance.getStatusQueing();

            return new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException e) {
            return e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            return new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            instance.disconnect();
        }
    }

    /**
     * Writes one waste movement into an open batch: reason, id when non-zero, date and time,
     * cashier, store and till, the product rows and a summary per unit of measure. A date that
     * does not match the international date-time pattern throws ParseException to the caller.
     */
    private void stampaCorpoMovimentoScarto(Scarto scarto) throws AxonMicrelecProtocolException, IOException, InterruptedException, ParseException {
        if (scarto.getScartoCausale() != null)
            instance.printNonFiscalLine("Causale : " + scarto.getScartoCausale().getDescrizione(), NO_PARAMS);

        if (scarto.getId() != 0)
            instance.printNonFiscalLine("Numero Movimento : " + scarto.getId(), NO_PARAMS);

        instance.printNonFiscalLine("Data Movimento : " + formatHour.format(parseFormatHour.parse(scarto.getData())), NO_PARAMS);
        instance.printNonFiscalLine("Cassiere : " + scarto.getNominativoCassiere(), NO_PARAMS);
        instance.printNonFiscalLine("Punto Vendita : " + pv.getDescrizione(), NO_PARAMS);
        instance.printNonFiscalLine("Punto Cassa : " + pc.getDescrizione(), NO_PARAMS);

        instance.printNonFiscalEmptyLine();

        instance.printNonFiscalBreakLine();

        String formatString;
        // Product columns fill 28+4+7+9 = 48 on 80 mm and 16+3+6+7 = 32 otherwise. padding cuts
        // the description to the first column.
        if (modelPrinter.is80mm())
            formatString = "%-28s%-4s%7s%9s";
        else
            formatString = "%-16s%-3s%6s%7s";

        int padding = (modelPrinter.is80mm() ? 28 : 16);

        instance.printNonFiscalLine(String.format(formatString, "PRODOTTO", "UM", "Q.TA'", "TOTAL"), NO_PARAMS);
        instance.printNonFiscalBreakLine();

        Map<String, ItemResocontoUm> resocontoUmMap = new HashMap<>();

        for (ScartoRiga p : scarto.getRigheScarto()) {
            instance.printNonFiscalLine(String.format(formatString, p.getDescrizioneProdotto(padding), p.getUom(), Utils.threeDecimalFormat(Precision.round(p.getQty(), 3, 4)), Utils.decimalFormat(p.getTotale())), NO_PARAMS);

            // Quantity and total are summed per unit of measure by replacing the map entry.
            // Example: two KG rows of 1.5 and 0.25, with totals 3.00 and 0.50, give KG 1.750 and
            // 3.50. Units print in HashMap order.
            if (resocontoUmMap.containsKey(p.getUom())) {
                double quantita = resocontoUmMap.get(p.getUom()).getQty() + p.getQty();
                double totale = resocontoUmMap.get(p.getUom()).getTotale() + p.getTotale();
                resocontoUmMap.put(p.getUom(), new ItemResocontoUm(quantita, totale));
            } else
                resocontoUmMap.put(p.getUom(), new ItemResocontoUm(p.getQty(), p.getTotale()));
        }

        instance.printNonFiscalEmptyLine();
        instance.printNonFiscalBreakLine();

        if (modelPrinter.is80mm())
            formatString = "%-24s%10s%14s";
        else
            formatString = "%-16s%8s%8s";

        instance.printNonFiscalLine(String.format(formatString, "UNITA' MISURA", "Q.TA'", "TOTAL"), NO_PARAMS);
        instance.printNonFiscalBreakLine();

        for (Map.Entry<String, ItemResocontoUm> r : resocontoUmMap.entrySet())
            instance.printNonFiscalLine(String.format(formatString, r.getKey(), Utils.threeDecimalFormat(
                    Precision.round(r.getValue().getQty(), 3, 4)), Utils.decimalFormat(
                    Precision.round(r.getValue().getTotale(), 2, 4))), NO_PARAMS);

        instance.printNonFiscalBreakLine();
    }

    /**
     * Prints a stock movement in one batch. It holds the registration date, optional document
     * date, series-number and type, notes, operator, reason, store and till, then the products in
     * one of two layouts chosen by isHaveProductMoney. Returns 0, the protocol packet, or -55003,
     * which includes unparsable dates and a null reason.
     */
    public AxonMicrelecReplyPacketData printMovimentoMagazzino(MovimentoMagazzino magazzino, Cassiere cassiere) {
        AxonMicrelecReplyPacketData result;

        try {
            instanceAxon();
            instance.checkPrinterStatus();
            instance.startQueuing();
            instance.printNonFiscalLine("Movimento Magazzino", new WritePrinterParams(true, true, WritePrinterParams.Alignment.CENTER));
            instance.printNonFiscalEmptyLine();
            instance.printNonFiscalBreakLine();
            instance.printNonFiscalLine("Movimento registrato : " + format.format(parseFormat.parse(magazzino.getDataRegistrazione())), NO_PARAMS);

            if (!magazzino.getDataDocumento().isEmpty())
                instance.printNonFiscalLine("Movimento del  : " + format.format(parseFormat.parse(magazzino.getDataDocumento())), NO_PARAMS);

            // Series and number print only when the series is non-empty and the number is
            // positive.
            if (!magazzino.getSerieDocumento().isEmpty() && magazzino.getNumeroDocumento() > 0)
                instance.printNonFiscalLine("Serie-Numero : " + magazzino.getSerieDocumento() + "-" + magazzino.getNumeroDocumento(), NO_PARAMS);

            // A positive document type is used directly as an index into tipoDocumentoMagazzino,
            // so the array must cover every type in use.
            if (magazzino.getTipoDocumento() > 0) {
                String[] tipi = mContext.getResources().getStringArray(R.array.tipoDocumentoMagazzino);
                instance.printNonFiscalLine("Tipo documento : " + tipi[magazzino.getTipoDocumento()], NO_PARAMS);
            }

            instance.printNonFiscalBreakLine();

            if (magazzino.getNote() != null && !magazzino.getNote().isEmpty()) {
                instance.printNonFiscalLine("Note documento", new WritePrinterParams(WritePrinterParams.Alignment.CENTER));
                instance.printNonFiscalMultiLine(magazzino.getNote(), new WritePrinterParams());
            }

            instance.printNonFiscalLine("Operatore : " + magazzino.getEuser(), NO_PARAMS);
            instance.printNonFiscalLine("Causale : " + magazzino.getCausaleMagazzino().getDescrizione(), NO_PARAMS);
            instance.printNonFiscalLine("Punto Vendita : " + pv.getDescrizione(), NO_PARAMS);
            instance.printNonFiscalLine("Punto Cassa : " + pc.getDescrizione(), NO_PARAMS);

            instance.printNonFiscalBreakLine();

            String headerFormat, contentFormat;
            int codicePaddingLenght, descrizionePadding, umPadding;
            // With prices, each product takes two lines: code, description and unit, then
            // quantity, unit price and total. Without prices, one line holds code, description,
            // unit and quantity. On 80 mm paper the one-line layout cuts code and description one
            // character shorter than their columns.
            if (magazzino.isHaveProductMoney()) {
                if (modelPrinter.is80mm())
                    headerFormat = "%-16s%-26s%5s";
                else
                    headerFormat = "%-12s%-16s%4s";

                if (modelPrinter.is80mm())
                    contentFormat = "%10s%19s%17s";
                else
                    contentFormat = "%8s%12s%12s";

                codicePaddingLenght = (modelPrinter.is80mm() ? 16 : 12);
                descrizionePadding = (modelPrinter.is80mm() ? 26 : 16);
                umPadding = (modelPrinter.is80mm() ? 5 : 4);
                instance.printNonFiscalLine(String.format(headerFormat, "Codice", "Descrizione", "UM"), BOLD_PARAMS);
                instance.printNonFiscalLine(String.format(contentFormat, "Qta", "Prz.Unitario", "Total"), BOLD_PARAMS);
            } else {
                if (modelPrinter.is80mm()) headerFormat = contentFormat = "%-12s%-24s%-4s%8s";
                else headerFormat = contentFormat = "%-8s%14s%3s%7s";

                instance.printNonFiscalLine(String.format(headerFormat, "Codice", "Descrizione", "UM", "Qta"), BOLD_PARAMS);
                codicePaddingLenght = (modelPrinter.is80mm() ? 11 : 8);
                descrizionePadding = (modelPrinter.is80mm() ? 23 : 14);
                umPadding = (modelPrinter.is80mm() ? 4 : 3);
            }

            instance.printNonFiscalBreakLine();

            for (ProdottoMovimentoMagazzino item : magazzino.getProdotti()) {
                if (magazzino.isHaveProductMoney()) {
                    instance.printNonFiscalLine(String.format(headerFormat, item.getCodice(codicePaddingLenght), item.getDescrizione(descrizionePadding), item.getUom(umPadding)), BOLD_PARAMS);
                    instance.printNonFiscalLine(String.format(contentFormat, Utils.threeDecimalFormat(item.getQta()), Utils.decimalFormat(item.getPrezzo()), Utils.decimalFormat(item.getTotale())), BOLD_PARAMS);
                } else
                    instance.printNonFiscalLine(String.format(headerFormat, item.getCodice(codicePaddingLenght), item.getDescrizione(descrizionePadding), item.getUom(umPadding), Utils.threeDecimalFormat(item.getQta())), BOLD_PARAMS);
            }

            instance.printNonFiscalEmptyLine();
            instance.printNonFiscalBreakLine();

            stampaFilialeTermCassiere(pv.getId(), pc.getId(), cassiere.getId());

            instance.printNonFiscalEmptyLine();
            instance.writeCommand("m/");
            instance.stopQueing();
            instance.getStatusQueing();
            result = new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException ape) {
            result = ape.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            result = new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            instance.disconnect();
        }

        return result;
    }

    /**
     * Prints a single waste movement: the type 3 header without its rows, a title, the shared body
     * from stampaCorpoMovimentoScarto and the identification line. Returns 0, the protocol packet,
     * or -55003.
     */
    public AxonMicrelecReplyPacketData PrintReportScarto(Scarto scarto, Cassiere cassiere) {
        AxonMicrelecReplyPacketData result;
        try {
            instanceAxon();
            instance.checkPrinterStatus();

            instance.startQueuing();

            stampaIntestazione(3, false);

            instance.printNonFiscalLine("MOVIMENTO DI SCARTO", new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));

            instance.printNonFiscalEmptyLine();

            stampaCorpoMovimentoScarto(scarto);

            instance.printNonFiscalEmptyLine();

            stampaFilialeTermCassiere(pv.getId(), pc.getId(), cassiere.getId());

            instance.printNonFiscalEmptyLine();

            instance.writeCommand("m/");

            instance.stopQueing();
            instance.getStatusQueing();

            result = new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException e) {
            result = e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            result = new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            instance.disconnect();
        }
        return result;
    }

    /**
     * Prints the POS closing results, one batch per result. An OK result prints its receipt line
     * by line with '/' turned into '-'; any other result prints an error line. A failure stops the
     * loop, so later results are not printed.
     */
    public AxonMicrelecReplyPacketData PrintChiusuraPos(ArrayList<ChiusuraPOSResult> listRes) {
        AxonMicrelecReplyPacketData ret;
        try {
            instanceAxon();
            instance.checkPrinterStatus();

            for (ChiusuraPOSResult result : listRes) {
                instance.startQueuing();
                //PRINT HEADER, BODY AND FOOTER
                if (result.getResultOfTransaction().equalsIgnoreCase("OK")) {

                    String[] linesRis = result.getReceipt().split("\\n\\n\\n");

                    for (String lineRis : linesRis) {
                        String[] lines = lineRis.split("\\n");
                        for (String line : lines) {
                            line = Utils.fixStringSf20(line.replace("/", "-"));
                            instance.printNonFiscalLine(line, NO_PARAMS_CENTER);
                        }
                    }
                } else {
                    instance.printNonFiscalLine("Errore nella risposta del pos !", NO_PARAMS_CENTER);
                }
                instance.printNonFiscalEmptyLine(2);
                instance.writeCommand("m/");
                instance.stopQueing();
                instance.getStatusQueing();
            }

            ret = new AxonMicrelecReplyPacketData(0, "");

        } catch (AxonMicrelecProtocolException e) {
            ret = e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            ret = new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            instance.disconnect();
        }
        return ret;
    }

    /**
     * Shows two text lines on the customer display with the 7/0/1/ and 7/0/2/ commands, with no
     * status check or queue. The connection is closed only in the catch branches, and non-protocol
     * errors are logged and return -55003.
     */
    public AxonMicrelecReplyPacketData writeOnDisplay(ItemMonitorFiscale item) {
        instanceAxon();
        AxonMicrelecReplyPacketData ret;

        try {
            instance.writeCommand("7/0/1/" + Utils.fixStringSf20(item.getLineOne()) + "/");
            instance.writeCommand("7/0/2/" + Utils.fixStringSf20(item.getLineTwo()) + "/");
            ret = new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException e) {
            instance.disconnect();
            ret = e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            instance.disconnect();
            ret = new AxonMicrelecReplyPacketData(-55003, null);
            MainLogger.getInstance(mContext).writeLog("ERROR - OPERAZIONI CASSA - AXON HYDRA - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
        }
        return ret;
    }

    /**
     * Prints a credit-transfer slip between two cards directly, without startQueuing. The amount
     * shown is the source card's getSaldoInConto, and the title reads GIFT CARD when the
     * destination is a GiftCard. Returns 0, the protocol packet, or -55003.
     */
    public AxonMicrelecReplyPacketData stampaTraferimentoCard(PayedCardBasic cardCredito, PayedCardBasic cardDestinazione, Cassiere cassiere) {
        AxonMicrelecReplyPacketData ret;
        try {
            instanceAxon();
            instance.checkPrinterStatus();
            instance.printNonFiscalLine(
                    "TRASFERIMENTO CREDITO  " + (cardDestinazione instanceof GiftCard ? "GIFT CARD" : "PREPAGATA"),
                    new WritePrinterParams(true, true, Alignment.CENTER));

            instance.printNonFiscalEmptyLine();
            instance.printNonFiscalLine("IMPORTO TRASFERITO EURO : ", NO_PARAMS);
            instance.printNonFiscalLine(Utils.decimalFormat(cardCredito.getSaldoInConto()), NO_PARAMS);

            instance.printNonFiscalLine("DALLA CARD: ", NO_PARAMS);
            instance.printNonFiscalLine(cardCredito.getNumCard(), NO_PARAMS);
            instance.printNonFiscalLine(cardCredito.getNome() + " " + cardCredito.getCognome(), NO_PARAMS);

            instance.printNonFiscalEmptyLine();

            instance.printNonFiscalLine("ALLA CARD: ", NO_PARAMS);
            instance.printNonFiscalLine(cardDestinazione.getNumCard(), NO_PARAMS);
            instance.printNonFiscalLine(cardDestinazione.getNome() + " " + cardDestinazione.getCognome(), NO_PARAMS);

            instance.printNonFiscalEmptyLine(2);
            instance.printNonFiscalLine("Operatore", NO_PARAMS);
            // The cashier id is padded to 8 digits with zeros, so 345 prints as 00000345.
            instance.printNonFiscalLine(String.format("%8s", cassiere.getId()).replace(' ', '0'), NO_PARAMS);

            instance.printNonFiscalEmptyLine();

            instance.writeCommand("m/");

            ret = new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException e) {
            ret = e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            ret = new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            instance.disconnect();
        }
        return ret;
    }

    /**
     * Utilizzata per la stampa dei valori nutrizionali
     */
    public void stampaValoriNutrizionali(ArrayList<VenbanRow> list, final long nScontrino, final String dataScontrino) {
        // Prints the nutrition values of the receipt rows that have them, in one batch, only if at
        // least one row does. It uses the protocol as the caller left it, with no instanceAxon and
        // no disconnect. It swallows every exception, so the caller gets no sign of failure.
        try {
            boolean shouldPrint = list
                    .stream()
                    .anyMatch(x -> x.getValoriNutrizionali() != null
                            && !x.getValoriNutrizionali().isEmpty());

            if (shouldPrint) {
                instance.checkPrinterStatus();
                instance.startQueuing();

                //Stampa Box Valori Nutrizionali
                instance.printNonFiscalEmptyLine();
                instance.printNonFiscalLine(
                        "VALORI NUTRIZIONALI",
                        new WritePrinterParams(true, Alignment.CENTER)
                );
                instance.printNonFiscalLine(
                        "SC. NUM " + nScontrino + " DEL " + dataScontrino,
                        new WritePrinterParams(true, Alignment.CENTER)
                );
                instance.printNonFiscalEmptyLine(2);

                for (VenbanRow item : list) {
                    if (item.getValoriNutrizionali() != null && !item.getValoriNutrizionali().isEmpty()) {
                        //Nome prodotto
                        if (item.getIdSezioneMenu() != 0) {
                            // Rows with a menu section id get a '   * ' prefix and show their
                            // quantity only when it is not 1; other rows always show 'qty x'. Both
                            // forms are cut and padded to 48 characters.
                            instance.printNonFiscalLine(
                                    String.format(
                                            "%-48s",
                                            Utils.substring(
                                                    (
                                                            (item.getQty() != 1 ? item.getQtyToPrint() + " x " : "")
                                                            + "   * "
                                                            + item.getDescrizioneProdottoEcr()
                                                    ),
                                                    48
                                            )
                                    ),
                                    NO_PARAMS
                            );
                        } else {
                            instance.printNonFiscalLine(
                                    String.format(
                                            "%-48s",
                                            Utils.substring(
                                                    (
                                                            item.getQtyToPrint() + " x "
                                                            + item.getDescrizioneProdottoEcr()
                                                    ),
                                                    48
                                            )
                                    ),
                                    NO_PARAMS
                            );
                        }

                        // Each value prints as description and unit padded to 29, a space, then
                        // the value right-aligned in 12 characters with its own number of
                        // decimals.
                        for (OrdineValoreNutrizionale valoriNutrizionale : item.getValoriNutrizionali()) {
                            instance.printNonFiscalLine(
                                    String.format("%-29s", valoriNutrizionale.getDescrizione() + " (" + valoriNutrizionale.getUom() + ")")
                                            + " "
                                            + String.format(
                                            "%12s",
                                            Utils.fixedCustomDecimalFormat(valoriNutrizionale.getTotale(), valoriNutrizionale.getDecimali())
                                    ),
                                    NO_PARAMS
                            );
                        }
                        instance.printNonFiscalEmptyLine(2);
                    }
                }
                //ESEGUO LO STRAPPO
                instance.writeCommand("m/");
                instance.stopQueing();
                // After stopQueing the method waits one second and calls writeDoubleQ6 instead of
                // getStatusQueing.
                Thread.sleep(1000);
                instance.writeDoubleQ6();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints a prepaid or gift card slip for a top-up, issue or payment, without queueing. Only
     * when firstOp is true does it initialise and check the printer. It never disconnects, so
     * later calls can continue on the same connection, and it ends with the 7/1/6// command.
     */
    public void stampaTallonsPayedCard(PayedCardBasic payedCardBasic, boolean firstOp) throws AxonMicrelecProtocolException, IOException, InterruptedException, ParseException {
        if (firstOp) {
            instanceAxon();
            instance.checkPrinterStatus();
        }
        instance.printNonFiscalEmptyLine();
        switch (payedCardBasic.getTypeOperazione()) {
            case RICARICA:
                instance.printNonFiscalLine(
                        "RICARICA " + ((payedCardBasic instanceof GiftCard) ? "GIFT CARD" : "PREPAGATA"),
                        new WritePrinterParams(true, Alignment.CENTER)
                );
                break;
            case EMISSIONE:
                instance.printNonFiscalLine(
                        "RILASCIO " + ((payedCardBasic instanceof GiftCard) ? "GIFT CARD" : "PREPAGATA"),
                        new WritePrinterParams(true, Alignment.CENTER));
                break;
            case PAGAMENTO:
                instance.printNonFiscalLine(
                        "RIEPILOGO " + ((payedCardBasic instanceof GiftCard) ? "GIFT CARD" : "PREPAGATA"),
                        new WritePrinterParams(true, Alignment.CENTER));
                break;
        }
        instance.printNonFiscalBreakLine();
        instance.printNonFiscalEmptyLine();
        instance.printNonFiscalLine("NOMINATIVO : ", NO_PARAMS);
        instance.printNonFiscalLine(payedCardBasic.getNome() + " " + payedCardBasic.getCognome(), NO_PARAMS);
        instance.printNonFiscalEmptyLine();
        if (payedCardBasic.haveScadenza()) {
            instance.printNonFiscalLine("VALIDA FINO AL : ", NO_PARAMS);
            instance.printNonFiscalLine(payedCardBasic.getDataScadenzaStr(mContext).replace("/", "-"), NO_PARAMS);
            instance.printNonFiscalEmptyLine();
        }
        // A top-up or issue shows the card balance. A payment shows the remaining balance saldo -
        // saldoInConto, so 50.00 - 12.30 prints 37.70.
        switch (payedCardBasic.getTypeOperazione()) {
            case RICARICA:
            case EMISSIONE:
                instance.printNonFiscalLine(
                        String.format("%-16s%16s", "IMPORTO EUR :", Utils.decimalFormat(payedCardBasic.getSaldo())),
                        NO_PARAMS);
                break;
            case PAGAMENTO:
                instance.printNonFiscalLine(
                        String.format(
                                "%-16s%16s",
                                "SALDO RESIDUO :",
                                Utils.decimalFormat(
                                        Utils.substract(
                                                payedCardBasic.getSaldo(),
                                                payedCardBasic.getSaldoInConto()
                                        )
                                )
                        ),
                        NO_PARAMS);
                break;
        }
        instance.printNonFiscalEmptyLine();
        // The card number is printed as a barcode, except on an issue whose profile does not ask
        // for it.
        if (!payedCardBasic.getTypeOperazione().equals(CardOperazioneType.EMISSIONE) || payedCardBasic.getProfilo().isStampaNumCard()) {
            instance.writeCommand("[/60/2/2/73/" + payedCardBasic.getNumCard().length() + "/" + payedCardBasic.getNumCard() + "//");
            instance.printNonFiscalEmptyLine();
        }
        instance.writeCommand("7/1/6//");
    }

    /**
     * Runs a daily report or a fiscal closure. Type 0 sends only x/1///. Any other type reads the
     * closure kind, serial and Z number, collects totals for the cloud when enabled, prints the
     * optional dailies, runs printChiusuraFiscale and uploads logs. It then stores and sends the
     * cloud record, and on non-G100 printers waits 40 seconds with a countdown. firstOp decides
     * whether this call opens, checks and closes the connection. Returns the last reply, the
     * protocol packet, or -55003.
     */
    public AxonMicrelecReplyPacketData sendChiusuraFiscale(int typeChius, Cassiere cassiere, IAsyncLoading<Integer> loading, boolean firstOp) {
        if (firstOp)
            instanceAxon();
        AxonMicrelecReplyPacketData ret;
        try {
            // The socket timeout is raised to 40000 ms before the closure commands.
            instance.increaseSoTimeout(40000);
            if (firstOp)
                instance.checkPrinterStatus(false);

            if (typeChius == 0)
                ret = instance.writeCommand("x/1///");
            else {
                ChiusuraFiscaleCloud cf = null;
                // Field 3 of the ,/10 reply equal to 1 sets the closure kind to RT; any other
                // value sets MF. This string goes into the cloud record.
                ret = instance.writeCommand(",/10");
                String[] splitPA1 = ret.getReceivedString().split("/");
                String tipoChius = Integer.parseInt(splitPA1[3]) == 1 ? "RT" : "MF";
                String numMatricola = instance.getSerialNumber();
                int SDF = instance.getZReportNumber();

                //Effettua la lettura dei totali reparti
                if (pc.getTrasmissioneChiusureFiscaliCloud()) {
                    MainLogger.getInstance(mContext).writeLog(cassiere, "CHIUSURA FISCALE - PROCEDURA LETTURA TOTALI REPARTI");
                    if (!instance.getIsG100()) {
                        // Non-G100 path: the ,/7/ reply gives four progressive counters in fields
                        // 3 to 6 and the day string in field 8. The 0/ and ,/13/ replies follow
                        // and are parsed further down.
                        String[] split = instance.writeCommand(",/7/").getReceivedString().split("/");
                        int prog1 = Integer.parseInt(split[3]);
                        int prog2 = Integer.parseInt(split[4]);
                        int prog3 = Integer.parseInt(split[5]);
                        int prog4 = Integer.parseInt(split[6]);
                        String dataGiorno = split[8];

                        String[] splitPA = instance.writeCommand("0/").getReceivedString().split("/");
                        split = instance.writeCommand(",/13/").getReceivedString().trim().split("/");

                        // Field 3 of the v/ reply holds the firmware string, which decides whether
                        // the ,/13/ option field is read.
                        ret = instance.writeCommand("v/");

                        String[] fw = ret.getReceivedString().trim().split("/");
                        // iOption stays 0 unless a firmware version of at least 58.7 is
                        // recognised.
                        int iOption = 0;
                        try {
                            // The first attempt strips the listed prefixes from the firmware
                            // string and parses the rest as a number. If that fails, characters 10
                            // to 15 of the trimmed string are parsed instead; if that also fails,
                            // only a log entry is written.
                            String version = fw[3].replace("V2 R1 B7 F", "").replace("V2 R1 B7 G", "")
                                    .replace("V2 R1 B6    F", "").replace("V2 R1 B6 F", "");
                            double vers = Double.parseDouble(version);
                            if (vers >= 58.7) {
                                iOption = Integer.parseInt(split[3]);
                            }
                        } catch (Exception e) {
                            try {
                                String version = fw[3].trim().substring(10, 15);
                                double vers = Double.parseDouble(version);
                                if (vers >= 58.7) {
                                    iOption = Integer.parseInt(split[3]);
                                }
                            } catch (Exception ignored) {
                                MainLogger.getInstance(mContext).writeLog("CHIUSURA FISCALE - ERROR DURING PARSE FW VERSION " + fw[3]);
                            }
                        }

                        // The 0/ reply is read by fixed position: repoA to repoF in fields 3 to 8,
                        // a counter in 9, the values named as VAT totals in 11 to 14 and 16, and
                        // the counters and total in 18 to 20. A shorter reply throws into the
                        // -55003 branch.
                        double repoA = Double.parseDouble(splitPA[3]);
                        double repoB = Double.parseDouble(splitPA[4]);
                        double repoC = Double.parseDouble(splitPA[5]);
                        double repoD = Double.parseDouble(splitPA[6]);
                        double repoE = Double.parseDouble(splitPA[7]);
                        double repoF = Double.parseDouble(splitPA[8]);
                        int scontriniApertiG = Integer.parseInt(splitPA[9]);

                        double totIva = Double.parseDouble(splitPA[11]);
                        double ivaSospeso = Double.parseDouble(splitPA[12]);
                        double recuperoIvaCorrispettivi = Double.parseDouble(splitPA[13]);
                        double recuperoIvaAcquisti = Double.parseDouble(splitPA[14]);

                        double ivaIndetraibile = Double.parseDouble(splitPA[16]);
                        int scontriniAnnullatiM = Integer.parseInt(splitPA[18]);
                        double totIvaM = Double.parseDouble(splitPA[19]);
                        int scontriniNumeratiO = Integer.parseInt(splitPA[20]);

                        // The 0 after repoE and the final 0 are literal values passed to the
                        // constructor; the G100 path passes 1 as its last argument.
                        cf = new ChiusuraFiscaleCloud(
                                DateController.internToday(),
                                repoA, repoB, repoC, repoD, repoE, 0, repoF,
                                totIva, ivaSospeso, recuperoIvaCorrispettivi,
                                recuperoIvaAcquisti, ivaIndetraibile,
                                totIvaM, scontriniApertiG,
                                scontriniAnnullatiM, scontriniNumeratiO,
                                numMatricola, tipoChius, prog1, prog2, prog3, prog4,
                                dataGiorno, SDF, cassiere.getId(), iOption, fw[3],
                                0);
                    } else {
                        // G100 path: the e/ reply gives 12 rates in fields 3 to 14, used as
                        // percentages. If e/ does not return status 0 the list stays empty, and no
                        // cloud record is built.
                        ArrayList<Double> totIva = new ArrayList<>(12);

                        AxonMicrelecReplyPacketData rifr = instance.writeCommand("e/");
                        if (rifr.getStatus() == 0) {
                            String[] split = rifr.getReceivedString().split("/");
                            for (int i = 0; i < 12; i++)
                                totIva.add(i, Double.parseDouble(split[i + 3]));
                        }

                        ret = instance.writeCommand("0/2");

                        if (!totIva.isEmpty() && ret.getStatus() == 0) {
                            ArrayList<Double> totReparti = new ArrayList<>(12);

                            String[] split = ret.getReceivedString().split("/");

                            // The 0/2 reply holds 12 blocks of 11 fields starting at index 5. In
                            // each block, field +0 is net, +2 is VAT, and +3 and +4 are amounts
                            // grossed up by that block's rate.
                            int pos = 5;

                            double totImpon = 0;
                            double totIvaa = 0;
                            double totComplessivo = 0;
                            double totComplessivoIva10 = 0;
                            double totComplessivoIva4 = 0;
                            for (int i = 0; i < 12; i++) {
                                // Each department total is the block's net plus its VAT. The net,
                                // VAT and overall totals are summed across all 12 blocks.
                                double r = Double.parseDouble(split[pos]) + Double.parseDouble(split[pos + 2]);

                                totReparti.add(i, r);
                                double imponImpon = Double.parseDouble(split[pos]);
                                totImpon += imponImpon;
                                double ivaIva = Double.parseDouble(split[pos + 2]);
                                totIvaa += ivaIva;

                                totComplessivo += r;

                                double du4 = Double.parseDouble(split[pos + 3]);
                                // Grossing up is amount + amount * rate / 100, rounded half-up to
                                // 2 decimals, so 100.00 at 22 gives 122.00.
                                double dupImp4 = du4 + (du4 * (totIva.get(i) / 100));
                                dupImp4 = Precision.round(dupImp4, 2, 4);
                                totComplessivoIva10 += dupImp4;

                                double du5 = Double.parseDouble(split[pos + 4]);
                                double dupImp5 = du5 + (du5 * (totIva.get(i) / 100));
                                dupImp5 = Precision.round(dupImp5, 2, 4);
                                totComplessivoIva4 += dupImp5;


                                pos += 11;
                            }

                            AxonMicrelecReplyPacketData rifrA = instance.writeCommand("v/");

                            String[] splitA = rifrA.getReceivedString().split("/");

                            String fw = splitA[3];

                            // On this path, field 4 of the ,/13/1/30 reply is the option value.
                            // ,/7/ then supplies the counters and day string, as on the other
                            // path.
                            rifrA = instance.writeCommand(",/13/1/30");
                            splitA = rifrA.getReceivedString().split("/");
                            int iOption = Integer.parseInt(splitA[4]);

                            ret = instance.writeCommand(",/7/");
                            String[] splitA1 = ret.getReceivedString().split("/");

                            int prog1 = Integer.parseInt(splitA1[3]);
                            int prog2 = Integer.parseInt(splitA1[4]);
                            int prog3 = Integer.parseInt(splitA1[5]);
                            int prog4 = Integer.parseInt(splitA1[6]);
                            String dataGiorno = splitA1[8];

                            cf = new ChiusuraFiscaleCloud(
                                    DateController.internToday(),
                                    totReparti.get(0),
                                    totReparti.get(1),
                                    totReparti.get(2),
                                    totReparti.get(3),
                                    totReparti.get(4),
                                    totReparti.get(5),
                                    totReparti.get(6),
                                    totReparti.get(7),
                                    totReparti.get(8),
                                    totReparti.get(9),
                                    totReparti.get(10),
                                    totReparti.get(11),
                                    totImpon,
                                    totIvaa,
                                    totComplessivoIva4,
                                    totComplessivoIva10,
                                    0,
                                    totComplessivo,
                                    0,
                                    0,
                                    0, 0, 0,
                                    numMatricola,
                                    tipoChius,
                                    prog1, prog2, prog3, prog4,
                                    dataGiorno,
                                    SDF,
                                    cassiere.getId(),
                                    iOption,
                                    fw,
                                    1);

                        } else {
                            // When e/ or 0/2 fails, only a log line is written. cf stays null, so
                            // nothing is stored or sent, but the closure itself still runs.
                            MainLogger.getInstance(mContext).writeLog(cassiere, "CHIUSURA FISCALE - ERRORE DURANTE LETTURA TOTALI REPARTI");
                        }
                    }
                }

                //Se serve stampa i totali per reparto
                if (pc.getGiornalieroReparti())
                    ret = instance.writeCommand("x/4///");

                //Se serve stampa il giornaliero IVA
                if (pc.getGiornalieroIva())
                    ret = instance.writeCommand("x/1///");

                // After the optional department and VAT dailies, the closure is printed and the
                // digital receipt value is set to 1 for this printer's IP. The erased-rows log is
                // then sent, and the cloud record is stored and, only if its insert succeeded,
                // sent.
                instance.printChiusuraFiscale();
                ItemFiscaleStampa.setValueDigitalSc(mContext, 1, modelPrinter.getIp());
                //FORZO L'INVIO SULLA CHIUSURA FISCALE
                MobiposController.SendToCloudEreasedRowsLoggingFile(mContext, ao.getClId(), ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), cassiere, ao.getWSEndpoint());

                if (pc.getTrasmissioneChiusureFiscaliCloud() && cf != null) {
                    boolean insert = dbHandler.newChiusuraFiscaleCloud(cf);
                    if (insert)
                        MobiAPIController.SendToCloudChiusureFiscali(mContext, ao, cassiere);
                }

                // Non-G100 printers get a 40-second pause after the closure, with loading
                // receiving 40 down to 1. An interruption only shortens one second of it.
                if (!instance.getIsG100()) {
                    int timeout = 40;
                    for (int i = timeout; i >= 1; i--) {
                        loading.update(i);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }

            }
        } catch (AxonMicrelecProtocolException e) {
            return e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - OPERAZIONI CASSA - AXON HYDRA - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            return new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            // With firstOp false, the connection opened by an earlier call is left open for the
            // caller.
            if (firstOp)
                instance.disconnect();
        }
        return ret;
    }

    /**
     * Sends one cash or maintenance command chosen by operationType; unknown types return -55003.
     * Every type except ANL and CL checks status first. PRL, VRS and FND run three commands in a
     * row. They tolerate the listed statuses between steps, return the first other protocol
     * packet, and otherwise return the last step's reply. value fills the command's parameter
     * slot.
     */
    public AxonMicrelecReplyPacketData sendCommand(String operationType, String value) {
        AxonMicrelecReplyPacketData dataReturn;
        try {
            instanceAxon();
            if (!(operationType.equalsIgnoreCase("ANL") || operationType.equalsIgnoreCase("CL"))) //Verifica stato stampante tranne per ANL/CL
                instance.checkPrinterStatus();
            switch (operationType) {
                case "CL":
                    dataReturn = instance.writeCommand(")/118/0");
                    return dataReturn;
                case "DL":
                    dataReturn = instance.writeCommand("\\/96/0///1234567890//////////////");
                    return dataReturn;
                case "ANL":
                    dataReturn = instance.writeCommand("+/");
                    return dataReturn;
                case "ERF":
                    // ERF sends I/ with the till's receipt-invoice series, passed through
                    // Utils.substring with 3 and right-padded with spaces to 3, followed by six
                    // zeros. Series F gives I/F  000000/1/.
                    String newStartingDocument = StringUtils.rightPad(Utils.substring(pc.getSerieFatturaScontrino(), 3), 3, " ") + StringUtils.leftPad(String.valueOf(0), 6, "0");
                    dataReturn = instance.writeCommand("I/" + newStartingDocument + "/1/");
                    return dataReturn;
                case "RCFNUM":
                    // RCFNUM and RCFDATA return the status check's reply. The command itself is
                    // sent without waiting for a response, with value placed in two of its fields.
                    AxonMicrelecReplyPacketData ret = instance.checkPrinterStatus();
                    instance.writeCommandWithoutResponse("@/6/" + value + "/" + value + "/////1/");
                    return ret;
                case "RCFDATA":
                    ret = instance.checkPrinterStatus();
                    instance.writeCommandWithoutResponse("@/7/////" + value + "/" + value + "/1/");
                    return ret;
                case "APC":
                    dataReturn = instance.writeCommand("q/1/");
                    return dataReturn;
                case "GDFE":  //Ripresa GDFE
                    instance.checkPrinterStatus();
                    dataReturn = instance.writeCommand("@/3/////" + value + "/1/");
                    return dataReturn;
                case "PRL":
                    // Each step's exception is inspected: statuses 0, -550013 and -550016 let the
                    // sequence go on, while any other status ends it with that packet.
                    try {
                        instance.writeCommand("6/1/");
                    } catch (AxonMicrelecProtocolException anpdt) {
                        switch (anpdt.getAxonMicrelecReplyPacketData().getStatus()) {
                            case 0:
                            case -550013:
                            case -550016:
                                //Stato tollerato, si prosegue
                                break;
                            default:
                                return anpdt.getAxonMicrelecReplyPacketData();
                        }
                    }
                    try {
                        // The amount is sent as an absolute value in Double's string form, so
                        // "-50" and "50" both send 5/1/50.0////. A non-numeric value throws
                        // NumberFormatException into the -55003 branch.
                        instance.writeCommand("5/1/" + Math.abs(Double.parseDouble(value)) + "////");
                    } catch (AxonMicrelecProtocolException ampd) {
                        switch (ampd.getAxonMicrelecReplyPacketData().getStatus()) {
                            case 0:
                            case -550013:
                            case -550016:
                                //Stato tollerato, si prosegue
                                break;
                            default:
                                return ampd.getAxonMicrelecReplyPacketData();
                        }
                    }
                    // The last step sends 5/1/0////, and its reply or exception decides the
                    // result.
                    return instance.writeCommand("5/1/0////");
                // VRS and FND share one sequence. It starts with 6/0/ instead of 6/1/ and
                // tolerates -550014 in place of -550013.
                case "VRS":
                case "FND":
                    try {
                        instance.writeCommand("6/0/");
                    } catch (AxonMicrelecProtocolException anpdt) {
                        switch (anpdt.getAxonMicrelecReplyPacketData().getStatus()) {
                            case -550014:
                            case -550016:
                            case 0:
                                //Stato tollerato, si prosegue
                                break;
                            default:
                                return anpdt.getAxonMicrelecReplyPacketData();
                        }
                    }
                    try {
                        instance.writeCommand("5/1/" + Math.abs(Double.parseDouble(value)) + "////");
                    } catch (AxonMicrelecProtocolException ampd) {
                        switch (ampd.getAxonMicrelecReplyPacketData().getStatus()) {
                            case 0:
                            case -550014:
                            case -550016:
                                //Stato tollerato, si prosegue
                                break;
                            default:
                                return ampd.getAxonMicrelecReplyPacketData();
                        }
                    }
                    return instance.writeCommand("5/1/0////");
                default:
                    return new AxonMicrelecReplyPacketData(-55003, null);
            }
        } catch (AxonMicrelecProtocolException ampe) {
            return ampe.getAxonMicrelecReplyPacketData();
        } catch (Exception ne) {
            MainLogger.getInstance(mContext).writeLog("ERROR - OPERAZIONI CASSA - AXON HYDRA - " + ne.getMessage() + " - " + Arrays.toString(ne.getStackTrace()));
            return new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            instance.disconnect();
        }
    }

    /**
     * Prints a drawer inventory, or a 'valigia' inventory when isValigia is true, in one batch.
     * For each denomination in valorePezzi, the pieces found in ultimoPezziCassaForStampaNulli are
     * the CA part, and the rest goes to the item's own type. OF types sum as overflow, all others
     * as valigia. Subtotals and the grand total follow, and outside valigia mode also the float
     * and the amount to pay in. Returns 0, the protocol packet, or -55003 with a log entry.
     */
    public AxonMicrelecReplyPacketData stampaInventarioDrawer(Cassiere cassiere, ArrayList<ItemDenominationStampa> valorePezzi, ArrayList<ItemDenominationStampa> ultimoPezziCassaForStampaNulli, ArrayList<ItemDenominationStampa> ultimoFondoCassa, boolean isValigia) {
        String str;
        try {
            instanceAxon();
            this.instance.checkPrinterStatus();
            this.instance.startQueuing();
            this.instance.printNonFiscalLine("STAMPA " + (!isValigia ? "INVENTARIO" : "VALIGIA"), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
            this.instance.printNonFiscalEmptyLine();
            this.instance.printNonFiscalLine("DATA : " + formatHour.format(GregorianCalendar.getInstance().getTime()), NO_PARAMS_CENTER);
            this.instance.printNonFiscalEmptyLine();
            this.instance.printNonFiscalLine("CASSIERE : " + cassiere.getNominativo(), NO_PARAMS);
            this.instance.printNonFiscalEmptyLine();
            double valTotPezziCassa = 0.0, valTotPezziVal = 0.0;
            int q_tTotCassa = 0, q_ttotVal = 0, qPezziTot = 0, q_tTotOvf = 0;
            double totPezziTotOvf = 0.0;
            // Columns fill 16+11+14+7 = 48 on 80 mm and 14+6+8+4 = 32 otherwise.
            if (modelPrinter.is80mm()) {
                str = "%-16s%11s%14s%7s";
            } else {
                str = "%-14s%6s%8s%4s";
            }
            this.instance.printNonFiscalLine(String.format(str, "DESCRIZIONE", "PZ.", "TOTAL", "TIPO"), BOLD_PARAMS);
            this.instance.printNonFiscalBreakLine();
            for (ItemDenominationStampa itemValore : valorePezzi) {
                ItemDenominationStampa itemDrawer = null;
                // Denominations are matched on exact value. A value missing from the drawer list
                // counts as 0 pieces in the drawer.
                for (ItemDenominationStampa item : ultimoPezziCassaForStampaNulli) {
                    if (item.getValue() == itemValore.getValue()) {
                        itemDrawer = item;
                        break;
                    }
                }
                // Values are in cents. Example: value 500, 10 pieces and 6 in the drawer give pre
                // 6 and post 4, printing 6 pieces for 30.00 as CA and 4 pieces for 20.00 with the
                // item's type.
                int preDrawerValue = itemDrawer != null ? itemDrawer.getPezzi() : 0, postDrawerValue = itemValore.getPezzi() - preDrawerValue;
                q_tTotCassa += preDrawerValue;
                qPezziTot += itemValore.getPezzi();
                double totPezziCassa = Precision.round(itemValore.getValue() * (double) preDrawerValue / 100, 2, 4);
                double totPezziPost = Precision.round(itemValore.getValue() * (double) postDrawerValue / 100, 2, 4);
                if (itemValore.getTipo().equals("OF")) {
                    q_tTotOvf += postDrawerValue;
                    totPezziTotOvf += itemValore.getValue() / 100.0 * postDrawerValue;
                } else {
                    valTotPezziVal += itemValore.getValue() / 100.0 * postDrawerValue;
                    q_ttotVal += postDrawerValue;
                }
                valTotPezziCassa += preDrawerValue * (itemValore.getValue() / 100.0);
                // The CA line is hidden in valigia mode, and a line is printed only for a non-zero
                // count.
                if (preDrawerValue != 0 && !isValigia) {
                    this.instance.printNonFiscalLine(String.format(str, Utils.decimalFormat(itemValore.getValue() / 100.0), preDrawerValue, Utils.decimalFormat(totPezziCassa), "CA"), NO_PARAMS);
                }
                if (postDrawerValue != 0)
                    this.instance.printNonFiscalLine(String.format(str, Utils.decimalFormat(itemValore.getValue() / 100.0), postDrawerValue, Utils.decimalFormat(totPezziPost), itemValore.getTipo()), NO_PARAMS);
            }
            // In valigia mode the drawer part is cleared from the totals, and further down the
            // piece total is recomputed as valigia pieces plus overflow pieces.
            if (isValigia) {
                valTotPezziCassa = 0.0;
                q_tTotCassa = 0;
            }
            this.instance.printNonFiscalEmptyLine();
            this.instance.printNonFiscalBreakLine();
            this.instance.printNonFiscalLine("LEGENDA", BOLD_PARAMS);
            if (!isValigia)
                this.instance.printNonFiscalLine("CA = CASSETTO", NO_PARAMS);

            this.instance.printNonFiscalLine("OF = OVERFLOW", NO_PARAMS);
            this.instance.printNonFiscalLine("VA = VALIGIA", NO_PARAMS);
            this.instance.printNonFiscalBreakLine();
            this.instance.printNonFiscalLine("SUBTOTAL", BOLD_PARAMS);
            this.instance.printNonFiscalBreakLine();
            if (modelPrinter.is80mm()) {
                str = "%-14s%11s%15s";
            } else {
                str = "%-12s%8s%12s";
            }
            if (!isValigia)
                this.instance.printNonFiscalLine(String.format(str, "CASSETTO", q_tTotCassa, Utils.decimalFormat(Precision.round(valTotPezziCassa, 2, 4))), NO_PARAMS);
            else
                qPezziTot = q_ttotVal + q_tTotOvf;
            this.instance.printNonFiscalLine(String.format(str, "VALIGIA", q_ttotVal, Utils.decimalFormat(Precision.round(valTotPezziVal, 2, 4))), NO_PARAMS);
            this.instance.printNonFiscalLine(String.format(str, "OVERFLOW", q_tTotOvf, Utils.decimalFormat(Precision.round(totPezziTotOvf, 2, 4))), NO_PARAMS);
            this.instance.printNonFiscalBreakLine();
            this.instance.printNonFiscalLine(String.format(str, "TOTAL", qPezziTot, Utils.decimalFormat(Precision.round(valTotPezziCassa + totPezziTotOvf + valTotPezziVal, 2, 4))), NO_PARAMS);
            // The float section appears only when a float list is given and the mode is not
            // valigia.
            if (ultimoFondoCassa != null && !isValigia) {
                this.instance.printNonFiscalBreakLine();
                this.instance.printNonFiscalLine("FONDO CASSA ", BOLD_PARAMS);
                if (modelPrinter.is80mm()) {
                    str = "%-15s%10s%23s";
                } else {
                    str = "%-12s%8s%12s";
                }
                this.instance.printNonFiscalLine(String.format(str, "DESCRIZIONE", "PZ.", "TOTAL"), BOLD_PARAMS);
                this.instance.printNonFiscalBreakLine();
                double valorePezzi_t = 0.0;
                int q_t = 0;
                for (ItemDenominationStampa itemFondoCassa : ultimoFondoCassa) {
                    q_t += itemFondoCassa.getPezzi();
                    valorePezzi_t += itemFondoCassa.getPezzi() * itemFondoCassa.getValue() / 100.0;
                    this.instance.printNonFiscalLine(String.format(str, Utils.decimalFormat(itemFondoCassa.getValue() / 100.0), itemFondoCassa.getPezzi(), Utils.decimalFormat(itemFondoCassa.getPezzi() * itemFondoCassa.getValue() / 100.0)), NO_PARAMS);
                }
                this.instance.printNonFiscalLine(String.format(str, "TOTAL", q_t, Utils.decimalFormat(Precision.round(valorePezzi_t, 2, 4))), BOLD_PARAMS);
                this.instance.printNonFiscalBreakLine();
                // The amount to pay in is the drawer value minus the float, shown as 0 when
                // negative. Drawer 230.00 with float 150.00 prints 80.00; drawer 100.00 with float
                // 150.00 prints 0.00.
                double versato = Utils.substract(valTotPezziCassa, valorePezzi_t);
                this.instance.printNonFiscalLine("SUBTOTAL", BOLD_PARAMS);
                this.instance.printNonFiscalBreakLine();
                this.instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "INVENTARIO EURO", Utils.decimalFormat(Precision.round(valTotPezziCassa + valTotPezziVal + totPezziTotOvf, 2, 4))), NO_PARAMS);
                this.instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "FONDO CASSA EURO", Utils.decimalFormat(Precision.round(valorePezzi_t, 2, 4))), NO_PARAMS);
                this.instance.printNonFiscalBreakLine();
                this.instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "VERSAMENTO EURO", Utils.decimalFormat(Precision.round((versato > 0) ? versato : 0, 2, 4))), BOLD_PARAMS);
                this.instance.printNonFiscalBreakLine();
                this.instance.printNonFiscalEmptyLine();
            }
            this.instance.writeCommand("m/");
            this.instance.stopQueing();
            this.instance.getStatusQueing();
            return new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException ame) {
            return ame.getAxonMicrelecReplyPacketData();
        } catch (Exception ne) {
            MainLogger.getInstance(mContext).writeLog("ERROR - STAMPA INVENTARIO GLORY- " + ne.getMessage() + " - " + Arrays.toString(ne.getStackTrace()));
            return new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            this.instance.disconnect();
        }
    }

    /**
     * Prints a short drawer event slip: a title for the event type, an amount line whose label
     * depends on the type, and, when val is positive, a document number with today's date. Returns
     * 0, the protocol packet, or -55003 with a log entry.
     */
    public AxonMicrelecReplyPacketData stampaOperationDrawer(double amount, int val, TypeOperationStampaDrawer type) {
        String str;
        try {
            instanceAxon();
            this.instance.checkPrinterStatus();
            this.instance.startQueuing();
            this.instance.printNonFiscalEmptyLine();
            switch (type) {
                case RESTO:
                    this.instance
                            .printNonFiscalLine("Resto non erogato", new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                    break;
                case ERRHARDWARE:
                    this.instance
                            .printNonFiscalLine("Errore hardware", new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                    break;
                case RIMOZIONEVALIGIA:
                    this.instance
                            .printNonFiscalLine("Valigia rimossa", new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                    break;
                case ARCHIVIAZIONE:
                    this.instance
                            .printNonFiscalLine("Archiviazione", new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                    break;
            }
            this.instance.printNonFiscalEmptyLine(2);
            if (modelPrinter.is80mm())
                str = "%-25s%23s";
            else
                str = "%-22s%10s";
            // Archiving and suitcase removal both label the amount Importo valigia.
            switch (type) {
                case RESTO:
                    this.instance.printNonFiscalLine(String.format(str, "Importo non erogato :", Utils.decimalFormat(amount)), NO_PARAMS);
                    break;
                case ARCHIVIAZIONE:
                case RIMOZIONEVALIGIA:
                    this.instance.printNonFiscalLine(String.format(str, "Importo valigia :", Utils.decimalFormat(amount)), NO_PARAMS);
                    break;
                case ERRHARDWARE:
                    this.instance.printNonFiscalLine(String.format(str, "Importo versato :", Utils.decimalFormat(amount)), NO_PARAMS);
                    break;
            }
            this.instance.printNonFiscalEmptyLine();
            if (val > 0)
                this.instance.printNonFiscalLine("DOCUMENTO N : " + val + " DEL " + format.format(parseFormat.parse(DateController.internTodayDate())), NO_PARAMS_CENTER);
            this.instance.printNonFiscalEmptyLine();
            this.instance.writeCommand("m/");
            this.instance.stopQueing();
            this.instance.getStatusQueing();
            return new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException ame) {
            return ame.getAxonMicrelecReplyPacketData();
        } catch (Exception ne) {
            MainLogger.getInstance(mContext).writeLog("ERROR - Stampa operazione drawer - " + ne.getMessage() + " - " + Arrays.toString(ne.getStackTrace()));
            return new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            this.instance.disconnect();
        }
    }

    /**
     * Prints the denominations missing from the float: one line per denomination with its euro
     * value (cents / 100) and pieces, then the total pieces and total value. Example: 3 pieces of
     * 200 and 2 of 50 print 5 pieces and 7.00.
     */
    public AxonMicrelecReplyPacketData stampaDifferenceFondoCassetto(ArrayList<ItemDenominationStampa> valorePezzi) {
        String str;
        try {
            instanceAxon();
            this.instance.checkPrinterStatus();
            this.instance.startQueuing();
            this.instance.printNonFiscalEmptyLine();
            this.instance.printNonFiscalLine("Fondo cassa mancante", new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
            this.instance.printNonFiscalBreakLine();
            this.instance.printNonFiscalEmptyLine();
            if (modelPrinter.is80mm())
                str = "%-24s%24s";
            else
                str = "%-17s%15s";
            this.instance.printNonFiscalLine(String.format(str, "EUR-TAGLI", "PZ DA INTEGRARE"), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
            this.instance.printNonFiscalBreakLine();
            double valorePezzi_t = 0.0;
            int q_t = 0;
            for (ItemDenominationStampa itemDenominationStampa : valorePezzi) {
                q_t += itemDenominationStampa.getPezzi();
                valorePezzi_t += itemDenominationStampa.getPezzi() * (itemDenominationStampa.getValue() / 100.0);
                this.instance.printNonFiscalLine(String.format(str, Utils.decimalFormat(itemDenominationStampa.getValue() / 100.0), itemDenominationStampa.getPezzi()), NO_PARAMS);
            }
            this.instance.printNonFiscalBreakLine();
            this.instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL PEZZI :", q_t), NO_PARAMS);
            this.instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL EUR :", Utils.decimalFormat(valorePezzi_t)), NO_PARAMS);
            this.instance.printNonFiscalEmptyLine();
            this.instance.writeCommand("m/");
            this.instance.stopQueing();
            this.instance.getStatusQueing();
            return new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException ame) {
            return ame.getAxonMicrelecReplyPacketData();
        } catch (Exception ne) {
            MainLogger.getInstance(mContext).writeLog("ERROR - STAMPA RESTO GLORY - " + ne.getMessage() + " - " + Arrays.toString(ne.getStackTrace()));
            return new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            this.instance.disconnect();
        }
    }

    /**
     * Prints a failed bank POS payment: two titles, the POS response line by line with '/' turned
     * into '-', the amount and the identification line. Returns 0 with a null message, the
     * protocol packet, or -55003 with a log entry.
     */
    public AxonMicrelecReplyPacketData stampaErrorePos(String response,
                                                       Cassiere cassiere, double ammontare) {
        AxonMicrelecReplyPacketData axonMicrelecReplyPacketData;
        try {
            instanceAxon();
            instance.checkPrinterStatus();

            instance.startQueuing();

            instance.printNonFiscalLine("Pos bancario", new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));

            instance.printNonFiscalLine("Pagamento non eseguito", new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));

            //STAMPA RIGA X RIGA ERRORE
            String[] arrString = response.split("\\n\\n");
            // The response is split on blank lines and then on newlines, so each of its lines is
            // printed centred.
            for (String s : arrString) {
                String[] singleString = s.split("\\n");
                for (String ss : singleString) {
                    instance.printNonFiscalLine(Utils.fixStringSf20(ss.replace("/", "-")), NO_PARAMS_CENTER);
                }
            }

            instance.printNonFiscalEmptyLine();

            instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL :", Utils.decimalFormat(ammontare)), NO_PARAMS);

            instance.printNonFiscalEmptyLine();

            stampaFilialeTermCassiere(ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), cassiere.getId());

            instance.writeCommand("m/");

            instance.stopQueing();

            instance.getStatusQueing();

            axonMicrelecReplyPacketData = new AxonMicrelecReplyPacketData(0, null);
        } catch (AxonMicrelecProtocolException e) {
            axonMicrelecReplyPacketData = e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - STAMPA ERRORE POS PAGAMENTO - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            axonMicrelecReplyPacketData = new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            instance.disconnect();
        }
        return axonMicrelecReplyPacketData;
    }

    /**
     * Prints a courtesy receipt without prices: the type 2 header without its rows, the W/
     * command, each non-excluded row with quantity and description, an optional barcode, the
     * identification line and a greeting. No status check is made. Returns 0, the protocol packet,
     * or -55002 for other errors.
     */
    public AxonMicrelecReplyPacketData stampaScontrinoCortesia(TreeNode<VenbanRow> doc, Venban venban, Cassiere cassiere) {
        AxonMicrelecReplyPacketData axonMicrelecReplyPacketData;
        try {
            instanceAxon();

            instance.startQueuing();

            stampaIntestazione(2, false);

            instance.writeCommand("W/");

            instance.printNonFiscalLine("SCONTRINO CORTESIA", new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));

            instance.printNonFiscalBreakLine();

            List<TreeNode<VenbanRow>> nodes = doc.toTreeList();
            for (TreeNode<VenbanRow> row : nodes) {
                VenbanRow venbanRow = row.getValue();
                // Rows with a negative price and returns (RE) are left out, as are products
                // excluded for flag 0.
                if (venbanRow.getPrezzo() >= 0 && !venbanRow.getTipo().equalsIgnoreCase("RE")) {
                    long idProduct = MobiposController.getIdProductByRowOnList(row);
                    if (!dbHandler.getEscludiByProductId(idProduct, 0)) {
                        if (venbanRow.getTipo().equalsIgnoreCase("MR")) {
                            instance.printNonFiscalLine("* " + venbanRow.getDescrizioneProdottoEcr(modelPrinter.getMaxRowSizeLess(2)), NO_PARAMS);
                        } else {
                            Prodotto prodotto = dbHandler.getProductById(idProduct, pv.getCountryId(), venbanRow.getIdListino());
                            if (prodotto != null) {
                                // Weighed products print 'qty kg X description' with a 7-character
                                // quantity. Other products, and rows whose product is not found,
                                // use a 5-character quantity.
                                if (prodotto.getaPeso()) {
                                    instance.printNonFiscalLine(String.format("%-7s kg X %s", venbanRow.getQtyToPrint(7), venbanRow.getDescrizioneProdottoEcr(modelPrinter.getMaxRowSizeLess(8))), NO_PARAMS);
                                } else {
                                    instance.printNonFiscalLine(String.format("%-5s X %s", venbanRow.getQtyToPrint(5), venbanRow.getDescrizioneProdottoEcr(modelPrinter.getMaxRowSizeLess(8))), NO_PARAMS);
                                }
                            } else {
                                instance.printNonFiscalLine(String.format("%-5s X %s", venbanRow.getQtyToPrint(5), venbanRow.getDescrizioneProdottoEcr(modelPrinter.getMaxRowSizeLess(8))), NO_PARAMS);
                            }
                        }
                    }
                }
            }

            instance.printNonFiscalBreakLine();

            if (pc.getStampaBarcodeDocumentoCommerciale()) {
                instance.printNonFiscalEmptyLine();
                // The barcode content is the store id padded to 3 digits, the till id to 4 and the
                // sale id to 9. Store 5, till 12 and sale 1234 give 0050012000001234, and its
                // length, 16, goes before it in the command.
                String barcode = String.format("%3s", pv.getId()).replace(' ', '0') + String.format("%4s", pc.getId()).replace(' ', '0') + StringUtils.leftPad(String.valueOf(venban.getId()), 9, "0");
                instance.writeCommand("[/60/2/2/73/" + barcode.length() + "/" + barcode + "/");
                instance.printNonFiscalEmptyLine();
            }

            stampaFilialeTermCassiere(pv.getId(), pc.getId(), cassiere.getId());

            instance.printNonFiscalLine("GRAZIE E ARRIVEDERCI", NO_PARAMS_CENTER);

            instance.writeCommand("m/");

            instance.stopQueing();

            instance.getStatusQueing();

            axonMicrelecReplyPacketData = new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException e) {
            axonMicrelecReplyPacketData = e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            e.printStackTrace();
            axonMicrelecReplyPacketData = new AxonMicrelecReplyPacketData(-55002, "");
        } finally {
            instance.disconnect();
        }
        return axonMicrelecReplyPacketData;
    }

    /**
     * Prints the pre-bill footer from this till's type 3 header record. Footer 1 prints whenever
     * it has text; footers 2 to 5 print only when their behaviour is 0. Nothing is printed when no
     * record exists.
     */
    public void stampaPiePaginaIntestazionePreconto() throws AxonMicrelecProtocolException, IOException, InterruptedException {
        Intestazione intestazione = dbHandler.getIntestazione(pc.getId(), 3);
        if (intestazione != null) {
            if (intestazione.getPie1() != null)
                if (!StringUtils.isEmpty(intestazione.getPie1().getPie()))
                    instance.printNonFiscalLine(intestazione.getPie1().getPie(), NO_PARAMS_CENTER);
            if (intestazione.getPie2() != null)
                if (!StringUtils.isEmpty(intestazione.getPie2().getPie()) && intestazione.getPie2().getBehaviour() == 0)
                    instance.printNonFiscalLine(intestazione.getPie2().getPie(), NO_PARAMS_CENTER);
            if (intestazione.getPie3() != null)
                if (!StringUtils.isEmpty(intestazione.getPie3().getPie()) && intestazione.getPie3().getBehaviour() == 0)
                    instance.printNonFiscalLine(intestazione.getPie3().getPie(), NO_PARAMS_CENTER);
            if (intestazione.getPie4() != null)
                if (!StringUtils.isEmpty(intestazione.getPie4().getPie()) && intestazione.getPie4().getBehaviour() == 0)
                    instance.printNonFiscalLine(intestazione.getPie4().getPie(), NO_PARAMS_CENTER);
            if (intestazione.getPie5() != null)
                if (!StringUtils.isEmpty(intestazione.getPie5().getPie()) && intestazione.getPie5().getBehaviour() == 0)
                    instance.printNonFiscalLine(intestazione.getPie5().getPie(), NO_PARAMS_CENTER);
        }
    }

    /**
     * Prints this till's header record of the given type into an open batch. Types other than 1
     * start with the two main lines, printed with (false, true, CENTER). miniIntestazione adds an
     * empty line and rows 1 to 5, skipping empty ones. In this class invoices use type 1, receipts
     * type 2, and pre-bills and reports type 3.
     */
    public void stampaIntestazione(int type, boolean miniIntestazione) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        Intestazione intestazione = dbHandler.getIntestazione(pc.getId(), type);
        if (intestazione != null) {
            if (type != 1) {
                if (!StringUtils.isEmpty(intestazione.getInte1()))
                    instance.printNonFiscalLine(intestazione.getInte1(), new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
                if (!StringUtils.isEmpty(intestazione.getInte2()))
                    instance.printNonFiscalLine(intestazione.getInte2(), new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
            }
            if (miniIntestazione) {
                instance.printNonFiscalEmptyLine();
                if (!StringUtils.isEmpty(intestazione.getRow1()))
                    instance.printNonFiscalLine(intestazione.getRow1(), NO_PARAMS_CENTER);
                if (!StringUtils.isEmpty(intestazione.getRow2()))
                    instance.printNonFiscalLine(intestazione.getRow2(), NO_PARAMS_CENTER);
                if (!StringUtils.isEmpty(intestazione.getRow3()))
                    instance.printNonFiscalLine(intestazione.getRow3(), NO_PARAMS_CENTER);
                if (!StringUtils.isEmpty(intestazione.getRow4()))
                    instance.printNonFiscalLine(intestazione.getRow4(), NO_PARAMS_CENTER);
                if (!StringUtils.isEmpty(intestazione.getRow5()))
                    instance.printNonFiscalLine(intestazione.getRow5(), NO_PARAMS_CENTER);
            }
        }
    }

    /**
     * Prints a fidelity points slip with the card number, then three point lines: available plus
     * used, used, and available. Example: 40 available and 10 used print 50, 10 and 40. Returns 0,
     * the protocol packet, or -55003.
     */
    public AxonMicrelecReplyPacketData stampaSaldoPuntiFidelity(Fidelity fidelity) {
        AxonMicrelecReplyPacketData axonMicrelecReplyPacketData;
        try {
            instanceAxon();
            instance.checkPrinterStatus();

            instance.startQueuing();

            instance.printNonFiscalLine(mContext.getResources().getString(R.string.fid1), new WritePrinterParams(true, true, WritePrinterParams.Alignment.CENTER));

            instance.printNonFiscalBreakLine();

            instance.printNonFiscalLine("FIDELITY CARD : " + fidelity.getNumCard(), D_HEIGHT_PARAMS);

            instance.printNonFiscalLine(mContext.getResources().getString(R.string.fid3) + "  : " + (fidelity.getPuntiDisponibli() + fidelity.getPuntiUsati()), NO_PARAMS);

            instance.printNonFiscalLine(mContext.getResources().getString(R.string.fid2) + "  : " + fidelity.getPuntiUsati(), NO_PARAMS);

            instance.printNonFiscalLine(mContext.getResources().getString(R.string.fid4) + " : " + fidelity.getPuntiDisponibli(), NO_PARAMS);

            instance.writeCommand("m/");

            instance.stopQueing();

            instance.getStatusQueing();

            axonMicrelecReplyPacketData = new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException e) {
            axonMicrelecReplyPacketData = e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            axonMicrelecReplyPacketData = new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            instance.disconnect();
        }
        return axonMicrelecReplyPacketData;
    }

    /**
     * Prints a non-fiscal copy of a receipt. It holds the type 2 header with its rows, the W/
     * command, the sale's getScontrinoParlante text in upper case, and the grouped rows. Tips,
     * deposits, payment lines net of totaleTabacchi, the total, a barcode, the identification
     * line, the ticket number and customer data follow, each when enabled. No status check is
     * made. Returns 0, the protocol packet, or -55002 for other errors.
     */
    public AxonMicrelecReplyPacketData stampaCopiaScontrinoNonFiscale(Venban venban, TreeNode<VenbanRow> movimenti) {
        AxonMicrelecReplyPacketData rt = null;
        try {
            instanceAxon();
            instance.startQueuing();
            stampaIntestazione(2, true);
            instance.writeCommand("W/");
            //Stampo lo scontrino parlante
            if (!StringUtils.isEmpty(venban.getScontrinoParlante())) {
                instance.printNonFiscalLine(venban.getScontrinoParlante().toUpperCase(Locale.getDefault()), NO_PARAMS);
            }
            // Rows are grouped with the last price list used by this sale as the third argument of
            // raggruppaMovimenti, where the invoice printouts pass 2.
            List<TreeNode<VenbanRow>> listMovimenti = MobiposController.raggruppaMovimenti(movimenti, pv.isRaggruppaVarianti(), dbHandler.getLastListinoByVenban(venban.getId())).toTreeList();
            for (TreeNode<VenbanRow> movimento : listMovimenti) {
                VenbanRow movimentoValue = movimento.getValue();
                if (movimentoValue.getTipo().equalsIgnoreCase("PVP")) continue;
                long articoloIdToSearch = MobiposController.getIdProductByRowOnList(movimento);
                if (!dbHandler.getEscludiByProductId(articoloIdToSearch,0)) {
                    // Returns print 'RESO: ' with the unit price, and discounts of type SC and SCF
                    // print their total. SCC rows are not matched here and go through the product
                    // branch.
                    if (movimentoValue.getTipo().equalsIgnoreCase("RE")) { //Reso di un prodotto
                        instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "RESO: " + movimentoValue.getDescrizioneProdottoEcr(modelPrinter.getMaxRowSizeLess(20)), Utils.decimalFormat(movimentoValue.getPrezzo())), NO_PARAMS);
                    } else if (movimentoValue.getTipo().equalsIgnoreCase("SC") || movimentoValue.getTipo().equalsIgnoreCase("SCF")) { //Sconto a Valore
                        instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), movimentoValue.getDescrizioneProdottoEcr(modelPrinter.getMaxRowSizeLess(14)), Utils.decimalFormat(movimentoValue.getTotale())), NO_PARAMS);
                    } else if (movimentoValue.getTipo().equalsIgnoreCase("MR")) {
                        instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "* " + movimentoValue.getDescrizioneProdottoEcr(modelPrinter.getMaxRowSizeLess(16)), Utils.decimalFormat(Precision.round(movimentoValue.getTotale(),2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                    } else { //Prodotto Normale
                        Prodotto p = dbHandler.getProductById(articoloIdToSearch, pv.getCountryId(),movimentoValue.getIdListino());
                        if (p != null) {
                            // Weighed products print description, tare and net, then 'qty kg x
                            // price' with the price in its price list's decimals. The amount is
                            // the undiscounted prezzo * qty when the row is discounted, otherwise
                            // the row total.
                            if (p.getaPeso()) {
                                instance.printNonFiscalLine(movimentoValue.getDescrizioneProdottoEcr(), NO_PARAMS);
                                String stampaTara = ((movimentoValue.getTara() > 0) ? "Tara " + Utils.threeDecimalFormat(movimentoValue.getTara()) + " kg " : "") + "Netto " + Utils.threeDecimalFormat(movimentoValue.getQty()) + " kg ";
                                instance.printNonFiscalLine(stampaTara, NO_PARAMS);
                                if (movimentoValue.getPrezzo() != movimentoValue.getPrezzoScontato()) {
                                    String prezziReal = movimentoValue.getQtyToPrint() + " kg " + "x" + " " + Utils.customDecimalFormat(movimentoValue.getPrezzo(), MobiPOSApplication.getListino(mContext, movimentoValue.getIdListino()).getDecimali());
                                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), prezziReal, Utils.decimalFormat(Precision.round(movimentoValue.getPrezzo() * movimentoValue.getQty(), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                                } else {
                                    String prezzi = movimentoValue.getQtyToPrint() + " kg " + "x" + " " + Utils.customDecimalFormat(movimentoValue.getPrezzoScontato(), MobiPOSApplication.getListino(mContext, movimentoValue.getIdListino()).getDecimali());
                                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), prezzi, Utils.decimalFormat(movimentoValue.getTotale())), NO_PARAMS);
                                }
                            } else {
                                // Non-weighed and manual products print a 'qty x price' line only
                                // when the quantity is not 1, then the description with prezzo *
                                // qty rounded to 2 decimals.
                                if (movimentoValue.getQty() != 1) {
                                    String prezzi = movimentoValue.getQtyToPrint() + " " + "x" + " " + Utils.customDecimalFormat(movimentoValue.getPrezzo(), MobiPOSApplication.getListino(mContext, movimentoValue.getIdListino()).getDecimali());
                                    instance.printNonFiscalLine(prezzi, NO_PARAMS);
                                }
                                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), movimentoValue.getDescrizioneProdottoEcr(modelPrinter.getMaxRowSizeLess(14)), Utils.decimalFormat(Precision.round(movimentoValue.getPrezzo() * movimentoValue.getQty(), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                            }
                        } else {
                            //Se è prodotto manuale
                            if (movimentoValue.getQty() != 1) {
                                String prezzi = movimentoValue.getQtyToPrint() + " " + "x" + " " + Utils.customDecimalFormat(movimentoValue.getPrezzo(), MobiPOSApplication.getListino(mContext, movimentoValue.getIdListino()).getDecimali());
                                instance.printNonFiscalLine(prezzi, NO_PARAMS);
                            }
                            instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), movimentoValue.getDescrizioneProdottoEcr(modelPrinter.getMaxRowSizeLess(14)), Utils.decimalFormat(Precision.round(movimentoValue.getPrezzo() * movimentoValue.getQty(), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                        }
                        // The discount line matches stampaPreconto: the discount percent, then
                        // minus qty * (prezzo - prezzoScontato).
                        if (movimentoValue.getPrezzo() != movimentoValue.getPrezzoScontato()) //Avevo lo sconto
                            instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "SCONTO " + Utils.decimalFormat(movimentoValue.getSconto()) + " %", "-" + Utils.decimalFormat(Precision.round(movimentoValue.getQty() * (Utils.substract(movimentoValue.getPrezzo(), movimentoValue.getPrezzoScontato())), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                    }
                }
            }
            //Stampo le eventuali mance e acconti
            List<VenbanExtraPrint> extras = dbHandler.getExtraManceByVenbanId(venban.getId());
            for (VenbanExtraPrint extra : extras) {
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), mContext.getString(R.string.mancia), Utils.decimalFormat(Precision.round(extra.getTotale(), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
            }

            extras = dbHandler.getExtraAccontoByVenbanId(venban.getId());
            for (VenbanExtraPrint extra : extras) {
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), mContext.getString(R.string.acconto), Utils.decimalFormat(extra.getTotale())), NO_PARAMS);
            }
            instance.printNonFiscalBreakLine();
            // totaleTabacchi is subtracted once, from the first payment larger than it, and also
            // from the printed total. Example: cash 0 (skipped), cards 30.00 and totaleTabacchi
            // 10.00 print CARTE 20.00; with a sale total of 30.00, TOTAL prints 20.00.
            double totaleTabacchi = dbHandler.getTotaleTabacchiPagamento(venban);
            // Sales of type PR print only getPaga10 as CONTANTI, reduced by totaleTabacchi when it
            // is larger than that amount.
            if (!venban.getTipoMovimento().equalsIgnoreCase("PR")) { //Se NON E' FATTURA PROFORMA
                // stampato limits the subtraction to a single payment line. The cash line comes
                // first, so it needs no check.
                boolean stampato = false;
                if (venban.getPaga1() != 0) {
                    if (venban.getPaga1() > totaleTabacchi && totaleTabacchi != 0) {
                        instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "CONTANTI", Utils.decimalFormat(Precision.round(Utils.substract(venban.getPaga1(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                        stampato = true;
                    } else
                        instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "CONTANTI", Utils.decimalFormat(venban.getPaga1())), NO_PARAMS);
                }
                if (venban.getPaga2() != 0) {
                    if (venban.getPaga2() > totaleTabacchi && totaleTabacchi != 0 && !stampato) {
                        instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "CARTE", Utils.decimalFormat(Precision.round(Utils.substract(venban.getPaga2(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                        stampato = true;
                    } else
                        instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "CARTE", Utils.decimalFormat(venban.getPaga2())), NO_PARAMS);
                }

                if (venban.getPaga3() != 0) {
                    if (venban.getPaga3() > totaleTabacchi && totaleTabacchi != 0 && !stampato) {
                        instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "ASSEGNI", Utils.decimalFormat(Precision.round(Utils.substract(venban.getPaga3(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                        stampato = true;
                    } else
                        instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "ASSEGNI", Utils.decimalFormat(venban.getPaga3())), NO_PARAMS);
                }

                if (venban.getPaga4() != 0) {
                    // The fourth payment is labelled NON RISCOSSO SEGUE FATTURA when the till has
                    // isXml70 and the sale isSegueFattura; otherwise it reads CREDITO. Either
                    // label is cut to the row width minus 14.
                    String paga4 = (pc.isXml70() && venban.isSegueFattura() ? "NON RISCOSSO SEGUE FATTURA" : "CREDITO");
                    paga4 = Utils.substring(paga4, modelPrinter.getMaxRowSizeLess(14));
                    if (venban.getPaga4() > totaleTabacchi && totaleTabacchi != 0 && !stampato) {
                        instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), paga4, Utils.decimalFormat(Precision.round(Utils.substract(venban.getPaga4(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                        stampato = true;
                    } else
                        instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), paga4, Utils.decimalFormat(venban.getPaga4())), NO_PARAMS);
                }

                if (venban.getPagamentiPersonalizzati() != null) {
                    for (VenbanPayment vp : venban.getPagamentiPersonalizzati()) {
                        if (vp.getImporto() > totaleTabacchi && totaleTabacchi != 0 && !stampato) {
                            instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), vp.getFormaPagamento(), Utils.decimalFormat(Precision.round(Utils.substract(vp.getImporto(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                            stampato = true;
                        } else
                            instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), vp.getFormaPagamento(), Utils.decimalFormat(vp.getImporto())), NO_PARAMS);
                    }
                }
            } else {
                if (venban.getPaga10() > totaleTabacchi && totaleTabacchi != 0)
                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "CONTANTI", Utils.decimalFormat(Precision.round(Utils.substract(venban.getPaga10(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                else
                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "CONTANTI", Utils.decimalFormat(venban.getPaga10()), 8), NO_PARAMS);
            }
            instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL", Utils.decimalFormat(Utils.substract(venban.getTotale(), totaleTabacchi))), D_HEIGHT_PARAMS); //TOTALE
            instance.printNonFiscalEmptyLine();
            if (pc.getStampaBarcodeDocumentoCommerciale()) {
                instance.printNonFiscalEmptyLine();
                String idV = String.format("%3s", pv.getId()).replace(' ', '0');
                String idC = String.format("%4s", pc.getId()).replace(' ', '0');
                String numDoc = StringUtils.leftPad(String.valueOf(venban.getId()), 9, "0");
                String progressivo = idV + idC + numDoc;
                instance.writeCommand("[/60/2/" + 2 + "/" + 73 + "/" + progressivo.length() + "/" + progressivo + "/");
                instance.printNonFiscalEmptyLine();
            }
            // This copy takes the sale's own store, till and cashier ids for the identification
            // line.
            stampaFilialeTermCassiere(venban.getIdPuntoVendita(), venban.getIdPuntoCassa(), venban.getIdCassiere());
            if (venban.getNumeroTicket() != 0 && pc.getStampaNumeroTicket()) {
                instance.printNonFiscalEmptyLine();
                instance.printNonFiscalLine("* TICKET NUMERO : " + venban.getNumeroTicket() + " *", D_HEIGHT_PARAMS);
                instance.printNonFiscalEmptyLine();
            }
            // Customer data is added only when the till enables it and the sale has a customer
            // that still exists in the database.
            if (pc.getStampaAssociaCliente() && venban.getIdCliente() != 0) {
                Cliente cliente = dbHandler.getClienteById(venban.getIdCliente());
                if (cliente != null) stampaDatiClientiNonFiscale(cliente);
            }
            instance.writeCommand("m/");
            instance.stopQueing();
            instance.getStatusQueing();
            rt = new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException ex) {
            rt = ex.getAxonMicrelecReplyPacketData();
        } catch (Exception ex) {
            ex.printStackTrace();
            rt = new AxonMicrelecReplyPacketData(-55002, "");
        } finally {
            instance.disconnect();
        }
        return rt;
    }


    /**
     * Writes a points summary into an open batch. With a sale, it prints points used (the sale's
     * plus an online order's), points earned and the previous balance. The balance line then shows
     * previous plus earned minus the sale's used points. Example: balance 100, earned 20 and used
     * 5 print 115; an online order's points change only the Utilizzati line.
     */
    public void stampaSituazionePunti(Venban venban,Fidelity fidelity,CloudOrdini ordiniOnline) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        instance.printNonFiscalEmptyLine();
        instance.printNonFiscalLine("Situazione Punti",NO_PARAMS);
        instance.printNonFiscalLine("FIDELITY CARD : "+fidelity.getNumCard(),D_HEIGHT_PARAMS);
        int puntiDisponibiliPrimaDelLoNontro = fidelity.getPuntiDisponibli();
        if (venban != null) {
            int puntiUsati = venban.getVenbanFidelity().getPuntiUsati();
            int puntiRimasti = venban.getVenbanFidelity().getPuntiPresi() - venban.getVenbanFidelity().getPuntiUsati();
            //Il tutale dei punti usati da ordini online + quello del venban
            if (ordiniOnline != null){
                puntiUsati += ordiniOnline.getPuntiUsati();
            }

            instance.printNonFiscalLine("Punti Utilizzati: "+puntiUsati,NO_PARAMS);
            instance.printNonFiscalLine("Punti Guadagnati: "+venban.getVenbanFidelity().getPuntiPresi(),NO_PARAMS);
            instance.printNonFiscalLine("Punti Saldo Precedenti: "+puntiDisponibiliPrimaDelLoNontro,NO_PARAMS);
            //Ricalcolo i punti disponibili
            puntiDisponibiliPrimaDelLoNontro += puntiRimasti;
        }
        instance.printNonFiscalLine("Punti Disponibili: "+puntiDisponibiliPrimaDelLoNontro,NO_PARAMS);
        instance.printNonFiscalEmptyLine();
    }
    /**
     * Writes customer data into an open batch: the description split into 48-character pieces, the
     * address lines from getIndirizzoInfoToPrintArray(48), tax code and VAT number when present,
     * and the notes.
     */
    public void stampaDatiClientiNonFiscale(Cliente c) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        instance.printNonFiscalEmptyLine();
        instance.printNonFiscalLine("DATI CLIENTE",NO_PARAMS_CENTER);
        Iterable<String> clienteString = Utils.SplitStringIntoArrayFixedLength(c.getDescrizione(),48);
        for(String cl : clienteString)
            instance.printNonFiscalLine(cl,NO_PARAMS);
        Iterable<String> indirizzo = c.getIndirizzoInfoToPrintArray(48); //Spezzo l'indirizzo in piu righe
        for(String ind : indirizzo)
            instance.printNonFiscalLine(ind,NO_PARAMS);
        if (!StringUtils.isEmpty(c.getCf())) {
            instance.printNonFiscalLine(c.getCf(), NO_PARAMS);
        }
        if (!StringUtils.isEmpty(c.getPiva())) {
            instance.printNonFiscalLine(c.getPiva(), NO_PARAMS);
        }
        if (!StringUtils.isEmpty(c.getNote())) {
            instance.printNonFiscalMultiLine(c.getNote(), NO_PARAMS);
        }
        instance.printNonFiscalEmptyLine();
    }

    /**
     * Prints the financial report in one batch from precomputed data. It covers the type 2 header,
     * period, operator and room, then receipts, voids, discounts, returns and, with the restaurant
     * module, covers and service. Collected and uncollected totals, payment details, invoices,
     * grouped takings and cash movements follow, then the optional sections enabled on the till,
     * final totals and the identification line. The erased-rows log is sent to the cloud
     * afterwards. Returns 0, the protocol packet, or -55003.
     */
    public AxonMicrelecReplyPacketData stampaRapportoFinanziario(Cassiere c, FilterRapportoFinanziario filterRapportoFinanziario, ItemCompleteRapportoFinanziario mRapportoFinanziarioSingleton){
        AxonMicrelecReplyPacketData answerData;

        try {
            // Printing happens only when the protocol instance is non-null; otherwise the method
            // returns 0 without output.
            if (instance != null) {

                instanceAxon();
                instance.checkPrinterStatus();
                instance.startQueuing();


                stampaIntestazione(2, false);


                // INTESTAZIONE STAMPA
                if (filterRapportoFinanziario.getTypeOfRapporto() == 0) {
                    // Report type 0 prints a from/to period formatted by the filter. Other types
                    // print the current time, plus the hour limits when the filter dates were
                    // edited.
                    instance.printNonFiscalLine("Periodo dal " + filterRapportoFinanziario.getTmpInizio(format), NO_PARAMS);
                    instance.printNonFiscalLine("Al " + filterRapportoFinanziario.getTmpFine(format), NO_PARAMS);
                } else {
                    instance.printNonFiscalMultiLine("Rapporto finanziario al " + formatHour.format(GregorianCalendar.getInstance().getTime()), NO_PARAMS);
                    if (filterRapportoFinanziario.dateIsEdit()) {
                        instance.printNonFiscalLine("Dalle ora : " + filterRapportoFinanziario.getOraInizio() + " alle ora : " + filterRapportoFinanziario.getOraFine(), NO_PARAMS);
                    }
                }

                // Cashier id 0 means all operators. Any other id is resolved to a name through
                // getCassiereSync.
                instance.printNonFiscalLine("Operatore : " + (filterRapportoFinanziario.getIdCassiere() == 0 ? "Tutti" : dbHandler.getCassiereSync(filterRapportoFinanziario.getIdCassiere(), null, false).getNominativo()), NO_PARAMS);
                if (filterRapportoFinanziario.getIdSala() != 0) {
                    instance.printNonFiscalLine("Sala : " + filterRapportoFinanziario.getNomeSala(mContext, dbHandler), NO_PARAMS);
                }

                instance.printNonFiscalBreakLine();
                instance.printNonFiscalLine("SCONTRINI", BOLD_PARAMS);
                instance.printNonFiscalBreakLine();
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL EURO", Utils.decimalFormat(mRapportoFinanziarioSingleton.getItemRFScontrini().getTotaleEuroScontrini())), NO_PARAMS);
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "SCONTRINI", mRapportoFinanziarioSingleton.getItemRFScontrini().getTotaleNumeroScontrini()), NO_PARAMS);
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "Num. Pezzi", Utils.threeDecimalFormat(mRapportoFinanziarioSingleton.getItemRFScontrini().getTotalePezzi())), NO_PARAMS);
                instance.printNonFiscalEmptyLine();
                instance.printNonFiscalLine("SCONTRINI ANNULLATI", BOLD_PARAMS);
                instance.printNonFiscalBreakLine();
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL EURO", Utils.decimalFormat(mRapportoFinanziarioSingleton.getItemRFAnnulli().getTotale())), NO_PARAMS);
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "SCONTRINI", mRapportoFinanziarioSingleton.getItemRFAnnulli().getNumero()), NO_PARAMS);
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "Num. Pezzi", Utils.threeDecimalFormat(mRapportoFinanziarioSingleton.getItemRFAnnulli().getTotalePezzi())), NO_PARAMS);
                instance.printNonFiscalEmptyLine();
                instance.printNonFiscalLine("SCONTI", BOLD_PARAMS);
                instance.printNonFiscalBreakLine();
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL EURO", Utils.decimalFormat(mRapportoFinanziarioSingleton.getItemRFScontrini().getTotaleEuroSconti())), NO_PARAMS);
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "Num. Pezzi", mRapportoFinanziarioSingleton.getItemRFScontrini().getTotaleMovimentiSconti()), NO_PARAMS);
                instance.printNonFiscalEmptyLine();
                instance.printNonFiscalLine("RESI", BOLD_PARAMS);
                instance.printNonFiscalBreakLine();
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL EURO", Utils.decimalFormat(mRapportoFinanziarioSingleton.getItemRFResi().getTotaleEuro())), NO_PARAMS);
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "Num. Pezzi", Utils.decimalFormat(mRapportoFinanziarioSingleton.getItemRFResi().getTotaleMovimenti())), NO_PARAMS);
                if(ao.isModuloRistorazione()) {
                    instance.printNonFiscalEmptyLine();
                    instance.printNonFiscalLine("COPERTI", BOLD_PARAMS);
                    instance.printNonFiscalBreakLine();
                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL EURO", Utils.decimalFormat(mRapportoFinanziarioSingleton.getItemRFCoperti().getTotaleEuro())), NO_PARAMS);
                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "Num", mRapportoFinanziarioSingleton.getItemRFCoperti().getTotaleNumero()), NO_PARAMS);
                    instance.printNonFiscalEmptyLine();
                    instance.printNonFiscalLine("SERVIZIO", BOLD_PARAMS);
                    instance.printNonFiscalBreakLine();
                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL EURO", Utils.decimalFormat(mRapportoFinanziarioSingleton.getItemRFServizio().getTotaleEuro())), NO_PARAMS);
                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "Num", mRapportoFinanziarioSingleton.getItemRFServizio().getTotaleNumero()), NO_PARAMS);
                }
                instance.printNonFiscalEmptyLine();
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "Scontrini Incassati", Utils.decimalFormat(Precision.round(mRapportoFinanziarioSingleton.getTotaleCorrispettiviIncassati(), 2, BigDecimal.ROUND_HALF_UP))), BOLD_PARAMS);
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "Scontrini non Riscossi", Utils.decimalFormat(Precision.round(mRapportoFinanziarioSingleton.getTotaleCorrispettiviNonRiscossi(), 2, BigDecimal.ROUND_HALF_UP))), BOLD_PARAMS);
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "Fatture Dirette", Utils.decimalFormat(Precision.round(mRapportoFinanziarioSingleton.getTotaleFattureDirette(), 2, BigDecimal.ROUND_HALF_UP))), BOLD_PARAMS);
                instance.printNonFiscalBreakLine();
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL VENDUTO", Utils.decimalFormat(mRapportoFinanziarioSingleton.getTotaleInCassa())), BOLD_PARAMS);
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "Fatture da Scontrino", Utils.decimalFormat(Precision.round(mRapportoFinanziarioSingleton.getTotaleFattureScontrino(), 2, BigDecimal.ROUND_HALF_UP))), BOLD_PARAMS);
                instance.printNonFiscalEmptyLine();

                //DETTAGLIO FORME PAGAMENTO//

                if (mRapportoFinanziarioSingleton.getFormePagamento() != null && !mRapportoFinanziarioSingleton.getFormePagamento().isEmpty()) {
                    // Columns are 34+14 = 48 on 80 mm and 20+12 = 32 otherwise.
                    String placeHolder = modelPrinter.is80mm() ? "%-34s%14s" : "%-20s%12s";
                    int placeHolderParam = modelPrinter.is80mm() ? 34 : 20;
                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(10), "DETTAGLIO SCONTRINI INCASSATI", Utils.decimalFormat(mRapportoFinanziarioSingleton.getTotaleCorrispettiviIncassati())), BOLD_PARAMS);
                    instance.printNonFiscalLine(String.format(placeHolder, "Pagamento", "Euro"), NO_PARAMS);
                    instance.printNonFiscalBreakLine();

                    for (ItemRFFormePagamento item : mRapportoFinanziarioSingleton.getFormePagamento()) {
                        // The first detail lists payment forms with corrispettivoNonPagato 0, the
                        // second those with 1. In both, one-level payments and the p1 to p4 or
                        // Altro forms print flush left. Other forms are indented by four spaces
                        // and cut four characters shorter.
                        if (item.getCorrispettivoNonPagato() == 0) {
                            if (item.isOneLevelPayment()) {
                                instance.printNonFiscalLine(String.format(placeHolder, item.getTipoPagamento(placeHolderParam), Utils.decimalFormat(item.getValore())), BOLD_PARAMS);
                            } else if (item.getTipoPagamento().equalsIgnoreCase(mContext.getResources().getString(R.string.p1))
                                    || item.getTipoPagamento().equalsIgnoreCase(mContext.getResources().getString(R.string.p2))
                                    || item.getTipoPagamento().equalsIgnoreCase(mContext.getResources().getString(R.string.p3))
                                    || item.getTipoPagamento().equalsIgnoreCase(mContext.getResources().getString(R.string.p4))
                                    || item.getTipoPagamento().equalsIgnoreCase("Altro")) {
                                instance.printNonFiscalLine(String.format(placeHolder, item.getTipoPagamento(placeHolderParam), Utils.decimalFormat(item.getValore())), BOLD_PARAMS);
                            } else {
                                instance.printNonFiscalLine(String.format(placeHolder, "    " + item.getTipoPagamento(placeHolderParam - 4), Utils.decimalFormat(item.getValore())), BOLD_PARAMS);
                            }
                        }
                    }

                    instance.printNonFiscalEmptyLine();
                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(12), "DETTAGLIO SCONTRINI NON RISCOSSI", Utils.decimalFormat(mRapportoFinanziarioSingleton.getTotaleCorrispettiviNonRiscossi())), BOLD_PARAMS);
                    instance.printNonFiscalLine(String.format(placeHolder, "Pagamento", "Euro"), NO_PARAMS);
                    instance.printNonFiscalBreakLine();
                    for (ItemRFFormePagamento item : mRapportoFinanziarioSingleton.getFormePagamento()) {
                        if (item.getCorrispettivoNonPagato() == 1) {
                            if (item.isOneLevelPayment()) {
                                instance.printNonFiscalLine(String.format(placeHolder, item.getTipoPagamento(placeHolderParam), Utils.decimalFormat(item.getValore())), NO_PARAMS);
                            } else if (item.getTipoPagamento().equalsIgnoreCase(mContext.getResources().getString(R.string.p1))
                                    || item.getTipoPagamento().equalsIgnoreCase(mContext.getResources().getString(R.string.p2))
                                    || item.getTipoPagamento().equalsIgnoreCase(mContext.getResources().getString(R.string.p3))
                                    || item.getTipoPagamento().equalsIgnoreCase(mContext.getResources().getString(R.string.p4))
                                    || item.getTipoPagamento().equalsIgnoreCase("Altro")) {
                                instance.printNonFiscalLine(String.format(placeHolder, item.getTipoPagamento(placeHolderParam), Utils.decimalFormat(item.getValore())), NO_PARAMS);
                            } else {
                                instance.printNonFiscalLine(String.format(placeHolder, "    " + item.getTipoPagamento(placeHolderParam - 4), Utils.decimalFormat(item.getValore())), NO_PARAMS);
                            }
                        }
                    }

                    instance.printNonFiscalBreakLine();
                }

                instance.printNonFiscalEmptyLine();

                //FATTURE//
                instance.printNonFiscalLine("FATTURE", BOLD_PARAMS);
                instance.printNonFiscalBreakLine();
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL EURO", Utils.decimalFormat(mRapportoFinanziarioSingleton.getItemRFFatture().getTotaleEuro())), NO_PARAMS);
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "Num. Fatture", mRapportoFinanziarioSingleton.getItemRFFatture().getNumero()), NO_PARAMS);
                instance.printNonFiscalEmptyLine();

                // DETTAGLIO FORME PAGAMENTO FATTURE

                if (mRapportoFinanziarioSingleton.getFormePagamentoFatture() != null && !mRapportoFinanziarioSingleton.getFormePagamentoFatture().isEmpty()) {
                    String placeHolder = modelPrinter.is80mm() ? "%-25s%9s%14s" : "%-16s%7s%9s";
                    int placeHolderParam = modelPrinter.is80mm() ? 25 : 16;
                    instance.printNonFiscalLine("DETTAGLIO FORME PAG.FATTURE", BOLD_PARAMS);
                    instance.printNonFiscalLine(String.format(placeHolder, "Pagamento", "Fatture", "Euro"), NO_PARAMS);
                    instance.printNonFiscalBreakLine();
                    for (ItemRFFormePagamento item : mRapportoFinanziarioSingleton.getFormePagamentoFatture()) {
                        // BONIFICO is shortened to BONIFIC in the printed payment name.
                        instance.printNonFiscalLine(String.format(placeHolder, item.getTipoPagamento(placeHolderParam).replace("BONIFICO", "BONIFIC"), item.getNumScontrini(), Utils.decimalFormat(item.getValore())), NO_PARAMS);
                    }
                    instance.printNonFiscalBreakLine();
                    instance.printNonFiscalEmptyLine();
                }

                // RIEPILOGO INCASSI

                if(mRapportoFinanziarioSingleton.getRiepilogoIncassi() != null && !mRapportoFinanziarioSingleton.getRiepilogoIncassi().isEmpty()) {
                    String placeHolder = modelPrinter.is80mm() ? "%-34s%14s" : "%-20s%12s";
                    int placeHolderParam = modelPrinter.is80mm() ? 34 : 20;
                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(12), "RIEPILOGO INCASSI *", Utils.decimalFormat(mRapportoFinanziarioSingleton.getTotaleInCassa())), BOLD_PARAMS);
                    instance.printNonFiscalLine(String.format(placeHolder, "Pagamento", "Euro"), NO_PARAMS);
                    instance.printNonFiscalBreakLine();
                    ArrayList<FormaPagamentoGrouped> formePagamentoGrouped = dbHandler.getFormePagamentoGrouped();
                    // Takings are merged by payment group. An entry whose key matches a code of a
                    // FormaPagamentoGrouped, ignoring case, is added under the group's
                    // description; other entries keep their own key. Example: CARTA 10 and
                    // BANCOMAT 15 in group POS print POS 25.00. A key found in several groups is
                    // added to each.
                    Map<String, Float> groupedPayment = new HashMap<>();
                    for (Map.Entry<String, Float> riepilogo : mRapportoFinanziarioSingleton.getRiepilogoIncassi().entrySet()) {
                        boolean groupedPaymentAdd = false;
                        for (FormaPagamentoGrouped f : formePagamentoGrouped) {
                            for (int i = 0; i < f.getFormePagamentoGrouped().length(); i++) {
                                if (riepilogo.getKey().equalsIgnoreCase(f.getFormePagamentoGrouped().getString(i))) {
                                    if (groupedPayment.containsKey(f.getDescrizione())) {
                                        groupedPayment.put(f.getDescrizione(), Float.parseFloat(String.valueOf(groupedPayment.get(f.getDescrizione()))) + Float.parseFloat(String.valueOf(riepilogo.getValue())));
                                    } else {
                                        groupedPayment.put(f.getDescrizione(), Float.parseFloat(String.valueOf(riepilogo.getValue())));
                                    }
                                    groupedPaymentAdd = true;
                                }
                            }
                        }
                        if (!groupedPaymentAdd) {
                            groupedPayment.put(riepilogo.getKey(), Float.parseFloat(String.valueOf(riepilogo.getValue())));
                        }
                    }
                    for (Map.Entry<String, Float> item : groupedPayment.entrySet()) {
                        instance.printNonFiscalLine(String.format(placeHolder, Utils.substring(item.getKey(), placeHolderParam), Utils.decimalFormat(Precision.round(item.getValue().floatValue(), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                    }
                    instance.printNonFiscalBreakLine();
                    instance.printNonFiscalEmptyLine();
                }

                //MOVIMENTI CASSA

                double totaleMovimenti = 0;
                if (mRapportoFinanziarioSingleton.getMovimentiCassa() != null && !mRapportoFinanziarioSingleton.getMovimentiCassa().isEmpty()) {
                    String placeHolder = modelPrinter.is80mm() ? "%-36s%12s" : "%-20s%12s";
                    int placeHolderParam = modelPrinter.is80mm() ? 36 : 20;
                    instance.printNonFiscalLine("MOVIMENTI CASSA", BOLD_PARAMS);
                    instance.printNonFiscalLine(String.format(placeHolder, "Descrizione", "Euro"), NO_PARAMS);
                    instance.printNonFiscalBreakLine();
                    for (MovimentiCassa m : mRapportoFinanziarioSingleton.getMovimentiCassa()) {
                        // Movements with value zero are left out of both the list and the printed
                        // total.
                        if (m.getValore() != 0) {
                            instance.printNonFiscalLine(String.format(placeHolder, m.getOperazione(placeHolderParam), Utils.decimalFormat(m.getValore())), NO_PARAMS);
                            totaleMovimenti += m.getValore();
                        }
                    }
                    instance.printNonFiscalBreakLine();
                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL", Utils.decimalFormat(totaleMovimenti)), NO_PARAMS);
                    instance.printNonFiscalEmptyLine();
                }

                // ALIQUOTE IVA

                double totaleCorrispettiviAliquota = 0, totaleCorrispettiviIvaAliquota = 0, totaleCorrispettiviImponibileAliquota = 0;
                // The net, VAT and total columns are 16+16+16 = 48 on 80 mm and 12, 12 and 10
                // characters otherwise. The header string is reused for every rate in both the VAT
                // and corrispettivi sections.
                String placeHolder1 = modelPrinter.is80mm() ? "%-16s%-16s%16s" : "%-12s%-12s%10s";
                String header = String.format(placeHolder1, "IMPONIBILE", "IMPOSTA", "TOTAL");

                if (pc.getStampaReportAliquoteIvaRF() && mRapportoFinanziarioSingleton.getAliquoteIva() != null && !mRapportoFinanziarioSingleton.getAliquoteIva().isEmpty()) {
                    instance.printNonFiscalLine("ALIQUOTE IVA", BOLD_PARAMS);
                    instance.printNonFiscalBreakLine();

                    for (ItemRFAliquoteIva item : mRapportoFinanziarioSingleton.getAliquoteIva()) {
                        instance.printNonFiscalLine(item.getDescrizioneAliquota(), NO_PARAMS);
                        instance.printNonFiscalLine(header, NO_PARAMS);
                        instance.printNonFiscalLine(String.format(placeHolder1, Utils.decimalFormat(item.getTotaleImponibile()), Utils.decimalFormat(item.getTotaleIva()), Utils.decimalFormat(item.getTotale())), NO_PARAMS);
                        totaleCorrispettiviImponibileAliquota += item.getTotaleImponibile();
                        totaleCorrispettiviIvaAliquota += item.getTotaleIva();
                        totaleCorrispettiviAliquota += item.getTotale();
                    }
                    instance.printNonFiscalBreakLine();
                    instance.printNonFiscalLine(String.format(placeHolder1, Utils.decimalFormat(Precision.round(totaleCorrispettiviImponibileAliquota, 2, BigDecimal.ROUND_HALF_UP)), Utils.decimalFormat(Precision.round(totaleCorrispettiviIvaAliquota, 2, BigDecimal.ROUND_HALF_UP)), Utils.decimalFormat(Precision.round(totaleCorrispettiviAliquota, 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                    instance.printNonFiscalEmptyLine();
                }

                // CORRISPETTIVI

                if(pc.getStampaReportCorrispettiviRF() && mRapportoFinanziarioSingleton.getCorrispettivi() != null && !mRapportoFinanziarioSingleton.getCorrispettivi().isEmpty()) {
                    instance.printNonFiscalLine("CORRISPETTIVI", BOLD_PARAMS);
                    instance.printNonFiscalBreakLine();
                    // The totals are reset so the corrispettivi section sums only its own entries.
                    totaleCorrispettiviAliquota = 0;
                    totaleCorrispettiviIvaAliquota = 0;
                    totaleCorrispettiviImponibileAliquota = 0;

                    for (Map.Entry<Double, ItemRFAliquoteIva> item : mRapportoFinanziarioSingleton.getCorrispettivi().entrySet()) {
                        instance.printNonFiscalLine((item.getValue().getDescrizioneAliquota()),NO_PARAMS);
                        instance.printNonFiscalLine(header, NO_PARAMS);
                        instance.printNonFiscalLine(String.format(placeHolder1, Utils.decimalFormat(item.getValue().getTotaleImponibile()),Utils.decimalFormat(item.getValue().getTotaleIva()), Utils.decimalFormat(item.getValue().getTotale())), NO_PARAMS);
                        totaleCorrispettiviAliquota += item.getValue().getTotale();
                        totaleCorrispettiviImponibileAliquota += item.getValue().getTotaleImponibile();
                        totaleCorrispettiviIvaAliquota += item.getValue().getTotaleIva();
                    }
                    instance.printNonFiscalBreakLine();
                    instance.printNonFiscalLine(String.format(placeHolder1, Utils.decimalFormat(Precision.round(totaleCorrispettiviImponibileAliquota,2, BigDecimal.ROUND_HALF_UP)), Utils.decimalFormat(Precision.round(totaleCorrispettiviIvaAliquota, 2, BigDecimal.ROUND_HALF_UP)), Utils.decimalFormat(Precision.round(totaleCorrispettiviAliquota, 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                    instance.printNonFiscalEmptyLine();
                }

                // VENDITA PER CASSIERE

                if(pc.getStampaReportCassiereRF() && mRapportoFinanziarioSingleton.getVenditaCassieri() != null && !mRapportoFinanziarioSingleton.getVenditaCassieri().isEmpty()) {
                    // Cashiers with a zero euro value are left out.
                    instance.printNonFiscalLine("VENDITA PER CASSIERE", BOLD_PARAMS);
                    placeHolder1 = modelPrinter.is80mm() ? "%-25s%9s%14s" : "%-14s%9s%9s";
                    int maxCifre = modelPrinter.is80mm() ? 25 : 14;
                    instance.printNonFiscalLine(String.format(placeHolder1, "Descrizione", "Scontrini", "Euro"), NO_PARAMS);
                    instance.printNonFiscalBreakLine();
                    for (ItemRFVenditaCassiere item : mRapportoFinanziarioSingleton.getVenditaCassieri()) {
                        if (item.getValoreEuro() != 0) {
                            instance.printNonFiscalLine(String.format(placeHolder1, item.getNominativo(maxCifre), item.getNumeroScontrini(), Utils.decimalFormat(item.getValoreEuro())), NO_PARAMS);
                        }
                    }
                    instance.printNonFiscalBreakLine();
                    instance.printNonFiscalEmptyLine();
                }

                // VENDITA PER CAMERIERI

                if(!mRapportoFinanziarioSingleton.getVenditaCamerieri().isEmpty() && pc.getStampaReportCamerieriRF() && ao.isModuloRistorazione()) {
                    // The waiters section needs the till option and the restaurant module; waiters
                    // with a zero value are left out.
                    instance.printNonFiscalLine("VENDITA PER CAMERIERI", BOLD_PARAMS);
                    placeHolder1 = modelPrinter.is80mm() ? "%-25s%8s%15s" : "%-16s%7s%9s";
                    int maxCifre = modelPrinter.is80mm() ? 25 : 16;
                    instance.printNonFiscalLine(String.format(placeHolder1, "Descrizione", "Coperti", "Euro"), NO_PARAMS);
                    instance.printNonFiscalEmptyLine();
                    for (ItemRFVenditaCameriere mVenditaCamerieri : mRapportoFinanziarioSingleton.getVenditaCamerieri()) {
                        if (mVenditaCamerieri.getValoreEuro() != 0) {
                            instance.printNonFiscalLine(String.format(placeHolder1, mVenditaCamerieri.getNominativo(maxCifre), mVenditaCamerieri.getPzCoperto(), Utils.decimalFormat(mVenditaCamerieri.getValoreEuro())), NO_PARAMS);
                        }
                    }
                    instance.printNonFiscalEmptyLine(2);
                }

                //CATEGORIE

                if (pc.getStampaReportCategorieMerceologicheRF() && mRapportoFinanziarioSingleton.getItemRFCategorie() != null && !mRapportoFinanziarioSingleton.getItemRFCategorie().isEmpty()) {

                    instance.printNonFiscalLine("CATEGORIE", BOLD_PARAMS);
                    String placeHolder = modelPrinter.is80mm() ? "%-25s%9s%14s" : "%-17s%6s%9s";
                    String placeHolderSC = modelPrinter.is80mm() ? "%4s%-21s%9s%14s" : "%4s%-13s%6s%9s";
                    int maxNumber = modelPrinter.is80mm() ? 25 : 17;
                    instance.printNonFiscalBreakLine();
                    double totalePezziCategoria = 0, totaleValoreCategoria = 0;
                    for (ItemListExpadable<ItemRFCategorie, ItemRFCategorie> item : mRapportoFinanziarioSingleton.getItemRFCategorie()) {
                        // Whole piece counts print as integers and fractional ones with three
                        // decimals, so 3.0 prints 3 and 2.5 prints 2.500. Subcategories are
                        // indented by four characters.
                        if (item.getMainItem().getPezzi() % 1 == 0) {
                            instance.printNonFiscalLine(String.format(placeHolder, item.getMainItem().getDescrizione(maxNumber), (int) item.getMainItem().getPezzi(), Utils.decimalFormat(item.getMainItem().getTotale())), NO_PARAMS);
                        } else {
                            instance.printNonFiscalLine(String.format(placeHolder, item.getMainItem().getDescrizione(maxNumber), Utils.threeDecimalFormat(item.getMainItem().getPezzi()), Utils.decimalFormat(item.getMainItem().getTotale())), NO_PARAMS);
                        }
                        for (ItemRFCategorie sottoCat : item.getListOfItem()) {
                            if (sottoCat.getPezzi() % 1 == 0) {
                                instance.printNonFiscalLine(String.format(placeHolderSC, "", sottoCat.getDescrizioneSottoCat(maxNumber - 4), (int) sottoCat.getPezzi(), Utils.decimalFormat(sottoCat.getTotale())), NO_PARAMS);
                            } else {
                                instance.printNonFiscalLine(String.format(placeHolderSC, "", sottoCat.getDescrizioneSottoCat(maxNumber - 4), Utils.threeDecimalFormat(sottoCat.getPezzi()), Utils.decimalFormat(sottoCat.getTotale())), NO_PARAMS);
                            }
                        }
                        totalePezziCategoria += item.getMainItem().getPezzi();
                        totaleValoreCategoria += item.getMainItem().getTotale();
                    }
                    instance.printNonFiscalBreakLine();
                    if (totalePezziCategoria % 1 == 0) {
                        instance.printNonFiscalLine(String.format(placeHolder, "TOTAL:", (int) totalePezziCategoria, Utils.decimalFormat(totaleValoreCategoria)), NO_PARAMS);
                    } else {
                        instance.printNonFiscalLine(String.format(placeHolder, "TOTAL:", Utils.threeDecimalFormat(totalePezziCategoria), Utils.decimalFormat(totaleValoreCategoria)), NO_PARAMS);
                    }
                    instance.printNonFiscalBreakLine();
                    instance.printNonFiscalEmptyLine();
                }

                //PRODOTTI

                if(pc.getStampaReportProdottiRF() && mRapportoFinanziarioSingleton.getItemsRFProdotti() != null && !mRapportoFinanziarioSingleton.getItemsRFProdotti().isEmpty()) {
                    // Each product takes two lines: code, pieces and euro, then the description
                    // cut to the paper's max size.
                    instance.printNonFiscalLine("VENDUTO PER PRODOTTO", BOLD_PARAMS);

                    String placeHolder = modelPrinter.is80mm() ? "%-25s%9s%14s" : "%-17s%6s%9s";
                    int maxNumb = modelPrinter.is80mm() ? 25 : 17;
                    instance.printNonFiscalLine(String.format(placeHolder, "Codice", "Pezzi","Euro"), NO_PARAMS);
                    instance.printNonFiscalLine("Descrizione", NO_PARAMS);
                    instance.printNonFiscalBreakLine();

                    for (ItemRFProdotti item : mRapportoFinanziarioSingleton.getItemsRFProdotti()) {
                        if (item.getPezzi() % 1 == 0) {
                            instance.printNonFiscalLine(String.format(placeHolder, item.getCodice(maxNumb), (int) item.getPezzi(), Utils.decimalFormat(item.getTotale())), NO_PARAMS);
                        } else {
                            instance.printNonFiscalLine(String.format(placeHolder, item.getCodice(maxNumb), Utils.threeDecimalFormat(item.getPezzi()), Utils.decimalFormat(item.getTotale())), NO_PARAMS);
                        }
                        instance.printNonFiscalLine(item.getDescrizione(modelPrinter.maxSize()), NO_PARAMS);
                    }
                    instance.printNonFiscalBreakLine();
                    instance.printNonFiscalEmptyLine();
                }

                //VENDITA PER VARIANTE

                if(!mRapportoFinanziarioSingleton.getVenditaExtra().isEmpty() && ao.isModuloRistorazione())  {
                    // The variant section prints only with the restaurant module and a non-empty
                    // list.
                    instance.printNonFiscalLine("VENDITA PER VARIANTE", BOLD_PARAMS);
                    placeHolder1 = modelPrinter.is80mm() ? "%-25s%8s%15s" : "%-17s%6s%9s";
                    int maxNumb = modelPrinter.is80mm() ? 25 : 17;
                    instance.printNonFiscalLine(String.format(placeHolder1, "Descrizione", "Qta", "Valore"),NO_PARAMS);
                    instance.printNonFiscalEmptyLine();

                    for (ItemRFVenditaExtra item : mRapportoFinanziarioSingleton.getVenditaExtra()) {
                        instance.printNonFiscalLine(String.format(placeHolder1, item.getDescrizione(maxNumb), item.getPezziVenduti(), Utils.decimalFormat(item.getValoreEuro())), NO_PARAMS);
                    }
                    instance.printNonFiscalEmptyLine(2);
                }

                //MANCE

                if(mRapportoFinanziarioSingleton.getVenditaMance() != null && !mRapportoFinanziarioSingleton.getVenditaMance().isEmpty()) {
                    // Tips with a zero total are skipped.
                    instance.printNonFiscalLine("MANCE", BOLD_PARAMS);
                    placeHolder1 = modelPrinter.is80mm() ? "%-25s%9s%14s" : "%-17s%6s%9s";
                    int maxNumb = modelPrinter.is80mm() ? 25 : 17;
                    instance.printNonFiscalLine(String.format(placeHolder1, "Descrizione", "Pezzi", "Euro"),NO_PARAMS);
                    instance.printNonFiscalBreakLine();
                    for (ItemRFVenditaMance item : mRapportoFinanziarioSingleton.getVenditaMance()) {
                        if (item.getTotale() != 0) {
                            instance.printNonFiscalLine(String.format(placeHolder1, item.getDescrizione(maxNumb), item.getBattute(), Utils.decimalFormat(item.getTotale())), NO_PARAMS);
                        }
                    }
                    instance.printNonFiscalBreakLine();
                    instance.printNonFiscalEmptyLine();
                }

                //TOTALI

                instance.printNonFiscalLine("TOTALI", BOLD_PARAMS);
                // The final totals repeat the receipts, cash movements, invoices and TOTAL IN
                // CASSA values from the report data; they are not recomputed here.
                instance.printNonFiscalBreakLine();
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "Scontrini", Utils.decimalFormat(mRapportoFinanziarioSingleton.getItemRFScontrini().getTotaleEuroScontrini())), NO_PARAMS);
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "Movimenti cassa", Utils.decimalFormat(mRapportoFinanziarioSingleton.getTotaleMovimentiCassa())), NO_PARAMS);
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "Fatture", Utils.decimalFormat(mRapportoFinanziarioSingleton.getItemRFFatture().getTotaleEuro())), NO_PARAMS);
                instance.printNonFiscalBreakLine();
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL IN CASSA", Utils.decimalFormat(mRapportoFinanziarioSingleton.getTotaleInCassa())), BOLD_PARAMS);
                instance.printNonFiscalEmptyLine();
                instance.printNonFiscalMultiLine("* il riepilogo incassi raggruppa le forme di pagamento degli scontrini e delle fatture",NO_PARAMS_CENTER);
                instance.printNonFiscalEmptyLine();


                instance.printNonFiscalLine("Stampato il " + formatHour.format(GregorianCalendar.getInstance().getTime()), NO_PARAMS);
                instance.printNonFiscalEmptyLine();
                stampaFilialeTermCassiere(ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), c.getId());
                instance.writeCommand("m/");

                instance.stopQueing();
                instance.getStatusQueing();
                // The cloud upload runs only after the batch status has been read, so an error
                // before this point skips it.
                MobiposController.SendToCloudEreasedRowsLoggingFile(mContext, ao.getClId(), ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), c, ao.getWSEndpoint());
            }
            answerData= new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException e) {
            answerData= e.getAxonMicrelecReplyPacketData();

        } catch (Exception e1) {
            answerData= new AxonMicrelecReplyPacketData(-55003,null);
        } finally {
            instance.disconnect();
        }
        return answerData;
    }

    /**
     * Prints a table summary for one account: a title, table and room (with the account when the
     * table has several), operator, covers, the rows grouped under date headings, the total and
     * the piece count. Returns 0, the protocol packet, or -55003.
     */
    public AxonMicrelecReplyPacketData stampaRescontoTavolo(OperatoreAbstract operator, Tavolo t, Sala s, int conto) {
        try {
            instanceAxon();
            instance.checkPrinterStatus();
            instance.startQueuing();
            // increaseRetryParametersIfBusy is given the number of movements loaded for this
            // table, room and account.
            TreeNode<MovimentoRisto> listem = dbHandler.getMovimentBy(t.getId(), t.getIdSala(), conto);
            int coperti = dbHandler.getCopertiFromTavoloAndSala(t.getId(), t.getIdSala(), conto, false);
            instance.increaseRetryParametersIfBusy(listem.getSize());
            instance.printNonFiscalEmptyLine();

            instance.printNonFiscalLine("RESOCONTO TAVOLO", new WritePrinterParams(true, true, true, WritePrinterParams.Alignment.CENTER));
            instance.printNonFiscalLine(t.getDescrizionePrint() + " - " + s.getDescrizione() + (t.getConti().size() > 1 ? " - C : " + conto : ""), new WritePrinterParams(true, true, true, WritePrinterParams.Alignment.CENTER));
            instance.printNonFiscalBreakLine();

            instance.printNonFiscalLine((operator instanceof Cassiere ? "Operatore: " : "Cameriere: ") + operator.getNominativo(), NO_PARAMS);
            instance.printNonFiscalLine("Coperti num: " + coperti, NO_PARAMS);
            instance.printNonFiscalBreakLine();
            // The default columns are 16+8+8 = 32 with a right-aligned description; 80 mm uses
            // 26+11+11 = 48 with the description left-aligned.
            String digit = "%16s%8s%8s";
            int substr = 16;
            if (modelPrinter.is80mm()) {
                digit = "%-26s%11s%11s";
                substr = 26;
            }

            instance.printNonFiscalLine(String.format(digit, "PRODOTTO", "QTA", "EURO"), BOLD_PARAMS);
            instance.printNonFiscalBreakLine();
            double prezzo = 0.00;
            double quantity = 0.00;
            Date data = null;
            for (RigaVenditaAbstract entry : listem.toValueList()) {
                if (entry.getTipo().equalsIgnoreCase("P") || entry.getTipo().equalsIgnoreCase("ME")) {
                    // PRINTING DATE
                    if (data == null || !data.equals(parseFormat.parse(entry.getDataIns()))) {
                        // A new date heading is printed for a P or ME row whose date differs from
                        // the last heading; other row types never change it.
                        data = parseFormat.parse(entry.getDataIns());
                        instance.printNonFiscalEmptyLine();
                        instance.printNonFiscalLine(format.format(data), BOLD_PARAMS);
                    }
                }
                // Entries of type C and O are neither printed nor added to the totals
                if (entry.getTipo().equalsIgnoreCase("C") || entry.getTipo().equalsIgnoreCase("O")) {
                    continue;
                }

                // SC and SCF rows show no quantity and are not counted as pieces, but their totals
                // enter the sum.
                if (entry.getTipo().equalsIgnoreCase("SC") || entry.getTipo().equalsIgnoreCase("SCF")) {
                    instance.printNonFiscalLine(String.format(digit, entry.getDescrizioneProdottoEcr(substr), "", Utils.decimalFormat(entry.getTotale())), NO_PARAMS);
                } else {
                    instance.printNonFiscalLine(String.format(digit, entry.getDescrizioneProdottoEcr(substr), entry.getQtyToPrint(), Utils.decimalFormat(entry.getTotale())), NO_PARAMS);
                    quantity += entry.getQty();
                }

                prezzo += entry.getTotale();
            }
            instance.printNonFiscalBreakLine();
            instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL", Utils.decimalFormat(prezzo + 0.00)), new WritePrinterParams(false, true));
            instance.printNonFiscalBreakLine();
            instance.printNonFiscalEmptyLine();
            // Whole quantities print as integers. When the integer part is 1, every 'i' becomes
            // 'o', so a quantity of 1 prints '1 pezzo'.
            String qtString = Utils.threeDecimalFormat(quantity) + " pezzi";
            if (quantity % 1 == 0)
                qtString = (int) quantity + " pezzi";
            if ((int) quantity == 1)
                qtString = qtString.replace("i", "o");
            instance.printNonFiscalLine(qtString, NO_PARAMS);
            instance.writeCommand("m/");
            instance.stopQueing();
            instance.getStatusQueing();
            return new AxonMicrelecReplyPacketData(0, "");

        } catch (AxonMicrelecProtocolException e) {
            return e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            return new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            instance.disconnect();
        }
    }

    /**
     * Writes takeaway details into an open batch: title, number, customer, delivery type and time,
     * then phone, address and rider, payment and change for home delivery, and notes, each only
     * when present.
     */
    public void stampaAsportoTavolo(Asporto a) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        instance.printNonFiscalEmptyLine();
        instance.printNonFiscalLine(mContext.getString(R.string.takeAway1).toUpperCase(), new WritePrinterParams(false, true, true, WritePrinterParams.Alignment.CENTER));
        instance.printNonFiscalLine("NUM #" + a.getNumero(), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));

        instance.printNonFiscalLine("- " + mContext.getString(R.string.customerUpper), NO_PARAMS);
        instance.printNonFiscalLine("  " + a.getDescrizionePrint(), BOLD_PARAMS);
        instance.printNonFiscalLine("- " + mContext.getString(R.string.typeConsegnaUpper), NO_PARAMS);
        instance.printNonFiscalLine("  " + a.getTipoDesc(mContext), BOLD_PARAMS);
        instance.printNonFiscalLine("- " + mContext.getString(R.string.prDataDelivery), NO_PARAMS);
        instance.printNonFiscalLine("  " + a.getDataOraConsegnaCurrent(mContext).replace("/", "-"), BOLD_PARAMS);

        Cliente cliente = dbHandler.getClienteById(a.getIdClienteAsporto());
        if (cliente != null && !cliente.getPhone().isEmpty()) {
            instance.printNonFiscalLine("- " + mContext.getString(R.string.phone), NO_PARAMS);
            instance.printNonFiscalLine("  " + cliente.getPhone(), BOLD_PARAMS);
        }
        if (!a.getIndirizzo().isEmpty()) {
            instance.printNonFiscalLine("- " + mContext.getString(R.string.adress), NO_PARAMS);
            instance.printNonFiscalMultiLine(a.getIndirizzo(), BOLD_PARAMS);
        }

        if (!a.getDescRider().isEmpty()) {
            instance.printNonFiscalLine("- " + mContext.getString(R.string.rider), NO_PARAMS);
            instance.printNonFiscalLine("  " + a.getDescRider(), BOLD_PARAMS);
        }
        if (a.getTipo().ordinal() == Asporto.Tipo.DOMICILIO.ordinal()) {
            instance.printNonFiscalLine("- " + mContext.getString(R.string.payment), NO_PARAMS);
            instance.printNonFiscalLine("  " + a.getTipoPagamentoPrint(mContext), BOLD_PARAMS);
            if (a.getRestoCosegnato() > 0) {
                instance.printNonFiscalLine("- " + mContext.getString(R.string.restoConsegnato), NO_PARAMS);
                instance.printNonFiscalLine("  " + Utils.decimalFormat(a.getRestoCosegnato()), BOLD_PARAMS);
            }
        }
        if (a.getNote() != null && !StringUtils.isEmpty(a.getNote())) {
            instance.printNonFiscalLine("- " + mContext.getString(R.string.note), NO_PARAMS);
            instance.printNonFiscalMultiLine(a.getNote(), BOLD_PARAMS);
        }
        instance.printNonFiscalEmptyLine();
    }

    /**
     * Downloads a receipt PDF through the protocol, using the sale's date parsed as yyyy-MM-dd,
     * its Z closure and its number. Any failure, including a date in another form, returns null;
     * the connection is closed either way.
     */
    public File downloadPDFScontrino(String token, Venban m, String print, IDownloadProgress progress) {
        instanceAxon();
        File f = null;
        try {
            Date todayDate = new SimpleDateFormat("yyyy-MM-dd").parse(m.getData());
            f = instance.downloadPDFSontrino(token, todayDate, m.getzClosure(), m.getNumero(), print, progress);
        } catch (Exception e) {
            return null;
        } finally {
            instance.disconnect();
        }
        return f;
    }

    /**
     * Prints a cash count sheet. It holds the type 3 header, a title with today's date, store,
     * till and cashier, then denominations with at least one piece and payment totals. Other
     * movements from the JSON array, float, deposits and withdrawals, the total, a signature line
     * and the identification line follow. Returns 0, the protocol packet, or -55003, which also
     * covers a JSON item lacking descrizione or valore.
     */
    public AxonMicrelecReplyPacketData stampaDistintaCassa(Cassiere cassiere, ArrayList<TagliView> tagli, JSONArray altriMovimenti, double contanti, double carte, double assegni, double ticket, double prelievo, double versamento, double fondoCassa) {
        try {
            instanceAxon();
            instance.checkPrinterStatus();
            instance.startQueuing();
            this.stampaIntestazione(3, false);
            instance.printNonFiscalEmptyLine(2);
            instance.printNonFiscalLine("DISTINTA CASSA DEL " + format.format(parseFormat.parse(DateController.internTodayDate())), NO_PARAMS_CENTER);
            instance.printNonFiscalEmptyLine();
            instance.printNonFiscalBreakLine();
            instance.printNonFiscalLine("PUNTO VENDITA : " + Utils.fixStringSf20(pv.getDescrizione()), NO_PARAMS);
            instance.printNonFiscalLine("PUNTO CASSA : " + Utils.fixStringSf20(pc.getDescrizione()), NO_PARAMS);
            instance.printNonFiscalLine("CASSIERE : " + cassiere.getId() + " - " + cassiere.getNominativo(), NO_PARAMS);
            instance.printNonFiscalBreakLine();
            for (TagliView item : tagli) {
                if (item.getPezzi() > 0) {
                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), item.getPezzi() + " x " + item.getStrPrint() + " EURO", Utils.decimalFormat(item.getTotale())), NO_PARAMS);
                }
            }
            instance.printNonFiscalBreakLine();
            if (contanti > 0) {
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "CONTANTI", Utils.decimalFormat(contanti)), NO_PARAMS);
            }
            if (carte > 0) {
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "CARTE", Utils.decimalFormat(carte)), NO_PARAMS);
            }
            if (assegni > 0) {
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "ASSEGNI", Utils.decimalFormat(assegni)), NO_PARAMS);
            }
            if (ticket > 0) {
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "CREDITO", Utils.decimalFormat(ticket)), NO_PARAMS);
            }
            double altri = 0;
            for (int u = 0; u < altriMovimenti.length(); u++) {
                JSONObject item = altriMovimenti.getJSONObject(u);
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), Utils.substring(item.getString("descrizione"), modelPrinter.getMaxRowSizeLess(14)), Utils.decimalFormat(item.getDouble("valore"))), NO_PARAMS);
                altri += item.getDouble("valore");
            }
            // Float, deposits and withdrawals are printed but are not part of TOTAL IN CASSA. That
            // total is contanti + carte + assegni + ticket + the other movements, so 100 + 50 + 0
            // + 20 + 5 prints 175.00. Withdrawals print negated.
            if (fondoCassa > 0 || versamento > 0 || prelievo > 0) {
                instance.printNonFiscalBreakLine();
            }
            if (fondoCassa > 0) {
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "FONDO CASSA", Utils.decimalFormat(fondoCassa)), NO_PARAMS);
            }
            if (versamento > 0) {
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "VERSAMENTI", Utils.decimalFormat(versamento)), NO_PARAMS);
            }
            if (prelievo > 0) {
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "PRELIEVI", Utils.decimalFormat(-prelievo)), NO_PARAMS);
            }
            instance.printNonFiscalBreakLine();
            instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL IN CASSA", Utils.decimalFormat(contanti + carte + assegni + ticket + altri)), BOLD_PARAMS);
            instance.printNonFiscalEmptyLine();
            instance.printNonFiscalLine("FIRMA", NO_PARAMS);
            instance.printNonFiscalEmptyLine(2);

            instance.printNonFiscalBreakLine();
            this.stampaFilialeTermCassiere(ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), cassiere.getId());
            instance.writeCommand("m/");
            instance.stopQueing();
            instance.getStatusQueing();
            return new AxonMicrelecReplyPacketData(0, "");

        } catch (AxonMicrelecProtocolException e) {
            return e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            return new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            instance.disconnect();
        }
    }

    /**
     * For a service-type printer with POS payment disabled for this code, returns the current time
     * as ddMMyyyyHHmmss followed by six zeros, 20 characters in all. Otherwise it returns an empty
     * string.
     */
    public String checkPaymentPos(int codice) {
        if (modelPrinter.isServiceAxon() && dbHandler.isPamentoPosDisabled(codice)) {
            return DateController.todayFile("ddMMyyyyHHmmss") + "000000";
        }
        return "";
    }

    /**
     * Same check for a sale payment, applied only to payments of type 3 and using the payment's
     * ECR code.
     */
    public String checkPaymentPos(VenbanPayment payment) {
        if (payment.getTipoPagamento() == 3) {
            if (modelPrinter.isServiceAxon() && dbHandler.isPamentoPosDisabled(payment.getCodiceEcr())) {
                return DateController.todayFile("ddMMyyyyHHmmss") + "000000";
            }
        }
        return "";
    }

    /**
     * Splits a reply on '/' and returns false when field 2 is 06 or 07, true otherwise. A reply
     * with fewer than three fields throws ArrayIndexOutOfBoundsException.
     */
    public static boolean resoNoFiscalError(String nofiscal) {
        String[] arrNoFOut = nofiscal.split("/");
        return !(arrNoFOut[2].equalsIgnoreCase("06") || arrNoFOut[2].equalsIgnoreCase("07"));
    }
}
