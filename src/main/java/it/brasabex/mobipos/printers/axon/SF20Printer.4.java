package it.brasabex.mobipos.printers.axon;

import android.content.Context;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.library.printerlibrary.axon.IAxonMicrelecProtocol;
import it.brasabex.mobipos.controllers.EliminaCodeController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.eliminacode.EliminaCode;
import it.brasabex.mobipos.models.eliminacode.PreparazioneCode;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.utilslibrary.Utils;
import java.util.ArrayList;

/**
 * Prints queue-number tickets as non-fiscal text through the Axon Micrelec protocol.
 */
public class SF20Printer {

    private final IAxonMicrelecProtocol instance;
    private final ModelPrinter modelPrinter;
    private final DBHandler dbHandler;
    private final PuntoCassa pc;
    private final Context mContext;
    private static final WritePrinterParams NO_PARAMS_CENTER = new WritePrinterParams(WritePrinterParams.Alignment.CENTER);

    /**
     * Print ticket code elimination
     *
     * @param codes Array code
     * @return exit result
     */
    public AxonMicrelecReplyPacketData printTallonCode(ArrayList<EliminaCode> codes) {
        AxonMicrelecReplyPacketData data;
        try {
            instanceAxon();
            instance.checkPrinterStatus();
            instance.startQueuing();
            EliminaCodeController eliminaCodeController = EliminaCodeController.getInstace(mContext);
            // The ticket body is printed only when the preparation codes update succeeds;
            // otherwise the ticket is still closed with an empty line and the queue is flushed.
            if (eliminaCodeController.updatePreparazioneCode(codes)) {
                instance.printNonFiscalEmptyLine();
                // Skipped when null, empty or the literal text "null".
                if (pc.getHeaderEliminaCode() != null && !pc.getHeaderEliminaCode().isEmpty() && !pc.getHeaderEliminaCode().equalsIgnoreCase("null")) {
                    String[] arrayHeader = pc.getHeaderEliminaCode().split("\\n");
                    for (String str : arrayHeader) {
                        instance.printNonFiscalLine(Utils.fixStringSf20(str), NO_PARAMS_CENTER);
                    }
                }
                // The size checks come before get(0), so an empty list falls through to the loop
                // and prints nothing. One code with one preparation at a single preparation point
                // prints only the number, centred.
                if (codes.size() == 1 && codes.get(0).getPreparazioneCodes().size() == 1 && dbHandler.haveOnlyOnePuntoPreparazione()) {
                    instance.printNonFiscalLine(String.valueOf(codes.get(0).getPreparazioneCodes().get(0).getNumerazione()), new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
                } else {
                    for (EliminaCode el : codes) {
                        for (PreparazioneCode pre : el.getPreparazioneCodes()) {
                            // The description is shortened to the row width less 12, leaving room
                            // for " : " and the number.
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
            // Any other failure is reported as code -55003 with a null message.
            data = new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            // Runs on success and on every failure.
            instance.disconnect();
        }
        return data;
    }

}
