package it.brasabex.eletronicpayment.sumup.interfaces;

import it.brasabex.library.network.HttpResponse;

/**
 * Receives the outcome of pairing or unpairing a reader: complete for 200 and 201, error for the
 * rest with its code and message.
 */
public interface SumupDeviceActionHandler {
    void complete(HttpResponse httpResponse);

    void error(HttpResponse httpResponse);
}
