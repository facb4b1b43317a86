/*
 * Describes a kitchen monitor by id and description and by its network address, a host string plus
 * a port. All four are fixed at construction.
 */
package it.brasabex.mobipos.models.kitchenmonitors;


public class KitchenMonitor implements java.io.Serializable {

    private int id;
    private String descrizione;
    /**
     * Stored as given; no format or range check is made on the address or the port.
     */
    private String ipAddress;
    private int port;

    public KitchenMonitor(int id, String descrizione, String ipAddress, int port) {
        this.id = id;
        this.descrizione = descrizione;
        this.ipAddress = ipAddress;
        this.port = port;
    }

    public int getId() {
        return id;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getPort() {
        return port;
    }
}
