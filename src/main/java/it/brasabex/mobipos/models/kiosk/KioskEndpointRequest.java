package it.brasabex.mobipos.models.kiosk;


public class KioskEndpointRequest implements java.io.Serializable {

    private String endpoint;
    private String port;
    private int idOrdine;

    public String getEndpoint() {
        return endpoint;
    }

    public String getPort() {
        return port;
    }

    public int getIdOrdine() {
        return idOrdine;
    }
}
