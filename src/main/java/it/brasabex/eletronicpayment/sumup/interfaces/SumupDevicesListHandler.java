/*
 * Callback pair receiving a device-list HTTP response on success or failure.
 */
package it.brasabex.eletronicpayment.sumup.interfaces;

import it.brasabex.library.network.HttpResponse;

public interface SumupDevicesListHandler {
    void complete(HttpResponse httpResponse);

    void error(HttpResponse httpResponse);
}
