/*
 * Lists the online orders for a delivery date range in two lists, one per channel, filled together
 * by ListOrdiniCalendarWorker through completeOperation. The filter starts on today. OnLeft and
 * OnRight shift it by a day, and OnReloadFilter redraws the period label, clears the selection and
 * reloads. The list tapped last sets selected. The print and sale buttons load that order's rows
 * with GetOrdineWorker before acting, and the sale button is hidden when the bill already holds an
 * order.
 */
package it.brasabex.mobipos.fragments.estore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.estore.deliverect.OrdiniDeliverectAdapter;
import it.brasabex.mobipos.adapters.estore.mobipos.OrdiniEstoreAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.estore.OrdiniCalendarDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.ordini.IListCalendarOrdini;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.estore.AbstractOrdine;
import it.brasabex.mobipos.models.estore.deliverect.OrdineDeliverect;
import it.brasabex.mobipos.models.estore.mobipos.OrdineEstore;
import it.brasabex.mobipos.models.filters.ordini.FilterItemOrdiniCalendar;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.estore.GetOrdineWorker;
import it.brasabex.mobipos.workers.estore.ListOrdiniCalendarWorker;
import it.brasabex.mobipos.workers.estore.PrintOrderWorker;
import it.brasabex.utilslibrary.DateController;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * The online orders by delivery day, e-store and other platforms side by side: the day moves back
 * and forth, the order last tapped is printed or moved into the sale (unless the bill already
 * holds an order).
 */
public class ORTabCalendar extends Fragment implements IListCalendarOrdini {

    private final Cassiere cassiere;
    private final PuntoCassa pc;
    private final boolean hasOrder;
    /**
     * Both ends start on today, so the first load shows a single day.
     */
    private FilterItemOrdiniCalendar filter = new FilterItemOrdiniCalendar(DateController.internTodayDate(), DateController.internTodayDate());
    private OrdiniEstoreAdapter estore;
    private OrdiniDeliverectAdapter deliverect;
    /**
     * Shared by both lists: a tap on either replaces it, so the last tap wins whatever the
     * channel.
     */
    private AbstractOrdine selected;
    private TextView periodo;

    /** Rebuilt by the fragment manager with a re-created dialog, which replaces it with its own calendar. */
    public ORTabCalendar() {
        this(null, null, null, false);
    }

    public ORTabCalendar(Cassiere cassiere, ActivationObject ao, PuntoCassa pc, boolean hasOrder) {
        this.cassiere = cassiere;
        this.pc = pc;
        this.hasOrder = hasOrder;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ordini_calendar, container, false);
        periodo = view.findViewById(R.id.periodo);
        // Adapters start without data; completeOperation fills them once the worker answers.
        estore = new OrdiniEstoreAdapter(getContext(), null, v -> selected = estore.getItemSelected());
        deliverect = new OrdiniDeliverectAdapter(getContext(), null, v -> selected = deliverect.getItemSelected());
        RecyclerView listEstore = view.findViewById(R.id.recyclerEstore);
        listEstore.setLayoutManager(new LinearLayoutManager(getContext()));
        listEstore.setAdapter(estore);
        RecyclerView listDeliverect = view.findViewById(R.id.recyclerDeliverect);
        listDeliverect.setLayoutManager(new LinearLayoutManager(getContext()));
        listDeliverect.setAdapter(deliverect);
        // At least one copy is printed even when the till's e-store copies are zero or less.
        view.findViewById(R.id.stampa).setOnClickListener(v -> withRows(o -> new PrintOrderWorker(getContext(), Math.max(1, pc.getCopieEstore()), cassiere, pc, o, null).execute()));
        View scontrina = view.findViewById(R.id.scontrina);
        scontrina.setVisibility(hasOrder ? View.GONE : View.VISIBLE);
        // The parent is cast to the calendar dialog, which takes the order into the sale and
        // closes.
        scontrina.setOnClickListener(v -> withRows(o -> ((OrdiniCalendarDialog) getParentFragment()).emettiScontrinoAndDismiss(o)));
        // The first load starts here, after periodo is found, because OnReloadFilter writes to it.
        OnReloadFilter(filter);
        return view;
    }

    /** The order last tapped, with its rows loaded. */
    private void withRows(Consumer<AbstractOrdine> action) {
        if (selected == null) {
            MessageController.generateMessage(getContext(), DialogType.WARNING, R.string.selectOrdine);
            return;
        }
        // The order is captured now, so a tap made while the rows load does not change which order
        // the action gets.
        AbstractOrdine o = selected;
        new GetOrdineWorker<>(getContext(), o, (code, message) -> {
            // Only code 200 runs the action; any other code shows the worker's message.
            if (code == 200)
                action.accept(o);
            else
                MessageController.generateMessage(getContext(), DialogType.ERROR, R.string.warning, message);
        }).execute();
    }

    public void OnReloadFilter(FilterItemOrdiniCalendar filter) {
        this.filter = filter;
        // Clearing the selection stops an order from the previous range from being printed or
        // sold.
        selected = null;
        // When both ends match one date is shown; otherwise the two dates are joined by " - ".
        periodo.setText(filter.getDaDataConsegna().equals(filter.getaDataConsegna()) ? DateController.toItalianPatternData(filter.getDaDataConsegna())
                : DateController.toItalianPatternData(filter.getDaDataConsegna()) + " - " + DateController.toItalianPatternData(filter.getaDataConsegna()));
        new ListOrdiniCalendarWorker(getContext(), filter, this).execute();
    }

    public void OnLeft() {
        // The filter object itself is shifted, so getFilter returns the new range.
        filter.remove1Day();
        OnReloadFilter(filter);
    }

    public void OnRight() {
        filter.add1Day();
        OnReloadFilter(filter);
    }

    public FilterItemOrdiniCalendar getFilter() {
        return filter;
    }

    @Override
    public void completeOperation(ArrayList<OrdineEstore> ordiniEstore, ArrayList<OrdineDeliverect> ordiniDeliverect) {
        // Each list is cleared before adding, so a reload replaces rather than appends.
        estore.clearItems();
        estore.addItem(ordiniEstore);
        deliverect.clearItems();
        deliverect.addItem(ordiniDeliverect);
    }

    @Override
    public void errorResponse(int httpCode, String message) {
        MessageController.generateMessage(getContext(), DialogType.ERROR, R.string.warning, message);
    }
}
