/*
 * Edits a menu line's chosen products in place. The adapter, the section buttons and the extras
 * dialog all work on the list from itemListaMenuComposizione.getAdapterMenu(). Every change goes
 * through changed(), which sets the flag and redraws quantity and total. Sections are read from
 * the database for the menu product and its price list. showSezione rebuilds the product grid for
 * one section, scegli records a choice, and a copy of the list and quantity taken at construction
 * lets cancel put them back.
 */
package it.brasabex.mobipos.dialogs.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.MenuComposizioneAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.products.menu.ItemListaMenuComposizione;
import it.brasabex.mobipos.models.products.menu.MenuComposizioneGuidata;
import it.brasabex.mobipos.models.products.menu.Sezione;
import it.brasabex.mobipos.models.products.menu.SezioneProdotto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.Utils;

/**
 * Composes a menu section by section: a product chosen in a section replaces the one chosen before
 * (with multimax it is added again instead), extras are added from the section's extra list, and
 * a tap on a chosen product not yet sent to the kitchen removes it. Confirming needs a product in
 * every section; closing leaves the menu as it was (hasChanges false).
 */
public class MenuComposizioneGuidataDialog extends BasicDialog {

    private final DBHandler dbHandler;
    private final Prodotto prodotto;
    private final ItemListaMenuComposizione itemListaMenuComposizione;
    private final PuntoCassa pc;
    private final Listino listino;
    private final boolean isRisto;
    /**
     * A new list holding the same elements, so cancel restores which products were chosen and
     * their order, not changes made to those objects.
     */
    private final ArrayList<SezioneProdotto> originale;
    private final double qtyOriginale;
    /**
     * Stays empty when the database returns null, so no section button is built and confirming
     * checks nothing.
     */
    private ArrayList<Sezione> sezioni = new ArrayList<>();
    private Sezione sezioneCorrente;
    /**
     * Set by any change and cleared only by cancel; confirming keeps it.
     */
    private boolean changes = false;
    private MenuComposizioneAdapter adapter;
    private RecyclerView listMenu;
    private LinearLayout llSezioni;
    private GridLayout gridProdotti;
    private TextView txtTotale, txtQty;

    public MenuComposizioneGuidataDialog(Context mContext, Prodotto prodotto, Cassiere cassiere, ItemListaMenuComposizione itemListaMenuComposizione,
                                         PuntoCassa pc, Listino listino, boolean isRisto) {
        super(mContext);
        this.dbHandler = DBHandler.getInstance(mContext);
        this.prodotto = prodotto;
        this.itemListaMenuComposizione = itemListaMenuComposizione;
        this.pc = pc;
        this.listino = listino;
        this.isRisto = isRisto;
        this.originale = new ArrayList<>(itemListaMenuComposizione.getAdapterMenu());
        this.qtyOriginale = itemListaMenuComposizione.getQty();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_menu_composizione_guidata);
        // Back and outside taps don't close the dialog, so it ends only through cancel or confirm.
        setCancelable(false);
        ((TextView) findViewById(R.id.txtTitoloMenu)).setText(prodotto.getDescrizione());
        // The adapter gets the item's live list, so removals and additions made here are what it
        // shows.
        adapter = new MenuComposizioneAdapter(itemListaMenuComposizione.getAdapterMenu(), itemListaMenuComposizione.getQty(), prodotto.getMenu(), pc, false, isRisto);
        adapter.setHandlerItem(v -> {
            SezioneProdotto sp = (SezioneProdotto) v.getTag();
            // A product already printed stays; the tap is ignored.
            if (!sp.isStampato()) {
                itemListaMenuComposizione.getAdapterMenu().remove(sp);
                changed();
            }
        });
        listMenu.setLayoutManager(new LinearLayoutManager(getMContext()));
        listMenu.setAdapter(adapter);

        // The dialog's price list takes precedence; without one the product's own is used.
        ArrayList<Sezione> lette = dbHandler.getSezioniMenu(prodotto.getId(), listino != null ? listino.getId() : prodotto.getIdlistino());
        if (lette != null)
            sezioni = lette;
        for (Sezione sezione : sezioni) {
            Button button = new Button(getMContext());
            button.setText(sezione.getDescrizione());
            button.setOnClickListener(v -> showSezione(sezione));
            llSezioni.addView(button);
        }
        if (!sezioni.isEmpty())
            showSezione(sezioni.get(0));

        // Minus and plus step the quantity by one, and setQty refuses values under 1.
        findViewById(R.id.btnMenoMenu).setOnClickListener(v -> setQty(itemListaMenuComposizione.getQty() - 1));
        findViewById(R.id.btnPiuMenu).setOnClickListener(v -> setQty(itemListaMenuComposizione.getQty() + 1));
        findViewById(R.id.btnExtraMenu).setOnClickListener(v -> {
            // Nothing happens without a current section, or when that section has no extras.
            if (sezioneCorrente == null || sezioneCorrente.getProdottiExtra().isEmpty())
                return;
            MenuComposizioneExtraDialog extraDialog = new MenuComposizioneExtraDialog(getMContext(), sezioneCorrente);
            extraDialog.setOnDismissListener(d -> {
                for (SezioneProdotto extra : extraDialog.getExtraSelezionati()) {
                    // Each picked extra becomes a new entry for the current section, with the
                    // extra's price and quantity. The hasExtra flag keeps it from being replaced
                    // by a later choice in scegli.
                    SezioneProdotto scelto = new SezioneProdotto(extra.getProdotto(), sezioneCorrente, extra.getPrezzo(), extra.getQty(), itemListaMenuComposizione.checkTurno());
                    scelto.setHasExtra(true);
                    itemListaMenuComposizione.getAdapterMenu().add(scelto);
                }
                // Called even when no extra was picked, which still marks a change.
                changed();
            });
            extraDialog.show();
        });
        // The contents are swapped inside the same list object, which the adapter and the caller
        // hold. The quantity goes back too, and hasChanges turns false.
        findViewById(R.id.btnAnnullaMenu).setOnClickListener(v -> {
            itemListaMenuComposizione.getAdapterMenu().clear();
            itemListaMenuComposizione.getAdapterMenu().addAll(originale);
            itemListaMenuComposizione.setQty(qtyOriginale);
            adapter.updateQty(qtyOriginale);
            changes = false;
            dismiss();
        });
        findViewById(R.id.btnConfermaMenu).setOnClickListener(v -> {
            for (Sezione sezione : sezioni) {
                // An entry counts for a section when its section id matches, extras included. With
                // sections A and B and only A filled, the warning names B and B is shown; the
                // first empty section in order wins.
                if (itemListaMenuComposizione.getAdapterMenu().stream().noneMatch(sp -> sp.getSezione() != null && sp.getSezione().getId() == sezione.getId())) {
                    MessageController.generateMessage(getMContext(), DialogType.WARNING, getString(R.string.sezioneVuota, sezione.getDescrizione()));
                    showSezione(sezione);
                    return;
                }
            }
            dismiss();
        });
        // Draws quantity and total once for the menu as it arrived, without marking a change.
        changedView();
    }

    private void showSezione(Sezione sezione) {
        sezioneCorrente = sezione;
        // Clears the previous section's buttons before adding this one's.
        gridProdotti.removeAllViews();
        for (SezioneProdotto sp : sezione.getProdotti()) {
            Button button = new Button(getMContext());
            button.setAllCaps(false);
            // A price other than 0 adds a second line with "+" and the price; a free product shows
            // only its name.
            button.setText(sp.getProdotto().getDescrizione() + (sp.getPrezzo() != 0 ? "\n+" + Utils.decimalFormat(sp.getPrezzo()) : ""));
            button.setOnClickListener(v -> scegli(sezione, sp));
            gridProdotti.addView(button);
        }
        // The extras button shows only for sections that have extras.
        findViewById(R.id.btnExtraMenu).setVisibility(sezione.getProdottiExtra().isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void scegli(Sezione sezione, SezioneProdotto sp) {
        ArrayList<SezioneProdotto> scelti = itemListaMenuComposizione.getAdapterMenu();
        // Multimax applies only when the product's menu is a MenuComposizioneGuidata with that
        // flag set.
        boolean multimax = prodotto.getMenu() instanceof MenuComposizioneGuidata && ((MenuComposizioneGuidata) prodotto.getMenu()).isMultimax();
        // Without multimax, earlier choices in this section are removed first, except printed ones
        // and extras, so one choice replaces another. With multimax, choices pile up.
        if (!multimax)
            scelti.removeIf(s -> !s.isStampato() && !s.isHasExtra() && s.getSezione() != null && s.getSezione().getId() == sezione.getId());
        // Every choice enters with quantity 1 and the item's current turn.
        scelti.add(new SezioneProdotto(sp.getProdotto(), sezione, sp.getPrezzo(), 1, itemListaMenuComposizione.checkTurno()));
        changed();
        // The next section follows, unless more products may be taken in this one.
        int next = sezioni.indexOf(sezione) + 1;
        // From section index 0 of 3 the next shown is index 1; on the last section the view stays
        // put.
        if (!multimax && next < sezioni.size())
            showSezione(sezioni.get(next));
    }

    private void setQty(double qty) {
        // At quantity 1 the minus button asks for 0, which is ignored.
        if (qty < 1)
            return;
        itemListaMenuComposizione.setQty(qty);
        adapter.updateQty(qty);
        changed();
    }

    private void changed() {
        changes = true;
        changedView();
    }

    private void changedView() {
        adapter.orderItems();
        txtQty.setText(Utils.decimalFormat(itemListaMenuComposizione.getQty()));
        // The total comes from getTotaleMenuQty, followed by the currency symbol.
        txtTotale.setText(Utils.decimalFormat(itemListaMenuComposizione.getTotaleMenuQty()) + " " + DigitUtils.currencySymbol());
    }

    @Override
    protected void bindView() {
        listMenu = findViewById(R.id.listMenuScelti);
        llSezioni = findViewById(R.id.llSezioniMenu);
        gridProdotti = findViewById(R.id.gridProdottiSezione);
        txtTotale = findViewById(R.id.txtTotaleMenu);
        txtQty = findViewById(R.id.txtQtyMenu);
    }

    public boolean hasChanges() {
        return changes;
    }

    /**
     * The same object that was passed in, now holding the edited list and quantity.
     */
    public ItemListaMenuComposizione getItemListaMenuComposizione() {
        return itemListaMenuComposizione;
    }
}
