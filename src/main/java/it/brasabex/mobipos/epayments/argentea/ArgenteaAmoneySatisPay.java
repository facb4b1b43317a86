/*
 * Immutable SatisPay router settings. When PuntoCassa.getAmoneySatisPay is non-null,
 * writeArgenteaMoneticaIni uses the IP and port for IP1 and PORTA1, the RUPP for RUPP_ECOMM and
 * qrcode for POS_SHOW_QRCODE.
 */
package it.brasabex.mobipos.epayments.argentea;

public class ArgenteaAmoneySatisPay {

    public static int PAGAMENTO_SATISPAY = 4;

    private final String ipRouter;
    private final int portaRouterPos;
    private final String RUPP;
    /**
     * Written as a plain integer into POS_SHOW_QRCODE, where the value without SatisPay is 0.
     */
    private final int qrcode;

    public ArgenteaAmoneySatisPay(String ipRouter, int portaRouterPos, String RUPP, int qrcode) {
        this.ipRouter = ipRouter;
        this.portaRouterPos = portaRouterPos;
        this.RUPP = RUPP;
        this.qrcode = qrcode;
    }

    public String getIpRouter() {
        return ipRouter;
    }

    public String getRUPP() {
        return RUPP;
    }

    public int getPortaRouterPos() {
        return portaRouterPos;
    }

    public int getQrcode() {
        return qrcode;
    }

}
