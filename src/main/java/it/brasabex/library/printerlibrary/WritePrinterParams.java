/*
 * Holds the attributes of one non-fiscal line, fixed at construction because every field is final.
 * The shorter constructors all chain to the six-argument one, filling omitted flags with false and
 * the alignment with START. The printNonFiscalLine and printNonFiscalMultiLine methods of
 * IAxonMicrelecProtocol take it.
 */
package it.brasabex.library.printerlibrary;

/**
 * Gli attributi di stampa di una riga non fiscale.
 */
public class WritePrinterParams {

	public enum Alignment {
		START, CENTER, END
	}

	private final boolean bold;
	private final boolean doubleHeight;
	private final boolean doubleWidth;
	private final boolean underline;
	private final boolean reverse;
	private final Alignment alignment;

	public WritePrinterParams() {
		this(false, false, false, false, false, Alignment.START);
	}

	public WritePrinterParams(Alignment alignment) {
		this(false, false, false, false, false, alignment);
	}

	public WritePrinterParams(boolean bold) {
		this(bold, false, false, false, false, Alignment.START);
	}

	public WritePrinterParams(boolean bold, Alignment alignment) {
		this(bold, false, false, false, false, alignment);
	}

	/**
	 * Two booleans mean bold and then double height; for double width alone, pass false, false,
	 * true to the four-argument form.
	 */
	public WritePrinterParams(boolean bold, boolean doubleHeight) {
		this(bold, doubleHeight, false, false, false, Alignment.START);
	}

	public WritePrinterParams(boolean bold, boolean doubleHeight, Alignment alignment) {
		this(bold, doubleHeight, false, false, false, alignment);
	}

	public WritePrinterParams(boolean bold, boolean doubleHeight, boolean doubleWidth, Alignment alignment) {
		this(bold, doubleHeight, doubleWidth, false, false, alignment);
	}

	/**
	 * The only constructor that assigns fields; alignment is stored exactly as passed.
	 */
	public WritePrinterParams(boolean bold, boolean doubleHeight, boolean doubleWidth, boolean underline, boolean reverse, Alignment alignment) {
		this.bold = bold;
		this.doubleHeight = doubleHeight;
		this.doubleWidth = doubleWidth;
		this.underline = underline;
		this.reverse = reverse;
		this.alignment = alignment;
	}

	public boolean isBold() {
		return bold;
	}

	public boolean isDoubleHeight() {
		return doubleHeight;
	}

	public boolean isDoubleWidth() {
		return doubleWidth;
	}

	public boolean isUnderline() {
		return underline;
	}

	public boolean isReverse() {
		return reverse;
	}

	public Alignment getAlignment() {
		return alignment;
	}
}
