package it.brasabex.mobipos.models.estore.deliverect;

import it.brasabex.mobipos.models.estore.AbstractOrdine;

public class OrdineDeliverect extends AbstractOrdine {

    private String paymentDeliverect;
    private String customerDeliverect;
    private String deliveryInfoDeliverect;
    private int orderType;
    private boolean alreadyPaid;
    private String channelDeliverect;
    private double channelOrderDisplayId;
    private String created;
    private String courier;
    private String deliveryTime;
    private String pickupTime;
    private boolean note;
    private String prodotti;
    private boolean printedComanda;
    private boolean includeCutlery;

    public String getPaymentDeliverect() {
        return paymentDeliverect;
    }

    public String getCustomerDeliverect() {
        return customerDeliverect;
    }

    public String getDeliveryInfoDeliverect() {
        return deliveryInfoDeliverect;
    }

    public int getOrderType() {
        return orderType;
    }

    public boolean isAlreadyPaid() {
        return alreadyPaid;
    }

    public String getChannelDeliverect() {
        return channelDeliverect;
    }

    public double getChannelOrderDisplayId() {
        return channelOrderDisplayId;
    }

    public String getCreated() {
        return created;
    }

    public String getCourier() {
        return courier;
    }

    public String getDeliveryTime() {
        return deliveryTime;
    }

    public String getPickupTime() {
        return pickupTime;
    }

    public boolean getNote() {
        return note;
    }

    public String getProdotti() {
        return prodotti;
    }

    public boolean isPrintedComanda() {
        return printedComanda;
    }

    public boolean isIncludeCutlery() {
        return includeCutlery;
    }
}
