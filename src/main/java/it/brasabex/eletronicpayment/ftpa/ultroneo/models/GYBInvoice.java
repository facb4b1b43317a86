/*
 * Immutable description of one invoice to deliver. It carries identifiers, the document as PDF and
 * as serialized XML, the total and the customer id. Every value is fixed in the constructor and
 * read only through getters, so this class does no validation or formatting.
 */
package it.brasabex.eletronicpayment.ftpa.ultroneo.models;

/**
 * An electronic invoice to deliver: its numbers and date, the PDF and the serialized XML, the
 * customer's id on the server, and for a credit note the invoice that it reverses (0 and empty
 * when none).
 */
public class GYBInvoice {
    private final long trnasactionId;
    private final String recoverCode;
    private final String docNumber;
    private final String completeDocNumber;
    /**
     * Dates are plain Strings. No format is checked or applied here, so the caller decides the
     * format that the server receives.
     */
    private final String docDate;
    /**
     * Both the PDF and the XML document are held as text, not as bytes.
     */
    private final String docPdf;
    /**
     * Free text. Nothing here links its value to whether the reversed-document fields are filled.
     */
    private final String docType;
    private final boolean isPA;
    private final int customerId;
    private final String serializedXmlDoc;
    private final double total;
    private final long reversedDocTransactionId;
    private final String reversedDocNumber;
    private final String reverseDocDate;

    /**
     * Parameters follow field order. Runs of String parameters, docNumber through docType and then
     * reversedDocNumber with reverseDocDate, let swapped arguments compile unnoticed. Nothing
     * checks that the three reversed fields are either all set or all left empty.
     */
    public GYBInvoice(long trnasactionId, String recoverCode, String docNumber, String completeDocNumber, String docDate, String docPdf,
                      String docType, boolean isPA, int customerId, String serializedXmlDoc, double total,
                      long reversedDocTransactionId, String reversedDocNumber, String reverseDocDate) {
        this.trnasactionId = trnasactionId;
        this.recoverCode = recoverCode;
        this.docNumber = docNumber;
        this.completeDocNumber = completeDocNumber;
        this.docDate = docDate;
        this.docPdf = docPdf;
        this.docType = docType;
        this.isPA = isPA;
        this.customerId = customerId;
        this.serializedXmlDoc = serializedXmlDoc;
        this.total = total;
        this.reversedDocTransactionId = reversedDocTransactionId;
        this.reversedDocNumber = reversedDocNumber;
        this.reverseDocDate = reverseDocDate;
    }

    public long getTrnasactionId() {
        return trnasactionId;
    }

    public String getRecoverCode() {
        return recoverCode;
    }

    public String getDocNumber() {
        return docNumber;
    }

    public String getCompleteDocNumber() {
        return completeDocNumber;
    }

    public String getDocDate() {
        return docDate;
    }

    public String getDocPdf() {
        return docPdf;
    }

    public String getDocType() {
        return docType;
    }

    public boolean isPA() {
        return isPA;
    }

    public int getCustomerId() {
        return customerId;
    }

    public String getSerializedXmlDoc() {
        return serializedXmlDoc;
    }

    public double getTotal() {
        return total;
    }

    public long getReversedDocTransactionId() {
        return reversedDocTransactionId;
    }

    public String getReversedDocNumber() {
        return reversedDocNumber;
    }

    public String getReverseDocDate() {
        return reverseDocDate;
    }
}
