/*
 * Contract for a drawer inventory component, with nested callback interfaces that carry results
 * back to the caller. AzzeraStacker, Prelievo, Versamento, AzzeraValigia, TrasferisciValigia and
 * RimuoviFondoCassa each take an InventoryDrawerOperation, which receives a cancellation message,
 * a completed total, an updated fondoCassa list or an error. AggiornaInventario reports totals
 * through an InventoryDrawerListner. AfterClickDenominatio feeds per-denomination updates to an
 * InventoryDrawerUpdate. StampaInventario hands the current and previous inventories to an
 * InventoryDrawerStampa.
 */
package it.brasabex.mobipos.interfaces.drawer;

import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.PrelievoType;
import it.brasabex.mobipos.evalue.ValigiaType;
import it.brasabex.mobipos.models.configurazione.drawer.ItemDenominationStampa;

import java.util.ArrayList;

public interface IDrawerInventory {

    interface InventoryDrawerOperation {
        void CancelComunication(String message);

        void CompleteComunicatoin(double total);

        void UpdateFondoCassa(ArrayList<ItemDenominationStampa> fondoCassa);

        /**
         * The boolean tells the receiver whether to show a warning, and the progress dialog is
         * passed along with the error text.
         */
        void ErrorComunication(String error, final boolean showWaringMessage, CustomProgressDialog customProgressDialog);
    }

    interface InventoryDrawerStampa {
        void AfertCalucalteInventory(ArrayList<ItemDenominationStampa> inventory, ArrayList<ItemDenominationStampa> previusInventory);
    }

    interface InventoryDrawerListner {
        void ShowPopUpMessage(String message);

        /**
         * Delivers every total in one call: piece, receipt and cover counts as ints, and the money
         * amounts as doubles.
         */
        void UpdateTotali(int pezzi, int scontrini, double contanti, double carte, int coperti, double ticket, double sconti, double voided, double inSospeso, double incassato, CustomProgressDialog progressDialog);

        void ErrorComunication(String error, boolean isOperazioneOngoing, CustomProgressDialog progressDialog);

        void RemovedValigia(double totaleValigia, CustomProgressDialog progressDialog);
    }

    interface InventoryDrawerUpdate {
        /**
         * The stopThread flag travels with each denomination update.
         */
        void UpdateDenomination(double taglio, double valore, int nTitoliTaglio, int nTitoliTotali, boolean stopThread);
    }

    void AggiornaFocus();

    void AggiornaInventario(final CustomProgressDialog progressDialog, final InventoryDrawerListner inventoryDrawerListner, boolean isOperazioneOngoing);

    void AzzeraStacker(InventoryDrawerOperation inventoryDrawerOperation);

    void AfterClickDenominatio(InventoryDrawerUpdate inventoryDrawerUpdate);

    ArrayList<ItemDenominationStampa> GetInvetory();

    /**
     * Takes only a PrelievoType and no callback, unlike Prelievo, which reports through an
     * InventoryDrawerOperation.
     */
    void PredisponePrelievo(final PrelievoType type);

    void Prelievo(InventoryDrawerOperation inventoryDrawerOperation);

    void Versamento(final String valoreContanti, InventoryDrawerOperation inventoryDrawerOperation);

    void AzzeraValigia(InventoryDrawerOperation inventoryDrawerOperation);

    void TrasferisciValigia(InventoryDrawerOperation inventoryDrawerOperation);

    void RimuoviFondoCassa(InventoryDrawerOperation inventoryDrawerOperation);

    /**
     * Takes no callback either, so this interface reports nothing back about its outcome.
     */
    void RemoveValigia(ValigiaType type);

    void StampaInventario(InventoryDrawerStampa inventoryDrawerStampa);
}
