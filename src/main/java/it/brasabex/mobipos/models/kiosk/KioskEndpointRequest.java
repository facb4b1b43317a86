/*
 * Carries an order id together with the endpoint and port it goes to. All three are fixed at
 * construction and read through getters.
 */
package it.brasabex.mobipos.models.kiosk;


public class KioskEndpointRequest implements java.io.Serializable {

    private String endpoint;
    private int port;
    private long idOrdine;

    /**
     * The order id comes first here, unlike the field order.
     */
    public KioskEndpointRequest(long idOrdine, String endpoint, int port) {
        this.idOrdine = idOrdine;
        this.endpoint = endpoint;
        this.port = port;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public int getPort() {
        return port;
    }

    public long getIdOrdine() {
        return idOrdine;
    }
}
