/*
 * Holds one invoice's processing state as an immutable record and turns its numeric elaboration
 * state into retry decisions and Italian display text. Fields are set only by the constructor. The
 * static helpers read a record through its getters and switch on getElaborationState, so any new
 * state code has to be handled in canRetry, getStatoErroreSdi and getStatoElaborazione alike.
 */
package it.brasabex.eletronicpayment.ftpa.ultroneo.models;

public class GYBInvoiceStatus {
    /**
     * Numeric code that drives every static helper; codes 1 to 10, 101 and 102 have labels, and
     * any other value is shown as Unknown.
     */
    private final int elaborationState;
    private final String deliveryDateTime;
    private final String impossibleDeliveryDateTime;
    private final String intermediaryErrorMessage;
    private final String sdiErrorMessage;
    private final String receiverResult;
    private final String receiverResultDescription;
    private final boolean isReceiverResultExpired;
    private final String receiverResultExpiredDescription;
    private final String sdiReceivedDatetime;

    /**
     * Retry is refused for the ten listed codes and allowed for every other value, so 1 and 2
     * return true, as does any code outside the known set, such as 0 or 11.
     */
    public static boolean canRetry(int state) {
        return !(state == 3 || state == 4 || state == 5 ||
                state == 6 || state == 101 || state == 7 ||
                state == 102 || state == 8 || state == 9 || state == 10);
    }

    /**
     * Only codes 3 and 4 carry an error text, taken from the intermediary and SDI message fields.
     * Every other code yields an empty string instead of null, but the returned message can still
     * be null if the record was built with one.
     */
    public static String getStatoErroreSdi(GYBInvoiceStatus status) {
        switch (status.getElaborationState()) {
            case 3:
                return status.getIntermediaryErrorMessage();
            case 4:
                return status.getSdiErrorMessage();
            default:
                return "";
        }
    }

    public static String getStatoElaborazione(GYBInvoiceStatus status) {
        switch (status.getElaborationState()) {
            case 1:
                return "In coda di elaborazione";
            case 2:
                return "Inviata allo sdi";
            case 3:
                // String concatenation turns a null message into the literal text null after the
                // label.
                return "Non Validata " + status.getIntermediaryErrorMessage();//Intermediary error
            case 4:
                return "Non Validata " + status.getSdiErrorMessage(); //Sdi error
            // Codes 5 and 7 fall through to the same non-delivery label, so callers cannot tell
            // them apart from this text alone.
            case 5:
            case 7:
                return "Notifica di mancata consegna";
            case 6:
                return "Ricevuta di consegna";//Delivery
            case 8:
                return "Decorrenza termini (DT) "+status.getReceiverResultExpiredDescription();
            case 9:
                return "Fattura rifiutata dal destinatario. "+status.getReceiverResultDescription();//Result Error
            case 10:
                return "Accettata"; //Result OK

            case 101:
                return "Invio non gestito";
            case 102:
                return "Stato non gestito";

            default:
                return "Unknown";
        }
    }

    /**
     * Arguments are stored as given, with no null or range checks, so the helpers see exactly what
     * the caller passed.
     */
    public GYBInvoiceStatus(int elaborationState, String deliveryDateTime, String impossibleDeliveryDateTime, String intermediaryErrorMessage, String sdiErrorMessage, String receiverResult, String receiverResultDescription, boolean isReceiverResultExpired, String receiverResultExpiredDescription, String sdiReceivedDatetime) {
        this.elaborationState = elaborationState;
        this.deliveryDateTime = deliveryDateTime;
        this.impossibleDeliveryDateTime = impossibleDeliveryDateTime;
        this.intermediaryErrorMessage = intermediaryErrorMessage;
        this.sdiErrorMessage = sdiErrorMessage;
        this.receiverResult = receiverResult;
        this.receiverResultDescription = receiverResultDescription;
        this.isReceiverResultExpired = isReceiverResultExpired;
        this.receiverResultExpiredDescription = receiverResultExpiredDescription;
        this.sdiReceivedDatetime = sdiReceivedDatetime;
    }

    public int getElaborationState() {
        return elaborationState;
    }

    public String getDeliveryDateTime() {
        return deliveryDateTime;
    }

    public String getImpossibleDeliveryDateTime() {
        return impossibleDeliveryDateTime;
    }

    public String getIntermediaryErrorMessage() {
        return intermediaryErrorMessage;
    }

    public String getSdiErrorMessage() {
        return sdiErrorMessage;
    }

    public String getReceiverResult() {
        return receiverResult;
    }

    public String getReceiverResultDescription() {
        return receiverResultDescription;
    }

    public boolean isReceiverResultExpired() {
        return isReceiverResultExpired;
    }

    public String getReceiverResultExpiredDescription() {
        return receiverResultExpiredDescription;
    }

    public String getSdiReceivedDatetime() {
        return sdiReceivedDatetime;
    }
}
