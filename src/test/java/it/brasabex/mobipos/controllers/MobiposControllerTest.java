package it.brasabex.mobipos.controllers;

import static org.junit.Assert.assertEquals;

import it.brasabex.mobipos.models.products.Barcode;

import org.junit.Test;

/**
 * The bill barcode printed on a pre-bill reads back as the same bill, rows and pieces, and the
 * scanner tells it apart from product and scale codes.
 */
public class MobiposControllerTest {

    @Test
    public void precontoBarcodeReadsBack() {
        String code = MobiposController.generateBarcodeByPreconto(42, 3, 2.5);
        assertEquals(Barcode.TipoBarcode.RowByPreconto, MobiposController.tipoBarcode(new Barcode(code), true));
        assertEquals(42, MobiposController.getContoByPreconto(code));
        assertEquals(3, MobiposController.getRowRequestByPreconto(code));
        assertEquals(2.5, MobiposController.getTotalByPreconto(code), 0);
    }

    @Test
    public void scaleCodesOnlyWhenEnabled() {
        assertEquals(Barcode.TipoBarcode.CashCarry, MobiposController.tipoBarcode(new Barcode("2123456789012"), true));
        assertEquals(Barcode.TipoBarcode.Standard, MobiposController.tipoBarcode(new Barcode("2123456789012"), false));
    }
}
