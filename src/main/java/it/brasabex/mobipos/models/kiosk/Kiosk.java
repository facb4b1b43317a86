package it.brasabex.mobipos.models.kiosk;

/**
 * A kiosk of the shop as the cloud lists it (kiosk/list): its offline mode and the remote
 * command waiting for it are codes, shown through getCommand.
 */
public class Kiosk {

    /**
     * Text for a kiosk code. For a remote command (request true): 0 none, 1 fiscal closure,
     * 2 non-fiscal closure, 3 POS closure, 4 request cleared. For the offline mode (request
     * false): 0 operative, else offline.
     */
    public static String getCommand(int code, boolean request) {
        if (!request)
            return code == 0 ? "Operativo" : "Offline";
        switch (code) {
            case 1:
                return "Chiusura fiscale";
            case 2:
                return "Chiusura non fiscale";
            case 3:
                return "Chiusura POS";
            case 4:
                return "Richiesta annullata";
            default:
                return "";
        }
    }
}
