/*
 * Immutable payment line. Values are stored exactly as given, with no check that amount is
 * positive or that paymentType is non-empty.
 */
package it.brasabex.library.printerlibrary.olivetti.models;

/**
 * Un pagamento: l'importo, il tipo e una descrizione facoltativa.
 */
public class Payment {

	private final double amount;
	private final String paymentType;
	private final String description;

	/**
	 * The description is accepted as passed, null included.
	 */
	public Payment(double amount, String paymentType, String description) {
		this.amount = amount;
		this.paymentType = paymentType;
		this.description = description;
	}

	public double getAmount() {
		return amount;
	}

	public String getPaymentType() {
		return paymentType;
	}

	public String getDescription() {
		return description;
	}
}
