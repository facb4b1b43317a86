/*
 * Immutable discount or surcharge on the document; the constructor stores amount, description and
 * type as given, with no check of sign, range or null.
 */
package it.brasabex.library.printerlibrary.olivetti.models;

/**
 * Uno sconto o una maggiorazione sul documento.
 */
public class Discount {

	private final double amount;
	private final String description;
	private final int type;

	public Discount(double amount, String description, int type) {
		this.amount = amount;
		this.description = description;
		this.type = type;
	}

	public double getAmount() {
		return amount;
	}

	public String getDescription() {
		return description;
	}

	public int getType() {
		return type;
	}
}
