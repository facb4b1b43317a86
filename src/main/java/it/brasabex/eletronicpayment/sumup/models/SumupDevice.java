/*
 * Represents a card reader as read from and sent to the readers API and converts between JSON and
 * fields. toJson builds the pairing request body, and fromJson fills a device from a response
 * object.
 */
package it.brasabex.eletronicpayment.sumup.models;

import org.json.JSONObject;

public class SumupDevice {
    private String id, pairingCode, name, status;
    private JSONObject meta;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPairingCode() {
        return pairingCode;
    }

    public void setPairingCode(String pairingCode) {
        this.pairingCode = pairingCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JSONObject getMeta() {
        return meta;
    }

    public void setMeta(JSONObject meta) {
        this.meta = meta;
    }

    /**
     * pairing_code is always put, while name and meta are added only when non-null; id and status
     * never go into the body.
     */
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("pairing_code", pairingCode);
        if (name != null) {
            jsonObject.put("name", name);
        }
        if (meta != null) {
            jsonObject.put("meta", getMeta());
        }
        return jsonObject;
    }

    /**
     * Maps an API status to an Italian label. Any status other than paired or processing gives the
     * unknown label, and a null argument throws NullPointerException from the string switch.
     */
    public static String getStatus(String status) {
        switch (status) {
            case "paired":
                return "Associato";
            case "processing":
                return "Associazione in corso ...";
            default:
                return "Sconosciuto";
        }
    }

    /**
     * Each of the four keys is copied only when present, so missing ones stay null; meta is never
     * read back.
     */
    public static SumupDevice fromJson(JSONObject jsonObject) throws Exception {
        SumupDevice sumupDevice = new SumupDevice();
        if (jsonObject.has("pairing_code")) {
            sumupDevice.setPairingCode(jsonObject.getString("pairing_code"));
        }
        if (jsonObject.has("id")) {
            sumupDevice.setId(jsonObject.getString("id"));
        }
        if (jsonObject.has("status")) {
            sumupDevice.setStatus(jsonObject.getString("status"));
        }
        if (jsonObject.has("name")) {
            sumupDevice.setName(jsonObject.getString("name"));
        }
        return sumupDevice;
    }
}
