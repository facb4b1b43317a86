/*
 * Sends one card sale of 12.3 HKD to a local ApolloTerminal through ApolloGlobalPayments and
 * checks that a refusal still arrives as HTTP 200. The decline is carried in response code "0005"
 * and its message, and try-with-resources closes the terminal when the test ends.
 */
package it.brasabex.eletronicpayment.apollogp.protocol;

import static org.junit.Assert.assertEquals;

import it.brasabex.eletronicpayment.apollogp.models.ApolloGPBodyPaymentRequest;
import it.brasabex.eletronicpayment.apollogp.models.ApolloGPPaymentResponse;
import it.brasabex.eletronicpayment.protocol17.models.EletronicConfiguration;
import it.brasabex.stubs.epayments.ApolloTerminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApolloGlobalPaymentsTest {

    @Test
    public void ilTerminaleRifiutaIlPagamento() throws Exception {
        try (ApolloTerminal terminal = new ApolloTerminal()) {
            // getPort gives the port the terminal listens on, which goes into the configuration
            // together with host 127.0.0.1.
            ApolloGlobalPayments apollo = new ApolloGlobalPayments(new EletronicConfiguration("127.0.0.1", terminal.getPort(), "1", "7"));
            ApolloGPPaymentResponse response = apollo.payment(new ApolloGPBodyPaymentRequest("20261217_1", "7", "SALE", 12.3, "HKD", "CARD", null));
            assertEquals(200, response.getHttpCode());
            assertEquals("0005", response.getResponseCode());
            assertEquals("Transazione rifiutata", response.getResponseMessage());
        }
    }
}
