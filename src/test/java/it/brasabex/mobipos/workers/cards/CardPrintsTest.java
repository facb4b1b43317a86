package it.brasabex.mobipos.workers.cards;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.cards.payment.GiftCard;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.cards.fidelities.PrintSaldoPuntiFidWorker;
import it.brasabex.mobipos.workers.cards.payed.PrintTallonsGiftCard;
import it.brasabex.mobipos.workers.cards.payed.PrintTraferimentoCardWorker;
import it.brasabex.stubs.printers.EscPosPrinterStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The card prints on the till's thermal printer (its stand-in on 127.0.0.1): a fidelity card's
 * points balance, a gift card's tallon, and a credit moved from one card to another.
 */
@RunWith(RobolectricTestRunner.class)
public class CardPrintsTest {

    private EscPosPrinterStandIn printer;
    private Activity activity;
    /**
     * Shared by all tests; its address is the host where the EscPosPrinterStandIn listens.
     */
    private final ModelPrinter termica = new ModelPrinter(ModelloEcr.TERMICA80, "127.0.0.1");

    @Before
    public void setUp() throws Exception {
        printer = new EscPosPrinterStandIn();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    /**
     * Reads the first print the printer received, with looper idles around the read.
     */
    private String printed() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        String text = printer.receivedText(1);
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    @Test(timeout = 60000)
    public void pointsBalancePrinted() throws Exception {
        Fidelity card = new Fidelity(5, "LUCA", "VERDI", "M", "", "", "", "", "", "", "", "", "", "FID777", "", "", 1, 1, 10, 50, 1, 1, 1);
        new PrintSaldoPuntiFidWorker(activity, termica, card).execute();
        String text = printed();
        assertTrue(text, text.contains("FIDELITY CARD : FID777"));
        // No constructor argument is 40, so this checks a balance the print works out from the
        // card's values.
        assertTrue(text, text.contains(": 40"));
    }

    @Test(timeout = 60000)
    public void giftCardTallonAndTransferPrinted() throws Exception {
        GiftCard vecchia = new GiftCard(1, 1, null, "GC0000000001", "ANNA", "BIANCHI", "", true, 30, 12.5, "", "", "", 0);
        GiftCard nuova = new GiftCard(2, 1, null, "GC0000000002", "ANNA", "BIANCHI", "", true, 0, 0, "", "", "", 0);
        // The transfer print goes from the first card to the second and must name the new card's
        // number.
        new PrintTraferimentoCardWorker(activity, vecchia, nuova, termica, new Cassiere(new JSONObject().put("id", 1))).execute();
        String text = printed();
        assertTrue(text, text.contains("TRASFERIMENTO CREDITO  GIFT CARD"));
        assertTrue(text, text.contains("GC0000000002"));

        new PrintTallonsGiftCard(activity, termica, vecchia).execute();
        shadowOf(Looper.getMainLooper()).idle();
        // receivedText(2) reads the second print the same printer received, the tallon after the
        // transfer.
        text = printer.receivedText(2);
        // The holder's name must come after the card number in the tallon.
        assertTrue(text, text.contains("GIFT CARD") && text.lastIndexOf("ANNA BIANCHI") > text.indexOf("GC0000000002"));
    }
}
