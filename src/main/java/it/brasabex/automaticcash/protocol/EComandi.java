/*
 * Maps the numeric command codes of the cash protocol to named constants and back. The codes are
 * sparse (4 and 6 to 9, for example, have no constant), and getByInt resolves a code by a linear
 * scan over values().
 */
package it.brasabex.automaticcash.protocol;

public enum EComandi {
    NOTHING(0),
    PAGAMENTO(1),
    PAGAMENTO_PO(2),
    PAGAMENTO_ANNULLA(3),
    LISTA_SCONTRINI(5),
    PRELIEVO(10),
    PRELIEVO_PO(11),
    PRELIEVO_FINE(12),
    STATO(20),
    VERSAMENTO(30),
    VERSAMENTO_FINE(31),
    VERSAMENTO_MANUALE(32),
    VERSAMENTO_PO(33),
    LOGIN(40),
    LOGOUT(41),
    SVUOTAMENTO_HOPPER(50),
    SVUOTAMENTO_RICICLATORE(51),
    CANCELLA_CONTENUTO_STACKER(52),
    SVUOTAMENTO_PO(53),
    APERTURA(55),
    CHIUSURA_CASSA(60),
    RIMBORSO(65),
    RIMBORSO_PO(66),
    LISTA_PRELIEVI(70),
    LISTA_PAGAMENTI(71),
    LISTA_APERTURA(72),
    LISTA_CHIUSURA_CASSA(73),
    ACCESSO_CONFIGURAZIONE(80),
    RELOAD(81),
    VERSIONE_MACCHINA(82),
    CONFIGURAZIONE_PERIFERICHE(90),
    CONFIGURAZIONE_SOFTWARE(91);

    private final int cdc_command;

    EComandi(int value) {
        this.cdc_command = value;
    }

    /**
     * Returns NOTHING both for code 0 and for any code without a constant, so callers cannot tell
     * the two apart.
     */
    public static EComandi getByInt(int value) {
        for (EComandi cs : EComandi.values()) {
            if (cs.getCommand() == value) {
                return cs;
            }
        }
        return NOTHING;
    }

    public int getCommand() {
        return cdc_command;
    }
}
