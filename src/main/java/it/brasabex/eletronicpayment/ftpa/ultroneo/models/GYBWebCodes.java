package it.brasabex.eletronicpayment.ftpa.ultroneo.models;

/**
 * The device's codes that are printed for the customer to reach their invoices on the web.
 */
public class GYBWebCodes {
    private final String code;
    private final String license;
    private final String locationId;

    public GYBWebCodes(String code, String license, String locationId) {
        this.code = code;
        this.license = license;
        this.locationId = locationId;
    }

    public String getCode() {
        return code;
    }

    public String getLicense() {
        return license;
    }

    public String getLocationId() {
        return locationId;
    }
}
