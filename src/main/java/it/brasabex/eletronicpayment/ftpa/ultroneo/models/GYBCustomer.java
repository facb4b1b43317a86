/*
 * Immutable record of one customer as the server returns it. All fourteen values are set once in
 * the constructor and are only read back through getters, so changing a customer means building a
 * new instance.
 */
package it.brasabex.eletronicpayment.ftpa.ultroneo.models;

/**
 * A customer as the GetYourBill server knows it; its id is what an invoice sends as customer.
 */
public class GYBCustomer {
    /**
     * An int, unlike the other identifying values, which are strings. It has the same type as
     * GYBInvoice.customerId.
     */
    private final int id;
    private final String code;
    private final String vatNumber;
    private final String taxCode;
    private final String description;
    private final String address;
    private final String city;
    private final String zipCode;
    private final String country;
    private final String pec;
    private final String intermediaryCode;
    private final String ipaCode;
    /**
     * The only flag. Being a primitive, it can never be absent: whoever builds the customer must
     * decide true or false.
     */
    private final boolean hasConvention;
    private final String province;

    /**
     * Parameters follow field order, with province last after hasConvention instead of next to
     * city and zip code. Twelve of them are Strings, mostly in long runs, so swapped arguments
     * still compile and are not detected here.
     */
    public GYBCustomer(int id, String code, String vatNumber, String taxCode, String description, String address, String city,
                       String zipCode, String country, String pec, String intermediaryCode, String ipaCode, boolean hasConvention,
                       String province) {
        this.id = id;
        this.code = code;
        this.vatNumber = vatNumber;
        this.taxCode = taxCode;
        this.description = description;
        this.address = address;
        this.city = city;
        this.zipCode = zipCode;
        this.country = country;
        this.pec = pec;
        this.intermediaryCode = intermediaryCode;
        this.ipaCode = ipaCode;
        this.hasConvention = hasConvention;
        this.province = province;
    }

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getVatNumber() {
        return vatNumber;
    }

    public String getTaxCode() {
        return taxCode;
    }

    public String getDescription() {
        return description;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getCountry() {
        return country;
    }

    public String getPec() {
        return pec;
    }

    public String getIntermediaryCode() {
        return intermediaryCode;
    }

    public String getIpaCode() {
        return ipaCode;
    }

    /**
     * The getter takes the JavaBean form for a boolean field named hasConvention, so it reads
     * isHasConvention.
     */
    public boolean isHasConvention() {
        return hasConvention;
    }

    public String getProvince() {
        return province;
    }
}
