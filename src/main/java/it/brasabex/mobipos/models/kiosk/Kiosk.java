package it.brasabex.mobipos.models.kiosk;

/**
 * A kiosk of the shop as the cloud lists it (kiosk/list): its offline mode and the remote
 * command waiting for it are codes, shown through getCommand.
 */
public class Kiosk {

    /**
     * Text for a kiosk code, as MenuKioskDialog sends them: 0 advertising and orders (for a
     * pending request: none), 10 advertising only, 20 fiscal closure, 21 non-fiscal closure,
     * 22 POS closure. For the offline mode (request false) any code but 0 is advertising only.
     */
    public static String getCommand(int code, boolean request) {
        if (!request)
            return code == 0 ? "Pubblicità e ordini" : "Solo pubblicità";
        switch (code) {
            case 10:
                return "Solo pubblicità";
            case 20:
                return "Chiusura fiscale";
            case 21:
                return "Chiusura non fiscale";
            case 22:
                return "Chiusura POS";
            default:
                return "";
        }
    }
}
