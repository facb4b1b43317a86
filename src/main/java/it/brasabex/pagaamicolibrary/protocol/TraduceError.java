/*
 * Maps device codes to Italian messages for display. errorCodeParser and errorTypeParser map
 * single codes, erroCodePrelievo maps an error word only for payment and collect commands, and
 * traduceErrorList reads status digits at fixed positions of a code string. Unknown codes fall
 * back to a generic message, except in traduceErrorList, where they add nothing.
 */
package it.brasabex.pagaamicolibrary.protocol;

public class TraduceError {

    /**
     * Unknown codes share the E100 text; a null code throws NullPointerException from the String
     * switch.
     */
    public static String errorCodeParser(String code) {
        switch (code) {
            case "E100":
                return "Comando non eseguibile";
            case "E200":
                return "Accettatori vuoti";
            case "E201":
                return "Stacker banconote vuoti";
            case "E202":
                return "Hopper monete vuoto";
            case "E300":
                return "Importo superiore al limite erogabile";
            case "E301":
                return "Importo superiore alla disponibilità";
            case "E302":
                return "Banconote insufficienti per effettuare il pagamento";
            case "E303":
                return "Monete insufficienti per effettuare il pagamento";
            default:
                return "Comando non eseguibile";
        }
    }

    /**
     * The command code picks the table: only PA, PB, P2, IN and PM look up the error word, and
     * every other command gets the generic text. Example: ("PM", "QTAMONETE10") gives the 0,10 €
     * shortage message, while ("MB", "QTAMONETE10") gives "Comando non eseguibile".
     */
    public static String erroCodePrelievo(String code, String error) {
        String errorStacker = "";
        switch (code) {
            case DefinationProtocol.CMD_PAGAMENTO:
            case DefinationProtocol.CMD_PAGAMENTO_BANCONOTE:
            case DefinationProtocol.CMD_PAGAMENTO_BANCONOTE_NEW:
            case DefinationProtocol.CMD_INCASSO:
            case DefinationProtocol.CMD_PAGAMENTO_MONETE:
                switch (error) {
                    case "DISPAG":
                        errorStacker = "Pagamento disabilitato nel setup";
                        break;
                    case "ERRPWDPAG":
                        errorStacker = "Password pagamento errata";
                        break;
                    case "MASSIMOEROGABILE":
                        errorStacker = "Importo superiore al massimo erogabile";
                        break;
                    case "QTAMONETE":
                        errorStacker = "Quantità monete richiesta errata";
                        break;
                    case "QTAMONETE05":
                        errorStacker = "Quantità 0,05 € insufficienti";
                        break;
                    case "QTAMONETE10":
                        errorStacker = "Quantità 0,10 € insufficienti";
                        break;
                    case "QTAMONETE20":
                        errorStacker = "Quantità 0,20 € insufficienti";
                        break;
                    case "QTAMONETE50":
                        errorStacker = "Quantità 0,50 € insufficienti";
                        break;
                    case "QTAMONETE1":
                        errorStacker = "Quantità 1 € insufficienti";
                        break;
                    case "QTAMONETE2":
                        errorStacker = "Quantità 2 € insufficienti";
                        break;
                    default:
                        errorStacker = "Comando non eseguibile";
                        break;
                }
                break;

            default:
                errorStacker = "Comando non eseguibile";
        }
        return errorStacker;
    }


    /**
     * Reads the characters at index 2 (coins), 3 (notes) and 4 (BTA drawer), so the code must be
     * at least five characters long or an ArrayIndexOutOfBoundsException is thrown. Example:
     * "00190" gives "Lista errori : Monete sotto scorta\nBanconote esaurite\n". When no digit
     * matches, the result is empty and no prefix is added.
     */
    public static String traduceErrorList(String errorCode) {
        StringBuilder result = new StringBuilder();
        char[] errorList = errorCode.toCharArray();
        if (errorList[2] == '1') {
            result.append("Monete sotto scorta\n");
        } else if (errorList[2] == '2') {
            result.append("Troppe monete\n");
        } else if (errorList[2] == '9') {
            result.append("Monete esaurite\n");
        }
        if (errorList[3] == '1') {
            result.append("Banconote sotto scorta\n");
        } else if (errorList[3] == '2') {
            result.append("Troppe banconote\n");
        } else if (errorList[3] == '9' || errorList[3] == '5' || errorList[3] == '6') {
            result.append("Banconote esaurite\n");
        }
        if (errorList[4] == '1') {
            result.append("Cassetto BTA prossimo al riempimento\n");
        }
        if (errorList[4] == '2') {
            result.append("Cassetto BTA pieno\n");
        }

        if (!result.toString().isEmpty()) {
            result.insert(0, "Lista errori : ");
        }

        return result.toString();
    }

    /**
     * Code "4" has no case and, like any unknown code, maps to "Fuori servizio".
     */
    public static String errorTypeParser(String errorCode) {
        String error;
        switch (errorCode) {
            case "0":
                error = "Fuori servizio";
                break;

            case "1":
                error = "Ok";
                break;

            case "2":
                error = "Avvio in corso";
                break;

            case "3":
                error = "Setup in corso oppure  Manutenzione";
                break;

            case "5":
                error = "Reboot in corso";
                break;

            default:
                error = "Fuori servizio";
        }
        return error;
    }
}
