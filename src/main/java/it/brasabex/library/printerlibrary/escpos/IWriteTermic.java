/*
 * Defines the commands a thermal printer driver offers: connection opens the link and reports
 * success as a boolean, disableConnection ends it, and the printing methods in between may throw
 * IOException. TermicProtocolIP implements it over a network socket, where a print call made
 * without an open connection throws.
 */
package it.brasabex.library.printerlibrary.escpos;

import it.brasabex.library.printerlibrary.WritePrinterParams;

import java.io.IOException;

/**
 * La scrittura su una stampante termica: apre la connessione, scrive le righe e la chiude.
 */
public interface IWriteTermic {

	boolean connection();

	void disableConnection();

	void setAllignament(WritePrinterParams.Alignment alignment) throws IOException;

	void writeText(String text) throws IOException;

	void writeText(String text, WritePrinterParams params) throws IOException;

	void writeTextMultiline(String text, WritePrinterParams params) throws IOException;

	void writeDividerLine() throws IOException;

	void newLine() throws IOException;

	void newLine(int lines) throws IOException;

	void cutPaper() throws IOException;

	void cutPaper(boolean beep) throws IOException;

	void openDrawer() throws IOException;

	void printIcon(int key) throws IOException;

	void stampaBarcode(String code, int type) throws IOException;

	void stampaQr(String code) throws IOException;

	void stampaImage(byte[] image) throws IOException;
}
