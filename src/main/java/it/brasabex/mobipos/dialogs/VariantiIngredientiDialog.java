/*
 * Shows the variants of a row's product for its price list in a filterable list and keeps a
 * running total of the ticked ones. onCreate loads the price list and the variants and builds
 * VariantiIngredientiAdapter with a callback that refreshes the total. It also wires the search
 * box to adapter.filterArray. Confirm maps the adapter's checked items through toMovimento into
 * variantiSelected and, unless soloRitorno is set, saves each one with newMovimentoRisto before
 * closing; cancel closes with the list empty.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.util.ArrayList;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.extra.VariantiIngredientiAdapter;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.extra.VariantiIngredienti;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

/**
 * Variants of a table row's product: an added one (+) becomes a row V at its price, a removed one
 * (-) a row I, at minus its price when the variant is priced on removal too. The rows hang under the
 * row in its turn; they are saved at once, or, for a menu still being composed, only handed back
 * through getVariantiSelected.
 */
public class VariantiIngredientiDialog extends BasicDialog {

    private final DBHandler dbHandler;
    private final MovimentoRisto movimento;
    private final Cassiere cassiere;
    /**
     * When true, the rows are only handed back, not saved, and they link to the row's riferimento
     * instead of its id.
     */
    private final boolean soloRitorno;
    /**
     * Filled once on confirm and empty after cancel.
     */
    private final ArrayList<MovimentoRisto> variantiSelected = new ArrayList<>();
    private VariantiIngredientiAdapter adapter;
    private RecyclerView listVarianti;
    private EditText txtCerca;
    private TextView txtTotale;

    public VariantiIngredientiDialog(Context mContext, MovimentoRisto movimento, Cassiere cassiere) {
        this(mContext, movimento, cassiere, false);
    }

    public VariantiIngredientiDialog(Context mContext, MovimentoRisto movimento, Cassiere cassiere, boolean soloRitorno) {
        super(mContext);
        this.dbHandler = DBHandler.getInstance(mContext);
        this.movimento = movimento;
        this.cassiere = cassiere;
        this.soloRitorno = soloRitorno;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_varianti_ingredienti);
        ((TextView) findViewById(R.id.txtTitoloVarianti)).setText(getString(R.string.variantiDi, movimento.getDescrizioneProdotto()));
        Listino listino = dbHandler.getListinoById(movimento.getIdListino());
        ArrayList<VariantiIngredienti> varianti = dbHandler.getVariantiIngredienti(movimento.getIdProdotto(), movimento.getIdListino());
        // A null variant list becomes an empty one so the adapter always has a list; the row's
        // discounted price is passed to the adapter as well.
        adapter = new VariantiIngredientiAdapter(getMContext(), varianti != null ? varianti : new ArrayList<>(), cassiere, listino,
                v -> updateTotale(), null, movimento.getPrezzoScontato());
        listVarianti.setLayoutManager(new LinearLayoutManager(getMContext()));
        listVarianti.setAdapter(adapter);
        txtCerca.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering happens on every text change and receives the whole current text.
                adapter.filterArray(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Shows the adapter's total once before any tick; later updates come through the adapter
        // callback.
        updateTotale();
        findViewById(R.id.btnAnnullaVarianti).setOnClickListener(v -> dismiss());
        findViewById(R.id.btnConfermaVarianti).setOnClickListener(v -> {
            for (VariantiIngredienti variante : adapter.getCheckItems())
                variantiSelected.add(toMovimento(variante));
            // Rows are built in both modes, and only the saving step depends on soloRitorno.
            if (!soloRitorno)
                for (MovimentoRisto riga : variantiSelected)
                    dbHandler.newMovimentoRisto(riga);
            dismiss();
        });
    }

    private void updateTotale() {
        txtTotale.setText(Utils.decimalFormat(adapter.getTotaleVariantiSelected()));
    }

    private MovimentoRisto toMovimento(VariantiIngredienti variante) {
        // Any check type other than POSITIVE is treated as a removal.
        boolean aggiunta = variante.getCheckType().equals(VariantiIngredienti.CheckType.POSITIVE);
        // With importo 1.50, an added variant costs 1.50, a removed variant priced on removal
        // costs -1.50, and any other removal costs 0.
        double prezzo = aggiunta ? variante.getImporto() : (variante.isNegativa() ? -variante.getImporto() : 0);
        String descrizione = (aggiunta ? "+ " : "- ") + variante.getDescrizione();
        // The variant takes the parent row's quantity; for example, qty 3 at price 1.50 gives a
        // total of 4.50, rounded half up to two decimals.
        double qty = movimento.getQty();
        // Product, VAT, colour, price list, cashier, table, room, fidelity, bill, turn, tare and
        // waiter are copied from the parent row so the variant falls in the same bill and turn.
        // Both dates are today's internal date.
        return new MovimentoRisto(movimento.getIdProdotto(), movimento.getIdIva(), movimento.getIdColore(), movimento.getIdListino(),
                movimento.getIdCassiere(), 0, soloRitorno ? movimento.getRiferimento() : movimento.getId(), 0, movimento.getIdTavolo(),
                movimento.getIdSala(), aggiunta ? "V" : "I", descrizione, descrizione, "", "", 0, qty, prezzo, prezzo,
                Precision.round(qty * prezzo, 2, BigDecimal.ROUND_HALF_UP), DateController.internToday(), DateController.internToday(),
                movimento.getFidelity(), movimento.getnConto(), movimento.getnTurno(), 1, movimento.getTara(), 0, 0, "", 0, "", 0, 0,
                -1, false, movimento.getIdCameriere());
    }

    @Override
    protected void bindView() {
        listVarianti = findViewById(R.id.listVarianti);
        txtCerca = findViewById(R.id.txtCercaVariante);
        txtTotale = findViewById(R.id.txtTotaleVarianti);
    }

    /**
     * Read after dismissal; it holds the rows whether or not they were saved.
     */
    public ArrayList<MovimentoRisto> getVariantiSelected() {
        return variantiSelected;
    }
}
