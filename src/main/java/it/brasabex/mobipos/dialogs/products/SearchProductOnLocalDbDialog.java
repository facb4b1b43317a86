/*
 * Searches products in the local database and lets the user select one, with prices from a price
 * list when one is given. Results build up in the prodotti list: each SearchArticleLoader asks
 * DBHandler for the next batch, using the list size as offset, and appends it. A non-empty search
 * text first clears the list, so that batch starts a new result set. Reaching the bottom of the
 * RecyclerView loads the next batch while mFirstLoader is false. The adapter's edit button opens
 * NewOrEditProductDialog and reloads after a saved edit; the result is read through
 * getProdottoSelezionato and isEditAProduct.
 */
package it.brasabex.mobipos.dialogs.products;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.adapters.SearchCustomAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.users.Cassiere;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * Dialog che gestisce la visualizzazione della modale di ricerca prodotti
 */
public class SearchProductOnLocalDbDialog extends BasicDialog {

    //View componenti
    private EditText editSearchString;
    private ImageButton btSearch;
    private ImageButton searchAnnulla;
    private ImageButton searchSeleziona;
    private SearchCustomAdapter sca;
    private RecyclerView listviewSearch;
    //Instanze class
    private final Listino listino;
    /**
     * This is the same list object as the caller's pData, not a copy. The adapter displays it, and
     * loaders clear it and append to it.
     */
    private final ArrayList<Prodotto> prodotti;
    private final DBHandler dbHandler;
    private final Cassiere cassiere;
    //Altre variabili
    private final String search;
    /**
     * True from the constructor, while a load is running, and after a load that returned no rows.
     * In all these states it blocks scroll-triggered loads.
     */
    private boolean mFirstLoader;
    /**
     * Null unless the select button closed the dialog with an adapter selection.
     */
    private Prodotto prodottoSelezionato;
    private final PuntoVendita pv;
    /**
     * Set once an edit made from the list was saved, and reported through isEditAProduct.
     */
    private boolean editAProduct;

    /**
     * Costruttore
     *
     * @param context {@link Context} Contesto
     * @param cassiere {@link Cassiere} Cassiere loggato
     * @param listino {@link Listino} Listino da utilizzare per applicare prezzi diversi
     */
    public SearchProductOnLocalDbDialog(Context context, Cassiere cassiere, Listino listino) {
        // Starts with an empty list and empty search text, so onCreate runs an initial load.
        this(context, cassiere, new ArrayList<>(), listino,"");
    }

    /**
     * Costruttore
     *
     * @param context {@link Context} Contesto
     * @param cassiere {@link Cassiere} Cassiere loggato o da impostare come agente
     * @param pData {@link ArrayList<Prodotto>} Lita dei prodotti
     * @param search {@link String} Stringa da ricercare
     */
    public SearchProductOnLocalDbDialog(Context context, Cassiere cassiere,ArrayList<Prodotto> pData, String search) {
        this(context, cassiere, pData, null, search);
    }

    /**
     * Costruttore
     *
     * @param context {@link Context} Contesto
     * @param cassiere {{@link Cassiere} Cassiere loggato o da impostare come agente
     * @param pData {@link ArrayList<Prodotto>} Lita dei prodotti
     * @param listino {@link Listino} Listino da utilizzare per applicare prezzi diversi
     * @param search {@link String} Stringa da ricercare
     */
    public SearchProductOnLocalDbDialog(Context context, Cassiere cassiere,ArrayList<Prodotto> pData, Listino listino, String search) {
        super(context);
        this.listino = listino;
        this.cassiere = cassiere;
        this.prodotti = pData;
        // The store comes from the application, and its country id is passed to every query.
        this.pv = MobiPOSApplication.getPv(context);
        this.search = search;
        this.mFirstLoader = true;
        this.dbHandler = DBHandler.getInstance(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_search);
        searchAnnulla.setOnClickListener((View v) -> {
            prodottoSelezionato = null;
            this.dismiss();
        });
        searchSeleziona.setOnClickListener((View v) -> {
            // Without a selection the dialog stays open and shows a warning.
            if (sca.getItemSelectd() != null) {
                prodottoSelezionato = sca.getItemSelectd();
                // With a price list, the product's price is replaced by the one stored for that
                // list and product. Without a price list the product keeps its own price.
                if(this.listino != null) {
                    prodottoSelezionato.setPrice(dbHandler.getPrice(
                            this.listino.getId(),
                            prodottoSelezionato.getId())
                    );
                }
                this.dismiss();
            } else {
                MessageController.generateMessage(getContext(), DialogType.INFO, R.string.warning, R.string.selectedProduct);
            }
        });
        editSearchString.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                new SearchArticleLoader(getContext(), editSearchString.getText().toString().trim()).execute();
            }
            return false;
        });
        btSearch.setOnClickListener(v -> new SearchArticleLoader(getContext(), editSearchString.getText().toString().trim()).execute());
        // Tapping the field clears its text.
        editSearchString.setOnClickListener(v ->editSearchString.setText(""));
        listviewSearch.setLayoutManager(new LinearLayoutManager(getContext()));
        listviewSearch.setItemAnimator(new DefaultItemAnimator());
        listviewSearch.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        // The adapter must exist before any loader is built, because the loader constructor uses
        // sca.
        sca = new SearchCustomAdapter(getContext(),
                this.prodotti,
                this.cassiere,
                this.listino,
                view -> {
                    // Only clicks coming from an ImageButton open the editor for the selected
                    // item; other views passed in are ignored.
                    if (view instanceof ImageButton) {
                        NewOrEditProductDialog nep = new NewOrEditProductDialog(getContext(), this.cassiere, sca.getItemSelectd(), this.listino,null);
                        nep.setOnDismissListener(dialog -> {
                            // After a saved edit the list is emptied and reloaded from offset 0,
                            // using the search string the adapter holds.
                            if (nep.isEdited()) {
                                editAProduct = true;
                                prodotti.clear();
                                sca.notifyDataSetChanged();
                                new SearchArticleLoader(getContext(), sca.getSearchString()).execute();
                            }
                        });
                        nep.show();
                    }
                });
        listviewSearch.setAdapter(sca);
        // A list passed in with products already in it is shown as is, without an initial query.
        if (this.prodotti.isEmpty()) {
            // This is posted, so it runs after onCreate has set the text below, and the first load
            // uses the initial search text.
            listviewSearch.post(() -> new SearchArticleLoader(getContext(), editSearchString.getText().toString().trim()).execute());
        }
        editSearchString.requestFocus();
        editSearchString.setText(this.search);
        // search must be non-null; its length places the cursor at the end.
        editSearchString.setSelection(this.search.length());
        listviewSearch.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // More rows load only at the bottom of the list, when the last batch was
                // non-empty, no load is running, and the adapter's haveSearchingString is false.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!mFirstLoader) {
                        if(!sca.haveSearchingString()) {
                            new SearchArticleLoader(getContext(), editSearchString.getText().toString().trim()).execute();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    public boolean isEditAProduct() {
        return editAProduct;
    }

    public Prodotto getProdottoSelezionato() {
        return prodottoSelezionato;
    }

    @Override
    public void bindView() {
        editSearchString = findViewById(R.id.productToSearch);
        searchAnnulla = findViewById(R.id.searchAnnulla);
        btSearch = findViewById(R.id.btSearch);
        searchSeleziona = findViewById(R.id.searchSeleziona);
        listviewSearch = findViewById(R.id.listviewSearch);

    }

    private class SearchArticleLoader extends AsyncTask<Void, Boolean, Boolean> {

        private CustomProgressDialog pd;
        private final Context mContext;
        private final String searchString;
        private ArrayList<Prodotto> prodottos;

        /**
         * Runs on the UI thread because it changes the list and the adapter. An empty search
         * string keeps the list, so the batch is appended: with 20 rows loaded it reads from
         * offset 20. A non-empty string empties the list and reads from 0.
         */
        public SearchArticleLoader(Context context, String searchString) {
            this.mContext = context;
            this.searchString = searchString;
            if(!StringUtils.isEmpty(searchString)) {
                prodotti.clear();
                sca.notifyDataSetChanged();
            }
            // Blocks scroll-triggered loads until onPostExecute has the result.
            mFirstLoader = true;
            sca.setSearchString(searchString);
        }

        @Override
        protected void onPreExecute() {
            this.pd = new CustomProgressDialog(mContext);
            this.pd.setTitle(mContext.getResources().getString(R.string.waiting));
            this.pd.setMessage(R.string.loadingProduct);
            this.pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The offset is the current list size; with no price list, id 0 is passed.
                prodottos = dbHandler.getProductsBySearchString(searchString, pv.getCountryId(), listino != null ? listino.getId() : 0, prodotti.size(),false);
                return true;
            } catch (Exception e) {
                // Any exception is logged and makes onPostExecute close the whole dialog.
                MainLogger.getInstance(mContext).writeLog("ERROR  - "+e.getMessage()+" - "+Arrays.toString(e.getStackTrace()));
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (pd.isShowing()) {
                pd.dismiss();
            }
            if(success){
                // An empty batch means the end was reached, so scroll loads stay off until a new
                // loader runs.
                mFirstLoader = prodottos.isEmpty();
                prodotti.addAll(prodottos);
                sca.notifyDataSetChanged();
                // The field is set back to the searched text, with the cursor at its end and focus
                // on it.
                editSearchString.setText(searchString);
                editSearchString.setSelection(searchString.length());
                editSearchString.requestFocus();
            }else {
                dismiss();
            }
        }

    }

}
