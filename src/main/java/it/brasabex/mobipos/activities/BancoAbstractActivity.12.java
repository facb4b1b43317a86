package it.brasabex.mobipos.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.gridlayout.widget.GridLayout;

import com.google.android.material.navigation.NavigationView;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.CloseOperation;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.gui.ButtonFunzione;
import it.brasabex.mobipos.gui.OperatoriLinear;
import it.brasabex.mobipos.gui.products.CardViewProduct;
import it.brasabex.mobipos.gui.products.ProductButton;
import it.brasabex.mobipos.interfaces.ICommunication;
import it.brasabex.mobipos.interfaces.banco.IBanco;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.RaggruppamentoPulsante;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.estore.deliverect.OrdineDeliverect;
import it.brasabex.mobipos.models.estore.menudigitale.OrdineMenuDigitale;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.users.TastoFunzione;
import it.brasabex.mobipos.quickaction3d.ActionItem;
import it.brasabex.mobipos.quickaction3d.QuickAction;
import it.brasabex.mobipos.utils.TreeNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public abstract class BancoAbstractActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, IBanco, View.OnClickListener {

    protected DBHandler dbHandler;
    protected FileManagerController fileManagerController;
    protected LinearLayout toolBarScroller, toolBarScrollerGestioneOperatori;
    protected QuickAction funzioniQuickAction;
    protected Cassiere cassiere;
    protected GridLayout productsLayout;
    protected boolean productsLoading, categoryLoaded;
    protected PuntoVendita pv;
    /**
     * Returning false leaves the long press unconsumed, so the view's click listener may still
     * fire on release.
     */
    private final View.OnLongClickListener productsLongLinearClickHandler = view -> {
        showQuickActionProducts((Prodotto) view.getTag(), view);
        return false;
    };

    protected final View.OnClickListener actionClickHandler = view -> {
        Button button = (Button) view;
        // Only buttons tagged with a TastoFunzione run an operation. Others are ignored.
        if (button.getTag() instanceof TastoFunzione)
            doTastoFuzioneOperation(((TastoFunzione) button.getTag()).getOperazione());
    };

    /**
     * Same as the linear handler: the long press is not consumed.
     */
    private final View.OnLongClickListener productsLongClickHandler = view -> {
        showQuickActionProducts((Prodotto) view.getTag(), view);
        return false;
    };

    private final View.OnClickListener productsLinearClickHandler = this::doOneClick;

    private final View.OnClickListener productsClickHandler = this::doOneClick;
    protected ActivationObject ao;
    protected PuntoCassa pc;
    protected TreeNode<RaggruppamentoPulsante> currentRaggruppamento = null;

    protected class TastiFunzioneWorker extends AsyncTask<Void, Boolean, Boolean> {
        private ArrayList<TastoFunzione> tastiFunzioni;
        private ArrayList<Cassiere> tastiOperatori;
        private final Context mContext;
        private CustomProgressDialog pd;
        private final Tavolo tavolo;
        private boolean havePulsantiSconto;
        private final Sala sala;
        private final ICommunication iCommunication;

        public TastiFunzioneWorker(Context context, Tavolo tavolo, Sala sala, ICommunication iCommunication) {
            this.mContext = context;
            this.tavolo = tavolo;
            tastiFunzioni = new ArrayList<>();
            tastiOperatori = new ArrayList<>();
            this.havePulsantiSconto = false;
            this.sala = sala;
            this.iCommunication = iCommunication;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.ma_str32);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Cache first, database on a miss. The list is read back from the cache after
                // adding it, so the cached instance is what gets used. An empty list is treated as
                // a miss and reloaded every time.
                tastiFunzioni = MobiPOSApplication.getTastiFunzioniCache(cassiere.getId());
                if (tastiFunzioni == null || tastiFunzioni.isEmpty()) {
                    ArrayList<TastoFunzione> list = dbHandler.getTastiFunzioniCassiere(cassiere.getId());
                    MobiPOSApplication.addTastiFunzioniCache(cassiere.getId(), list);
                    tastiFunzioni = MobiPOSApplication.getTastiFunzioniCache(cassiere.getId());
                }

                //LOAD OPERATORI
                tastiOperatori = MobiPOSApplication.getOperatoriCache();
                if (tastiOperatori == null || tastiOperatori.isEmpty()) {
                    ArrayList<Cassiere> arrayList = dbHandler.getOperatori();
                    MobiPOSApplication.addOperatoriCache(arrayList);
                    tastiOperatori = MobiPOSApplication.getOperatoriCache();
                }

                havePulsantiSconto = dbHandler.havePulsantiSconti();
            } catch (Exception e) {
                MainLogger.getInstance(BancoAbstractActivity.this).writeLog(cassiere, "ERROR - LOAD TASTI FUNZIONI - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // On failure the toolbars are left as they were. The dialog is still closed, and
            // cashier functions and categories are still reloaded below.
            if (aBoolean) {
                if (this.tastiOperatori != null) {
                    toolBarScrollerGestioneOperatori.removeAllViews();
                    for (Cassiere cassiere : this.tastiOperatori) {
                        OperatoriLinear linear = new OperatoriLinear(mContext, cassiere, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // The loop variable shadows the cassiere field, so the logged-in check
                        // compares against the outer instance. A match is also recorded in the
                        // database as the logged-in cashier.
                        linear.setLoggedIn(cassiere.getId() == BancoAbstractActivity.this.cassiere.getId());
                        linear.setOnClickListener(gestioneOperatoriClickHandler);
                        linear.setOnLongClickListener(gestioneOperatoriLongClickHandler);
                        if (cassiere.getId() == BancoAbstractActivity.this.cassiere.getId())
                            dbHandler.setLoggedInCassiere(BancoAbstractActivity.this.cassiere.getId());
                        toolBarScrollerGestioneOperatori.addView(linear);
                    }
                    toolBarScrollerGestioneOperatori.scrollTo(0, 0);
                }

                boolean tavoloAttivo = false;
                // This is true whenever both objects are non-null and the table id is non-zero,
                // whatever the room id.
                if (tavolo != null && sala != null && (tavolo.getId() != 0 && sala.getId() != 0 || tavolo.getId() != 0 && sala.getId() == 0))
                    tavoloAttivo = true;
                toolBarScroller.removeAllViews();
                // A new QuickAction is built on every run, so items from an earlier load are
                // dropped.
                funzioniQuickAction = new QuickAction(mContext, 1);
                for (TastoFunzione tastoFunzione : this.tastiFunzioni) {
                    // Hides function keys that do not apply here. For example rounding is hidden
                    // when the cashier's rounding method is 0, accounts when a table is active,
                    // and discounts when no discount buttons exist.
                    if ((tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.ARROTONDAMENTO) && cassiere.getMetodoArrotondamento() == 0) || ((tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.CONTI) || tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.ANNULLA_CONTI)) && tavoloAttivo) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.CONTENITORI) && (!ao.isModuloPuntiPreparazione() || !pc.isServizioPuntiPreparazione())) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.LASAGNA_MARKETING) && (!pv.isLasagnaMarketing() || !cassiere.getUsoCoupons())) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.SCONTI) && !havePulsantiSconto) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.COUPONS) && !cassiere.getUsoCoupons() && !cassiere.getVerificaCoupons()) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.RILEVAZIONI) && !pc.isRilevazionePresenze()) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.IMPORT_SELFORDER) && (!ao.isModuloMobiMenu() || !cassiere.isRistomenuGestione() || !cassiere.isRistomenuScontrinaOrdini())) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.IMPORT_KIOSK) && !ao.isModuloKiosk()) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.SCARTO) && !cassiere.getGestioneScarto())) {
                        continue;
                    }
                    // Moving an account to a table is offered only with the restaurant module and
                    // a non-null table whose id and room id are both 0.
                    if (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.SPOSTA_CONTO_TAVOLO) && (!ao.isModuloRistorazione() || tavolo == null || tavolo.getId() != 0 || tavolo.getIdSala() != 0)) {
                        continue;
                    }
                    // Hides shift, service, tip and reprint keys without the restaurant module.
                    // Reprint is also hidden when the table is null or the query for movements to
                    // print returns true. Cash operations need at least one of withdrawal, float
                    // or deposit rights.
                    if ((tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.STAMPA_TURNO) && !ao.isModuloRistorazione()) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.AVANZA_TURNO) && (!ao.isModuloRistorazione() || pc.isAvanzaTurnoComanda() || !cassiere.getGestioneTurni())) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.SERVIZIO_PERC) && !ao.isModuloRistorazione()) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.REPRINT_COMANDA) && (!ao.isModuloRistorazione() || tavolo == null || dbHandler.thereAreMovimentiRistoByTavoloAndSalaToPrint(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto()))) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.MANCE) && (!ao.isModuloRistorazione() || dbHandler.getMance().isEmpty())) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.OP_CASSA) && !cassiere.isPrelievo() && !cassiere.isFondoCassa() && !cassiere.isVersamento()) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.ALIQUOTA_ASPORTO) && (!pc.getGestioneAsporto() || pc.getIdIvaAsporto() == 0 || pc.getCategorieIvaAsporto() == null || pc.getCategorieIvaAsporto().length() == 0)) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.PAGA_PRELIEVO) && !cassiere.isPrelievo())) {
                        continue;
                    }
                    // Keys placed on the toolbar become buttons. All other keys go into the
                    // quick-action menu.
                    if (tastoFunzione.getPosizionamento().equals(TastoFunzione.Posizionamento.TOOLBAR)) {
                        ButtonFunzione buttonFunzione = new ButtonFunzione(mContext, tastoFunzione);
                        buttonFunzione.setOnClickListener(actionClickHandler);
                        toolBarScroller.addView(buttonFunzione);
                    } else {
                        funzioniQuickAction.addActionItem(new ActionItem(tastoFunzione, mContext));
                    }
                }
                // Maps the tapped menu item back to its operation code.
                funzioniQuickAction.setOnActionItemClickListener((quickAction, pos, actionId) -> {
                    doTastoFuzioneOperation(TastoFunzione.Operazione.getOperazione(quickAction.getActionItem(pos).getOperation()));
                });
            }
            if (pd.isShowing())
                pd.dismiss();
            reloadCassiereFunction();
            loadCategories(iCommunication);
        }
    }

    protected class ProductsLoaderWorker extends AsyncTask<Void, Prodotto, Boolean> {
        private final int collum;
        private final Context mContext;
        private CustomProgressDialog pd;
        private ProductButton productButton;
        private CardViewProduct cardViewProduct;
        private final TreeNode<RaggruppamentoPulsante> raggruppamentoPulsante;
        private View view;
        private File image;
        private LinearLayout.LayoutParams layoutParams;

        public ProductsLoaderWorker(Context context, TreeNode<RaggruppamentoPulsante> raggruppamentoPulsante) {
            this(context, null, raggruppamentoPulsante);
        }

        public ProductsLoaderWorker(Context context, CustomProgressDialog pd, TreeNode<RaggruppamentoPulsante> raggruppamentoPulsante) {
            this.mContext = context;
            this.raggruppamentoPulsante = raggruppamentoPulsante;
            this.pd = pd;
            productButton = null;
            cardViewProduct = null;
            view = null;
            image = null;
            layoutParams = null;
            // Four product columns when getTastiCategorie() is 1, otherwise five.
            collum = pc.getTastiCategorie() != 1 ? 5 : 4;
            // Cleared on each new loader, before any products are shown.
            categoryLoaded = false;
        }

        @Override
        protected void onPreExecute() {
            if (pd == null)
                pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loadingProduct);
            // Only one loader fills the grid at a time. A second one cancels itself here, before
            // it clears the layout or takes the flag.
            if (productsLoading) {
                cancel(true);
                return;
            }
            productsLoading = true;
            try {
                if (!pd.isShowing())
                    pd.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            productsLayout.removeAllViews();
            productsLayout.setColumnCount(collum);
            currentRaggruppamento = raggruppamentoPulsante;
            // Spacer size is the grid width split by the column count minus a 12 px margin, with a
            // height of 1. With a width of 1000 and 5 columns each spacer is 188 px wide.
            layoutParams = new LinearLayout.LayoutParams(productsLayout.getWidth() / collum - 12, 1, 0f);
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            productsLoading = false;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            productsLoading = false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            pd.dismiss();
            productsLoading = false;
            if (!aBoolean) {
                // After the error dialog is dismissed, focus goes back to the barcode field.
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.generic_error, v -> barcodeRequestFocus());
            }
        }

        @Override
        protected void onProgressUpdate(Prodotto... values) {
            // A null product is a grid spacer: an invisible, non-clickable view that takes up one
            // cell.
            if (values == null || values[0] == null) {
                view = new View(mContext);
                view.setLayoutParams(layoutParams);
                view.setVisibility(View.INVISIBLE);
                view.setClickable(false);
                productsLayout.addView(view);
            } else {
                // The image path is the image directory plus the product code plus ".jpg", joined
                // by plain string concatenation.
                image = new File(fileManagerController.getImgDir() + values[0].getCodice() + ".jpg");
                switch (values[0].getPulsanteProdotto().getTipoPersonalizzazione()) {
                    // Cases -1 and 1 fall through on purpose: with an image file present they add
                    // a card and break, without one they continue into case 0/2 and get a plain
                    // button. Any other customisation type adds nothing to the grid.
                    case -1:
                    case 1: {
                        if (image.exists()) {
                            cardViewProduct = new CardViewProduct(mContext, values[0], getDecimali(), image, productsLayout.getWidth(), collum);
                            cardViewProduct.setOnClickListener(productsLinearClickHandler);
                            cardViewProduct.setOnLongClickListener(productsLongLinearClickHandler);
                            productsLayout.addView(cardViewProduct);
                            break;
                        }
                    }
                    case 0:
                    case 2: {
                        productButton = new ProductButton(mContext, values[0], getDecimali(), productsLayout.getWidth(), collum);
                        productButton.setOnClickListener(productsClickHandler);
                        productButton.setOnLongClickListener(productsLongClickHandler);
                        productsLayout.addView(productButton);
                        break;
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                ArrayList<Prodotto> products;

                products = (ArrayList<Prodotto>) MobiPOSApplication.getProductsCache().get(raggruppamentoPulsante.getValue().getId());

                // An empty cached list counts as a miss, so such a group is queried again each
                // time.
                if (products == null || products.isEmpty()) {
                    products = dbHandler.getProductsByCategory(raggruppamentoPulsante.getValue().getId(), getContryID(), raggruppamentoPulsante.getValue().getButtonTemplate(), getIdListino());
                    // Products for group id -11 are never stored in the cache, so they are read
                    // from the database on every load.
                    if (raggruppamentoPulsante.getValue().getId() != -11)
                        MobiPOSApplication.getProductsCache().put(raggruppamentoPulsante.getValue().getId(), products);
                }

                //MODALITA' GRIGLIA
                if (products != null && pc != null) {
                    int count = 0;
                    for (Prodotto p : products) {
                        publishProgress(p);
                        count++;
                        // A product flagged with getRigaVuota() == 1 ends its row: the rest of the
                        // row is filled with null placeholders so the next product starts on a new
                        // row. With collum 5 and the flag on the third product of a row, count is
                        // 3 and two spacers are published.
                        if (p.getPulsanteProdotto().getRigaVuota() == 1) {
                            for (int i = 0; i < collum - count; i++) {
                                publishProgress((Prodotto) null);
                            }
                            count = 0;
                        } else {
                            // count tracks the position within the current grid row and wraps to 0
                            // after collum products. If the flagged product is the last of a full
                            // row, collum - count is 0 and no spacers are added.
                            if (count >= collum) {
                                count = 0;
                            }
                        }
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                MainLogger.getInstance(mContext).writeLog(cassiere, "ERROR - LOAD PRODUCTS - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
                return false;
            }
            return true;
        }
    }

    protected abstract void TrasferisciOrdineInVendita(OrdineDeliverect ordineDeliverect);
    protected abstract void TrasferisciOrdineInVendita(OrdineMenuDigitale ordineMenuDigitale);
    protected abstract void checkAsportoCall(String call, Cliente cliente);
    protected abstract void checkArrotondamentoEAsporto(boolean arrotonda, double diff, boolean haRipartitore);
    protected abstract void checkFidelityCard(CloseOperation closeOperation, boolean checked);
    protected abstract void checkListinoPianificazione(boolean success);
    protected abstract void calculateScontoPercFidelity();

    @Override
    public Context getMContext() {
        return this;
    }

    @Override
    public Cliente getClienteByConto() {
        return null;
    }

    @Override
    public Tavolo getCurrentTavolo() {
        return null;
    }
}
