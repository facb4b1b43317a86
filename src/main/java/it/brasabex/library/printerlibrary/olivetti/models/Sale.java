/*
 * Immutable sale row passed to the Olivetti printer code; the constructor stores every value as
 * given and checks nothing.
 */
package it.brasabex.library.printerlibrary.olivetti.models;

/**
 * Una riga di vendita: importo, descrizione, reparto IVA, quantita', prezzo scontato e seconda descrizione.
 */
public class Sale {

	private final double amount;
	private final String description;
	private final int vatDepartment;
	/**
	 * qty is a double, so fractional quantities such as 0.5 can be stored.
	 */
	private final double qty;
	/**
	 * Kept separate from amount; no relation between amount, qty and discountedPrice is enforced
	 * or computed here.
	 */
	private final double discountedPrice;
	private final String descriptionTwo;

	public Sale(double amount, String description, int vatDepartment, double qty, double discountedPrice, String descriptionTwo) {
		this.amount = amount;
		this.description = description;
		this.vatDepartment = vatDepartment;
		this.qty = qty;
		this.discountedPrice = discountedPrice;
		this.descriptionTwo = descriptionTwo;
	}

	public double getAmount() {
		return amount;
	}

	public String getDescription() {
		return description;
	}

	public int getVatDepartment() {
		return vatDepartment;
	}

	public double getQty() {
		return qty;
	}

	public double getDiscountedPrice() {
		return discountedPrice;
	}

	public String getDescriptionTwo() {
		return descriptionTwo;
	}
}
