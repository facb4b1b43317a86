/*
 * Opens the Kozen terminal's cash drawer by connecting to its built-in printer through
 * TermicProtocolIP and sending the drawer command; one lazily built, synchronized instance serves
 * all callers.
 */
package it.brasabex.kozenmonitor;

import it.brasabex.library.printerlibrary.escpos.TermicProtocolIP;
import it.brasabex.mobipos.printers.escpos.KozenPrinter;

import java.io.IOException;

/**
 * Il cassetto collegato al terminale Kozen: si apre con l'impulso ESC/POS della stampante integrata.
 */
public class CashBoxUtils {
    private static CashBoxUtils instance;

    public static synchronized CashBoxUtils getInstance() {
        if (instance == null)
            instance = new CashBoxUtils();
        return instance;
    }

    public void openDrawer() throws IOException {
        TermicProtocolIP printer = new TermicProtocolIP(KozenPrinter.ADDRESS, 48);
        if (!printer.connection())
            throw new IOException("Stampante Kozen non raggiungibile");
        try {
            printer.openDrawer();
        } finally {
            // Placed in finally so the connection is closed even when openDrawer throws.
            printer.disableConnection();
        }
    }
}
