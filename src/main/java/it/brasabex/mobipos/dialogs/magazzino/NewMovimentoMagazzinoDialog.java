/*
 * Builds a stock movement in a dialog and sends it to the cloud through
 * SalvaMovimentoMagazzinoWorker. Without a movement, onCreate wires the product search, the row
 * taps and the save button. It also asks CausaliMagazzinoWorker for the reasons, which fill both
 * the causali list and the reason spinner in the same order. Each product goes through
 * NewOrEditProductMovimentoMagazzinoDialog, and rows are added to or edited inside the prodotti
 * list that the adapter shows. With a movement, its fields are shown disabled and none of that
 * wiring is done.
 */
package it.brasabex.mobipos.dialogs.magazzino;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.guielementlibrary.DataTimePicker;
import it.brasabex.guielementlibrary.SpinnerView;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.AdapterBasicString;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.magazzino.CausaleMagazzino;
import it.brasabex.mobipos.models.magazzino.MovimentoMagazzino;
import it.brasabex.mobipos.models.magazzino.ProdottoMovimentoMagazzino;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.products.Uom;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.magazzino.CausaliMagazzinoWorker;
import it.brasabex.mobipos.workers.magazzino.SalvaMovimentoMagazzinoWorker;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A new stock movement: a reason from the cloud, dates, document and the products (found by code,
 * barcode or name, each with its quantity and price), sent to the cloud on save. Opened with a
 * movement already loaded it shows that one, read only.
 */
public class NewMovimentoMagazzinoDialog extends BasicDialog {
    /**
     * Null for a new movement; otherwise the movement shown read only.
     */
    private final MovimentoMagazzino movimento;
    private final Cassiere cassiere;
    private final ActivationObject ao;
    private final PuntoVendita pv;
    private final PuntoCassa pc;
    /**
     * Filled by CausaliMagazzinoWorker; spinner position i stands for causali.get(i), which save
     * relies on. The list stays empty in read-only mode.
     */
    private final ArrayList<CausaleMagazzino> causali = new ArrayList<>();
    /**
     * The movement's own list when one is shown, otherwise a new list. The adapter displays this
     * same list, so rows added here appear after notifyDataSetChanged.
     */
    private final ArrayList<ProdottoMovimentoMagazzino> prodotti;
    private AdapterBasicString<ProdottoMovimentoMagazzino> adapter;
    private TextView title;
    private SpinnerView spinnerCausale, spinnerTipoDocumento;
    private DataTimePicker dataRegistrazione, dataDocumento;
    private EditText serieDocumento, numeroDocumento, note, searchProdotto;
    private RecyclerView listProdotti;
    private ImageButton apply;

    public NewMovimentoMagazzinoDialog(Context context, Cassiere cassiere, ActivationObject ao, PuntoVendita pv, PuntoCassa pc) {
        this(context, null, cassiere, ao, pv, pc);
    }

    public NewMovimentoMagazzinoDialog(Context context, MovimentoMagazzino movimento, Cassiere cassiere, ActivationObject ao, PuntoVendita pv, PuntoCassa pc) {
        super(context);
        this.movimento = movimento;
        this.cassiere = cassiere;
        this.ao = ao;
        this.pv = pv;
        this.pc = pc;
        this.prodotti = movimento != null ? movimento.getProdotti() : new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_new_movimento_magazzino);
        listProdotti.setLayoutManager(new LinearLayoutManager(getMContext()));
        // Each row reads code, description, quantity, unit and total, with two spaces between the
        // groups.
        adapter = new AdapterBasicString<>(getMContext(), prodotti, p -> p.getCodice() + " " + p.getDescrizione() + "  " + Utils.decimalFormat(p.getQta())
                + " " + p.getUom() + "  " + Utils.decimalFormat(p.getTotale()));
        listProdotti.setAdapter(adapter);
        spinnerTipoDocumento.setEntries(getResources().getStringArray(R.array.tipoDocumentoMagazzino));
        // This branch returns before any listener is set and before the reasons are requested, so
        // nothing in it can be changed or saved.
        if (movimento != null) {
            title.setText(movimento.getCausaleMagazzino().getDescrizione());
            // Only the movement's own reason is listed, since the cloud reasons are not loaded in
            // this mode.
            spinnerCausale.setEntries(new CharSequence[]{movimento.getCausaleMagazzino().getDescrizione()});
            spinnerTipoDocumento.setSelection(movimento.getTipoDocumento());
            dataRegistrazione.setData(DateController.getInstance(getMContext()).toCurrentPatternData(movimento.getDataRegistrazione()));
            // An empty document date leaves the picker as the layout sets it.
            if (!movimento.getDataDocumento().isEmpty())
                dataDocumento.setData(DateController.getInstance(getMContext()).toCurrentPatternData(movimento.getDataDocumento()));
            serieDocumento.setText(movimento.getSerieDocumento());
            numeroDocumento.setText(String.valueOf(movimento.getNumeroDocumento()));
            note.setText(movimento.getNote());
            for (View v : new View[]{spinnerCausale, spinnerTipoDocumento, dataRegistrazione, dataDocumento, serieDocumento, numeroDocumento, note})
                v.setEnabled(false);
            searchProdotto.setVisibility(View.GONE);
            apply.setVisibility(View.GONE);
            return;
        }
        // A new movement starts with both dates on the current moment.
        dataRegistrazione.setData(Calendar.getInstance().getTime());
        dataDocumento.setData(Calendar.getInstance().getTime());
        // The row's tag is cast to int and used as the index into prodotti. Edit mode changes that
        // object in place instead of adding a row.
        adapter.setHandler(v -> editProdotto(prodotti.get((int) v.getTag()), true));
        // Only the key-down of Enter runs the search, and returning true consumes it; key-up and
        // other keys fall through.
        searchProdotto.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                addProdotto(searchProdotto.getText().toString().trim());
                return true;
            }
            return false;
        });
        apply.setOnClickListener(v -> save());
        // Posting to the title defers the request until after onCreate, on the UI thread's queue.
        // On 200 the spinner gets the reasons the worker put in causali. On any other code an
        // error message is shown whose button closes this dialog.
        title.post(() -> new CausaliMagazzinoWorker(getMContext(), ao, causali, (code, message) -> {
            if (code == 200)
                spinnerCausale.setEntries(CausaleMagazzino.getArrayAdapter(causali).toArray(new CharSequence[0]));
            else
                MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.errorCausaliMag, view -> dismiss());
        }).execute());
    }

    /**
     * The first product found for the text is added with quantity 1, after its quantity and price
     * are confirmed.
     */
    private void addProdotto(String search) {
        // An empty search does nothing.
        if (search.isEmpty())
            return;
        ArrayList<Prodotto> trovati = DBHandler.getInstance(getMContext()).getProductsBySearchString(search, pv.getCountryId(), 0, true);
        if (trovati.isEmpty()) {
            MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.noProductMag);
            return;
        }
        // Of several matches only the first is taken.
        Prodotto p = trovati.get(0);
        Uom uom = DBHandler.getInstance(getMContext()).getUomFromProductId(p.getId());
        // Without a unit of measure the row gets code "" and id 0. The last argument is 1 for a
        // product sold by weight and 0 otherwise.
        editProdotto(new ProdottoMovimentoMagazzino(p.getId(), p.getCodice(), p.getDescrizione(), uom != null ? uom.getCodice() : "",
                uom != null ? uom.getId() : 0, 1, 0, 0, p.getaPeso() ? 1 : 0), false);
        // The field is cleared as soon as the product dialog opens, so the next search starts
        // empty.
        searchProdotto.setText("");
    }

    /**
     * On the row dialog's dismissal, a new row joins prodotti only when the dialog returns a
     * product. An edited row is already in the list and is only redrawn.
     */
    private void editProdotto(ProdottoMovimentoMagazzino prodotto, boolean isEditMode) {
        NewOrEditProductMovimentoMagazzinoDialog dialog = new NewOrEditProductMovimentoMagazzinoDialog(getMContext(), prodotto, pc, isEditMode, true);
        dialog.setOnDismissListener(d -> {
            if (dialog.getProdottoMovimentoMagazzino() != null && !isEditMode)
                prodotti.add(dialog.getProdottoMovimentoMagazzino());
            adapter.notifyDataSetChanged();
        });
        dialog.show();
    }

    private void save() {
        int causale = spinnerCausale.getSelectedItemPosition();
        // A position of -1 (nothing chosen), or one beyond the loaded reasons (for example when
        // loading them failed), stops the save.
        if (causale < 0 || causale >= causali.size()) {
            MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.selectCausaleMag);
            return;
        }
        if (prodotti.isEmpty()) {
            MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.noProductMag);
            return;
        }
        // A missing document type (-1) is saved as 0, and an empty document number as 0. The
        // prodotti list itself is handed to the movement.
        MovimentoMagazzino nuovo = new MovimentoMagazzino(dataRegistrazione.getDataInternational(), causali.get(causale),
                Math.max(0, spinnerTipoDocumento.getSelectedItemPosition()), dataDocumento.getDataInternational(), serieDocumento.getText().toString().trim(),
                note.getText().toString().trim(), Utils.zeroIfNullOrEmptyToInt(numeroDocumento.getText().toString().trim()), prodotti, cassiere.getNominativo());
        // The dialog closes through the worker's callback.
        new SalvaMovimentoMagazzinoWorker(getMContext(), pc, pv, cassiere, nuovo, null, v -> dismiss()).execute();
    }

    @Override
    protected void bindView() {
        // onCreate uses these views right after super.onCreate, so they have to be bound by then.
        title = findViewById(R.id.title);
        spinnerCausale = findViewById(R.id.spinnerCausale);
        spinnerTipoDocumento = findViewById(R.id.spinnerTipoDocumento);
        dataRegistrazione = findViewById(R.id.dataRegistrazione);
        dataDocumento = findViewById(R.id.dataDocumento);
        serieDocumento = findViewById(R.id.serieDocumento);
        numeroDocumento = findViewById(R.id.numeroDocumento);
        note = findViewById(R.id.note);
        searchProdotto = findViewById(R.id.searchProdotto);
        listProdotti = findViewById(R.id.listProdotti);
        apply = findViewById(R.id.apply);
        // The close button works in both the new and the read-only mode.
        findViewById(R.id.close).setOnClickListener(v -> dismiss());
    }
}
