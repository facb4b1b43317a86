/*
 * Drives the RecyclerView list of ingredient variants that can be marked plus, minus or unchecked.
 * The adapter keeps the full list and a filtered list: the filtered list is what gets shown, and
 * changes are written to the full list. Any edit (new items, a check change, an add, a remove)
 * rebuilds the filtered list through filterArray with the last search text. Button clicks go
 * through onClick. onClick checks the change against the line total before applying it, and
 * forwards every click to the caller's handler. Prices go through the fraction settings of
 * ItemCfFrazVar before they are totalled.
 */
package it.brasabex.mobipos.adapters.extra;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.extra.VariantiIngredienti;
import it.brasabex.mobipos.models.products.menu.ItemCfFrazVar;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class VariantiIngredientiAdapter extends RecyclerView.Adapter<VariantiIngredientiAdapter.ViewHolder> implements View.OnClickListener {

    /**
     * Full list of variants; check states are stored on these objects.
     */
    private ArrayList<VariantiIngredienti> varianti;
    /**
     * Subset of varianti currently displayed; positions from the RecyclerView index this list, not
     * varianti.
     */
    private ArrayList<VariantiIngredienti> filtered;
    /**
     * Number of variants that are priced (importo > 0), marked negativa and checked NEGATIVE; kept
     * in step by updateItems and updateCheckItem.
     */
    private int countLessVarianti = 0;
    /**
     * Last filter text, reapplied on every list change so the search survives edits.
     */
    private CharSequence charSequence = "";
    private final Cassiere cassiere;
    private final Context mContext;
    private final DBHandler dbHandler;
    private final ItemCfFrazVar cf;
    private final Listino listino;
    private final View.OnClickListener handler;
    /**
     * Base amount of the line; click checks refuse changes that would push this plus the variant
     * total below zero.
     */
    private final double importoVariante;

    public VariantiIngredientiAdapter(Context context, ArrayList<VariantiIngredienti> varianti, Cassiere cassiere,
                                      Listino listino, View.OnClickListener handler, ItemCfFrazVar cf, double importoVariante) {
        this.mContext = context;
        // Both fields start as the same list object until the first filterArray call builds a
        // separate filtered list.
        this.filtered = varianti;
        this.varianti = varianti;
        this.cassiere = cassiere;
        this.dbHandler = DBHandler.getInstance(this.mContext);
        this.cf = cf;
        this.handler = handler;
        this.listino = listino;
        this.importoVariante = importoVariante;
    }

    /**
     * Replaces the list but keeps the user's choices: each checked variant's check type is copied
     * onto the new item with the same id and personalizzata flag, and the counter is rebuilt from
     * those matches.
     */
    public void updateItems(ArrayList<VariantiIngredienti> varianti) {
        // Read before the list is replaced, since getCheckItems works on the current varianti.
        ArrayList<VariantiIngredienti> selectedVar = this.getCheckItems();
        this.countLessVarianti = 0;
        for (VariantiIngredienti v : selectedVar) {
            for (VariantiIngredienti nv : varianti) {
                // The id alone is not enough to match, because custom and standard variants are
                // told apart by the personalizzata flag.
                if (nv.getId() == v.getId() && nv.isPersonalizzata() == v.isPersonalizzata()) {
                    nv.setCheckType(v.getCheckType());
                    // Same rule as countLessVarianti: only priced, negativa items that are set to
                    // NEGATIVE are counted.
                    if (nv.getImporto() > 0 && nv.isNegativa()
                            && nv.getCheckType().equals(VariantiIngredienti.CheckType.NEGATIVE))
                        this.countLessVarianti++;
                    break;
                }
            }
        }
        this.varianti = varianti;
        this.filterArray(this.charSequence);
    }

    /**
     * position is an index in the filtered list. It is mapped to varianti with indexOf, which
     * relies on the filtered list holding the same objects.
     */
    public void updateCheckItem(int position, VariantiIngredienti.CheckType type) {
        int idxFiltered = this.varianti.indexOf(this.filtered.get(position));
        // The counter is adjusted only for priced negativa items, before the new type overwrites
        // the old one.
        if (this.varianti.get(idxFiltered).getImporto() > 0 && this.varianti.get(idxFiltered).isNegativa()) {
            if (this.varianti.get(idxFiltered).getCheckType().equals(VariantiIngredienti.CheckType.NEGATIVE)
                    && !type.equals(VariantiIngredienti.CheckType.NEGATIVE)) {
                this.countLessVarianti--;
            } else if (type.equals(VariantiIngredienti.CheckType.NEGATIVE)) {
                this.countLessVarianti++;
            }
        }
        this.varianti.get(idxFiltered).setCheckType(type);
        this.filterArray(this.charSequence);
    }

    /**
     * The new item appears only if it matches the current filter or is already checked.
     */
    public void addItem(VariantiIngredienti item) {
        this.varianti.add(item);
        this.filterArray(this.charSequence);
    }

    public void removeItem(VariantiIngredienti item) {
        this.varianti.remove(item);
        this.filterArray(this.charSequence);
    }

    /**
     * Sorts both lists with the same comparator so that display order and stored order agree.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void sortArray(Comparator<VariantiIngredienti> comparator) {
        this.filtered.sort(comparator);
        this.varianti.sort(comparator);
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(this.mContext).inflate(R.layout.item_dialog_varianti, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Returns null when position is past the end of the filtered list.
     */
    public VariantiIngredienti getItem(long position) {
        VariantiIngredienti item = null;
        if (position < getItemCount())
            item = this.filtered.get((int) position);
        return item;
    }

    /**
     * Returns only checked variants, ordered by CheckType ordinal in reverse, so the higher
     * ordinal comes first.
     */
    public ArrayList<VariantiIngredienti> getCheckItems() {
        Comparator<VariantiIngredienti> compVarCheck = Comparator.comparing(x -> x.getCheckType().ordinal());
        return this.varianti.stream().filter(e -> !e.getCheckType().equals(VariantiIngredienti.CheckType.UNCHECK))
                .sorted(compVarCheck.reversed()).collect(ArrayList::new, List::add, List::addAll);
    }

    /**
     * Every visual property is set on each bind, because recycled rows keep the state of the item
     * they showed before.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        VariantiIngredienti item = this.getItem(position);
        if (item != null) {
            holder.txtVariante.setText(item.getDescrizione());

            switch (item.getCheckType()) {
                case POSITIVE:
                    holder.btNegative.setActivated(false);
                    holder.btPositive.setActivated(true);
                    break;
                case NEGATIVE:
                    holder.btNegative.setActivated(true);
                    holder.btPositive.setActivated(false);
                    break;
                default:
                    holder.btNegative.setActivated(false);
                    holder.btPositive.setActivated(false);
                    break;
            }
            // Resets the row to the plain look; the highlight below reapplies it only for negated
            // priced items.
            holder.row.setBackgroundColor(this.mContext.getResources().getColor(R.color.transparent, this.mContext.getTheme()));
            holder.txtImporto.setText(Utils.customDecimalFormat(item.getImporto(), this.listino.getDecimali()));
            holder.txtImporto.setTextColor(this.mContext.getResources().getColor(R.color.dimgray, this.mContext.getTheme()));

            // The negative label shows only for items that lower the price when removed, that is
            // nonzero importo and negativa.
            if (item.getImporto() == 0 || !item.isNegativa()) {
                holder.txtNegativa.setVisibility(INVISIBLE);
            } else {
                holder.txtNegativa.setVisibility(VISIBLE);
                if (item.getCheckType().equals(VariantiIngredienti.CheckType.NEGATIVE)) {
                    holder.row.setBackgroundColor(this.mContext.getResources().getColor(R.color.selectedRow, this.mContext.getTheme()));
                    holder.txtImporto.setText("-" + Utils.customDecimalFormat(item.getImporto(), this.listino.getDecimali()));
                    holder.txtImporto.setTextColor(this.mContext.getResources().getColor(R.color.DarkRed, this.mContext.getTheme()));
                }
            }

            holder.btNegative.setOnClickListener(this);
            holder.btPositive.setOnClickListener(this);
            // Tags hold the filtered-list position, which onClick reads back to find the item.
            holder.btPositive.setTag(position);
            holder.btNegative.setTag(position);
            // Hidden by default and shown only for PERSONALIZZATA items, so recycled rows do not
            // keep a delete button.
            holder.btElimina.setVisibility(INVISIBLE);
            switch (item.getType()) {
                case PERSONALIZZATA:
                    holder.btElimina.setVisibility(VISIBLE);
                    holder.btElimina.setOnClickListener(this);
                    holder.btElimina.setTag(position);
                    // falls through: custom variants also show both buttons
                case ALL:
                    holder.btNegative.setVisibility(VISIBLE);
                    holder.btPositive.setVisibility(VISIBLE);
                    // Cashier permissions can hide either button even after the type made it
                    // visible.
                    if (!this.cassiere.getAddIngrediente())
                        holder.btNegative.setVisibility(INVISIBLE);
                    if (!this.cassiere.getAddVariante())
                        holder.btPositive.setVisibility(INVISIBLE);
                    break;
                case INGREDIENTE:
                    holder.btNegative.setVisibility(VISIBLE);
                    holder.btPositive.setVisibility(INVISIBLE);
                    if (!this.cassiere.getAddIngrediente())
                        holder.btNegative.setVisibility(INVISIBLE);
                    break;
                case VARIANTE:
                    holder.btNegative.setVisibility(INVISIBLE);
                    holder.btPositive.setVisibility(VISIBLE);
                    if (!this.cassiere.getAddVariante())
                        holder.btPositive.setVisibility(INVISIBLE);
                    break;
            }
        }
    }

    /**
     * Sums the scaled price of POSITIVE variants and subtracts it for NEGATIVE ones that are
     * negativa. For example, a POSITIVE 1.50 and a negativa NEGATIVE 0.50 with no fraction
     * settings give 1.00. NEGATIVE items that are not negativa add nothing.
     */
    public double getTotaleVariantiSelected() {
        double tot = 0;
        for (VariantiIngredienti var : this.varianti) {
            if (var.getCheckType().equals(VariantiIngredienti.CheckType.POSITIVE)) {
                tot += this.calculateTotVarianteWithFrazionamento(var.getImporto());
            } else if (var.getCheckType().equals(VariantiIngredienti.CheckType.NEGATIVE)
                    && var.isNegativa()) {
                tot -= this.calculateTotVarianteWithFrazionamento(var.getImporto());
            }
        }

        return tot;
    }

    /**
     * Scales a price by frazionato/frazionamento only when a fraction config is present with
     * confVariante 1; otherwise the price is returned unchanged.
     */
    private double calculateTotVarianteWithFrazionamento(double val) {
        if (this.cf == null || this.cf.getConfVariante() != 1)
            return val;

        // The cast makes the division floating point, so 1 of 3 gives 0.333… instead of 0.
        double rapporto = (double) this.cf.getFrazionato() / this.cf.getFrazionamento();
        // confArrondamento picks the decimals kept, rounding half up: 1 keeps one, 2 keeps none,
        // anything else keeps two. For example, 1.00 × 1/3 becomes 0.3, 0 or 0.33.
        switch (this.cf.getConfArrondamento()) {
            case 1:
                return Precision.round(val * rapporto, 1, BigDecimal.ROUND_HALF_UP);
            case 2:
                return Precision.round(val * rapporto, 0, BigDecimal.ROUND_HALF_UP);
            default:
                return Precision.round(val * rapporto, 2, BigDecimal.ROUND_HALF_UP);
        }
    }

    /**
     * Each branch checks whether the requested change keeps importoVariante plus the variant total
     * at zero or above. It then updates the check state or shows a warning. The caller's handler
     * runs afterwards in every case.
     */
    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        VariantiIngredienti item = this.getItem(position);
        // The total is taken before the change, so the checks below subtract the effect the change
        // would have.
        double totVarianti = this.getTotaleVariantiSelected();
        int id = v.getId();
        if (id == R.id.btNegative) {
            if (item.getCheckType().equals(VariantiIngredienti.CheckType.NEGATIVE)) {
                this.updateCheckItem(position, VariantiIngredienti.CheckType.UNCHECK);
            } else {
                // An unchecked item that is not negativa can always be removed because it does not
                // alter the price. Switching a POSITIVE negativa item to NEGATIVE costs twice its
                // price: with base 2.00, total 1.00 and price 1.00, 3.00 − 2.00 = 1.00 passes.
                if ((item.getCheckType().equals(VariantiIngredienti.CheckType.UNCHECK) && !item.isNegativa())
                        || Utils.substract(this.importoVariante + totVarianti,
                        item.getCheckType().equals(VariantiIngredienti.CheckType.POSITIVE) && item.isNegativa() ?
                                this.calculateTotVarianteWithFrazionamento(item.getImporto()) * 2
                                : this.calculateTotVarianteWithFrazionamento(item.getImporto())) >= 0) {
                    this.updateCheckItem(position, VariantiIngredienti.CheckType.NEGATIVE);
                } else {
                    MessageController.generateMessage(this.mContext, DialogType.WARNING, R.string.cantUpdateVar);
                }
            }
        } else if (id == R.id.btPositive) {
            // Adding a variant or switching it to POSITIVE is allowed without a check. Only
            // unchecking a POSITIVE item tests that removing its price keeps the total
            // non-negative.
            if (!item.getCheckType().equals(VariantiIngredienti.CheckType.POSITIVE)) {
                this.updateCheckItem(position, VariantiIngredienti.CheckType.POSITIVE);
            } else if (Utils.substract(this.importoVariante + totVarianti,
                    this.calculateTotVarianteWithFrazionamento(item.getImporto())) >= 0) {
                this.updateCheckItem(position, VariantiIngredienti.CheckType.UNCHECK);
            } else {
                MessageController.generateMessage(this.mContext, DialogType.WARNING, R.string.cantUpdateVar);
            }
        } else if (id == R.id.btEliminaPersonallizate) {
            // The deletion runs only when the user confirms. The dialog is non-blocking, so the
            // handler call at the end of onClick has already run by then.
            ConfirmDialog cd = new ConfirmDialog(mContext, R.string.warning, R.string.deleteVarPersonalizzata);
            cd.setPositiveButton(R.string.yesnext, (x) -> {
                // The item is dropped from the list only if the database delete reports success,
                // and then the handler is told again.
                if (this.dbHandler.deleteVariantiPersonalizzata(item.getId())) {
                    this.removeItem(item);
                    this.handler.onClick(v);
                }
            });
            cd.setNegativeButton(R.string.cancel, null);
            cd.show();
        }
        // Runs for every click, including refused changes and a delete still awaiting
        // confirmation.
        this.handler.onClick(v);
    }

    /**
     * Count kept by updateItems and updateCheckItem; see the countLessVarianti field.
     */
    public int getCountLessVarianti() {
        return countLessVarianti;
    }

    /**
     * Keeps variants whose description contains the filter text upper-cased with the default
     * locale, plus every checked variant whatever the text. An empty filter matches all.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void filterArray(CharSequence filterString) {
        this.charSequence = filterString;

        // The description is used as stored, so the match is case-sensitive against the
        // upper-cased filter text.
        this.filtered = this.varianti.stream().filter(v -> v.getDescrizione().contains(this.charSequence.toString().toUpperCase(Locale.getDefault()))
                        || !v.getCheckType().equals(VariantiIngredienti.CheckType.UNCHECK))
                .collect(Collectors.toCollection(ArrayList::new));
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null or empty filtered list reports 0 rows.
        return this.filtered == null || this.filtered.isEmpty() ? 0 : this.filtered.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes whenever filtering or sorting moves an item.
        return position;
    }

    /**
     * Caches the row's views once per inflated layout so that binding does not repeat the
     * findViewById lookups.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout row;
        private final TextView txtVariante;
        private final TextView txtNegativa;
        private final TextView txtImporto;
        private final ImageButton btElimina;
        private final Button btNegative;
        private final Button btPositive;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.row = itemView.findViewById(R.id.rowVariante);
            this.txtVariante = itemView.findViewById(R.id.txtVariante);
            this.txtNegativa = itemView.findViewById(R.id.txtNegativo);
            this.txtImporto = itemView.findViewById(R.id.txtImporto);
            this.btElimina = itemView.findViewById(R.id.btEliminaPersonallizate);
            this.btNegative = itemView.findViewById(R.id.btNegative);
            this.btPositive = itemView.findViewById(R.id.btPositive);
        }
    }
}
