/*
 * Lists the products that make up a menu, grouped under section headers, each with its quantity,
 * line price and its attached sale lines drawn as child rows. orderItems sorts the list in place
 * by section ordering and refreshes, and updateQty and orderItems(boolean) both go through it; the
 * header logic depends on this grouping because it compares each row with the one before. The
 * shown quantity is the item quantity times the menu quantity, except for menu type 2. When
 * isRisto is set, a sync bar shows green for printed and red for unprinted items. Printed items
 * take no clicks, while unprinted ones pass taps to handlerItem for the product and to
 * hadlerMovimento for its child rows.
 */
package it.brasabex.mobipos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.products.menu.MenuAbstract;
import it.brasabex.mobipos.models.products.menu.SezioneProdotto;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class MenuComposizioneAdapter extends RecyclerView.Adapter<MenuComposizioneAdapter.ViewHolder> {

  private final ArrayList<SezioneProdotto> items;
  private double qty;
  private final MenuAbstract menuAbstract;
  private final PuntoCassa pc;
  private View.OnClickListener handlerItem;
  private View.OnClickListener hadlerMovimento;
  private boolean editTurno;
  private final boolean isRisto;
  private String previousSezione;

  public SezioneProdotto getItem(int position) {
    // Returns null for positions past the end of the list.
    return position < items.size() ? items.get(position) : null;
  }

  public void orderItems() {
    previousSezione = "";
    if (items != null) {
      // Sorts the caller's list in place by the section's ordinamento value; null items or items
      // with no section share key 0. List.sort is stable, so products keep their relative order
      // within a section.
      items.sort(
          Comparator.comparing(
              prodotto ->
                  (prodotto != null && prodotto.getSezione() != null)
                      ? prodotto.getSezione().getOrdinamento().intValue()
                      : 0));
    }
    // Full refresh, because sorting can move any row.
    notifyDataSetChanged();
  }

  public void orderItems(boolean edit) {
    // The flag is stored before the reorder so the refresh already shows or hides the turn label.
    editTurno = edit;
    orderItems();
  }

  public MenuComposizioneAdapter(
      ArrayList<SezioneProdotto> items,
      double qty,
      MenuAbstract menuAbstract,
      PuntoCassa pc,
      boolean editTurno,
      boolean isRisto) {
    this.items = items;
    this.qty = qty;
    this.menuAbstract = menuAbstract;
    this.pc = pc;
    this.editTurno = editTurno;
    this.isRisto = isRisto;
    previousSezione = "";
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view =
        LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_prodotto_sezione_menu, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
    SezioneProdotto item = getItem(position);
    if (item == null) return;
    // Holders are recycled, so the header and extra tag are hidden first; otherwise a previous
    // binding's header could stay visible.
    holder.txtIsExtra.setVisibility(View.GONE);
    holder.txtSezione.setVisibility(View.GONE);
    holder.vSync.setVisibility(isRisto ? View.VISIBLE : View.GONE);
    holder.txtTurno.setVisibility(isRisto && editTurno ? View.VISIBLE : View.GONE);
    holder.txtTurno.setText("T" + item.getnTurno());
    holder.vSync.setBackgroundColor(
        holder
            .itemMov
            .getContext()
            .getResources()
            .getColor(
                item.isStampato() ? R.color.Green : R.color.Red,
                holder.itemMov.getContext().getTheme()));
    // section header shown only on the first row of each section
    if (position == 0) {
      holder.txtSezione.setText(item.getSezione().getDescrizione());
      holder.txtSezione.setVisibility(View.VISIBLE);
    } else if (getItem(position - 1) != null) {
      previousSezione = getItem(position - 1).getSezione().getDescrizione();
      if (!previousSezione.equalsIgnoreCase(item.getSezione().getDescrizione())) {
        holder.txtSezione.setText(item.getSezione().getDescrizione());
        holder.txtSezione.setVisibility(View.VISIBLE);
      }
    }

    holder.txtProdotto.setText(
        StringUtils.capitalize(item.getProdotto().getDescrizione().toLowerCase(Locale.getDefault())));
    if (item.isHasExtra()) holder.txtIsExtra.setVisibility(View.VISIBLE);

    // For menu type 2 only the item's own quantity counts; otherwise it is scaled, e.g. menu qty 3
    // × item qty 2 shows 6.
    double quantity =
        (menuAbstract.getTipoMenu() == 2 ? 1 : qty) * item.getQty();
    // Weighed products under this scale setting show three decimals, passed through
    // Precision.round half-up, with the locale decimal separator; every other product shows the
    // quantity truncated to an int, e.g. 2.7 shows as 2.
    if (item.getProdotto().getaPeso()
        && pc.getTipoAcquisizionePeso() == 1
        && pc.getCodiciBilancia() == 2) {
      holder.txtQty.setText(
          String.valueOf(Precision.round(quantity, 3, BigDecimal.ROUND_HALF_UP)).replace(".", DigitUtils.getDecimalSeparator()));
    } else holder.txtQty.setText(String.valueOf((int) quantity));

    // The line price uses the unscaled decimal quantity, not the truncated one, rounded to two
    // decimals.
    holder.txtPrezzo.setText(
        Utils.decimalFormat(
            Precision.round(item.getPrezzo() * quantity, 2, BigDecimal.ROUND_HALF_UP)));

    holder.llProdotto.setTag(item);
    // Child rows from an earlier binding of this recycled holder are removed before the current
    // ones are added.
    holder.itemMov.removeAllViews();

    for (RigaVenditaAbstract rva : item.getMovimentiAssociati()) {
      // The adapter position is stored on the sale line so a click handler can find the parent
      // row.
      rva.setRiferimento(position);
      LinearLayout itemRow = createMovimento(holder.itemMov.getContext(), rva);
      // Child rows of printed items get no listener.
      if (!item.isStampato()) itemRow.setOnClickListener(hadlerMovimento);
      holder.itemMov.addView(itemRow);
    }

    // Setting null for printed items also clears a listener left from an earlier binding.
    holder.llProdotto.setOnClickListener(item.isStampato() ? null : handlerItem);
  }

  public void setEditTurno(boolean editTurno) {
    this.editTurno = editTurno;
    notifyDataSetChanged();
  }

  /**
   * Builds one child row: a 1dp divider, then the indented description coloured by line type, plus
   * a price column only for type "V".
   */
  private LinearLayout createMovimento(Context context, RigaVenditaAbstract movimento) {
    LinearLayout llRowMov = new LinearLayout(context);
    TextView txtDescrizione = new TextView(context);
    llRowMov.setOrientation(LinearLayout.VERTICAL);

    View subdivisor = new View(context);
    subdivisor.setLayoutParams(
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(1), 0f));
    subdivisor.setBackgroundColor(
        context.getResources().getColor(R.color.dimgray, context.getTheme()));
    llRowMov.addView(subdivisor);

    llRowMov.setPadding(4, 1, 4, 1);
    txtDescrizione.setText(
        "          " + movimento.getDescrizioneProdotto());
    // "V" is compared case-sensitively and "I" ignoring case; any other type gets the comment
    // colour.
    if (movimento.getTipo().equals("V"))
      txtDescrizione.setTextColor(
          context.getResources().getColor(R.color.colorVariantiRow, context.getTheme()));
    else if (movimento.getTipo().equalsIgnoreCase("I"))
      txtDescrizione.setTextColor(
          context.getResources().getColor(R.color.colorIngreditiRow, context.getTheme()));
    else
      txtDescrizione.setTextColor(
          context.getResources().getColor(R.color.colorCommentRow, context.getTheme()));
    LinearLayout lnColPrezzo = new LinearLayout(context);
    TextView txtPrezzo = new TextView(context);
    lnColPrezzo.addView(txtDescrizione);
    lnColPrezzo.setOrientation(LinearLayout.HORIZONTAL);
    txtDescrizione.setLayoutParams(
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
    if (movimento.getTipo().equals("V")) {
    txtPrezzo.setText(
        Utils.decimalFormat(movimento.getPrezzo()) + " " + DigitUtils.currencySymbol());
    txtPrezzo.setLayoutParams(
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0f));
      lnColPrezzo.addView(txtPrezzo);
    }
    llRowMov.addView(lnColPrezzo);
    // The tag carries the sale line to hadlerMovimento.
    llRowMov.setTag(movimento);
    return llRowMov;
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  public void updateQty(double newQty) {
    // The new quantity is drawn by the full refresh that orderItems triggers.
    qty = newQty;
    orderItems();
  }

  public void setHandlerItem(View.OnClickListener handlerItem) {
    this.handlerItem = handlerItem;
  }

  public void setHadlerMovimento(View.OnClickListener hadlerMovimento) {
    this.hadlerMovimento = hadlerMovimento;
  }

  public class ViewHolder extends RecyclerView.ViewHolder {
    private final LinearLayout llItemRow;
    private final TextView txtTurno;
    private final TextView txtIsExtra;
    private final LinearLayout itemMov;
    private final View vSync;
    private final LinearLayout llProdotto;
    private final TextView txtSezione;
    private final TextView txtQty;
    private final TextView txtProdotto;
    private final TextView txtPrezzo;
    private final TextView txtCurrency;

    public ViewHolder(@NonNull View view) {
      super(view);
      llItemRow = view.findViewById(R.id.llItem);
      txtTurno = view.findViewById(R.id.txtTurno);
      txtIsExtra = view.findViewById(R.id.txtIsExtra);
      itemMov = view.findViewById(R.id.itemMov);
      vSync = view.findViewById(R.id.vSync);
      llProdotto = view.findViewById(R.id.llRowProdotto);
      txtSezione = view.findViewById(R.id.txtSezione);
      txtQty = view.findViewById(R.id.txtQty);
      txtProdotto = view.findViewById(R.id.txtProdotto);
      txtPrezzo = view.findViewById(R.id.txtPrezzo);
      txtCurrency = view.findViewById(R.id.txtCurrency);
      // The currency suffix is set once, when the holder is created.
      txtCurrency.setText(" " + DigitUtils.currencySymbol());
    }
  }
}
