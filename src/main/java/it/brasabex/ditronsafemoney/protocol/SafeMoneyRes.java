package it.brasabex.ditronsafemoney.protocol;

/**
 * Result of a call: http code of the call (200, 401 authentication, 403 parameters) and the
 * reply of the device.
 */
public class SafeMoneyRes<T> {
    private final int resChiamata;
    private final T response;

    public SafeMoneyRes(int resChiamata, T response) {
        this.resChiamata = resChiamata;
        this.response = response;
    }

    public int getResChiamata() {
        return resChiamata;
    }

    public T getResponse() {
        return response;
    }
}
