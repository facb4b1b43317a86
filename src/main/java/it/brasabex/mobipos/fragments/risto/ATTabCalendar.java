/*
 * Turns the filter's take-away orders into a day schedule. Each reload first runs a worker that
 * syncs with the other tills, then reads the orders from the local database and sorts them into
 * half-hour slot rows of buttons. The filter is shared state: the day arrows change it in place,
 * and OnReloadFilter replaces it. The error flag from checkErrorSale blocks creating an order from
 * a slot. Every callback checks getContext, so a detached fragment draws nothing.
 */
package it.brasabex.mobipos.fragments.risto;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.SaleController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.anagrafica.risto.NewOrEditAsportoDialog;
import it.brasabex.mobipos.dialogs.asporto.AsportoCalendarDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.IClickCondSaleHandler;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.StatoComunicazioneSale;
import it.brasabex.mobipos.models.filters.FilterAsporto;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.risto.SincronizzaAsportiWorker;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * The take-away calendar of AsportoCalendarDialog: the filter's day in half-hour slots, each with
 * its orders (open ones green, those with a receipt grey). An order tapped becomes the dialog's
 * result, held down it opens the order's form to edit it; a slot tapped creates an order delivered
 * then, which becomes the result once saved.
 * Every reload first takes the other tills' take-aways, and a till not answering is shown.
 */
public class ATTabCalendar extends Fragment {
    /**
     * Given to the order form both when editing an order and when creating one.
     */
    private final Cassiere cassiere;
    /**
     * Used only when a new order is created from a slot.
     */
    private final Tavolo tavoloCreate;
    private FilterAsporto filter;
    private boolean error, creaAsporto;
    private TextView txtGiorno, txtErrorSale;
    private LinearLayout llFasce;

    public ATTabCalendar(Cassiere cassiere, Tavolo tavoloCreate) {
        this.cassiere = cassiere;
        this.tavoloCreate = tavoloCreate;
        String oggi = DateController.internTodayDate();
        // Both delivery bounds start at today, so the first load is in single-day mode and shows
        // every slot, even empty ones.
        this.filter = new FilterAsporto(oggi, oggi, "", "", 0, 3, 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_asporto_calendar, container, false);
        txtGiorno = root.findViewById(R.id.txtGiorno);
        txtErrorSale = root.findViewById(R.id.txtErrorSale);
        llFasce = root.findViewById(R.id.llFasce);
        // Load runs only after the views above are found, because load writes into them.
        OnReloadFilter(filter);
        return root;
    }

    /**
     * Takes the other tills' take-aways, then shows the filter's orders.
     */
    public void OnReloadFilter(FilterAsporto filter) {
        // Stored before the worker starts, so load reads this filter when the callback arrives.
        this.filter = filter;
        new SincronizzaAsportiWorker(getContext(), new IClickCondSaleHandler() {
            @Override
            public void completeOperation(HashMap<PuntoCassa, StatoComunicazioneSale> status) {
                // The fragment may have been detached while the worker ran; touching views or
                // resources then would fail.
                if (getContext() == null)
                    return;
                // Passing false shows missing tills only in txtErrorSale, not in a popup.
                checkErrorSale(status, false);
                load();
            }

            @Override
            public void errorOperation(String message) {
                if (getContext() == null)
                    return;
                // On failure the error flag keeps its last value, and load still shows the local
                // orders.
                MessageController.generateMessage(getContext(), DialogType.ERROR, getString(R.string.warning), message);
                load();
            }
        }).execute();
    }

    private void load() {
        if (getContext() == null)
            return;
        // A single date when both bounds match, otherwise "from - to".
        txtGiorno.setText(filter.getConsegnatoDa().equals(filter.getConsegnatoA()) ? DateController.getInstance(getContext()).toCurrentPatternData(filter.getConsegnatoDa())
                : DateController.getInstance(getContext()).toCurrentPatternData(filter.getConsegnatoDa()) + " - " + DateController.getInstance(getContext()).toCurrentPatternData(filter.getConsegnatoA()));
        ArrayList<Asporto> asporti = DBHandler.getInstance(getContext()).getAsporto(filter);
        // Keys sort as strings, so zero-padded "HH:mm" slots come in time order.
        TreeMap<String, ArrayList<Asporto>> fasce = new TreeMap<>();
        // Adds 26 empty slots, 11:00 to 23:30 (minutes 660 to 1410, step 30).
        for (int minuti = 11 * 60; minuti < 24 * 60; minuti += 30)
            fasce.put(String.format(java.util.Locale.ITALY, "%02d:%02d", minuti / 60, minuti % 60), new ArrayList<>());
        for (Asporto a : asporti) {
            // Characters 11 to 16 of the delivery date-time are read as HH:mm, so the value must
            // be at least 16 characters long.
            String ora = a.getDataOraConsegna().substring(11, 16);
            // Rounds down to the half hour: "14:47" is not below "14:30", so it goes to "14:30";
            // "14:10" is below, so it goes to "14:00".
            String fascia = ora.substring(0, 3) + (ora.compareTo(ora.substring(0, 3) + "30") < 0 ? "00" : "30");
            // Over a range, the key gets the 10-character date in front, so the same slot on
            // different days stays apart. computeIfAbsent also adds slots outside 11:00–23:30,
            // such as "09:00".
            fasce.computeIfAbsent(filter.getConsegnatoDa().equals(filter.getConsegnatoA()) ? fascia : a.getDataOraConsegna().substring(0, 10) + " " + fascia,
                    k -> new ArrayList<>()).add(a);
        }
        llFasce.removeAllViews();
        View first = null;
        for (String fascia : fasce.keySet()) {
            // Over a range, only slots with orders are drawn; the undated preset slots stay empty
            // and are skipped.
            if (!fasce.get(fascia).isEmpty() || filter.getConsegnatoDa().equals(filter.getConsegnatoA())) {
                View row = getLayoutInflater().inflate(R.layout.item_fascia_asporto, llFasce, false);
                TextView txtOra = row.findViewById(R.id.txtOra);
                txtOra.setText(fascia);
                // A key longer than 5 characters carries a date: the first 10 characters are the
                // day and the part after the space is the time. A plain "HH:mm" key uses the
                // filter's start day.
                txtOra.setOnClickListener(v -> creaAsporto(fascia.length() > 5 ? fascia.substring(0, 10) : filter.getConsegnatoDa(), fascia.length() > 5 ? fascia.substring(11) : fascia));
                LinearLayout llAsporti = row.findViewById(R.id.llAsporti);
                for (Asporto a : fasce.get(fascia)) {
                    Button bt = new Button(getContext());
                    bt.setText("#" + a.getNumero() + " " + a.getDescrizione() + " " + a.getDataOraConsegna().substring(11, 16) + " - " + Utils.decimalFormat(a.getTotale()));
                    // Open orders are green, every other state is light grey.
                    bt.setBackgroundColor(a.getStatoAsporto() == Asporto.Stato.APERTO ? getResources().getColor(R.color.success, getContext().getTheme()) : Color.LTGRAY);
                    bt.setOnClickListener(v -> ((AsportoCalendarDialog) getParentFragment()).selectedTavoloAndDismiss(a));
                    // Returning true consumes the long press, so the click listener does not also
                    // pick the order.
                    bt.setOnLongClickListener(v -> {
                        NewOrEditAsportoDialog dialog = NewOrEditAsportoDialog.instance(cassiere, a);
                        dialog.setOnDismissListener(d -> {
                            // Reloads only when the form saved a change.
                            if (dialog.isUpdate())
                                load();
                        });
                        dialog.show(getChildFragmentManager());
                        return true;
                    });
                    llAsporti.addView(bt);
                }
                llFasce.addView(row);
                // The label of the first drawn row is kept as the tooltip anchor.
                if (first == null)
                    first = txtOra;
            }
        }
        if (getParentFragment() instanceof AsportoCalendarDialog) {
            ((AsportoCalendarDialog) getParentFragment()).setFasceOrarie(false);
            // The tooltip appears only when there are no orders and at least one row was drawn; an
            // empty range draws no rows, so it gets no tooltip.
            if (asporti.isEmpty() && first != null)
                ((AsportoCalendarDialog) getParentFragment()).showToolTipAsporto(first);
        }
    }

    private void creaAsporto(String giorno, String ora) {
        if (error) {
            // Repeats the missing-tills text already shown in txtErrorSale.
            MessageController.generateMessage(getContext(), DialogType.ERROR, getString(R.string.warning), txtErrorSale.getText().toString());
            return;
        }
        NewOrEditAsportoDialog dialog = NewOrEditAsportoDialog.instance(cassiere, giorno, ora, tavoloCreate);
        dialog.setOnDismissListener(d -> {
            if (dialog.isUpdate()) {
                // Set before the parent takes the new order, so isCreaAsporto already returns true
                // at that point.
                creaAsporto = true;
                ((AsportoCalendarDialog) getParentFragment()).selectedTavoloAndDismiss(dialog.getAsporto());
            }
        });
        dialog.show(getChildFragmentManager());
    }

    /**
     * Shows which tills did not answer (shown as a message too when asked); no new order can be
     * created from a slot meanwhile.
     */
    public void checkErrorSale(HashMap<PuntoCassa, StatoComunicazioneSale> status, boolean show) {
        String message = SaleController.concactStatusComSale(getContext(), status);
        // An empty message means every till answered.
        error = !message.isEmpty();
        txtErrorSale.setText(message);
        txtErrorSale.setVisibility(error ? View.VISIBLE : View.GONE);
        if (error && show)
            MessageController.generateMessage(getContext(), DialogType.ERROR, getString(R.string.warning), message);
    }

    public void OnLeft() {
        // The same filter object is changed, so getFilter returns the shifted day.
        filter.remove1Day();
        OnReloadFilter(filter);
    }

    public void OnRight() {
        filter.add1Day();
        OnReloadFilter(filter);
    }

    public FilterAsporto getFilter() {
        return filter;
    }

    public boolean haveError() {
        return error;
    }

    /**
     * Nothing here resets this flag once it is set.
     */
    public boolean isCreaAsporto() {
        return creaAsporto;
    }
}
