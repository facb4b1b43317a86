package it.brasabex.mobipos.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.gridlayout.widget.GridLayout;

import com.google.android.material.navigation.NavigationView;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.ComunicazioniDialog;
import it.brasabex.mobipos.dialogs.OperatorePasswordDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.OpCashierType;
import it.brasabex.mobipos.gui.CategoryButton;
import it.brasabex.mobipos.gui.HistoryCategory;
import it.brasabex.mobipos.interfaces.IButtonCategory;
import it.brasabex.mobipos.interfaces.ICommunication;
import it.brasabex.mobipos.interfaces.banco.IBanco;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.Comunicazione;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.RaggruppamentoPulsante;
import it.brasabex.mobipos.models.cards.ProfiloFidelity;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.cards.fidelity.FidelitySaleObject;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.mobipos.workers.banco.CategoriesLoaderWorkerHorizontal;
import it.brasabex.mobipos.workers.banco.CategoriesLoaderWorkerVertical;
import it.brasabex.mobipos.workers.cards.fidelities.CheckFidelityScoresWorker;
import it.brasabex.utilslibrary.Utils;
import java.util.LinkedList;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BancoAbstractActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        IBanco,
        View.OnClickListener {

    // Database
    protected DBHandler dbHandler;

    // Dati punto cassa
    protected PuntoCassa pc;
    protected PuntoVendita pv;
    protected ActivationObject ao;

    protected Cassiere cassiere;

    // Last Layout
    protected TreeNode<RaggruppamentoPulsante> currentRaggruppamento = null;

    // GUI
    protected ScrollView topOne;
    protected GridLayout productsLayout;
    protected LinearLayout verticalCategoryLayout;
    protected LinearLayout categoryHistory;

    // Dialogs
    protected OperatorePasswordDialog operatorePasswordDialog;

    // Fidelity
    protected FidelitySaleObject currentFidelitySaleObject;

    // Listeners
    private final View.OnClickListener categoryClickHandler = v -> updateLastCategory(((IButtonCategory) v).getRaggruppamento());

    // Flags
    protected boolean cassaSpenta = false;

    // Components
    protected ImageView statusCassa;

    @Override
    public void insertOrderKyosk(JSONObject json) throws JSONException {
        JSONObject obj = json.getJSONObject("order");
        // This default description is used whenever no profile applies: no "fidelityCard" key, an
        // empty card string, an unknown card or a missing profile.
        String type = getString(R.string.discountFidelity);

        MainLogger.getInstance(getApplicationContext()).writeLog("LETTURA KIOSK : " + json);

        // Recupero fidelity
        if (obj.has("fidelityCard")) {
            // An empty card string skips the lookup and completes the order with the default
            // description.
            if (!obj.getString("fidelityCard").isEmpty()) {
                Fidelity fd = dbHandler.getFidelityFromFidelityCard(obj.getString("fidelityCard"), false);
                if (fd != null) {
                    ProfiloFidelity pa = dbHandler.getFidelityProfileById(fd.getIdProfilo(), getIdListino());

                    // This is read before the profile check, so whenever a card is found
                    // "puntiUsati" must be present or the JSONException propagates. It is captured
                    // here so the asynchronous callback uses the value from the order.
                    int puntiUsatiPrimaChiamata = obj.getInt("puntiUsati");

                    if (pa != null) {
                        // APPLICARE LA STESSA LOGICA PER I PUNTI GUADAGNATI DEL PROFILO PER I KIOSK
                        if (pa.isRaccoltaPunti()) {
                            CheckFidelityScoresWorker checkFidelityScoresWorker = new CheckFidelityScoresWorker(this, fd, ao, (result, message) -> {
                                // LOG DI VISIFICA fidelità
                                MainLogger.getInstance(this).writeLog(cassiere, "RECUPERATA FIDELITY CARD DA ORDINE KIOSK " + fd.getId() + " - " + fd.getNumCard()
                                        + " PUNTI PRESI " + fd.getPuntiPresi() + " PUNTI USATI " + fd.getPuntiUsati() + " PUNTI DISPONIBILI " + fd.getPuntiDisponibli());

                                if (result == 0) {
                                    try {
                                        FidelitySaleObject fso = new FidelitySaleObject(
                                                fd,
                                                pa
                                        );

                                        // This is assigned before the points are set. It is the
                                        // same object as fso, so the later setters are visible
                                        // through currentFidelitySaleObject.
                                        currentFidelitySaleObject = fso;

                                        fso.setPuntiGuadagnati(obj.getInt("puntiVirtualiPresi"));
                                        fso.setPuntiUsati(puntiUsatiPrimaChiamata);

                                        completeOrderKiosk(json, currentFidelitySaleObject.getProfiloFidelity().getDescrizione());
                                    } catch (JSONException e) {
                                        // A JSONException inside the callback is only printed and
                                        // not rethrown. completeOrderKiosk is then not reached,
                                        // while currentFidelitySaleObject is already assigned.
                                        e.printStackTrace();
                                    }
                                } else {
                                    // MESSAGGIO DI ERRORE CHE BLOCCA L'OPERAZIONE
                                    MessageController.generateMessage(this, DialogType.ERROR, message, v -> barcodeRequestFocus());
                                }
                            }, pa);

                            checkFidelityScoresWorker.execute();

                            return;
                        } else {
                            FidelitySaleObject fso = new FidelitySaleObject(
                                    fd,
                                    pa
                            );

                            currentFidelitySaleObject = fso;
                            type = currentFidelitySaleObject.getProfiloFidelity().getDescrizione();

                            // LOG DI VISIFICA fidelità
                            MainLogger.getInstance(this).writeLog(cassiere, "RECUPERATA FIDELITY CARD DA ORDINE KIOSK " + fd.getId() + " - " + fd.getNumCard()
                                    + " PUNTI PRESI " + fd.getPuntiPresi() + " PUNTI USATI " + fd.getPuntiUsati() + " PUNTI DISPONIBILI " + fd.getPuntiDisponibli());

                            fso.setPuntiGuadagnati(obj.getInt("puntiVirtualiPresi"));
                            fso.setPuntiUsati(puntiUsatiPrimaChiamata);
                        }
                    }
                }
            }
        }
        completeOrderKiosk(json, type);
    }

    /**
     * Returns true only when the store's policy logs the cashier out after this operation type.
     * Callers must not continue as that cashier in that case.
     */
    protected boolean logOutOperatoreByOperation(OpCashierType operationsCashier) {
        if (pv.logoutCashierByOp(operationsCashier)) {
            MainLogger.getInstance(this).writeLog("Logout Cassiere : " + cassiere.getId() + " - " + cassiere.getNominativo() + " - dopo operazione : " + operationsCashier.getOp());
            dbHandler.setLoggedOutCassiere(cassiere.getId());

            // apro operatore dialog password
            if (operatorePasswordDialog == null || !operatorePasswordDialog.isShowing()) {
                operatorePasswordDialog = new OperatorePasswordDialog(this, false);
                operatorePasswordDialog.show();
            }

            operatorePasswordDialog.setOnDismissListener(dialogInterface -> {
                if (operatorePasswordDialog.getCassiere() != null) {
                    // IN QUESTO CASO CONTROLLO SE CI SONO DELEL COMUNICAZIONI PER IL TIZIO CHE PROVA A
                    // LOGGARE
                    LinkedList<Comunicazione> comunicazioni = dbHandler.getComunicazioniByIdCassiere(operatorePasswordDialog.getCassiere().getId());
                    if (comunicazioni != null && !comunicazioni.isEmpty()) {
                        ComunicazioniDialog comunicazioniDialog = new ComunicazioniDialog(this, comunicazioni, operatorePasswordDialog.getCassiere(), true);
                        // The cashier is marked logged in only after the communications have been
                        // dismissed.
                        comunicazioniDialog.setOnDismissListener(dialogInterface1 -> {
                            dbHandler.setLoggedInCassiere(operatorePasswordDialog.getCassiere().getId());
                            // With operator management enabled, switching goes through
                            // changeOperatorRequest. Otherwise the field is replaced directly and
                            // the cashier-dependent UI is refreshed.
                            if(pv.getGestioneOperatori()) changeOperatorRequest(operatorePasswordDialog.getCassiere());
                            else{
                                cassiere = operatorePasswordDialog.getCassiere();
                                reloadCassiereFunction();
                                setBottomStatusbar();
                            }
                        });
                        comunicazioniDialog.show();
                    } else {
                        dbHandler.setLoggedInCassiere(operatorePasswordDialog.getCassiere().getId());
                        if(pv.getGestioneOperatori()) changeOperatorRequest(operatorePasswordDialog.getCassiere());
                        else{
                            cassiere = operatorePasswordDialog.getCassiere();
                            reloadCassiereFunction();
                            setBottomStatusbar();
                        }
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless the database reports this cashier as logged in.
     */
    protected void doLogoutOperator(Cassiere cassiere) {
        final int id = cassiere.getId();

        if (dbHandler.getLoggedInCassiere(cassiere.getId())) {
            ConfirmDialog confirm = new ConfirmDialog(BancoAbstractActivity.this);
            confirm.setTitle(getResources().getString(R.string.bil10));
            confirm.setSubtitle(getResources().getString(R.string.sureLogoutCashier, cassiere.getNominativo()));
            confirm.setPositiveButton(R.string.logout, v -> {
                MainLogger.getInstance(BancoAbstractActivity.this).writeLog("Logout Cassiere : " + cassiere.getId() + " - " + cassiere.getNominativo());
                dbHandler.setLoggedOutCassiere(id);

                // After logout, control passes to another logged-in cashier if there is one. Only
                // when none remains is the password dialog opened.
                Cassiere cas = dbHandler.getFirstLoggedInCassiere();
                if (cas != null) {
                    changeOperatorRequest(cas);
                } else {
                    // apro operatore dialog password
                    if (operatorePasswordDialog != null && operatorePasswordDialog.isShowing()) {
                        // If a password dialog is already showing, it keeps its own dismiss
                        // listener and nothing more is done.
                        return;
                    }

                    operatorePasswordDialog = new OperatorePasswordDialog(BancoAbstractActivity.this, false);
                    operatorePasswordDialog.setOnDismissListener(dialogInterface -> {
                        if (operatorePasswordDialog.getCassiere() != null) {
                            // IN QUESTO CASO CONTROLLO SE CI SONO DELEL COMUNICAZIONI PER IL TIZIO CHE PROVA A
                            // LOGGARE
                            LinkedList<Comunicazione> comunicazioni = dbHandler.getComunicazioniByIdCassiere(operatorePasswordDialog.getCassiere().getId());
                            if (comunicazioni != null && !comunicazioni.isEmpty()) {
                                ComunicazioniDialog comunicazioniDialog = new ComunicazioniDialog(BancoAbstractActivity.this, comunicazioni, operatorePasswordDialog.getCassiere(), true);
                                comunicazioniDialog.setOnDismissListener(dialogInterface1 -> {
                                    dbHandler.setLoggedInCassiere(operatorePasswordDialog.getCassiere().getId());
                                    // Unlike logOutOperatoreByOperation, this path always uses
                                    // changeOperatorRequest, whatever getGestioneOperatori
                                    // returns.
                                    changeOperatorRequest(operatorePasswordDialog.getCassiere());
                                });
                                comunicazioniDialog.show();
                            } else {
                                dbHandler.setLoggedInCassiere(operatorePasswordDialog.getCassiere().getId());
                                changeOperatorRequest(operatorePasswordDialog.getCassiere());
                            }
                        }
                    });

                    operatorePasswordDialog.show();
                }
            });
            confirm.setNegativeButton(R.string.cancel, null);
            confirm.show();
        }
    }

    /**
     * A null node is ignored and leaves the current view unchanged.
     */
    protected void updateLastCategory(TreeNode<RaggruppamentoPulsante> raggr) {
        if (raggr != null) {
            currentRaggruppamento = raggr;
            // The tag on topOne holds the node currently displayed.
            topOne.setTag(raggr);

            RaggruppamentoPulsante first = (RaggruppamentoPulsante) raggr.getFirstParent().getValue();

            // The vertical category bar is only highlighted when getTastiCategorie is 1.
            // loadCategories fills verticalCategoryLayout for any value other than 0.
            if (pc.getTastiCategorie() == 1) {
                for (int i = 0; i < verticalCategoryLayout.getChildCount(); i++) {
                    if (verticalCategoryLayout.getChildAt(i) instanceof IButtonCategory) {
                        if (((IButtonCategory) verticalCategoryLayout.getChildAt(i)).setActiveCat(first)) {
                            verticalCategoryLayout.scrollTo(
                                    verticalCategoryLayout.getChildAt(i).getScrollX(),
                                    verticalCategoryLayout.getChildAt(i).getScrollY()
                            );
                        }
                    }
                }
            }

            categoryHistory.removeAllViews();

            // The history bar stays empty when the selected node is the one returned by
            // getFirstParent.
            if (first.getId() != raggr.getValue().getId()) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        Utils.dpToPx(50.0F)
                );

                // Each arrow is 10% of one column's width, using integer division. For example, a
                // width of 1000 with 5 columns gives 200 per column and a 20 px arrow.
                LinearLayout.LayoutParams imageVParams = new LinearLayout.LayoutParams(
                        ((productsLayout.getWidth() / productsLayout.getColumnCount()) * 10) / 100,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );

                HistoryCategory t;
                View image = null;

                // Every ancestor is followed by an arrow. The trailing one is removed below, so
                // arrows appear only between entries.
                for (TreeNode<RaggruppamentoPulsante> r : raggr.listOfParent()) {
                    image = new ImageView(getMContext());
                    image.setLayoutParams(imageVParams);
                    ((ImageView) image).setImageDrawable(getResources().getDrawable(R.drawable.ic_right_arrow));

                    t = new HistoryCategory(BancoAbstractActivity.this, r, params);
                    t.setOnClickListener(categoryClickHandler);

                    categoryHistory.addView(t);
                    categoryHistory.addView(image);
                }

                // image stays null when listOfParent is empty, so nothing is removed.
                if (image != null) {
                    categoryHistory.removeView(image);
                }
            }

            // Highlights the history entry that matches the selected node and scrolls to it.
            for (int i = 0; i < categoryHistory.getChildCount(); i++) {
                if (categoryHistory.getChildAt(i) instanceof IButtonCategory) {
                    if (((IButtonCategory) categoryHistory.getChildAt(i)).setActiveCat(raggr.getValue())) {
                        categoryHistory.scrollTo(
                                categoryHistory.getChildAt(i).getScrollX(),
                                categoryHistory.getChildAt(i).getScrollY()
                        );
                    }
                }
            }

            // A leaf node loads its products and stops. A node with children shows its children as
            // category buttons instead.
            if (!raggr.hasChildren()) {
                new ProductsLoaderWorker(this, currentRaggruppamento).execute();
                return;
            }

            productsLayout.removeAllViews();
            CategoryButton b;

            for (TreeNode<RaggruppamentoPulsante> tnr : raggr.getChildren()) {
                b = new CategoryButton(
                        BancoAbstractActivity.this,
                        tnr,
                        productsLayout.getWidth() - 6,
                        productsLayout.getColumnCount());

                b.setOnClickListener(categoryClickHandler);
                productsLayout.addView(b);
            }
        }
    }

    protected void loadCategories(ICommunication callback) {
        // A null callback is replaced by the default one, which calls back in with a non-null
        // callback, so this does not loop.
        if (callback == null) {
            loadCategories();
            return;
        }

        productsLayout.removeAllViews();
        // The grid is cleared and reset to 5 columns before either worker fills it.
        productsLayout.setColumnCount(5);

        // 0 puts category buttons into productsLayout. Any other value puts them into
        // verticalCategoryLayout.
        if (pc.getTastiCategorie() == 0) {
            new CategoriesLoaderWorkerHorizontal(
                    BancoAbstractActivity.this,
                    getIdListino(),
                    callback,
                    productsLayout,
                    categoryClickHandler
            ).execute();
        } else {
            new CategoriesLoaderWorkerVertical(
                    BancoAbstractActivity.this,
                    getIdListino(),
                    callback,
                    verticalCategoryLayout,
                    categoryClickHandler
            ).execute();
        }
    }

    protected void loadCategories() {
        loadCategories(new ICommunication() {
            @Override
            public void SuccessCommunication() {
                barcodeRequestFocus();
            }

            @Override
            public void ErrorCommunication(int err) {
                showErrorDialogAndBarcodeFocus();
            }
        });
    }

    protected void checkStatusCassa() {
        // The status icon is shown only while cassaSpenta is true.
        statusCassa.setVisibility(cassaSpenta ? View.VISIBLE : View.GONE);
    }
}
