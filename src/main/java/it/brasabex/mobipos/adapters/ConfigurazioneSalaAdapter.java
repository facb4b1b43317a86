/*
 * One adapter serves two modes, rooms or tables, chosen by the constructor; a private helper picks
 * whichever list was given, and shared helpers read description, configured state and backup date
 * from either type. Checks are kept as a set of objects separate from the single tapped selection.
 * Sorting reorders the caller's list and resets only the tapped selection. The getters return the
 * checked rooms' layouts or the checked tables.
 */
package it.brasabex.mobipos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.guielementlibrary.ThreeCheckBox;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.configurazione.sala.CFSala;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.utilslibrary.DateController;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The rooms (or the tables of a room) of the layout configuration: description, whether a layout
 * places it, and for a room the date of its last backup. A row is picked by a tap; the check boxes
 * mark several (tables to place, rooms to back up, the latter only in backup mode). Sorting
 * reorders the given list itself, so positions index it.
 */
public class ConfigurazioneSalaAdapter extends RecyclerView.Adapter<ConfigurazioneSalaAdapter.ViewHolder> {

    public enum SortBY {
        DESCRIZIONED, DESCRIZIONEU, STATOD, STATOU, DATABACKUPD, DATABACKUPU
    }

    private final Context mContext;
    private final List<Sala> sale;
    private final List<Tavolo> tavoli;
    /**
     * Holds the checked objects rather than their positions, so checks survive sorting; setUpLoad
     * and updateSelected clear it.
     */
    private final List<Object> checked = new ArrayList<>();
    private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    /**
     * Backup mode: only in this mode do room rows show their check box.
     */
    private boolean upLoad;
    private int selected = -1;

    public ConfigurazioneSalaAdapter(Context context, ArrayList<Sala> sale, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this(context, sale, null, onCheckedChangeListener);
    }

    public ConfigurazioneSalaAdapter(Context context, List<Tavolo> tavoli, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this(context, null, tavoli, onCheckedChangeListener);
    }

    private ConfigurazioneSalaAdapter(Context context, List<Sala> sale, List<Tavolo> tavoli, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.mContext = context;
        this.sale = sale;
        this.tavoli = tavoli;
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    private List<?> items() {
        // The list shown depends on which constructor was used; with neither list, getItemCount
        // reports zero.
        return sale != null ? sale : tavoli;
    }

    private boolean configurato(Object item) {
        // A room counts as configured when it has a layout, and a table when it has a table
        // configuration.
        return item instanceof Sala ? ((Sala) item).getCfLayout() != null : ((Tavolo) item).getCfTavolo() != null;
    }

    private String descrizione(Object item) {
        return item instanceof Sala ? ((Sala) item).getDescrizione() : ((Tavolo) item).getDescrizione();
    }

    private String dataBackUp(Object item) {
        // Tables have no backup date, so they compare and display as empty.
        return item instanceof Sala ? ((Sala) item).getDataBackUp() : "";
    }

    public void setUpLoad(boolean upLoad) {
        // Switching mode drops all checks.
        this.upLoad = upLoad;
        checked.clear();
        notifyDataSetChanged();
    }

    /**
     * Checks every row, or none.
     */
    public void updateSelected(boolean select) {
        checked.clear();
        if (select)
            checked.addAll(items());
        notifyDataSetChanged();
    }

    /**
     * All rows checked, none, or some.
     */
    public ThreeCheckBox.eNumState checkSelecetd() {
        if (checked.isEmpty())
            return ThreeCheckBox.eNumState.UNCHECKED;
        // Example: with 5 rows, 3 checked gives INDETERMINATE, 5 gives CHECKED and 0 gives
        // UNCHECKED.
        return checked.size() == items().size() ? ThreeCheckBox.eNumState.CHECKED : ThreeCheckBox.eNumState.INDETERMINATE;
    }

    public void sort(SortBY sort) {
        Comparator<Object> comparator;
        switch (sort) {
            case DESCRIZIONED:
            case DESCRIZIONEU:
                comparator = Comparator.comparing(this::descrizione, String.CASE_INSENSITIVE_ORDER);
                break;
            case STATOD:
            case STATOU:
                // Booleans order false before true, so STATOU lists unconfigured rows first, while
                // STATOD, reversed below, lists configured rows first.
                comparator = Comparator.comparing(this::configurato);
                break;
            default:
                // Backup dates compare as strings, so the order is by their text, not by parsed
                // date.
                comparator = Comparator.comparing(this::dataBackUp);
        }
        if (sort == SortBY.DESCRIZIONED || sort == SortBY.STATOD || sort == SortBY.DATABACKUPD)
            comparator = comparator.reversed();
        // Sorts the caller's list itself and clears the selection, because its position no longer
        // points at the same row.
        items().sort(comparator);
        selected = -1;
        notifyDataSetChanged();
    }

    public int getSelected() {
        return selected;
    }

    /**
     * The layouts of the checked rooms that have one.
     */
    public ArrayList<CFSala> getArrayCFSalaSelect() {
        ArrayList<CFSala> cfSale = new ArrayList<>();
        for (Object item : checked)
            if (item instanceof Sala && ((Sala) item).getCfLayout() != null)
                cfSale.add(((Sala) item).getCfLayout());
        return cfSale;
    }

    public ArrayList<Tavolo> getArrayTavoliSelected() {
        ArrayList<Tavolo> selectedTavoli = new ArrayList<>();
        for (Object item : checked)
            if (item instanceof Tavolo)
                selectedTavoli.add((Tavolo) item);
        return selectedTavoli;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_configurazione_sala, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Object item = items().get(position);
        holder.txtDescrizione.setText(descrizione(item));
        holder.txtStato.setText(configurato(item) ? R.string.salaConfigurata : R.string.salaNonConfigurata);
        String data = dataBackUp(item);
        // An empty date is shown blank instead of being passed to the date formatter.
        holder.txtDataBackUp.setText(data.isEmpty() ? "" : DateController.getInstance(mContext).toCurrentPattern(data));
        holder.txtDataBackUp.setVisibility(sale != null ? View.VISIBLE : View.GONE);
        // The old listener is detached before the state is set; otherwise setChecked on a recycled
        // row would fire the listener from the previous bind and add or remove that earlier item.
        holder.chkSelect.setOnCheckedChangeListener(null);
        holder.chkSelect.setChecked(checked.contains(item));
        // Table check boxes always show, while room check boxes show only in backup mode.
        holder.chkSelect.setVisibility(tavoli != null || upLoad ? View.VISIBLE : View.GONE);
        holder.chkSelect.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
                checked.add(item);
            else
                checked.remove(item);
            // The outer listener is told after the checked list is updated, so checkSelecetd
            // already reflects the change.
            if (onCheckedChangeListener != null)
                onCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
        });
        holder.itemView.setSelected(position == selected);
        holder.itemView.setOnClickListener(v -> {
            // A tap only moves the selection and, unlike the check box, notifies no outer
            // listener.
            selected = holder.getAdapterPosition();
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return items() == null ? 0 : items().size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox chkSelect;
        final TextView txtDescrizione, txtStato, txtDataBackUp;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            chkSelect = itemView.findViewById(R.id.chkSelect);
            txtDescrizione = itemView.findViewById(R.id.txtDescrizione);
            txtStato = itemView.findViewById(R.id.txtStato);
            txtDataBackUp = itemView.findViewById(R.id.txtDataBackUp);
        }
    }
}
