package it.brasabex.mobipos.models.filters;


/**
 * Which tills to list: those of a shop (idPuntoVendita, 0 for any), other than a till
 * (idPuntoCassa, 0 for none) and at an address (ipAddress, empty for any).
 */
public class FiltroPuntoCassa implements java.io.Serializable {

    private final int idPuntoVendita;
    private final int idPuntoCassa;
    private final String ipAddress;

    public FiltroPuntoCassa(int idPuntoVendita, int idPuntoCassa, String ipAddress) {
        this.idPuntoVendita = idPuntoVendita;
        this.idPuntoCassa = idPuntoCassa;
        this.ipAddress = ipAddress;
    }

    public int getIdPuntoVendita() {
        return idPuntoVendita;
    }

    public int getIdPuntoCassa() {
        return idPuntoCassa;
    }

    public String getIpAddress() {
        return ipAddress;
    }
}
