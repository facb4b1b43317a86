/*
 * Uses fixed inputs and expected outputs to check how Precision and Utils do four things: round
 * amounts, round cash to five cents or by till type, write numbers and receipt text with Italian
 * separators, and accept or reject Italian VAT numbers and tax codes.
 */
package it.brasabex.utilslibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

/** The amount rules that sales, receipts and closures rest on. */
@RunWith(RobolectricTestRunner.class)
public class RoundingAndFormatTest {

    @Test
    public void roundingOfAmounts() {
        // half-up on the decimal value, not on the binary one (2.675 is 2.67499... as a double)
        assertEquals(2.68, Precision.round(2.675, 2, BigDecimal.ROUND_HALF_UP), 0);
        // Half-up moves away from zero for negatives too, so -1.005 becomes -1.01.
        assertEquals(-1.01, Precision.round(-1.005, 2, BigDecimal.ROUND_HALF_UP), 0);
        // As plain doubles, 0.3 - 0.1 is 0.19999999999999998. The zero delta means substract must
        // give exactly 0.2.
        assertEquals(0.2, Utils.substract(0.3, 0.1), 0);
        // 2.5 - 1.375 = 1.125, and at two places the tie goes up to 1.13.
        assertEquals(1.13, Utils.substract(2.5, 1.375, 2), 0);
    }

    @Test
    public void cashRoundingToFiveCentsAndByTillType() {
        // The cut points lie between .02 and .03 and between .07 and .08. Below them the amount
        // goes down to the five cents; above them it goes up.
        assertEquals(10.00, Precision.arrotondamentoDL70(10.02), 0);
        assertEquals(10.05, Precision.arrotondamentoDL70(10.03), 0);
        assertEquals(10.05, Precision.arrotondamentoDL70(10.07), 0);
        assertEquals(10.10, Precision.arrotondamentoDL70(10.08), 0);
        // These cases show the till type choosing the rule. Type 1 goes down to five cents, 2 down
        // to ten cents, 3 up to ten cents, 4 down to the unit and 5 up to the unit.
        assertEquals(10.05, Utils.applyRounding(10.09, 1), 0);
        assertEquals(10.00, Utils.applyRounding(10.09, 2), 0);
        assertEquals(10.10, Utils.applyRounding(10.01, 3), 0);
        assertEquals(10.00, Utils.applyRounding(10.99, 4), 0);
        assertEquals(11.00, Utils.applyRounding(10.01, 5), 0);
    }

    @Test
    public void receiptTextFormats() {
        // The decimal comma is used, with two decimals always shown.
        assertEquals("2,50", Utils.decimalFormat(2.5));
        assertEquals("0,000", Utils.threeDecimalFormat(0));
        // Thousands are grouped with a dot.
        assertEquals("1.234,50", Utils.addComma(1234.5));
        // Receipt amounts are written as whole cents with no separator: 12.345 × 100 = 1234.5,
        // which gives 1235.
        assertEquals("1235", Utils.formattaScontrino(12.345));
        // Blanks are trimmed and a decimal comma is read.
        assertEquals(3.5, Utils.zeroIfNullOrEmpty(" 3,5 "), 0);
        assertEquals(0, Utils.zeroIfNullOrEmpty(null), 0);
        // The padding is split around the text, and text wider than the width is cut to its first
        // characters.
        assertEquals("  AB  ", Utils.centerString("AB", 6));
        assertEquals("ABCD", Utils.centerString("ABCDEF", 4));
        assertEquals("   AB", new StringAlignUtils(5, StringAlignUtils.Alignment.RIGHT).format("AB"));
        // Each accented vowel becomes the plain letter followed by an apostrophe.
        assertEquals("citta' e perche'", Utils.fixStringAndAccents("città e perché"));
    }

    @Test
    public void italianTaxCodes() {
        // An empty string means the code is valid, and any other text is the rejection. Each pair
        // differs only in its last character.
        assertEquals("", Utils.ValidatePIVA("01234567897"));
        assertEquals(false, Utils.ValidatePIVA("01234567890").isEmpty());
        assertEquals("", Utils.ValidateCodiceFiscale("RSSMRA85T10A562S"));
        assertEquals(false, Utils.ValidateCodiceFiscale("RSSMRA85T10A562T").isEmpty());
    }
}
