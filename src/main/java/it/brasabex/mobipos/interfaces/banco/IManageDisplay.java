/*
 * Declares the display operations shared by payment and banco code: two text lines with an
 * optional beep, open and close, product with price, discount, totals, new rows,
 * presentation-display writes and raw fiscal commands. Extending Serializable marks every
 * implementer as serializable.
 */
package it.brasabex.mobipos.interfaces.banco;

import it.brasabex.mobipos.models.PresentationDisplayRow;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.RigaVenditaAbstract;

import java.io.Serializable;

public interface IManageDisplay extends Serializable {

    void manageDisplay(String line1, String line2, boolean beep);

    void manageDisplayOpen();

    void manageDisplayProdEPrezzo(String nomeProdotto, double prezzo);

    void manageDisplaySconto(RigaVenditaAbstract rigaVenditaAbstract, double totalePuntato);

    void manageDisplayTotale();

    void manageDisplayClose();

    void WriteTotaleVenditaOnPresentationDisplay(double paymentAmount, PuntoCassa pc, double parzialeVendita);

    void manageDisplayNewRow(RigaVenditaAbstract rigaVenditaAbstract);

    void WriteOnPresentationDisplay(PresentationDisplayRow presentationDisplayRow, PuntoCassa pc, double parzialeVendita, double totaleVendita);

    void sendCommandFiscal(String command);
}
