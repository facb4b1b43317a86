package it.brasabex.mobipos.printers.escpos;

import android.content.Context;

import it.brasabex.library.printerlibrary.escpos.TermicProtocolIP;

/**
 * La stampante integrata nel terminale Kozen (WYCASH 600). Il suo SDK non e' disponibile: la
 * stampante prende gli stessi comandi ESC/POS di una stampante termica di rete, sull'indirizzo del
 * terminale stesso.
 */
public class KozenPrinter extends TermicProtocolIP {

    public static final String ADDRESS = "127.0.0.1";

    public KozenPrinter(Context context, int dimensioneChar) {
        super(ADDRESS, dimensioneChar);
    }
}
