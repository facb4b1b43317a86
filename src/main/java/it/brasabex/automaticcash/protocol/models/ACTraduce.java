package it.brasabex.automaticcash.protocol.models;

/**
 * Italian text of the messages the AutomatiCash drawer sends with a refused request.
 */
public class ACTraduce {

    /**
     * Known messages get their text; any other message is shown as the drawer sent it.
     */
    public static String traudceMess(String mess) {
        if (mess == null || mess.isEmpty())
            return "Errore sconosciuto";
        switch (mess) {
            case "busy":
                return "Cassetto occupato in un'altra operazione";
            case "no_change":
                return "Resto non disponibile";
            case "not_logged":
                return "Operatore non collegato";
            default:
                return mess;
        }
    }
}
