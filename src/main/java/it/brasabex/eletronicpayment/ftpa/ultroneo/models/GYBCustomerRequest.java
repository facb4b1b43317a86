package it.brasabex.eletronicpayment.ftpa.ultroneo.models;

/**
 * Keys to look a customer up by: recipient code, public administration code, VAT number, tax
 * code and country. Blank keys are not sent.
 */
public class GYBCustomerRequest {
    private final String userCode;
    private final String userIpaCode;
    private final String userVatNumber;
    private final String userTaxCode;
    private final String country;

    public GYBCustomerRequest(String userCode, String userIpaCode, String userVatNumber, String userTaxCode, String country) {
        this.userCode = userCode;
        this.userIpaCode = userIpaCode;
        this.userVatNumber = userVatNumber;
        this.userTaxCode = userTaxCode;
        this.country = country;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getUserIpaCode() {
        return userIpaCode;
    }

    public String getUserVatNumber() {
        return userVatNumber;
    }

    public String getUserTaxCode() {
        return userTaxCode;
    }

    public String getCountry() {
        return country;
    }
}
