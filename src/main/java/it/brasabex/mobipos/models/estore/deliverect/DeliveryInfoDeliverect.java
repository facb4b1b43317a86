/*
 * Immutable delivery address made of street, street number, postal code, city and extra notes,
 * each kept as a string set once in the constructor and exposed only through getters. No value is
 * checked, so nulls or empty strings pass through exactly as given.
 */
package it.brasabex.mobipos.models.estore.deliverect;

public class DeliveryInfoDeliverect {
    private final String addressStreet;
    private final String addressStreetNumber;
    private final String addressPostalCode;
    private final String addressCity;
    private final String addressExtra;

    public DeliveryInfoDeliverect(String addressStreet, String addressStreetNumber, String addressPostalCode, String addressCity, String addressExtra) {
        this.addressStreet = addressStreet;
        this.addressStreetNumber = addressStreetNumber;
        this.addressPostalCode = addressPostalCode;
        this.addressCity = addressCity;
        this.addressExtra = addressExtra;
    }

    public String getAddressStreet() {
        return addressStreet;
    }

    public String getAddressStreetNumber() {
        return addressStreetNumber;
    }

    public String getAddressPostalCode() {
        return addressPostalCode;
    }

    public String getAddressCity() {
        return addressCity;
    }

    public String getAddressExtra() {
        return addressExtra;
    }
}
