package it.brasabex.mobipos.models.kitchenmonitors;


public class KitchenMonitor implements java.io.Serializable {

    private int id;
    private String descrizione;
    private String ipAddress;
    private double port;

    public int getId() {
        return id;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public double getPort() {
        return port;
    }
}
