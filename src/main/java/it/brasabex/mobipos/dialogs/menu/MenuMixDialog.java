/*
 * Counts how many of each product of a mix menu are taken and writes those counts as rows linked
 * to the menu row. onCreate loads the menu's products for its price list and, for a saved menu,
 * its rows, then seeds one counter per product. The minus and plus buttons only change the map;
 * nothing is written until confirm calls salva.
 */
package it.brasabex.mobipos.dialogs.menu;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;

/**
 * Mix menu (type 4): the menu row at its price and, under it at price 0, how many of each of the
 * menu's products are taken. A new menu row (id 0) is saved on confirming; an existing one gets
 * its products rewritten. isUpdate tells whether rows were written.
 */
public class MenuMixDialog extends BasicDialog {

    private final DBHandler dbHandler;
    private final MovimentoRisto menu;
    private final Listino listino;
    private final Cassiere cassiere;
    /**
     * Insertion order keeps the rows in the order the database gave the products.
     */
    private final LinkedHashMap<Prodotto, Integer> quantita = new LinkedHashMap<>();
    /**
     * True only after salva has reached the end of its writes.
     */
    private boolean update = false;
    private LinearLayout llProdotti;

    public MenuMixDialog(Context mContext, MovimentoRisto menu, Listino listino, Cassiere cassiere) {
        super(mContext);
        this.dbHandler = DBHandler.getInstance(mContext);
        this.menu = menu;
        this.listino = listino;
        this.cassiere = cassiere;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_menu_mix);
        ((TextView) findViewById(R.id.txtTitoloMix)).setText(menu.getDescrizioneProdotto());
        // The dialog's price list takes precedence over the menu row's own.
        ArrayList<Prodotto> prodotti = dbHandler.getProdottiMenuMix(menu.getIdProdotto(), listino != null ? listino.getId() : menu.getIdListino());
        // An unsaved menu (id 0) has no rows, so every counter starts at 0.
        ArrayList<MovimentoRisto> righe = menu.getId() != 0 ? dbHandler.getRigheMenuRisto(menu.getId()) : new ArrayList<>();
        // A null product list leaves the dialog empty, and confirming then writes no product rows.
        if (prodotti != null) {
            for (Prodotto prodotto : prodotti) {
                // Quantities are summed over rows of the same product, each cut to int: rows of 2
                // and 1 give 3, and a row of 1.5 gives 1.
                int presenti = 0;
                for (MovimentoRisto riga : righe)
                    if (riga.getIdProdotto() == prodotto.getId())
                        presenti += (int) riga.getQty();
                quantita.put(prodotto, presenti);
                llProdotti.addView(riga(prodotto));
            }
        }
        findViewById(R.id.btnAnnullaMix).setOnClickListener(v -> dismiss());
        // Confirm closes even when salva stopped early; cancel closes without writing.
        findViewById(R.id.btnConfermaMix).setOnClickListener(v -> {
            salva();
            dismiss();
        });
    }

    private LinearLayout riga(Prodotto prodotto) {
        LinearLayout row = new LinearLayout(getMContext());
        TextView descrizione = new TextView(getMContext());
        descrizione.setText(prodotto.getDescrizione());
        descrizione.setTextSize(18);
        descrizione.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView qty = new TextView(getMContext());
        qty.setTextSize(18);
        qty.setText(String.valueOf(quantita.get(prodotto)));
        Button meno = new Button(getMContext());
        // The button labels come from the prevCoda and nextCoda strings.
        meno.setText(R.string.prevCoda);
        meno.setOnClickListener(v -> {
            // Minus stops at 0.
            quantita.put(prodotto, Math.max(0, quantita.get(prodotto) - 1));
            qty.setText(String.valueOf(quantita.get(prodotto)));
        });
        Button piu = new Button(getMContext());
        piu.setText(R.string.nextCoda);
        piu.setOnClickListener(v -> {
            quantita.put(prodotto, quantita.get(prodotto) + 1);
            qty.setText(String.valueOf(quantita.get(prodotto)));
        });
        row.addView(descrizione);
        row.addView(meno);
        row.addView(qty);
        row.addView(piu);
        return row;
    }

    private void salva() {
        // A new menu row is inserted first. If that returns -1, nothing else is written and
        // isUpdate stays false.
        if (menu.getId() == 0 && dbHandler.newMovimentoRisto(menu) == -1)
            return;
        ArrayList<Long> mantieni = new ArrayList<>();
        mantieni.add(menu.getId());
        // Called with a list holding only the menu's id, before the counts are written again, so
        // the rows follow the current counters rather than adding to the old ones.
        dbHandler.deleteRigheMenuRistoNotIn(mantieni, menu.getId());
        for (Prodotto prodotto : quantita.keySet()) {
            int qty = quantita.get(prodotto);
            // A product at 0 gets no row.
            if (qty <= 0)
                continue;
            // Each row carries the menu's id, price list, table, room, fidelity, bill and turn. It
            // also takes the cashier's id, the product's VAT and the counted quantity, with
            // today's date twice.
            MovimentoRisto riga = new MovimentoRisto(prodotto.getId(), prodotto.getIdIva(), 0, menu.getIdListino(), cassiere.getId(), 0,
                    menu.getId(), 0, menu.getIdTavolo(), menu.getIdSala(), "MR", prodotto.getDescrizione(), prodotto.getDescrizioneScontrino(),
                    "", "", 0, qty, 0, 0, 0, DateController.internToday(), DateController.internToday(), menu.getFidelity(),
                    menu.getnConto(), menu.getnTurno(), 1, 0, 0, 0, "", 0, "", 0, 0, -1, false, 0);
            dbHandler.newMovimentoRisto(riga);
        }
        update = true;
    }

    @Override
    protected void bindView() {
        llProdotti = findViewById(R.id.llProdottiMix);
    }

    public boolean isUpdate() {
        return update;
    }
}
