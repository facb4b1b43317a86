/*
 * A full-screen dialog where the cashier builds a cash report: counted pieces per cash
 * denomination plus totals per payment form. Amounts are typed into the shared totalOnFly field
 * and then assigned by tapping a denomination tile or a payment form view. calcolaTotale then
 * rebuilds the cash total and the grand total shown in pt1. On confirm, the dialog sums today's
 * cash movements and, when the point-of-sale query returns rows, adds amounts entered in
 * MovimentiCassaAltriPVDialog. sendData then packs the form totals as JSON and runs
 * SendDistintaCassaWorker. The views are built asynchronously by loadView, and sub-form views are
 * cached per primary form.
 */
package it.brasabex.mobipos.dialogs.distinta;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.evalue.Denominazione;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.gui.distinta.FormePagamentoView;
import it.brasabex.mobipos.gui.distinta.TagliView;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.MovimentiCassa;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.TagliContanti;
import it.brasabex.mobipos.models.filters.FiltroPuntoCassa;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoOne;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoTwo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.distinta.SendDistintaCassaWorker;
import it.brasabex.utilslibrary.DateController;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import static it.brasabex.utilslibrary.Utils.decimalFormat;
import static it.brasabex.utilslibrary.Utils.zeroIfNullOrEmpty;
import static it.brasabex.utilslibrary.Utils.zeroIfNullOrEmptyToInt;

public class DistintaCassaDialog extends BasicDialog {

    /**
     * Point of sale of this device, taken from the application; its id and IP address filter the
     * point-of-sale query on confirm.
     */
    private final PuntoCassa pc;
    //ALTRI ELEMENTI SCHERMATA
    private Button confirm, p_cancel, p_clear;
    private GridLayout gridTagliContanti;
    /**
     * llClSubPagamenti shows only the secondary forms of the currently opened primary form; it is
     * cleared and refilled on each open.
     */
    private LinearLayout llClPagamenti, llClSubPagamenti;
    /**
     * pt1 shows the grand total and is also read by the confirm check; totalOnFly is the entry
     * buffer that every tile and payment button consumes and then resets.
     */
    private TextView pt1, myeuro, totalOnFly;
    private FormePagamentoView btnContanti, btnCarte, btnAssegni, btnCredito;
    /**
     * One view per cash denomination, filled on the UI thread in the order of
     * Denominazione.values() as loadView posts them.
     */
    private final ArrayList<TagliView> tagliView;
    private final Cassiere cassiere;
    /**
     * Primary payment forms loaded from the database; the four fixed buttons are kept separately
     * and are not in this list.
     */
    private final ArrayList<FormePagamentoView> editFormePagamento;
    /**
     * Sub-form views keyed by primary form id, not by position; a key is stored only after its
     * primary has been opened once.
     */
    private final android.util.SparseArray<ArrayList<FormePagamentoView>> editSottoFormePagamento;
    private final DBHandler dbHandler;
    /**
     * Passed unchanged to SendDistintaCassaWorker.
     */
    private final String Type;
    /**
     * Accumulated across the movement loop and the point-of-sale dismiss listener, so they are
     * reset to zero at the start of each confirm.
     */
    private double totalePrelievi, totaleVersamenti, totaleFondoCassa;
    /**
     * The primary form whose sub-forms are shown; posted UI work compares against it to drop views
     * of a form that is no longer open.
     */
    private FormaPagamentoOne fpAperta;


    /**
     * Only stores dependencies and empty collections; views are bound and built later, in onCreate
     * and loadView.
     */
    public DistintaCassaDialog(Context context, Cassiere cassiere, String Type) {
        super(context);
        this.cassiere = cassiere;
        this.Type = Type;
        dbHandler = DBHandler.getInstance(context);
        this.pc = MobiPOSApplication.getPc(context);
        tagliView = new ArrayList<>();
        editFormePagamento = new ArrayList<>();
        editSottoFormePagamento = new android.util.SparseArray<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fields read below are only assigned in bindView, so the super call must have bound
        // them before they are used.
        super.onCreate(savedInstanceState, R.layout.dialog_distinta_cassa);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        myeuro.setText(DigitUtils.currencyName().toUpperCase());
        pt1.setText(decimalFormat(0));
        totalOnFly.setText(decimalFormat(0));

        View.OnClickListener GenericListener = view -> {
            if (view.getId() == R.id.confirm) {
                try {
                    //CHECK SE SONO STATI INSERITI ALCUNI VALORI NEI TAGLI CONTANTI
                    //CHECK SE I VALORI SONO STATI INSERITI PER LE SOTTOFORME DI FORME PAGAMENTO O PER LE FORME PAGAMENTO

                    boolean val = editFormePagamento.stream().anyMatch(c -> c.getTotale() > 0);

                    if (!val && editSottoFormePagamento.size() > 0) {
                        for (int i = 0; i < editSottoFormePagamento.size(); i++) {
                            if (editSottoFormePagamento.get(i) != null) {
                                if (editSottoFormePagamento.get(i).stream().anyMatch(c -> c.getTotale() > 0)) {
                                    val = true;
                                    break;
                                }
                            }
                        }
                    }

                    // Confirm is refused when the grand total still shows a formatted zero, or
                    // when all four fixed buttons are zero and no primary form was found with a
                    // positive total.
                    if (pt1.getText().toString().trim().equalsIgnoreCase(decimalFormat(0))
                            || (btnContanti.getTotale() == 0 && btnCarte.getTotale() == 0 &&
                            btnAssegni.getTotale() == 0 && btnCredito.getTotale() == 0 && !val)) {
                        MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.errorInsertLastOnePaymentType);
                        return;
                    }

                    // Without this reset a second confirm on the same dialog would add today's
                    // movements on top of the previous sums.
                    totalePrelievi = 0;
                    totaleVersamenti = 0;
                    totaleFondoCassa = 0;
                    //PUNTO CASSA CORRENE DATA OCDIERNA
                    JSONArray ids = new JSONArray();
                    // Today's date is passed as both range bounds, so only today's movements are
                    // summed.
                    ArrayList<MovimentiCassa> arrayFlussiCassaFromDate = dbHandler.getMovimentiCassaByDate(DateController.internTodayDate(), DateController.internTodayDate(), 0, true, true);
                    if (arrayFlussiCassaFromDate != null) {
                        for (MovimentiCassa flussoCassa : arrayFlussiCassaFromDate) {
                            switch (flussoCassa.getTipo()) {
                                case "PRL":
                                    // Withdrawals are added as absolute values, so a stored -50
                                    // counts as 50; deposits and float are summed with their sign.
                                    totalePrelievi += Math.abs(flussoCassa.getValore());
                                    break;
                                case "VRS":
                                    totaleVersamenti += flussoCassa.getValore();
                                    break;
                                case "FND":
                                    totaleFondoCassa += flussoCassa.getValore();
                                    break;
                            }
                            // Every movement id is collected, including types that match no case,
                            // and is sent with the report.
                            ids.put(new JSONObject().put("id", flussoCassa.getId()));
                        }
                    }

                    // A null result is treated as an error; an empty list sends directly with
                    // altriPV false, otherwise sending waits for the point-of-sale dialog.
                    ArrayList<PuntoCassa> puntiCassa = dbHandler.getPuntiCassa(new FiltroPuntoCassa(0, pc.getId(), pc.getIpAddress()));
                    if (puntiCassa == null) {
                        MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.generic_error);
                        return;
                    }

                    if (puntiCassa.isEmpty()) {
                        try {
                            sendData(totalePrelievi, totaleVersamenti, totaleFondoCassa, false, ids);
                        } catch (Exception e) {
                            MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.generic_error);
                        }

                    } else {
                        MovimentiCassaAltriPVDialog dialog = new MovimentiCassaAltriPVDialog(getMContext(), puntiCassa);

                        // Sending happens on every dismissal of that dialog, with its typed values
                        // added to the totals already gathered from today's movements.
                        dialog.setOnDismissListener(dialogInterface -> {
                            for (TextView price : dialog.getFondoCassa())
                                totaleFondoCassa += zeroIfNullOrEmpty(price.getText().toString().trim());

                            for (TextView price : dialog.getPrelievi())
                                totalePrelievi += Math.abs(zeroIfNullOrEmpty(price.getText().toString().trim()));

                            for (TextView price : dialog.getVersamenti())
                                totaleVersamenti += zeroIfNullOrEmpty(price.getText().toString().trim());

                            try {
                                sendData(totalePrelievi, totaleVersamenti, totaleFondoCassa, true, ids);
                            } catch (Exception e) {
                                MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.generic_error);
                            }
                        });

                        dialog.show();
                    }

                } catch (Exception e) {
                    // Any exception in the confirm path is shown to the user with its message, so
                    // the dialog stays open.
                    e.printStackTrace();
                    MessageController.generateMessage(
                            getMContext(),
                            DialogType.ERROR,
                            getString(R.string.warning),
                            getString(R.string.errorExceptionMsg, e.getMessage())
                    );
                }
            } else if (view.getId() == R.id.p_cancel) {
                // Cancel only resets the entry buffer; assigned totals are kept.
                totalOnFly.setText(decimalFormat(0));
            } else if (view.getId() == R.id.p_clear) {
                // Clearing asks for confirmation first, because it wipes every denomination and
                // payment total.
                ConfirmDialog confirmDialog = new ConfirmDialog(getMContext(), R.string.warning, R.string.secureDeleteteValoriDisinta);

                // btnContanti is not reset directly: calcolaTotale rewrites it from the
                // denomination totals, which are zeroed just below.
                confirmDialog.setPositiveButton(R.string.confirm, view1 -> {
                    btnCarte.setTotale(0);
                    btnAssegni.setTotale(0);
                    btnCredito.setTotale(0);
                    totalOnFly.setText("");

                    for (int i = 0; i < editSottoFormePagamento.size(); i++) {
                        // SparseArray is walked with keyAt because its keys are primary form ids,
                        // not positions.
                        if (editSottoFormePagamento.get(editSottoFormePagamento.keyAt(i)) != null)
                            editSottoFormePagamento.get(editSottoFormePagamento.keyAt(i)).forEach(c -> c.setTotale(0));
                    }

                    editFormePagamento.forEach(c -> c.setTotale(0));
                    tagliView.forEach(c -> c.updatePezzi(0));

                    calcolaTotale();
                });

                confirmDialog.setNegativeButton(R.string.cancel, null);

                confirmDialog.show();
            }
        };
        // For the fixed card, cheque and credit buttons, the entry replaces the button total
        // rather than adding to it; a blank or zero entry shows a hint instead.
        View.OnClickListener genericHandlerFormePagamnetoPrimarie = view -> {
            if (!totalOnFly.getText().toString().trim().isEmpty() && !totalOnFly.getText().toString().trim().equalsIgnoreCase(decimalFormat(0))) {
                ((FormePagamentoView) view).setTotale(zeroIfNullOrEmpty(totalOnFly.getText().toString()));
                calcolaTotale();
                totalOnFly.setText(decimalFormat(0));
            } else {
                MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.op_5);
            }
        };
        p_clear.setOnClickListener(GenericListener);
        p_cancel.setOnClickListener(GenericListener);
        confirm.setOnClickListener(GenericListener);

        // btnContanti gets no handler here; its total is only written by calcolaTotale from the
        // denomination tiles.
        btnAssegni.setHandler(genericHandlerFormePagamnetoPrimarie);
        btnCarte.setHandler(genericHandlerFormePagamnetoPrimarie);
        btnCredito.setHandler(genericHandlerFormePagamnetoPrimarie);
        btnAssegni.setHandler(genericHandlerFormePagamnetoPrimarie);

        // Runs after the listeners exist, because the tiles and form views built there reference
        // them.
        loadView();
    }

    /**
     * Builds the denomination grid and the payment form row; both clear their container first and
     * then fill it through posted work.
     */
    private void loadView() {
        //TAGLI CONTANTI
        gridTagliContanti.removeAllViews();
        View.OnClickListener listener = view -> {
            // Tiles take whole piece counts only: an entry containing the decimal separator is
            // rejected, and "3" sets the tile to 3 pieces, replacing the previous count.
            if (!totalOnFly.getText().toString().trim().isEmpty() && !totalOnFly.getText().toString().trim().equalsIgnoreCase(decimalFormat(0)) && !totalOnFly.getText().toString().trim().contains(DigitUtils.getDecimalSeparator())) {
                ((TagliView) view).updatePezzi(zeroIfNullOrEmptyToInt(totalOnFly.getText().toString()));
                calcolaTotale();
                totalOnFly.setText(decimalFormat(0));
            } else {
                MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.errorInserValPezzi);
            }
        };
        // Posting waits for layout so the grid width is known; an 800-pixel grid with 4 columns
        // gives tiles (800 / 4) - 16 = 184 pixels wide.
        gridTagliContanti.post(() -> {
            int width = (gridTagliContanti.getWidth() / gridTagliContanti.getColumnCount()) - 16;
            Handler handler = new Handler(getMContext().getMainLooper());
            // The tiles are created on a worker thread, and adding them to tagliView and the grid
            // is posted back to the main looper.
            new Thread(() -> {
                for (Denominazione denominazione : Denominazione.values()) {
                    TagliView tagli = new TagliView(getMContext(), new TagliContanti(denominazione, 0), width);
                    tagli.setHandler(listener);
                    handler.post(() -> {
                        tagliView.add(tagli);
                        gridTagliContanti.addView(tagli);
                    });
                }
            }).start();
        });

        //FORME PAGAMENTO ON THE FLY
        llClPagamenti.removeAllViews();

        // The fixed buttons go first: cash always, and card, cheque and credit only when the
        // cashier has that permission; the database primary forms are appended after them.
        llClPagamenti.post(() -> {
            Handler handler = new Handler(getMContext().getMainLooper());
            ArrayList<FormaPagamentoOne> formePagamento = dbHandler.getFormePagamentoPrimarie();

            llClPagamenti.addView(btnContanti);

            if (cassiere.getCarte())
                llClPagamenti.addView(btnCarte);

            if (cassiere.getAssegni())
                llClPagamenti.addView(btnAssegni);

            if (cassiere.getCredito())
                llClPagamenti.addView(btnCredito);

            new Thread(() -> {
                if (formePagamento != null) {
                    for (FormaPagamentoOne formaPagamento : formePagamento) {
                        FormePagamentoView toRet = new FormePagamentoView<>(getMContext(), formaPagamento);
                        toRet.setHandler(fpClickHandler);
                        // Each database primary form gets fpClickHandler, and it is registered in
                        // editFormePagamento so it counts in totals and in the report.
                        editFormePagamento.add(toRet);
                        handler.post(() -> llClPagamenti.addView(toRet));
                    }
                }
            }).start();
        });
    }

    /**
     * Besides binding layout views, this creates the four fixed payment buttons in code; loadView
     * adds them to llClPagamenti.
     */
    @Override
    protected void bindView() {
        gridTagliContanti = findViewById(R.id.gridTagliContanti);
        pt1 = findViewById(R.id.p_t1);
        myeuro = findViewById(R.id.myeuro);
        llClPagamenti = findViewById(R.id.ll_cl_pagamenti);
        llClSubPagamenti = findViewById(R.id.ll_cl_subpagamenti);
        confirm = findViewById(R.id.confirm);
        p_cancel = findViewById(R.id.p_cancel);
        p_clear = findViewById(R.id.p_clear);
        totalOnFly = findViewById(R.id.totaleOnFly);

        btnContanti = new FormePagamentoView<>(getMContext(), new FormaPagamentoOne(getString(R.string.contanti), 0, 0, 0));
        btnCarte = new FormePagamentoView<>(getMContext(), new FormaPagamentoOne(getString(R.string.carte), 0, 0, 1));
        btnAssegni = new FormePagamentoView<>(getMContext(), new FormaPagamentoOne(getString(R.string.assegni), 0, 0, 2));
        btnCredito = new FormePagamentoView<>(getMContext(), new FormaPagamentoOne(getString(R.string.credito), 0, 0, 3));
    }

    /*
        ON CLICK HANDLE
     */

    private final View.OnClickListener fpTwoClickHandler = view -> {
        // Sub-form click: the entry replaces this sub-form's total, then its parent primary is
        // recomputed before the grand total. With sub-forms at 20 and 30, the primary shows 50.
        FormePagamentoView fpView = ((FormePagamentoView) view);
        FormaPagamentoTwo fpTwo = (FormaPagamentoTwo) fpView.getFormaPagamento();
        if (!totalOnFly.getText().toString().trim().isEmpty() && !totalOnFly.getText().toString().trim().equalsIgnoreCase(decimalFormat(0))) {
            fpView.setTotale(zeroIfNullOrEmpty(totalOnFly.getText().toString()));
            calcolaValoreFormaPagamentoPrimaria(fpTwo.getIdFormaPagamentoPrimaria());
            calcolaTotale();
            totalOnFly.setText(decimalFormat(0));
        } else {
            MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.op_5);
        }
    };

    //Listener forme di pagamento primarie
    private final View.OnClickListener fpClickHandler = (view) -> {
        // A primary form with secondary forms opens them instead of taking the entry; a primary
        // form without them takes the entry directly, like the fixed buttons.
        FormePagamentoView fpView = ((FormePagamentoView) view);
        FormaPagamentoOne fpOne = (FormaPagamentoOne) fpView.getFormaPagamento();
        if (fpOne.getFormePagamentoSecondarie() != null && !fpOne.getFormePagamentoSecondarie().isEmpty()) {
            // Only the tapped primary is marked open; every other database primary is marked
            // closed.
            for (FormePagamentoView sfp : DistintaCassaDialog.this.editFormePagamento)
                sfp.updateOpen(false);

            fpView.updateOpen(true);

            llClSubPagamenti.removeAllViews();
            fpAperta = fpOne;
            Handler handler = new Handler(getMContext().getMainLooper());
            // Cached sub-views are reused so totals entered on an earlier open survive switching
            // between primary forms.
            ArrayList<FormePagamentoView> cached = DistintaCassaDialog.this.editSottoFormePagamento.get(fpOne.getId());

            new Thread(() -> {
                if (cached != null && !cached.isEmpty()) {
                    for (FormePagamentoView formePagamentoView : cached)
                        handler.post(() -> {
                            // The fpAperta check drops views when another primary was opened
                            // before this post ran; the parent check avoids re-adding an attached
                            // view, which Android's addView rejects.
                            if (fpAperta == fpOne && formePagamentoView.getParent() == null)
                                llClSubPagamenti.addView(formePagamentoView);
                        });
                } else {
                    ArrayList<FormePagamentoView> viewsTemp = new ArrayList<>();
                    for (FormaPagamentoTwo sub : fpOne.getFormePagamentoSecondarie()) {
                        FormePagamentoView newSubView = new FormePagamentoView<>(getMContext(), sub);
                        newSubView.setHandler(fpTwoClickHandler);

                        viewsTemp.add(newSubView);
                    }
                    // The list is stored on the UI thread after all sub-views are created, unless
                    // one is already stored, so it is reused on later opens.
                    handler.post(() -> {
                        ArrayList<FormePagamentoView> stored = DistintaCassaDialog.this.editSottoFormePagamento.get(fpOne.getId());
                        if (stored == null || stored.isEmpty()) {
                            DistintaCassaDialog.this.editSottoFormePagamento.put(fpOne.getId(), viewsTemp);
                            stored = viewsTemp;
                        }
                        // The views are shown only if this form is still the open one when the
                        // post runs; they stay stored either way.
                        if (fpAperta == fpOne)
                            for (FormePagamentoView subView : stored)
                                if (subView.getParent() == null)
                                    llClSubPagamenti.addView(subView);
                    });
                }
            }).start();
        } else {
            // The entry replaces the primary form total; a blank or zero entry shows a hint
            // instead.
            if (!totalOnFly.getText().toString().trim().isEmpty() && !totalOnFly.getText().toString().trim().equalsIgnoreCase(decimalFormat(0))) {
                fpView.setTotale(zeroIfNullOrEmpty(totalOnFly.getText().toString()));
                calcolaTotale();
                totalOnFly.setText(decimalFormat(0));
            } else {
                MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.op_5);
            }
        }
    };

    //Calcola il valore di forma pagamento primaria a partire da tutte le componenti figlie
    private void calcolaValoreFormaPagamentoPrimaria(int idFormaPagamentoPrimaria) {
        // Sums the stored sub-form totals of the given primary, or 0 if none are stored, and
        // writes the sum to every primary view with that id.
        double val = editSottoFormePagamento.get(idFormaPagamentoPrimaria) != null ? editSottoFormePagamento.get(idFormaPagamentoPrimaria).stream().mapToDouble(FormePagamentoView::getTotale).sum() : 0;
        editFormePagamento.stream().filter(formaPagamentoViewOne -> formaPagamentoViewOne.getFormaPagamento().getId() == idFormaPagamentoPrimaria).forEach(pv -> pv.setTotale(val));
    }


    /**
     * The four fixed totals and the denomination views are passed to the worker separately; the
     * JSON holds only the other forms.
     */
    private void sendData(double totalePrelievi, double totaleVersamenti, double totaleFondoCassa, boolean altriPV, JSONArray ids) throws Exception {
        JSONArray textViews = new JSONArray();

        if (editFormePagamento != null) {
            for (FormePagamentoView pt : editFormePagamento) {
                FormaPagamentoOne fpv = (FormaPagamentoOne) pt.getFormaPagamento();

                // A primary form with secondary forms is skipped, because its total is derived
                // from its sub-forms, which are sent one by one below.
                if (fpv.getFormePagamentoSecondarie() == null || fpv.getFormePagamentoSecondarie().isEmpty()) {
                    if (pt.getTotale() > 0) {
                        JSONObject object = new JSONObject();
                        object.put("descrizione", fpv.getDescrizione());
                        object.put("valore", pt.getTotale());
                        // For a primary form without sub-forms, its own description also fills the
                        // primary-form field.
                        object.put("formaPagamentoPrimaria", fpv.getDescrizione());
                        textViews.put(object);
                    }
                }
            }
        }

        if (editSottoFormePagamento != null) {
            for (int i = 0; i < editSottoFormePagamento.size(); i++) {
                int key = editSottoFormePagamento.keyAt(i);
                // Only sub-forms of primaries opened at least once are stored, so only those can
                // appear here, and only with a positive total.
                if (editSottoFormePagamento.get(key) != null)
                    for (FormePagamentoView pt : editSottoFormePagamento.get(key)) {
                        FormaPagamentoTwo fptView = (FormaPagamentoTwo) pt.getFormaPagamento();

                        if (pt.getTotale() > 0) {
                            JSONObject object = new JSONObject();
                            object.put("descrizione", fptView.getDescrizione());
                            object.put("valore", pt.getTotale());
                            object.put("formaPagamentoPrimaria", fptView.getFormaPagamentoPrimaria());
                            textViews.put(object);
                        }
                    }
            }
        }

        // The worker gets the movement totals, the altriPV flag and the collected ids. Status 0
        // shows a success message whose button dismisses this dialog; any other status shows the
        // message as an error and keeps the dialog open.
        new SendDistintaCassaWorker(getMContext(), cassiere, Type, tagliView,
                btnContanti.getTotale(),
                btnCarte.getTotale(),
                btnAssegni.getTotale(),
                btnCredito.getTotale(),
                totalePrelievi,
                totaleVersamenti,
                totaleFondoCassa,
                textViews,
                altriPV,
                ids,
                (status, message) -> {
                    if (status == 0) {
                        MessageController.generateMessage(
                                getMContext(),
                                DialogType.SUCCESS,
                                message,
                                view -> dismiss()
                        );
                    } else {
                        MessageController.generateMessage(
                                getMContext(),
                                DialogType.ERROR,
                                getString(R.string.warning),
                                message
                        );
                    }
                }).execute();
    }

    /**
     * The cash total is the sum of denomination tile totals and is written into btnContanti. The
     * grand total adds card, credit, cheque and every database primary form. Sub-forms count only
     * through their parent primary. Tiles worth 100, cards 50 and one primary at 30 show 180.
     */
    private void calcolaTotale() {
        try {

            double totTagli = tagliView.stream().mapToDouble(TagliView::getTotale).sum();
            btnContanti.setTotale(totTagli);

            double total = totTagli + btnCarte.getTotale() + btnCredito.getTotale() + btnAssegni.getTotale() + editFormePagamento.stream().mapToDouble(FormePagamentoView::getTotale).sum();
            pt1.setText(decimalFormat(total));
        } catch (Exception e) {
            // A failure is logged with its stack trace and reported to the user; pt1 keeps its
            // previous value.
            MainLogger.getInstance(getMContext()).writeLog("ERROR - TOTAL ON FLY -  " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.errorCalcolaTotale);
        }
    }

}
