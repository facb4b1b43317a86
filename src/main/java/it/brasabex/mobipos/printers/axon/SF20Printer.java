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

/**
 * Wraps the Axon protocol instance chosen by the printer model. Most operations initialise the
 * connection, send slash-terminated commands and disconnect in a finally block.
 */
public class SF20Printer {

    //region variables

    private static final WritePrinterParams NO_PARAMS = new WritePrinterParams();
    private static final WritePrinterParams NO_PARAMS_CENTER = new WritePrinterParams(WritePrinterParams.Alignment.CENTER);
    private static final WritePrinterParams BOLD_PARAMS = new WritePrinterParams(true);
    private static final WritePrinterParams D_HEIGHT_PARAMS = new WritePrinterParams(false, true);

    private final ModelPrinter modelPrinter;
    private final Context mContext;
    private final DBHandler dbHandler;

    private final SimpleDateFormat format;
    private final SimpleDateFormat formatHour;

    private final SimpleDateFormat parseFormat;
    private final SimpleDateFormat parseFormatHour;
    private final IAxonMicrelecProtocol instance;
    private final PuntoCassa pc;
    private final ActivationObject ao;
    private final PuntoVendita pv;

    //endregion

    //region init

    /**
     * Inizializza l'istanza di AxonMicrelec per la comunicazione con l'hydra
     */
    public void instanceAxon() {
        // Service and serial connections are opened here, and a failure is only logged, so later
        // commands hit the failure themselves. The Wi-Fi branch calls init only, not connect.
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
        // The DCR check comes first, so a model that is both DCR-fiscal and service-Axon gets the
        // serial protocol.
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
        this.mContext = context;
        dbHandler = DBHandler.getInstance(context);
        this.modelPrinter = modelPrinter;
        pc = MobiPOSApplication.getPc(context);
        pv = MobiPOSApplication.getPv(context);
        ao = MobiPOSApplication.getAo(context);
        // Each protocol class hands out one shared instance, so instanceAxon reconfigures state
        // seen by every holder of that instance.
        instance = getInstanceByModel(modelPrinter);
        parseFormat = DateController.getInternationalPatternData();
        parseFormatHour = DateController.getInternationalPattern();
        // The device date pattern is kept but slashes become dashes, e.g. "dd/MM/yyyy" prints as
        // "dd-MM-yyyy".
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
        // Commands are queued until stopQueing. This method does not call instanceAxon, so the
        // instance must already be initialised.
        instance.startQueuing();
        //stampa intestazione coupon
        instance.printNonFiscalBreakLine();
        instance.printNonFiscalLine("Coupon", new WritePrinterParams(true, true, true, WritePrinterParams.Alignment.CENTER));
        instance.printNonFiscalBreakLine();

        instance.printNonFiscalEmptyLine();
        boolean riga = false;
        // A failure while reading the header rows is swallowed. Rows after the failing one are
        // skipped, but the body and barcode still print.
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

            // The blank spacer follows the header only when at least one row was printed.
            if (riga)
                instance.printNonFiscalEmptyLine();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //print body
        instance.printNonFiscalLine("Sconto " + (coupon.getTipo() == 2 ? Utils.decimalFormat(coupon.getValore()) + " euro" : (int) coupon.getValore() + " %"), NO_PARAMS_CENTER);
        if (coupon.getSpesaMinimaCoupon() != 0) {
            instance.printNonFiscalLine("Utilizzabile su spesa minima " + Utils.decimalFormat(coupon.getSpesaMinimaCoupon()) + " euro", new WritePrinterParams(WritePrinterParams.Alignment.CENTER));
        }

        if (coupon.isUsaSoloFidelizzati()) {
            instance.printNonFiscalLine("Utilizzabile solo con Carta Fedelta", new WritePrinterParams(WritePrinterParams.Alignment.CENTER));
        }
        // Both dates must match the international data pattern. A ParseException propagates after
        // the header and body lines have already been queued.
        instance.printNonFiscalLine("Valido dal " + format.format(parseFormat.parse(coupon.getFrom())) + " al " + format.format(parseFormat.parse(coupon.getTo())), new WritePrinterParams(WritePrinterParams.Alignment.CENTER));
        instance.printNonFiscalLine("nei punti vendita aderenti.", new WritePrinterParams(WritePrinterParams.Alignment.CENTER));
        //footer
        //stampa barcode
        instance.printNonFiscalEmptyLine(2);
        // The code's length precedes the code itself, e.g. code "ABC123" gives
        // "[/60/2/2/73/6/ABC123/" on non-G100 printers.
        String cmd = instance.getIsG100() ? "[/40/0/0/99/" + coupon.getCodice().length() + "/" + coupon.getCodice() + "/" : "[/60/2/2/73/" + coupon.getCodice().length() + "/" + coupon.getCodice() + "/";
        instance.writeCommand(cmd);
        instance.printNonFiscalEmptyLine(2);
        // Only on G100 is the code also printed as readable text under the barcode.
        if (instance.getIsG100())
            instance.printNonFiscalLine(coupon.getCodice(),NO_PARAMS_CENTER);
        instance.printNonFiscalEmptyLine();
        instance.writeCommand("m/");
        instance.stopQueing();
        instance.getStatusQueing();
        instance.disconnect();
    }

    public AxonMicrelecReplyPacketData voidFiscalDocument(Venban venban) {
        AxonMicrelecReplyPacketData retData;
        try {
            instanceAxon();
            instance.checkPrinterStatus();
            // The document is identified by its date in SF20 format, the Z-closure number and the
            // document number, in that order.
            instance.writeCommand("+/1/" + DateController.SF20Date(venban.getData()) + "/" + venban.getzClosure() + "/" + venban.getNumero() + "/");
            retData = new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException e) {
            retData = e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - ANNULLO DOCUMENTO COMMERCIALE DI VENDITA AXON HYDRA - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            // A non-protocol failure maps to -55003 with a null message, after logging the stack
            // trace.
            retData = new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            // The disconnect runs even when the void fails, so every call opens and closes its own
            // connection.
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
        instanceAxon();
        try {
            try {
                instance.checkPrinterStatus();
            } catch (AxonMicrelecProtocolException ex) {
                // Only these three statuses trigger sending "+/" and a second status check. If
                // that retry throws, the outer catch returns null. Any other protocol status is
                // ignored, and the info is read anyway.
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
        }
    }

    /**
     * determina se <tt>true</tt> se la cassa può fare scontrini digitali altrimenti <tt>false</tt>
     *
     * @return true se la cassa può fare scontrini digitali altrimenti false
     */
    public boolean candDoScontrinoDigitale() {
        instanceAxon();
        try {
            try {
                instance.checkPrinterStatus();
            } catch (AxonMicrelecProtocolException ex) {
                // Same retry as getInfoPrinter. Any failure, including on the retry, yields false
                // rather than an exception.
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
        }
    }

    public AxonMicrelecReplyPacketData writeConfiguration(AxonOpType buttonType, IAsyncLoading<Integer> startProgressBar, ArrayList<String> lista) {
        ArrayList<AxonMicrelecReplyPacketData> retReplies = new ArrayList<>();
        instanceAxon();
        try {
            instance.checkPrinterStatus();
            switch (buttonType) {
                case INTESTAZIONE:
                    return instance.writeCommand("L/" + lista.get(0));
                case IVA:
                    retReplies.add(instance.writeCommand("b/" + lista.get(0)));
                    break;
                case PIE:
                    return instance.writeCommand("#/" + lista.get(0));
                case PAGAMENTI:
                    // Exactly 20 entries are always sent, so lista needs at least 20 elements. A
                    // shorter list throws IndexOutOfBoundsException, which neither catch handles;
                    // it propagates after the finally block disconnects.
                    for (int i = 0; i < 20; i++) {
                        if (startProgressBar != null)
                            startProgressBar.update(i + 1);
                        // An interrupt here ends the loop early and returns -55003. Entries
                        // already written stay on the printer.
                        Thread.sleep(100);
                        retReplies.add(instance.writeCommand("E/" + lista.get(i)));
                    }
                    break;
                case REPARATI:
                    // Same 20-entry rule as PAGAMENTI: lista must hold indices 0 to 19, and
                    // progress is reported as 1 to 20.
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
                    // Logo entries are sent verbatim with no prefix. An empty list sends nothing
                    // and still reports success.
                    for (int z = 0; z < lista.size(); z++) {
                        Thread.sleep(100);
                        retReplies.add(instance.writeCommand(lista.get(z)));
                    }
                    break;
            }
            // Single-command cases return the printer's own reply. Looped cases reach this line,
            // and report code 0 once every command was written without throwing.
            return new AxonMicrelecReplyPacketData(0, "");
        } catch (IOException | InterruptedException e) {
            return new AxonMicrelecReplyPacketData(-55003, e.getMessage());
        } catch (AxonMicrelecProtocolException e) {
            return e.getAxonMicrelecReplyPacketData();
        } finally {
            instance.disconnect();
        }
    }

    public ArrayList<AxonMicrelecReplyPacketData> readConfiguration(AxonOpType button, IAsyncLoading<Integer> startProgressBar) throws AxonMicrelecProtocolException {
        ArrayList<AxonMicrelecReplyPacketData> replies = new ArrayList<>();
        instanceAxon();
        try {
            instance.checkPrinterStatus();
            // i casi seguono l'ordine dei valori di AxonOpType
            switch (button.ordinal()) {
                case 3:
                    // The printer's slot numbers start at 1 (1 to 20), while writeConfiguration
                    // reads lista from index 0.
                    for (int i = 1; i <= 20; i++) {
                        if (startProgressBar != null)
                            startProgressBar.update(i);
                        Thread.sleep(100);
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
            // Only I/O and interrupt failures are wrapped here with code -55003. Protocol
            // exceptions from the printer propagate unchanged to the caller.
            throw new AxonMicrelecProtocolException(new AxonMicrelecReplyPacketData(-55003, e.getMessage()));
        } finally {
            instance.disconnect();
        }
        return replies;
    }

    public AxonMicrelecReplyPacketData showImageOnDisplay(String base64) {
        instanceAxon();
        AxonMicrelecReplyPacketData retData;
        try {
            // Unlike the other commands, no printer status check precedes this write.
            instance.writeCommand("7/0/4/" + base64 + "/");
            retData = new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException e) {
            retData = e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            // Non-protocol failures here report -55002, not the -55003 used elsewhere.
            retData = new AxonMicrelecReplyPacketData(-55002, "");
        } finally {
            instance.disconnect();
        }

        return retData;
    }

}
