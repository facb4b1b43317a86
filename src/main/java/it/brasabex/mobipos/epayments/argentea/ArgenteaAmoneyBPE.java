/*
 * Mutable holder for BPE connection settings: a model, an IP and port, a RUPP, a merchant server
 * and a key. ArgenteaController.writeArgenteaGiftIni reads them through
 * PuntoCassa.getArgenteaAmoneyBPE and writes them to GiftCardConfig.ini as IPGCS, PortGCS,
 * RUPPGCS, MERCHANTSERVERGCS and Key. modelloBP is not written there.
 */
package it.brasabex.mobipos.epayments.argentea;

import it.brasabex.mobipos.models.model.ModelloBP;

public class ArgenteaAmoneyBPE {

    // MODELLI BP
    private ModelloBP modelloBP;
    private String ipModelloBP;
    /**
     * Plain int with no range check, so 0 or a negative value is written to PortGCS unchanged.
     */
    private int portaModelloBP;
    private String argenteaRUPP;
    private String argenteaMerchantServer;
    private String argenteaKey;

    public ModelloBP getModelloBP() {
        return modelloBP;
    }

    public void setModelloBP(ModelloBP modelloBP) {
        this.modelloBP = modelloBP;
    }

    public String getIpModelloBP() {
        return ipModelloBP;
    }

    public void setIpModelloBP(String ipModelloBP) {
        this.ipModelloBP = ipModelloBP;
    }

    public int getPortaModelloBP() {
        return portaModelloBP;
    }

    public void setPortaModelloBP(int portaModelloBP) {
        this.portaModelloBP = portaModelloBP;
    }

    public String getArgenteaRUPP() {
        return argenteaRUPP;
    }

    public void setArgenteaRUPP(String argenteaRUPP) {
        this.argenteaRUPP = argenteaRUPP;
    }

    public String getArgenteaMerchantServer() {
        return argenteaMerchantServer;
    }

    public void setArgenteaMerchantServer(String argenteaMerchantServer) {
        this.argenteaMerchantServer = argenteaMerchantServer;
    }

    public String getArgenteaKey() {
        return argenteaKey;
    }

    public void setArgenteaKey(String argenteaKey) {
        this.argenteaKey = argenteaKey;
    }

    /**
     * Arguments are not checked, so a null string is stored as is and later written as the text
     * null in GiftCardConfig.ini.
     */
    public ArgenteaAmoneyBPE(ModelloBP modelloBP, String ipModelloBP, int portaModelloBP, String argenteaRUPP, 
                             String argenteaMerchantServer, String argenteaKey) {
        this.modelloBP = modelloBP;
        this.ipModelloBP = ipModelloBP;
        this.portaModelloBP = portaModelloBP;
        this.argenteaRUPP = argenteaRUPP;
        this.argenteaMerchantServer = argenteaMerchantServer;
        this.argenteaKey = argenteaKey;
    }
}
