package it.brasabex.eletronicpayment.protocol17.models;

/**
 * Address and identifiers of a protocol 17 terminal, and how long a command may wait for it.
 */
public class EletronicConfiguration {
    private final String IPdev;
    private final Integer Portadev;
    private final String IDdev;
    private final String IDcassa;
    /**
     * Seconds a command waits for the terminal's answer.
     */
    private int timeoutComando = 65;

    public EletronicConfiguration(String IPdev, int portadev, String IDdev, String IDcassa) {
        this.IPdev = IPdev;
        this.Portadev = portadev;
        this.IDdev = IDdev == null ? "" : IDdev;
        this.IDcassa = IDcassa == null ? "" : IDcassa;
    }

    public String getIPdev() {
        return IPdev;
    }

    public Integer getPortadev() {
        return Portadev;
    }

    public String getIDdev() {
        return IDdev;
    }

    public String getIDcassa() {
        return IDcassa;
    }

    public int getTimeoutComando() {
        return timeoutComando;
    }

    public void setTimeoutComando(int timeoutComando) {
        this.timeoutComando = timeoutComando;
    }
}
