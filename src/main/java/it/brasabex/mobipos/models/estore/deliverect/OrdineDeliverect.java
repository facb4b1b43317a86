/*
 * Parses one order JSON into nested value objects and rows in a single constructor pass. Each
 * missing sub-object is replaced by an empty JSON object, so every nested object exists, with
 * empty strings and zero amounts. Rows are built with OrdineBodyDeliverect, and each row's
 * variants are attached afterwards. Static helpers turn the numeric order type and state into
 * localized text from string arrays and choose a drawable for the type.
 */
package it.brasabex.mobipos.models.estore.deliverect;

import android.content.Context;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.estore.AbstractOrdine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An order of the delivery channels that Deliverect gathers (Glovo, Deliveroo, Just Eat ...), as the
 * cloud sends it: snake_case keys, with "channel", "payment", "customer", "delivery_info" and
 * "courier" objects and the rows under "prodotti". orderType 1 is pick-up, 2 delivery, 3 eat-in.
 */
public class OrdineDeliverect extends AbstractOrdine {

    private final Payment paymentDeliverect;
    private final Customer customerDeliverect;
    private final DeliveryInfoDeliverect deliveryInfoDeliverect;
    private final int orderType;
    private final boolean alreadyPaid;
    private final Channel channelDeliverect;
    private final String channelOrderDisplayId;
    private final String created;
    private final Courier courier;
    private final String deliveryTime;
    private final String pickupTime;
    private final String note;
    /**
     * The only non-final field; setProdotti can replace the list the constructor built.
     */
    private ArrayList<OrdineBodyDeliverect> prodotti = new ArrayList<>();
    private final boolean printedComanda;
    private final boolean includeCutlery;

    public OrdineDeliverect(Context context, JSONObject o) throws JSONException {
        // Only id and stato are required, since getLong and getInt throw when they are absent;
        // tipo is fixed at 0 and flag at 1 for every order of this kind.
        super(o.getLong("id"), o.getInt("stato"), 0, 1);
        // Any of these objects may be absent; the null checks below substitute an empty JSONObject
        // so the nested constructors never receive null.
        JSONObject p = o.optJSONObject("payment"), c = o.optJSONObject("customer"), d = o.optJSONObject("delivery_info"), r = o.optJSONObject("courier");
        paymentDeliverect = new Payment(p == null ? new JSONObject() : p);
        customerDeliverect = new Customer(c == null ? new JSONObject() : c);
        d = d == null ? new JSONObject() : d;
        deliveryInfoDeliverect = new DeliveryInfoDeliverect(d.optString("address_street"), d.optString("address_street_number"),
                d.optString("address_postal_code"), d.optString("address_city"), d.optString("address_extra"));
        courier = new Courier(r == null ? new JSONObject() : r);
        channelDeliverect = new Channel(o.optInt("channel"), o.optString("channel_name"));
        // Falls back to the numeric id as text when no display id was sent; getId already works
        // here because super has run.
        channelOrderDisplayId = o.optString("channel_order_display_id", String.valueOf(getId()));
        created = o.optString("created");
        // A missing order_type counts as 1.
        orderType = o.optInt("order_type", 1);
        // Flags arrive as integers: only 1 counts as true, so 0, 2 or a missing key are false.
        alreadyPaid = o.optInt("already_paid") == 1;
        deliveryTime = o.optString("delivery_time");
        pickupTime = o.optString("pickup_time");
        note = o.optString("note");
        printedComanda = o.optInt("printed_comanda") == 1;
        includeCutlery = o.optInt("include_cutlery") == 1;
        JSONArray righe = o.optJSONArray("prodotti");
        // The null check comes first in the guard, so an order without prodotti ends up with an
        // empty list.
        for (int i = 0; righe != null && i < righe.length(); i++) {
            // Variants are read from the same row object and attached with setVarianti, because
            // the row constructor leaves them empty.
            OrdineBodyDeliverect riga = new OrdineBodyDeliverect(righe.getJSONObject(i), getId());
            ArrayList<OrdineBodyVarianteDeliverect> varianti = new ArrayList<>();
            JSONArray v = righe.getJSONObject(i).optJSONArray("varianti");
            for (int j = 0; v != null && j < v.length(); j++)
                varianti.add(new OrdineBodyVarianteDeliverect(v.getJSONObject(j), getId()));
            riga.setVarianti(varianti);
            prodotti.add(riga);
        }
    }

    public static String getLiteralOrderType(Context c, int orderType) {
        // Types 1 to 3 read their own entry and anything else (0, 4, -1) reads entry 0, so the
        // array resource needs at least four entries.
        return c.getResources().getStringArray(R.array.LiteralOrderTypeDeliverect)[orderType >= 1 && orderType <= 3 ? orderType : 0];
    }

    /** Deliverect's states go by tens (10 parsed, 20 received ... 90 finalized, 100 cancelled, 110 failed). */
    public static String getLiteralOrderStatus(Context c, int stato) {
        String[] a = c.getResources().getStringArray(R.array.LiteralStatusDeliverect);
        // Only positive multiples of ten whose tenth fits the array are mapped: stato 30 reads
        // index 3, while 25, 0 or a value past the array's end read index 0.
        return stato > 0 && stato % 10 == 0 && stato / 10 < a.length ? a[stato / 10] : a[0];
    }

    public static int getDrawableOrderType(int orderType) {
        // Only type 2 gets its own icon; every other value, known or not, shares the second one.
        return orderType == 2 ? R.drawable.delivery : R.drawable.inloco;
    }

    /** No channel logos here: the channel shows as its name. */
    public static Object getDrawableChannel(Channel channel) {
        // The Object return type lets it hand back the name String, so callers receive text, not a
        // resource id.
        return channel.getChannelName();
    }

    public Payment getPaymentDeliverect() {
        return paymentDeliverect;
    }

    public Customer getCustomerDeliverect() {
        return customerDeliverect;
    }

    public DeliveryInfoDeliverect getDeliveryInfoDeliverect() {
        return deliveryInfoDeliverect;
    }

    public int getOrderType() {
        return orderType;
    }

    public boolean isAlreadyPaid() {
        return alreadyPaid;
    }

    public Channel getChannelDeliverect() {
        return channelDeliverect;
    }

    public String getChannelOrderDisplayId() {
        return channelOrderDisplayId;
    }

    public String getCreated() {
        return created;
    }

    public Courier getCourier() {
        return courier;
    }

    public String getDeliveryTime() {
        return deliveryTime;
    }

    public String getPickupTime() {
        return pickupTime;
    }

    public String getNote() {
        return note;
    }

    public ArrayList<OrdineBodyDeliverect> getProdotti() {
        return prodotti;
    }

    public void setProdotti(ArrayList<OrdineBodyDeliverect> prodotti) {
        this.prodotti = prodotti;
    }

    /**
     * The order ticket's printed flag as the lines of the bill keep it: 1 or 0.
     */
    public int isPrintedComanda() {
        return printedComanda ? 1 : 0;
    }

    public boolean isIncludeCutlery() {
        return includeCutlery;
    }

    public static class Channel implements Serializable {
        private final int channelId;
        private final String channelName;

        /**
         * Package-private, so code outside this package cannot create a Channel; a missing channel
         * key gives id 0 and an empty name.
         */
        Channel(int channelId, String channelName) {
            this.channelId = channelId;
            this.channelName = channelName;
        }

        public int getChannelId() {
            return channelId;
        }

        public String getChannelName() {
            return channelName;
        }
    }

    /** The order's amounts as the channel charged them. */
    public static class Payment implements Serializable {
        private final int paymentType;
        private final String paymentDescription;
        private final double totalOrder, discountTotal, serviceCharge, deliveryCost, tip, driverTip, bagFee, taxTotal, paymentAmount;

        /**
         * Each amount defaults to 0 when absent, except paymentAmount: total_order 18.5 with no
         * payment_amount gives 18.5.
         */
        Payment(JSONObject p) {
            paymentType = p.optInt("payment_type");
            paymentDescription = p.optString("payment_description");
            totalOrder = p.optDouble("total_order", 0);
            discountTotal = p.optDouble("discount_total", 0);
            serviceCharge = p.optDouble("service_charge", 0);
            deliveryCost = p.optDouble("delivery_cost", 0);
            tip = p.optDouble("tip", 0);
            driverTip = p.optDouble("driver_tip", 0);
            bagFee = p.optDouble("bag_fee", 0);
            taxTotal = p.optDouble("tax_total", 0);
            // totalOrder must be assigned before this line because it is the fallback.
            paymentAmount = p.optDouble("payment_amount", totalOrder);
        }

        public int getPaymentType() {
            return paymentType;
        }

        public String getPaymentDescription() {
            return paymentDescription;
        }

        public double getTotalOrder() {
            return totalOrder;
        }

        public double getDiscountTotal() {
            return discountTotal;
        }

        public double getServiceCharge() {
            return serviceCharge;
        }

        public double getDeliveryCost() {
            return deliveryCost;
        }

        public double getTip() {
            return tip;
        }

        public double getDriverTip() {
            return driverTip;
        }

        public double getBagFee() {
            return bagFee;
        }

        public double getTaxTotal() {
            return taxTotal;
        }

        public double getPaymentAmount() {
            return paymentAmount;
        }
    }

    /**
     * Customer details; each absent key becomes an empty string.
     */
    public static class Customer implements Serializable {
        private final String name, phone, email, note, companyName, vat;

        Customer(JSONObject c) {
            name = c.optString("name");
            phone = c.optString("phone");
            email = c.optString("email");
            note = c.optString("note");
            companyName = c.optString("company_name");
            vat = c.optString("vat");
        }

        /** True when the channel sent no data of the customer. */
        public boolean isEmpty() {
            // The concatenation is empty only when all six fields are empty, so a single non-empty
            // field, such as a phone number, makes the customer non-empty.
            return (name + phone + email + note + companyName + vat).isEmpty();
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }

        public String getEmail() {
            return email;
        }

        public String getNote() {
            return note;
        }

        public String getCompanyName() {
            return companyName;
        }

        public String getVat() {
            return vat;
        }
    }

    /**
     * Courier details, each absent key read as an empty string.
     */
    public static class Courier implements Serializable {
        private final String courierName, courierSurname, courierPhone, courierDeliveryBy;

        Courier(JSONObject r) {
            courierName = r.optString("courier_name");
            courierSurname = r.optString("courier_surname");
            courierPhone = r.optString("courier_phone");
            courierDeliveryBy = r.optString("courier_delivery_by");
        }

        public String getCourierName() {
            return courierName;
        }

        public String getCourierSurname() {
            return courierSurname;
        }

        public String getCourierPhone() {
            return courierPhone;
        }

        public String getCourierDeliveryBy() {
            return courierDeliveryBy;
        }
    }
}
