/*
 * Edits a product through a form whose VAT choices are the local VAT rates, read once in the
 * constructor. onCreate fills the form from the product, or for a duplicate from the product
 * idSorgente points to in the local database. salva builds a new Prodotto from the form over a
 * base product, keeps the stored prices of other price lists, sets the current one's price and
 * sends it all with NewOrEditProductWorker. Only a 200 answer sets isEdited and closes the dialog.
 */
package it.brasabex.mobipos.dialogs.products;

import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.AliquotaIva;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.RaggruppamentoPulsante;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.anagrafica.products.NewOrEditProductWorker;
import it.brasabex.utilslibrary.Utils;

/**
 * Creates a product on the sale screen's button grid (prodotto null), edits one, or duplicates one
 * (a copy with id 0 and the id of the product it comes from): code, description, VAT rate, the
 * price in the price list in use and a barcode go to the cloud through NewOrEditProductWorker,
 * which then writes the product in the local database. The dialog closes when the save succeeds.
 */
public class NewOrEditProductDialog extends BasicDialog {

    private final Cassiere cassiere;
    private final Prodotto prodotto;
    private final Listino listino;
    /**
     * 0 when not duplicating; otherwise the id of the product copied.
     */
    private final long idSorgente;
    /**
     * Button group a new product is put in; an edited product keeps its own.
     */
    private final RaggruppamentoPulsante raggruppamento;
    private final DBHandler dbHandler;
    /**
     * Spinner position i stands for aliquote.get(i), both in onCreate and in salva.
     */
    private final ArrayList<AliquotaIva> aliquote;
    private EditText edtCodice, edtDescrizione, edtPrezzo, edtBarcode;
    private Spinner spnIva;
    private boolean edited;

    public NewOrEditProductDialog(Context context, Cassiere cassiere, Prodotto prodotto, Listino listino, RaggruppamentoPulsante raggruppamento) {
        this(context, cassiere, prodotto, listino, 0, raggruppamento);
    }

    public NewOrEditProductDialog(Context context, Cassiere cassiere, Prodotto prodotto, Listino listino, long idSorgente, RaggruppamentoPulsante raggruppamento) {
        super(context);
        this.cassiere = cassiere;
        this.prodotto = prodotto;
        this.listino = listino;
        this.idSorgente = idSorgente;
        this.raggruppamento = raggruppamento;
        this.dbHandler = DBHandler.getInstance(context);
        this.aliquote = dbHandler.getAliquoteIva();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_new_edit_product);
        ((TextView) findViewById(R.id.txtTitleProdotto)).setText(prodotto == null || idSorgente != 0 ? R.string.newProduct : R.string.editProduct);
        ArrayList<String> descrizioni = new ArrayList<>();
        for (AliquotaIva aliquota : aliquote) {
            descrizioni.add(aliquota.getDescrizione());
        }
        spnIva.setAdapter(new ArrayAdapter<>(getMContext(), android.R.layout.simple_spinner_dropdown_item, descrizioni));
        // A duplicate starts from the description and price of the product it copies; its code
        // and barcode are new.
        Prodotto sorgente = idSorgente != 0 ? dbHandler.getProductById(idSorgente, MobiPOSApplication.getPv(getMContext()).getCountryId(), getIdListino()) : prodotto;
        // A new product, or a duplicate whose source isn't found, leaves the fields empty.
        if (sorgente != null) {
            // Code and barcode are filled only when editing.
            if (idSorgente == 0) {
                edtCodice.setText(sorgente.getCodice());
                edtBarcode.setText(dbHandler.getBarcodeByProductId(sorgente.getId(), true));
            }
            edtDescrizione.setText(sorgente.getDescrizione());
            edtPrezzo.setText(String.valueOf(sorgente.getPrice()));
            // With no matching rate the spinner keeps its first entry.
            for (int i = 0; i < aliquote.size(); i++) {
                if (aliquote.get(i).getId() == sorgente.getIdIva())
                    spnIva.setSelection(i);
            }
        }
        findViewById(R.id.btnAnnullaProdotto).setOnClickListener(v -> dismiss());
        findViewById(R.id.btnSalvaProdotto).setOnClickListener(v -> salva());
    }

    private int getIdListino() {
        // 0 when no price list is given; the product and its price then use list 0.
        return listino != null ? listino.getId() : 0;
    }

    private void salva() {
        String codice = edtCodice.getText().toString().trim();
        String descrizione = edtDescrizione.getText().toString().trim();
        // Code and description are required. At least one VAT rate must exist, since the selected
        // position indexes aliquote.
        if (codice.isEmpty() || descrizione.isEmpty() || aliquote.isEmpty()) {
            MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.productFieldsRequired);
            return;
        }
        // When editing or duplicating, the given product is the base; otherwise a blank one from
        // nuovo(). Fields the form lacks come from the base.
        Prodotto base = prodotto != null ? prodotto : nuovo();
        // An existing product keeps its button group; a new one takes the given group, or 0
        // without one.
        int idRaggruppamento = prodotto != null ? prodotto.getIdRaggruppamentoPulsante() : raggruppamento != null ? raggruppamento.getId() : 0;
        Prodotto salvato = new Prodotto(base, codice, descrizione, aliquote.get(spnIva.getSelectedItemPosition()).getId(), idRaggruppamento,
                base.getIdUm(), base.getEscludiFiscale() ? 1 : 0, base.getTipoDiVenditaInt(), base.getEscludiPreconto() ? 1 : 0,
                base.getIdCategoriaMerceologica(), base.getIdSottoCategoriaMerceologica(), getIdListino(), base.getMagazzino() ? 1 : 0,
                base.getDistinta() ? 1 : 0, base.getDescrizioneScontrinoAggiuntiva(), base.getShowAsButton() ? 1 : 0);
        JSONArray prices = new JSONArray();
        JSONArray barcodes = new JSONArray();
        try {
            // The prices of the other price lists stay as they are.
            JSONArray stored = salvato.getId() != 0 ? dbHandler.getPrezziByProductId(salvato.getId()) : new JSONArray();
            // For id 0 nothing is read, so only the current list's price is sent. Example: stored
            // prices for lists 1 and 2, with list 2 in use, keep the list 1 entry and replace list
            // 2's with the field.
            for (int i = 0; i < stored.length(); i++) {
                if (stored.getJSONObject(i).getInt("id_listino") != getIdListino())
                    prices.put(stored.getJSONObject(i));
            }
            // An empty price is sent as 0, and "3,50" becomes 3.5.
            prices.put(new JSONObject().put("id_listino", getIdListino()).put("importo", Utils.zeroIfNullOrEmpty(edtPrezzo.getText().toString().trim().replace(",", "."))));
            String barcode = edtBarcode.getText().toString().trim();
            // An empty barcode leaves the array empty.
            if (!barcode.isEmpty())
                barcodes.put(new JSONObject().put("barcode", barcode));
        } catch (JSONException e) {
            // On a JSON error the problem is logged and nothing is sent.
            MainLogger.getInstance(getMContext()).writeLog(cassiere, "ERRORE PRODOTTO " + e.getMessage());
            return;
        }
        new NewOrEditProductWorker(getMContext(), salvato, MobiPOSApplication.getAo(getMContext()), prices, barcodes, (code, message) -> {
            // On 200 the save is logged with code and description, the returned message is shown
            // and the dialog closes. Otherwise the message is shown and the form stays open for
            // another try.
            if (code == 200) {
                edited = true;
                MainLogger.getInstance(getMContext()).writeLog(cassiere, "Salvato prodotto " + salvato.getCodice() + " " + salvato.getDescrizione());
                MessageController.generateMessage(getMContext(), DialogType.SUCCESS, message);
                dismiss();
            } else {
                MessageController.generateMessage(getMContext(), DialogType.ERROR, message);
            }
        }).execute();
    }

    /**
     * The product a new one is made from: enabled, sold at its list price, no unit of measure.
     */
    private static Prodotto nuovo() {
        return new Prodotto(0, "", "", "", "", 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, "", 1, 1, 0, 0, 0, 0, 0, "", 0,
                0, 0, 0, 0, 0, 0, 0, 0, "", 0, 0, 1, 0, "", 0, 0, 0);
    }

    /**
     * True once the product has been saved.
     */
    public boolean isEdited() {
        return edited;
    }

    @Override
    protected void bindView() {
        edtCodice = findViewById(R.id.edtCodiceProdotto);
        edtDescrizione = findViewById(R.id.edtDescrizioneProdotto);
        edtPrezzo = findViewById(R.id.edtPrezzoProdotto);
        edtBarcode = findViewById(R.id.edtBarcodeProdotto);
        spnIva = findViewById(R.id.spnIvaProdotto);
    }
}
