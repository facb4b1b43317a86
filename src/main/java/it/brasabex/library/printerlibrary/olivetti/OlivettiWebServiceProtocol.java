/*
 * Builds XML command strings for a fiscal printer's web service, posts them over HTTP inside a
 * SOAP-style envelope, and reads the replies with a DOM parser. The static builders each return
 * one fragment. Callers concatenate fragments, and the instance methods wrap them with
 * createEcrTicketsRequest (except eseguiReport) and the header and footer before posting to the
 * endpoint fixed at construction. Query methods read the extraInfo elements of the reply, while
 * stampa and eseguiReport read ActionResultCode and ActionResultStr into an OlivettiWSResponse.
 * Each call builds its own parser, so the only shared state is the endpoint and logger. Failures
 * never throw: they become result codes 9997 or 9998, or the values null, 1, "" or false.
 */
package it.brasabex.library.printerlibrary.olivetti;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.interfaces.LoggerDefault;
import it.brasabex.library.printerlibrary.olivetti.models.DeviceInfo;
import it.brasabex.library.printerlibrary.olivetti.models.DeviceStatusRequest;
import it.brasabex.library.printerlibrary.olivetti.models.Discount;
import it.brasabex.library.printerlibrary.olivetti.models.DocumentInfo;
import it.brasabex.library.printerlibrary.olivetti.models.EJPrintRequest;
import it.brasabex.library.printerlibrary.olivetti.models.OlivettiWSResponse;
import it.brasabex.library.printerlibrary.olivetti.models.Payment;
import it.brasabex.library.printerlibrary.olivetti.models.RefundFiscalDocument;
import it.brasabex.library.printerlibrary.olivetti.models.Sale;
import it.brasabex.library.printerlibrary.olivetti.models.VoidFiscalDocument;
import it.brasabex.utilslibrary.Utils;

import java.io.StringReader;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class OlivettiWebServiceProtocol {

    /**
     * Complete target URL, built once in the constructor and reused by every request method.
     */
    private final String endpoint;
    private final LoggerDefault logger;

    /**
     * Written verbatim as OPTYPE when passed to openFiscalDocumentCommand; nothing checks that a
     * value is one of these three.
     */
    public static final int FISCAL_OPEN_TYPE_SALE = 1;
    public static final int FISCAL_OPEN_TYPE_REFUND = 2;
    public static final int FISCAL_OPEN_TYPE_VOID = 3;

    /**
     * Written verbatim as MODE by createSubtotalCommand.
     */
    public static final int SUBTOTAL_MODE_DISPLAY = 1;
    public static final int SUBTOTAL_MODE_PRINT = 2;

    public OlivettiWebServiceProtocol(String urlPrinter, LoggerDefault logger) {
        // urlPrinter must be a bare host without scheme or port, because both are added here; a
        // value that already carries a port would end up with two.
        this.endpoint = "http://" + urlPrinter + ":80/oli_webservice.cgi";
        this.logger = logger;
    }

    /**
     * Replaces the five XML special characters with entities so free text cannot break the
     * surrounding markup; for example "A&B" becomes "A&amp;B". String.valueOf turns a null
     * argument into the text "null" rather than failing. Numeric fields and type codes in the
     * builders are concatenated without passing through here.
     */
    private static String escapeXml(Object value) {
        String text = String.valueOf(value);
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\'':
                    escaped.append("&apos;");
                    break;
                default:
                    escaped.append(c);
                    break;
            }
        }
        return escaped.toString();
    }

    // Turns off DOCTYPE and external entity handling where the parser supports it.
    private static void disableExternalEntities(DocumentBuilderFactory documentBuilderFactory) {
        // Each feature sits in its own try, so a parser that rejects one feature still gets the
        // others set; rejections are ignored and parsing goes ahead with whatever features were
        // accepted.
        try {
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception ignore) {
        }
        try {
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (Exception ignore) {
        }
        try {
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignore) {
        }
    }

    /**
     * Sends report as-is inside the SOAP body, without the EcrTickets wrapper that stampa adds, so
     * the caller's fragment must already be a complete body element.
     */
    public OlivettiWSResponse eseguiReport(String report) {
        try {
            String xmlToBeSent = createHeaderSoapRequest() + report + createFooterSoapRequest();
            HttpResponse httpResponse = HttpRequestMaker.getInstance().makeXMLRequest(endpoint, xmlToBeSent, null);
            // Only HTTP 200 is parsed; any other code becomes result 9997 carrying the HTTP
            // message and raw body.
            if (httpResponse.getHttpCode() == 200) {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                disableExternalEntities(documentBuilderFactory);
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                // The raw reply is logged before parsing, so malformed replies still reach the
                // log.
                logger.writeLog("OLIVETTI WEB SERVICE - RECEIVED " + httpResponse.getResponse());
                InputSource inputSource = new InputSource(new StringReader(httpResponse.getResponse()));
                Document document = documentBuilder.parse(inputSource);
                // If either result tag is missing, item(0) is null and the NullPointerException
                // lands in the catch as 9998; a non-numeric code fails the same way.
                int status = Integer.parseInt(document.getElementsByTagName("ActionResultCode").item(0).getTextContent());
                String details = document.getElementsByTagName("ActionResultStr").item(0).getTextContent();
                return new OlivettiWSResponse(status, details, httpResponse.getResponse());
            } else {
                return new OlivettiWSResponse(9997, httpResponse.getMessage(), httpResponse.getResponse());
            }
        } catch (Exception ex) {
            // The stack trace is flattened into the details string with Arrays.toString; the
            // raw-response field is empty because no reply may exist.
            return new OlivettiWSResponse(9998, "Exception " + ex.getMessage() + "|" + Arrays.toString(ex.getStackTrace()), "");
        }
    }

    /**
     * Returns null on a non-200 reply or any exception, so callers must check for null. A reply
     * without extraInfo yields a DeviceInfo with all three flags false.
     */
    public DeviceInfo getPrinterStatus() {
        try {
            String xmlToBeSent = createHeaderSoapRequest() + createEcrTicketsRequest(createPrinterStatusCommand()) + createFooterSoapRequest();
            HttpResponse httpResponse = HttpRequestMaker.getInstance().makeXMLRequest(endpoint, xmlToBeSent, null);
            if (httpResponse.getHttpCode() == 200) {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                disableExternalEntities(documentBuilderFactory);
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                logger.writeLog("OLIVETTI WEB SERVICE - GET PRINTER STATUS - RECEIVED " + httpResponse.getResponse());
                InputSource inputSource = new InputSource(new StringReader(httpResponse.getResponse()));
                Document document = documentBuilder.parse(inputSource);
                boolean lowPaper = false;
                boolean paperPresent = false;
                boolean drawer = false;
                if (document.getElementsByTagName("extraInfo").getLength() > 0) {
                    // Only the first extraInfo is read, and its single code sets at most one flag:
                    // 6 sets lowPaper, 8 sets paperPresent, 11 sets drawer, and any other number
                    // leaves all three false.
                    int res = Integer.parseInt(document.getElementsByTagName("extraInfo").item(0).getTextContent());
                    lowPaper = res == 6;
                    paperPresent = res == 8;
                    drawer = res == 11;
                }
                return new DeviceInfo(lowPaper, paperPresent, drawer);
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    public static String createPrinterStatusCommand() {
        return "<CMD><GETPRNSTATUS/></CMD>";
    }

    /**
     * Sends the same opType 6, attribute 3 query as getDocumentInfo and keeps only the part before
     * the first '-', so "12-345" gives 12. Empty text, a missing extraInfo, a non-200 reply or a
     * parse error all return 1, so a real 1 cannot be told apart from a failure.
     */
    public int getReceiptNumber() {
        try {
            String xmlToBeSent = createHeaderSoapRequest() + createEcrTicketsRequest(getDeviceStatusCommand(new DeviceStatusRequest(6, 3))) + createFooterSoapRequest();
            HttpResponse httpResponse = HttpRequestMaker.getInstance().makeXMLRequest(endpoint, xmlToBeSent, null);
            if (httpResponse.getHttpCode() == 200) {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                disableExternalEntities(documentBuilderFactory);
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                logger.writeLog("OLIVETTI WEB SERVICE - GET SERIAL NUMBER - RECEIVED " + httpResponse.getResponse());
                InputSource inputSource = new InputSource(new StringReader(httpResponse.getResponse()));
                Document document = documentBuilder.parse(inputSource);
                NodeList nodeList = document.getElementsByTagName("extraInfo");
                if (nodeList.getLength() >= 1) {
                    String documentInfo = nodeList.item(0).getTextContent();
                    if (documentInfo.isEmpty())
                        return 1;
                    else
                        return Integer.parseInt(documentInfo.split("-")[0]);
                }
            }
        } catch (Exception ignore) {
        }
        return 1;
    }

    /**
     * Splits the first extraInfo on '-' into two numbers, so "12-345" gives DocumentInfo(12, 345),
     * and empty text gives (1, 1). Text without a '-' throws ArrayIndexOutOfBoundsException, which
     * is caught, so that case, a missing element and a non-200 reply all return null.
     */
    public DocumentInfo getDocumentInfo() {
        try {
            String xmlToBeSent = createHeaderSoapRequest() + createEcrTicketsRequest(getDeviceStatusCommand(new DeviceStatusRequest(6, 3))) + createFooterSoapRequest();
            HttpResponse httpResponse = HttpRequestMaker.getInstance().makeXMLRequest(endpoint, xmlToBeSent, null);
            if (httpResponse.getHttpCode() == 200) {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                disableExternalEntities(documentBuilderFactory);
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                logger.writeLog("OLIVETTI WEB SERVICE - GET DOCUMENT INFO - RECEIVED " + httpResponse.getResponse());
                InputSource inputSource = new InputSource(new StringReader(httpResponse.getResponse()));
                Document document = documentBuilder.parse(inputSource);
                NodeList nodeList = document.getElementsByTagName("extraInfo");
                if (nodeList.getLength() >= 1) {
                    String documentInfo = nodeList.item(0).getTextContent();
                    if (documentInfo.isEmpty())
                        return new DocumentInfo(1, 1);
                    else {
                        String[] documentInfoSplit = documentInfo.split("-");
                        return new DocumentInfo(Integer.parseInt(documentInfoSplit[0]), Integer.parseInt(documentInfoSplit[1]));
                    }
                }
            }
        } catch (Exception ignore) {
        }
        return null;
    }


    /**
     * Uses opType 2, which gets no ATTRIBUTE element (only opType 6 does). The first extraInfo
     * text is returned untrimmed, and "" means failure or no element.
     */
    public String getSerialNumber() {
        try {
            String xmlToBeSent = createHeaderSoapRequest() + createEcrTicketsRequest(getDeviceStatusCommand(new DeviceStatusRequest(2, 0))) + createFooterSoapRequest();
            HttpResponse httpResponse = HttpRequestMaker.getInstance().makeXMLRequest(endpoint, xmlToBeSent, null);
            if (httpResponse.getHttpCode() == 200) {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                disableExternalEntities(documentBuilderFactory);
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                logger.writeLog("OLIVETTI WEB SERVICE - GET SERIAL NUMBER - RECEIVED " + httpResponse.getResponse());
                InputSource inputSource = new InputSource(new StringReader(httpResponse.getResponse()));
                Document document = documentBuilder.parse(inputSource);
                NodeList nodeList = document.getElementsByTagName("extraInfo");
                if (nodeList.getLength() >= 1) {
                    return nodeList.item(0).getTextContent();
                }
            }
        } catch (Exception ignore) {
        }
        return "";
    }

    /**
     * Uses opType 14 and needs at least four extraInfo elements, reading the fourth (index 3).
     * Only the text "1" returns true; fewer elements, other text, a non-200 reply or an exception
     * all give false.
     */
    public boolean inactivePeriod() {
        try {
            String xmlToBeSent = createHeaderSoapRequest() + createEcrTicketsRequest(getDeviceStatusCommand(new DeviceStatusRequest(14, 0))) + createFooterSoapRequest();
            HttpResponse httpResponse = HttpRequestMaker.getInstance().makeXMLRequest(endpoint, xmlToBeSent, null);
            if (httpResponse.getHttpCode() == 200) {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                disableExternalEntities(documentBuilderFactory);
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                logger.writeLog("OLIVETTI WEB SERVICE - INACTIVE PERIOD - RECEIVED " + httpResponse.getResponse());
                InputSource inputSource = new InputSource(new StringReader(httpResponse.getResponse()));
                Document document = documentBuilder.parse(inputSource);
                NodeList nodeList = document.getElementsByTagName("extraInfo");
                if (nodeList.getLength() >= 4) {
                    return nodeList.item(3).getTextContent().equalsIgnoreCase("1");
                }
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * xmlReceipt is usually a concatenation of CMD fragments from the static builders; it is
     * wrapped in EcrTickets here, and result codes follow the same 9997/9998 scheme as
     * eseguiReport.
     */
    public OlivettiWSResponse stampa(String xmlReceipt) {
        try {
            String xmlToBeSent = createHeaderSoapRequest() + createEcrTicketsRequest(xmlReceipt) + createFooterSoapRequest();
            HttpResponse httpResponse = HttpRequestMaker.getInstance().makeXMLRequest(endpoint, xmlToBeSent, null);
            if (httpResponse.getHttpCode() == 200) {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                disableExternalEntities(documentBuilderFactory);
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                logger.writeLog("OLIVETTI WEB SERVICE - RECEIVED " + httpResponse.getResponse());
                InputSource inputSource = new InputSource(new StringReader(httpResponse.getResponse()));
                Document document = documentBuilder.parse(inputSource);
                int status = Integer.parseInt(document.getElementsByTagName("ActionResultCode").item(0).getTextContent());
                String details = document.getElementsByTagName("ActionResultStr").item(0).getTextContent();
                return new OlivettiWSResponse(status, details, httpResponse.getResponse());
            } else {
                return new OlivettiWSResponse(9997, httpResponse.getMessage(), httpResponse.getResponse());
            }
        } catch (Exception ex) {
            return new OlivettiWSResponse(9998, "Exception " + ex.getMessage() + "|" + Arrays.toString(ex.getStackTrace()), "");
        }
    }

    /**
     * ATTRIBUTE is emitted only for opType 6. For example, (6, 3) gives the same string as
     * createLatestReceiptNumberCommand, while (2, 0) gives just OPTYPE 2. The result has no CMD
     * wrapper, unlike most builders.
     */
    public static String getDeviceStatusCommand(DeviceStatusRequest deviceStatusRequest) {
        return "<GETINFO_RT>" +
                "<OPTYPE>" + deviceStatusRequest.getOpType() + "</OPTYPE>" +
                (deviceStatusRequest.getOpType() == 6 ?
                        "<ATTRIBUTE>" +
                                deviceStatusRequest.getAttribute() +
                                "</ATTRIBUTE>" : "") +
                "</GETINFO_RT>";
    }

    public static String autoCutPaperCommand(boolean value) {
        return "<CMD><SETPAPERTCUT><ENABLE>" + (value ? "1" : "0") + "</ENABLE></SETPAPERTCUT></CMD>";
    }

    public static String printRecoveryPaperEndCommand() {
        return "<CMD><PRINTRECOVERY/></CMD>";
    }

    /**
     * From and to dates are escaped but the type is inserted raw; RES is always empty and
     * DUPLICATE is fixed to 1.
     */
    public static String printElectronicJournalCommand(EJPrintRequest ejPrintRequest) {
        return "<ElectronicJournalPrint><EJPRINT>" +
                "<TYPE>" + ejPrintRequest.getType() + "</TYPE>" +
                "<DATEFROM>" + escapeXml(ejPrintRequest.getFrom()) + "</DATEFROM>" +
                "<DATETO>" + escapeXml(ejPrintRequest.getTo()) + "</DATETO>" +
                "<RES></RES><DUPLICATE>1</DUPLICATE></EJPRINT></ElectronicJournalPrint>";
    }

    /**
     * Differs from notFiscalClosureCommand only in REPTYPE, 1 here and 0 there; both use an
     * ExecuteReport root rather than CMD.
     */
    public static String fiscalClosureCommand() {
        return "<ExecuteReport><PRINTREP>1</PRINTREP><REPTYPE>1</REPTYPE><REPNUM>10</REPNUM></ExecuteReport>";
    }

    public static String notFiscalClosureCommand() {
        return "<ExecuteReport><PRINTREP>1</PRINTREP><REPTYPE>0</REPTYPE><REPNUM>10</REPNUM></ExecuteReport>";
    }

    public static String openNotFiscalDocumentCommand() {
        return "<CMD><NOFISCALOPEN/></CMD>";
    }

    public static String closeNotFiscalDocumentCommand() {
        return "<CMD><NOFISCALCLOSE/></CMD>";
    }

    public static String paperCutCommand() {
        return "<CMD><PAPERCUT/></CMD>";
    }

    public static String openDrawerCommand() {
        return "<CMD><OPENDRAWER><DRAWER>1</DRAWER></OPENDRAWER></CMD>";
    }

    public static String createBarcodeCommand(String barcodeInfo) {
        return "<CMD><PRINTBARCODE><BARCODETYPE>1</BARCODETYPE><CODE>" + escapeXml(barcodeInfo) + "</CODE><STATION>1</STATION></PRINTBARCODE></CMD>";
    }

    /**
     * Emits rows copies of the blank print command, so zero or a negative count gives an empty
     * string.
     */
    public static String createNotFiscalEmptyLineCommand(int rows) {
        StringBuilder commandString = new StringBuilder();
        for (int i = 1; i <= rows; i++)
            commandString.append("<CMD><PRINT><MESSAGE></MESSAGE><ATTRIBUTE>0</ATTRIBUTE><FONT>1</FONT><STATION>1</STATION></PRINT></CMD>");
        return commandString.toString();
    }

    /**
     * Same output as createNotFiscalEmptyLineCommand(1).
     */
    public static String createNotFiscalEmptyLineCommand() {
        return "<CMD><PRINT><MESSAGE></MESSAGE><ATTRIBUTE>0</ATTRIBUTE><FONT>1</FONT><STATION>1</STATION></PRINT></CMD>";
    }

    public static String createNotFiscalBreakLineCommand() {
        return "<CMD><PRINT><MESSAGE>--------------------------------------------</MESSAGE><ATTRIBUTE>0</ATTRIBUTE><FONT>1</FONT><STATION>1</STATION></PRINT></CMD>";
    }

    /**
     * The width is 44 only for small font without double height; double height forces 36 even with
     * small font. The text is passed through Utils.substring with that width first, then
     * Utils.centerString or Utils.rightString pads within the same width, and any other alignment
     * leaves it as is.
     */
    public static String createNotFiscalLineCommand(String message, boolean smallFont, WritePrinterParams writePrinterParams) {
        int MAX_LINE = (smallFont && !writePrinterParams.isDoubleHeight()) ? 44 : 36;
        message = Utils.substring(message, MAX_LINE);
        switch (writePrinterParams.getAlignment()) {
            case CENTER:
                message = Utils.centerString(message, MAX_LINE);
                break;
            case END:
                message = Utils.rightString(message, MAX_LINE);
                break;
            default:
                break;
        }
        // Double height is sent as ATTRIBUTE 8, otherwise 0. Small font is sent as FONT 2,
        // otherwise 1. The message is escaped after alignment, so entities such as "&amp;" can
        // make the markup longer than MAX_LINE while the printed text is not.
        return "<CMD><PRINT><MESSAGE>" + escapeXml(message) + "</MESSAGE><ATTRIBUTE>" + (writePrinterParams.isDoubleHeight() ? 8 : 0) + "</ATTRIBUTE><FONT>" + (smallFont ? 2 : 1) + "</FONT><STATION>1</STATION></PRINT></CMD>";
    }

    /**
     * Sends two SHOWCLIENT commands, for rows 1 and 2. Each line goes through Utils.substring with
     * 21 before escaping, so the limit applies to the unescaped text.
     */
    public static String writeOnDisplayCommand(String firstLine, String secondLine) {
        return "<CMD><SHOWCLIENT><ROW>1</ROW><MESSAGE>" + escapeXml(Utils.substring(firstLine, 21)) + "</MESSAGE></SHOWCLIENT></CMD>" +
                "<CMD><SHOWCLIENT><ROW>2</ROW><MESSAGE>" + escapeXml(Utils.substring(secondLine, 21)) + "</MESSAGE></SHOWCLIENT></CMD>";
    }

    /**
     * openType is not validated; the FISCAL_OPEN_TYPE constants above are the values this class
     * defines for it.
     */
    public static String openFiscalDocumentCommand(int openType) {
        return "<CMD><FISCALOPEN_RT><OPTYPE>" + openType + "</OPTYPE></FISCALOPEN_RT></CMD>";
    }

    public static String closeFiscalDocumentCommand() {
        return "<CMD><FISCALCLOSE/></CMD>";
    }

    /**
     * Identical to getDeviceStatusCommand(new DeviceStatusRequest(6, 3)), the query
     * getReceiptNumber and getDocumentInfo send.
     */
    public static String createLatestReceiptNumberCommand() {
        return "<GETINFO_RT><OPTYPE>6</OPTYPE><ATTRIBUTE>3</ATTRIBUTE></GETINFO_RT>";
    }

    /**
     * Same shape as createDiscountCommand but under INCREASE, with no TYPE element; the amount is
     * inserted raw and only the description is escaped.
     */
    public static String createIncreaseCommand(Discount discount) {
        return "<CMD><INCREASE><AMOUNT>" + discount.getAmount() + "</AMOUNT><DESCRIPTION>" + escapeXml(discount.getDescription()) + "</DESCRIPTION></INCREASE></CMD>";
    }

    /**
     * TYPE is added only when the discount type is nonzero, so 0 leaves the element out entirely.
     */
    public static String createDiscountCommand(Discount discount) {
        return "<CMD>" +
                "<DISCOUNT>" +
                "<AMOUNT>" + discount.getAmount() + "</AMOUNT>" +
                "<DESCRIPTION>" + escapeXml(discount.getDescription()) + "</DESCRIPTION>" +
                (discount.getType() != 0 ? "<TYPE>" + discount.getType() + "</TYPE>" : "") +
                "</DISCOUNT>" +
                "</CMD>";
    }

    /**
     * The payment type fills DESCRIPTION, while the payment's own description goes into LINEOPT
     * only when it is not empty.
     */
    public static String createPaymentCommand(Payment payment) {
        return "<CMD>" +
                "<PAYMENT>" +
                "<AMOUNT>" + payment.getAmount() + "</AMOUNT>" +
                "<DESCRIPTION>" + escapeXml(payment.getPaymentType()) + "</DESCRIPTION>" +
                (!payment.getDescription().isEmpty() ? "<LINEOPT>" + escapeXml(payment.getDescription()) + "</LINEOPT>" : "") +
                "</PAYMENT>" +
                "</CMD>";
    }

    /**
     * Carries the same three fields as the SALE_RT part of createSaleCommand, but has no quantity
     * command and no second line.
     */
    public static String createRefundFiscalItemCommand(Sale sale) {
        return "<CMD><RETGOODS_RT><AMOUNT>" + sale.getAmount() + "</AMOUNT><DESCRIPTION>" + escapeXml(sale.getDescription()) + "</DESCRIPTION><VATVALUE>" + sale.getVatDepartment() + "</VATVALUE></RETGOODS_RT></CMD>";
    }

    /**
     * Operation type and document number go in raw; the date and serial number are escaped.
     */
    public static String createRefundFiscalDocumentCommand(RefundFiscalDocument refundFiscalDocument) {
        return "<CMD><OPENRETGOODS_RT>" +
                "<OPTYPE>" + refundFiscalDocument.getOpType() + "</OPTYPE>" +
                "<DOCNUM>" + refundFiscalDocument.getDocumentNumber() + "</DOCNUM>" +
                "<DOCDATE>" + escapeXml(refundFiscalDocument.getDocumentDate()) + "</DOCDATE>" +
                "<SERIALNUM_RT>" + escapeXml(refundFiscalDocument.getSerialNumber()) + "</SERIALNUM_RT>" +
                "</OPENRETGOODS_RT></CMD>";
    }

    /**
     * TYPE is fixed to 1, SERIES is empty and ATTRIBUTE is 0. LINEOPT is always present, empty
     * when the description is empty.
     */
    public static String createVoidFiscalDocumentCommand(VoidFiscalDocument voidFiscalDocument) {
        return "<CMD><E_CANCEL_RT>" +
                "<OPTYPE>" + voidFiscalDocument.getOpType() + "</OPTYPE>" +
                "<TYPE>1</TYPE><SERIES></SERIES>" +
                "<DOCNUM>" + voidFiscalDocument.getDocumentNumber() + "</DOCNUM>" +
                "<DOCDATE>" + escapeXml(voidFiscalDocument.getDocumentDate()) + "</DOCDATE>" +
                "<SERIALNUM_RT>" + escapeXml(voidFiscalDocument.getSerialNumber()) + "</SERIALNUM_RT>" +
                "<LINEOPT>" + escapeXml(voidFiscalDocument.getDescription()) + "</LINEOPT><ATTRIBUTE>0</ATTRIBUTE>" +
                "</E_CANCEL_RT></CMD>";
    }

    public static String createCancelCommand() {
        return "<CMD><CANCEL/></CMD>";
    }

    /**
     * Shares the E_FISCALCODE element with createLotteryCommand; only the inner tag differs,
     * FISCALCODE here and IDCODE there.
     */
    public static String createFiscalCodeCommand(String fiscalCode) {
        return "<CMD><E_FISCALCODE><FISCALCODE>" + escapeXml(fiscalCode) + "</FISCALCODE></E_FISCALCODE></CMD>";
    }

    public static String createLotteryCommand(String lotteryCode) {
        return "<CMD><E_FISCALCODE><IDCODE>" + escapeXml(lotteryCode) + "</IDCODE></E_FISCALCODE></CMD>";
    }

    public static String createSubtotalCommand(int subtotalMode) {
        return "<CMD><E_SUBTOTAL><MODE>" + subtotalMode + "</MODE></E_SUBTOTAL></CMD>";
    }

    /**
     * Produces the same string as paperCutCommand.
     */
    public static String createPaperCutCommand() {
        return "<CMD><PAPERCUT/></CMD>";
    }

    /**
     * When the quantity is not 1, a SETITEM command with the quantity and the discounted price
     * comes before SALE_RT in the same string. For example, qty 3 yields two CMD elements, while
     * qty 1 yields only SALE_RT. LINEOPT is added only if the second description is non-blank
     * after trimming, but the untrimmed text is what gets sent.
     */
    public static String createSaleCommand(Sale sale) {
        return "" +
                (sale.getQty() != 1 ?
                        "<CMD>" +
                                "<SETITEM>" +
                                "<QUANTITY>" + sale.getQty() + "</QUANTITY>" +
                                "<AMOUNT>" + sale.getDiscountedPrice() + "</AMOUNT>" +
                                "</SETITEM>" +
                                "</CMD>" : "") +
                "<CMD><SALE_RT><AMOUNT>" + sale.getAmount() + "</AMOUNT><DESCRIPTION>" + escapeXml(sale.getDescription()) + "</DESCRIPTION><VATVALUE>" + sale.getVatDepartment() + "</VATVALUE>" +
                ((!sale.getDescriptionTwo().trim().isEmpty()) ? "<LINEOPT>" + escapeXml(sale.getDescriptionTwo()) + "</LINEOPT><ATTRIBUTE>0</ATTRIBUTE>" : "") +
                "</SALE_RT></CMD>";
    }

    public static String createCommandLinkExternalDeviceCommand() {
        return "<CMD><SETEXTERNALMODE><ENABLE>1</ENABLE></SETEXTERNALMODE></CMD>";
    }

    /**
     * Used by stampa and the query methods; eseguiReport bypasses it.
     */
    public static String createEcrTicketsRequest(String commandString) {
        return "<EcrTickets>" + commandString + "</EcrTickets>";
    }

    /**
     * Opens the envelope and body that createFooterSoapRequest closes; every request string goes
     * between the two.
     */
    public static String createHeaderSoapRequest() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap:Envelope xmlns:soap=\"http://www.w3.org/2001/12/soap-envelope\">" +
                "<soap:Body>";
    }

    public static String createFooterSoapRequest() {
        return "</soap:Body></soap:Envelope>";
    }
}
