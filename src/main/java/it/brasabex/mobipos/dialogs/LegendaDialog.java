/*
 * Builds a colour legend for SALE, ASPORTO or BOOKING by adding ItemLegenda rows to a container.
 * The constructor fixes the legend type and an optional click handler, and onCreate picks titles,
 * colours and labels from resources for that type. Only the SALE legend forwards the handler. With
 * a handler it becomes a filter: each row carries a state code, an extra "all" row carries -1, and
 * a click runs the handler and then closes the dialog. Without a handler the title stays the
 * legend title and no "all" row is added.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.gui.ItemLegenda;

public class LegendaDialog extends BasicDialog {

    /**
     * Chooses which set of rows and which title onCreate builds.
     */
    public enum TipoLegenda {
        SALE, ASPORTO, BOOKING
    }

    private ImageButton closeDialog;

    private LinearLayout llLegenda;

    private TextView txtTitolo;

    private final TipoLegenda tipoLegenda;
    /**
     * Either null or a wrapper that calls the caller's listener and then dismisses; it is passed
     * to every SALE row.
     */
    private final View.OnClickListener handlerClick;

    public LegendaDialog(Context context, TipoLegenda tipoLegenda) {
        this(context, tipoLegenda, null);
    }

    public LegendaDialog(Context context, TipoLegenda tipoLegenda, View.OnClickListener handler) {
        super(context);
        this.tipoLegenda = tipoLegenda;
        // Kept null when no handler is given, so onCreate can test it to choose between legend and
        // filter mode.
        this.handlerClick = handler == null ? null : v -> {
            if (handler != null) {
                handler.onClick(v);
                dismiss();
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_gestione_sale_legenda);

        closeDialog.setOnClickListener(v -> dismiss());

        switch (tipoLegenda) {
            case SALE: //Tavoli
                txtTitolo.setText(R.string.legendTavoli);
                // Filter mode replaces the title just set and prepends an "all" row whose code -1
                // matches none of the state indices.
                if(handlerClick != null) {
                    txtTitolo.setText(R.string.filterTavoli);
                    llLegenda.addView(new ItemLegenda(getMContext(), getResources().getColor(R.color.WhiteSmoke, getTheme()), R.string.all, -1, handlerClick));
                }
                // Labels are indexed by state code, so the array needs at least eight entries.
                // Each row passes the same index as its label, even though rows are added in
                // display order 0, 1, 7, 6, 2, 3.
                String[] legenda = getResources().getStringArray(R.array.legendaStatoTavolo);
                llLegenda.addView(new ItemLegenda(getMContext(),
                        getResources().getColor(R.color.tavlibero, getTheme()),
                        legenda[0], 0, handlerClick));

                llLegenda.addView(new ItemLegenda(getMContext(),
                        getResources().getColor(R.color.tavoccupato, getTheme()),
                        legenda[1], 1, handlerClick));

                // The state with index 7 is listed only when getActiveSale returns false.
                if(!MobiPOSApplication.getActiveSale(getMContext())) {
                    llLegenda.addView(new ItemLegenda(getMContext(),
                            getResources().getColor(R.color.tavconfermare, getTheme()),
                            legenda[7], 7, handlerClick));
                }

                llLegenda.addView(new ItemLegenda(getMContext(),
                        getResources().getColor(R.color.tavuscita, getTheme()),
                        legenda[6], 6, handlerClick));

                llLegenda.addView(new ItemLegenda(getMContext(),
                        getResources().getColor(R.color.tavpreconto, getTheme()),
                        legenda[2], 2, handlerClick));

                llLegenda.addView(new ItemLegenda(getMContext(),
                        getResources().getColor(R.color.tavinconto, getTheme()),
                        legenda[3], 3, handlerClick));
                break;
            case ASPORTO: //Asporto
                // Reuses the legenda variable declared in the SALE case, since all cases of a
                // switch share one scope; it is assigned here before any use.
                legenda = getResources().getStringArray(R.array.legendaStatoAsporto);
                txtTitolo.setText(R.string.legendAsporto);
                // ASPORTO rows get a colour and a label only, with no state code or handler, and
                // the array needs at least five entries.
                llLegenda.addView(new ItemLegenda(getMContext(),
                        getResources().getColor(R.color.asportoaperto, getTheme()),
                        legenda[0]));

                llLegenda.addView(new ItemLegenda(getMContext(),
                        getResources().getColor(R.color.asportocosenga, getTheme()),
                        legenda[1]));

                llLegenda.addView(new ItemLegenda(getMContext(),
                        getResources().getColor(R.color.asportofuoriorario, getTheme()),
                        legenda[2]));

                llLegenda.addView(new ItemLegenda(getMContext(),
                        getResources().getColor(R.color.asportoscontrinato, getTheme()),
                        legenda[3]));

                llLegenda.addView(new ItemLegenda(getMContext(),
                        getResources().getColor(R.color.asportoConsegnato, getTheme()),
                        legenda[4]));
                break;
            case BOOKING:
                // Each description is paired with the legendaBooking entry at the same index, so
                // both arrays need at least four entries in matching order.
                String[] legend_descr = getResources().getStringArray(R.array.spnFiltroBooking);
                String[] legend_colors = getResources().getStringArray(R.array.legendaBooking);
                txtTitolo.setText(R.string.legend);
                llLegenda.addView(new ItemLegenda(getMContext(), legend_descr[0], legend_colors[0]));
                llLegenda.addView(new ItemLegenda(getMContext(), legend_descr[1], legend_colors[1]));
                llLegenda.addView(new ItemLegenda(getMContext(), legend_descr[2], legend_colors[2]));
                llLegenda.addView(new ItemLegenda(getMContext(), legend_descr[3], legend_colors[3]));
                break;
        }
    }

    @Override
    protected void bindView() {
        this.closeDialog = (ImageButton) findViewById(R.id.close_legend_dialog);
        this.llLegenda = (LinearLayout) findViewById(R.id.llLegenda);
        this.txtTitolo = (TextView) findViewById(R.id.txtTitolo);
    }
}
