/*
 * Splits a table's order lines into two lists: the left holds lines not yet in the bill and the
 * right holds lines moved into it. Every move writes the in-conto flag to the database through
 * dbHandler, then updateRows reloads both lists and both totals from the database, so the lists
 * are never edited in place. From the right list the user opens PaymentsDialog for the subtotal
 * (or ContoDialogRomana when the list is empty) or prints a pre-bill through PrintPrecontoWorker.
 * loadView relies on mContext, dbHandler, pc and pv, which instaceDialog sets from the arguments
 * built by instance().
 */
package it.brasabex.mobipos.dialogs.banco;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.guielementlibrary.SwitchView;
import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.adapters.ContoDialogAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.SplitDishesDialog;
import it.brasabex.mobipos.dialogs.custom.CustomDialog;
import it.brasabex.mobipos.dialogs.custom.CustomPopupWindow;
import it.brasabex.mobipos.dialogs.custom.FragmentCustomDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.FilterMovTavolo;
import it.brasabex.mobipos.evalue.OpCashierType;
import it.brasabex.mobipos.interfaces.banco.IBanco;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ItemPrecontoStampa;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloPreconto;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.workers.banco.PrintPrecontoWorker;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

import javax.annotation.Nonnull;

public class ContoDialog extends FragmentCustomDialog {

    public static final String TAG = "dialog_conto";

    private IBanco iBanco;
    private Context mContext;
    private Tavolo tavolo;
    private Sala sala;

    //attributi grafici
    private TextView totalOnLeft;
    private TextView totalOnRight;
    private RecyclerView listviewLeft;
    private RecyclerView listviewRight;
    private ImageButton annulla;
    private ImageButton moveToRight;
    private ImageButton moveToLeft;
    private ImageButton moveAll;
    private ImageButton movebackAll;
    private Button btnScontrino;
    private TextView title;
    private SwitchView swtModMultiSeleziona;
    private Button preconto;

    //variabili dati
    private PaymentsDialog paymentsDialog;

    private ArrayList<MovimentoRisto> venbansRowLeft;
    private ArrayList<MovimentoRisto> venbansRowRight;

    private ArrayList<MovimentoRisto> selectedOnLeft;
    private ArrayList<MovimentoRisto> selectedOnRight;

    private DBHandler dbHandler;

    private PuntoCassa pc;
    private PuntoVendita pv;

    private boolean rewrite;

    private ContoDialogAdapter adapterLeft;
    private ContoDialogAdapter adapterRight;

    /**
     * Packs the collaborators into the arguments Bundle as Serializable values, so IBanco, Tavolo
     * and Sala must all be Serializable types; instaceDialog reads them back under the same three
     * keys.
     */
    public static ContoDialog instance(IBanco iBanco, Tavolo tavolo, Sala sala) {
        Bundle args = new Bundle();
        args.putSerializable("iBanco", iBanco);
        args.putSerializable("tavolo", tavolo);
        args.putSerializable("sala", sala);
        ContoDialog fragment = new ContoDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Restores state from the arguments and resets rewrite to false; when there are no arguments
     * it only calls dismiss, so every dependent field stays null.
     */
    @Override
    protected void instaceDialog() {
        super.instaceDialog();
        if(getArguments() != null) {
            iBanco = (IBanco) getArguments().getSerializable("iBanco");
            tavolo = (Tavolo) getArguments().getSerializable("tavolo");
            sala = (Sala) getArguments().getSerializable("sala");

            // The assignment inside the call also sets mContext, the context used for all later
            // database, preference and dialog work.
            dbHandler = DBHandler.getInstance(mContext = iBanco.getMContext());

            pc = MobiPOSApplication.getPc(mContext);
            pv = MobiPOSApplication.getPv(mContext);

            rewrite = false;
        } else {
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(layoutInflater, container, savedInstanceState, R.layout.dialog_conto);

        // Back presses and outside touches cannot close the dialog; closing goes through the
        // annulla button, which refuses while the right list still has rows.
        setCancelable(false);
        loaded = true;

        annulla = view.findViewById(R.id.annulla);
        listviewLeft = view.findViewById(R.id.listviewLeft);
        listviewRight = view.findViewById(R.id.listviewRight);
        swtModMultiSeleziona = view.findViewById(R.id.swtModMultiSeleziona);
        // When the preference has never been saved the default is true, so multi-select starts
        // enabled.
        swtModMultiSeleziona.setChecked((Boolean) Utils.LoadPreferences("multi_select_conto", mContext, "boolean", true));

        moveToRight = view.findViewById(R.id.moveToRight);
        moveToLeft = view.findViewById(R.id.moveToLeft);
        moveAll = view.findViewById(R.id.moveAll);
        movebackAll = view.findViewById(R.id.movebackAll);

        totalOnLeft = view.findViewById(R.id.totalOnLeft);
        totalOnRight = view.findViewById(R.id.totalOnRight);
        totalOnRight.setText(Utils.decimalFormat(0D));
        totalOnLeft.setText(Utils.decimalFormat(0D));
        btnScontrino = view.findViewById(R.id.btnScontrino);
        preconto = view.findViewById(R.id.btnChiudiConto);
        title = view.findViewById(R.id.title);

        // loadView is posted to the view's queue, so it runs on the UI thread after onCreateView
        // has returned and every view reference above is set.
        view.post(this::loadView);

        return view;
    }

    private void loadView() {
        // A table id of 0 gets the generic closeConto title; any other id formats the room and
        // table descriptions into closeTavoloConto.
        title.setText(
                tavolo.getId() == 0 ? getString(R.string.closeConto) : getString(R.string.closeTavoloConto,
                        sala.getDescrizione(),
                        tavolo.getDescrizione()
                )
        );
        // The pre-bill button starts hidden and is shown only when the sale point's BHF flag is
        // false and the cashier's ChiudiSenzaStampare value is above zero.
        preconto.setVisibility(View.INVISIBLE);
        if (!pv.getFlagBHF() && iBanco.getCassiere().getChiudiSenzaStampare() > 0)
            preconto.setVisibility(View.VISIBLE);

        View.OnClickListener onClickListener = (View v) -> {
            switch (v.getId()) {
                //spostamento dell'oggetto selezionato nella lista di sinistra alla lista di destra
                case R.id.moveToRight:
                    // Only the rows ticked in the left adapter are moved; each is flagged in conto
                    // in the database, then a single updateRows refreshes both sides.
                    selectedOnLeft = adapterLeft.getItemsSelected();
                    if (!selectedOnLeft.isEmpty()) {
                        for(MovimentoRisto m : selectedOnLeft) {
                            dbHandler.updateInContoMovimentoRistoById(m, true);
                        }
                        updateRows();
                    } else {
                        new CustomDialog(mContext, R.string.warning, R.string.ftr1, DialogType.INFO).show();
                    }
                    break;
                //spostamento dell'oggetto selezionato nella lista di destra alla lista di sinistra
                case R.id.moveToLeft:
                    // Moving back also resets the in-conto comment to 0 for each row's id, besides
                    // clearing the in-conto flag.
                    selectedOnRight = adapterRight.getItemsSelected();
                    if (!selectedOnRight.isEmpty()) {
                        for(MovimentoRisto m : selectedOnRight) {
                            dbHandler.updateInContoMovimentoRistoById(m, false);
                            dbHandler.updateCommentoInContoByRif(0, m.getId());
                        }
                        updateRows();
                    } else {
                        new CustomDialog(mContext, R.string.warning, R.string.ftr1, DialogType.INFO).show();
                    }
                    break;
                //spostamento di tutti gli oggetti dalla lista di destra a quella di sinistra
                case R.id.movebackAll:
                    // Acts on every row currently shown on the right, applying the same two
                    // database updates as moveToLeft.
                    if (!venbansRowRight.isEmpty()) {
                        for(MovimentoRisto m : venbansRowRight) {
                            dbHandler.updateInContoMovimentoRistoById(m, false);
                            dbHandler.updateCommentoInContoByRif(0, m.getId());
                        }
                        updateRows();
                    } else {
                        new CustomDialog(mContext, R.string.warning, R.string.noMovimentToMove, DialogType.INFO).show();
                    }
                    break;
                //spostamento di tutti gli oggetti dalla lista di sinistra a quella di destra
                case R.id.moveAll:
                    // Flags every row currently shown on the left as in conto, then reloads once.
                    if (!venbansRowLeft.isEmpty()) {
                        for(MovimentoRisto m : venbansRowLeft) {
                            dbHandler.updateInContoMovimentoRistoById(m,true);
                        }
                        updateRows();
                    } else {
                        new CustomDialog(mContext, R.string.warning, R.string.noMovimentToMove, DialogType.INFO).show();
                    }
                    break;
                //apertura del subtotale, o del conto alla romana se la lista di destra è vuota
                case R.id.btnScontrino:
                    // With an empty right list the button opens the Roman split; dismissing that
                    // dialog also dismisses this one.
                    if(venbansRowRight.isEmpty()){
                        ContoDialogRomana contoDialogRomana = ContoDialogRomana.instance(iBanco, tavolo);
                        contoDialogRomana.setOnDismissListener(dialogInterface -> dismiss());
                        contoDialogRomana.show(getChildFragmentManager());
                    }else {
                        openSubTotal();

                        // The field width is the currency name's length plus one, so a
                        // three-letter name gives "%4s" and the total is right-aligned in four
                        // characters after the name and a space.
                        iBanco.manageDisplay(getString(R.string.totalUpper), DigitUtils.currencyName().toUpperCase() + " " + String.format("%" + (DigitUtils.currencyName() + " ").length() + "s", iBanco.getTotaleBanco()), false);
                    }
                    break;
                //chiusura del dialog
                case R.id.annulla:
                    // Closing is refused while rows remain on the right, so lines moved into the
                    // bill cannot be left behind unpaid.
                    if (!venbansRowRight.isEmpty()) {
                        MessageController.generateMessage(getContext(), DialogType.INFO, R.string.warning, R.string.needCompleteOperation);
                    } else {
                        dismiss();
                    }
                    break;
                //stampa del preconto
                case R.id.btnChiudiConto:
                    if (!venbansRowRight.isEmpty()) {
                        // Only positive quantities count toward qty, while both totals include
                        // every row; for example rows (qty 2, prezzoScontato 4.50, totale 9.00)
                        // and (qty -1, prezzoScontato 4.50, totale -4.50) give qty 2,
                        // totaleScontato 4.50 and totaleVoci 4.50.
                        double qty = 0D, totaleVoci = 0D, totaleScontato = 0D;
                        for (MovimentoRisto row : venbansRowRight) {
                            if (row.getQty() > 0)
                                qty += row.getQty();
                            totaleScontato += (row.getPrezzoScontato() * row.getQty());
                            totaleVoci += row.getTotale();
                        }

                        // The current sale is overwritten with the right list's totals, paga10
                        // takes the full total and tipoPagamento is set to 12 before printing.
                        Venban venban = iBanco.getCurrentVenban();
                        venban.setTotalePezzi(qty);
                        venban.setTotale(totaleVoci);
                        venban.setTotaleScontato(totaleScontato);
                        venban.setPaga10(totaleVoci);
                        venban.setTipoPagamento(12);
                        venban.getVenbanFidelity().setPuntiUsati(0);
                        venban.getVenbanFidelity().setPuntiUsati(0);

                        // Printing and completing the sale happen in launchStampaPreconto, which
                        // also reloads the lists afterwards.
                        launchStampaPreconto(venban);
                    } else {
                        new CustomDialog(mContext, R.string.warning, R.string.ma_str1, DialogType.ERROR).show();
                    }
                    break;
            }
        };

        annulla.setOnClickListener(onClickListener);
        moveToLeft.setOnClickListener(onClickListener);
        moveToRight.setOnClickListener(onClickListener);
        moveAll.setOnClickListener(onClickListener);
        btnScontrino.setOnClickListener(onClickListener);
        preconto.setOnClickListener(onClickListener);
        movebackAll.setOnClickListener(onClickListener);

        // Fresh lists are created before the adapters are built; updateRows later replaces the
        // fields and pushes the new lists through updateItems.
        selectedOnLeft = new ArrayList<>();
        selectedOnRight = new ArrayList<>();

        venbansRowLeft = new ArrayList<>();
        venbansRowRight = new ArrayList<>();

        listviewLeft.setLayoutManager(new LinearLayoutManager(getContext()));
        listviewLeft.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        listviewRight.setLayoutManager(new LinearLayoutManager(getContext()));
        listviewRight.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        View.OnLongClickListener onLongClickListener = v -> {
            // The adapter stores the row position in the clicked view's tag, so the cast assumes
            // every row view carries an Integer tag.
            int position = (int) v.getTag();
            MovimentoRisto item = adapterLeft.getItem(position);
            if (!item.getTipo().equalsIgnoreCase("V"))
                if (!item.getTipo().equalsIgnoreCase("C"))
                    if (!item.getTipo().equalsIgnoreCase("I"))
                        if (item.getQty() > 1 && item.getQty() % 1 == 0) {
                            final SplitDishesDialog splitDishesDialog = new SplitDishesDialog(mContext, item);
                            splitDishesDialog.setOnDismissListener(dialogInterface -> {
                                // Rows are reloaded after the split dialog closes unless it
                                // reports it was closed from its close dialog.
                                if (!splitDishesDialog.isComeFromCloseDialog())
                                    updateRows();
                            });
                            splitDishesDialog.show();
                        }

            // Returning true consumes the long press, so the short-click listener does not also
            // fire on the same row.
            return true;
        };

        View.OnClickListener onRightClickListener = v -> {
            int position = (int) v.getTag();
            // A tap on a right row moves that one row back to the left; modifier rows are ignored,
            // and unlike moveToLeft the comment is not reset.
            if (!venbansRowRight.isEmpty()) {
                MovimentoRisto item = venbansRowRight.get(position);
                if (!item.isModifierType()) {
                    dbHandler.updateInContoMovimentoRistoById(item, false);

                    updateRows();
                }
            }
        };

        View.OnClickListener onLeftClickListener = v -> {
            int position = (int) v.getTag();
            if (!venbansRowLeft.isEmpty()) {
                MovimentoRisto item = venbansRowLeft.get(position);

                if(!item.isModifierType()) {
                    // For a whole quantity above 1 a tap splits off one unit through
                    // divideMovimento instead of moving the row, so qty 3 yields a one-unit move;
                    // other quantities move the whole row into the bill.
                    if (item.getQty() > 1 && item.getQty() % 1 == 0) {
                        divideMovimento(item);
                    } else {
                        dbHandler.updateInContoMovimentoRistoById(item, true);
                    }

                    updateRows();
                }
            }
        };

        // Only the left adapter gets a long-click listener, so splitting dishes is possible only
        // from the left side.
        adapterLeft = new ContoDialogAdapter(mContext, venbansRowLeft, swtModMultiSeleziona.isChecked(), onLeftClickListener, onLongClickListener);
        adapterRight = new ContoDialogAdapter(mContext, venbansRowRight, swtModMultiSeleziona.isChecked(), onRightClickListener, null);

        listviewLeft.setAdapter(adapterLeft);
        listviewRight.setAdapter(adapterRight);

        // The switch choice is saved and pushed to both adapters; the single-arrow buttons are
        // visible only in multi-select because they act on the ticked rows.
        swtModMultiSeleziona.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Utils.SavePreference("multi_select_conto", isChecked, mContext);

            adapterLeft.updateMultiSelect(isChecked);
            adapterRight.updateMultiSelect(isChecked);

            moveToLeft.setVisibility((isChecked) ? View.VISIBLE : View.GONE);
            moveToRight.setVisibility((isChecked) ? View.VISIBLE : View.GONE);
        });

        // Initial arrow visibility matches the saved preference, since the change listener fires
        // only on later toggles.
        moveToLeft.setVisibility((swtModMultiSeleziona.isChecked()) ? View.VISIBLE : View.GONE);
        moveToRight.setVisibility((swtModMultiSeleziona.isChecked()) ? View.VISIBLE : View.GONE);

        updateRows();
    }

    /**
     * automatizzo la fase di aggiornamento delle righe delle due liste
     */
    private void updateRows() {
        // The left list shows raw movements, while the right list is grouped by raggruppaMovimenti
        // using the sale's decimals, so one right row can stand for several movements.
        venbansRowLeft = dbHandler.getMovimentBy(tavolo, FilterMovTavolo.NONINCONTO, false).toValueList();

        venbansRowRight = MobiposController.raggruppaMovimenti(dbHandler.getMovimentBy(tavolo, FilterMovTavolo.INCONTO, false), false, iBanco.getDecimali()).toValueList();

        // Both totals come from separate database queries with the same in-conto filters rather
        // than from summing the lists.
        double totaleTavolo = dbHandler.getTotaleTavolo(tavolo.getId(), sala.getId(), tavolo.getnConto(), FilterMovTavolo.NONINCONTO);
        totalOnLeft.setText(Utils.decimalFormat(totaleTavolo));

        totaleTavolo = dbHandler.getTotaleTavolo(tavolo.getId(), sala.getId(), tavolo.getnConto(), FilterMovTavolo.INCONTO);
        totalOnRight.setText(Utils.decimalFormat(totaleTavolo));

        // The label is reset to payment on each reload and switched to romanConto when the right
        // list is empty, matching the branch taken on click.
        btnScontrino.setText(R.string.pym_title);
        if (venbansRowRight != null) {
            adapterRight.updateItems(venbansRowRight);
            if(venbansRowRight.isEmpty()){
                btnScontrino.setText(R.string.romanConto);
            }
        }

        if (venbansRowLeft != null) {
            adapterLeft.updateItems(venbansRowLeft);
        }
    }

    /**
     * richiama la dialog per l'apertura del subtotale
     */
    private void openSubTotal() {
        // The subtotal opens only when the in-conto total from the database is above zero; zero or
        // negative shows totaleVenditaEqualZero.
        double totaleTavolo = dbHandler.getTotaleTavolo(tavolo.getId(), sala.getId(), tavolo.getnConto(), FilterMovTavolo.INCONTO);
        if (totaleTavolo > 0D) {
            // A new PaymentsDialog is created only when none exists or the static loaded flag is
            // false; repeated taps while one is loading only log and show a waiting toast.
            if (paymentsDialog == null || !PaymentsDialog.isLoaded()) {
                paymentsDialog = PaymentsDialog.instance(iBanco);
                paymentsDialog.setOnDismissListener(dialog -> {
                    // The change popup appears only when the left list is empty, a cash drawer is
                    // configured, change is above zero and no change popup is already showing.
                    if (adapterLeft.isEmpty() &&
                            pc.getDrawerConfiguration() != null &&
                            paymentsDialog.getResto() > 0D &&
                            (iBanco.getCustomPopResto() == null || !iBanco.getCustomPopResto().isShowing()))
                    {
                        iBanco.setCustomPopResto(
                                new CustomPopupWindow(
                                        mContext,
                                        mContext.getResources().getString(R.string.restOut),
                                        mContext.getResources().getString(R.string.removeRest),
                                        10000
                                )
                        );

                        iBanco.getCustomPopResto().showAtLocation(getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                    }
                    // rewrite mirrors the payments dialog's reload flag, and the rows are reloaded
                    // whatever the payment outcome.
                    rewrite = paymentsDialog.isReLoad();
                    updateRows();
                });

                paymentsDialog.show(getChildFragmentManager());

                // The dialog is registered on IBanco so the host can reach the open payments
                // dialog.
                iBanco.setPaymentsDialog(paymentsDialog);
            } else {
                MainLogger.getInstance(mContext).writeLog(iBanco.getCassiere(), "CONTO DIALOG - CLICK SUBTOTALE CARICAMENTO DIALOG IN CORSO");
                Toast.makeText(mContext, R.string.waiting, Toast.LENGTH_LONG).show();
            }
        } else {
            MessageController.generateMessage(mContext, DialogType.INFO, R.string.totaleVenditaEqualZero);
        }
    }

    /**
     * Reports the reload flag from the last dismissed PaymentsDialog; it stays false until one has
     * been dismissed.
     */
    public boolean isRewrite() {
        return rewrite;
    }

    /**
     * separa una unità dal movimento indicato
     * @param row movimento da dividere
     */
    private void divideMovimento(MovimentoRisto row) {
        // Always separates exactly one unit; the row id, the quantity and the final 1 are passed
        // through to the database copy.
        double quantitaDaMuovere = 1D;
        dbHandler.copyMovRistoAndRemoveqta(row.getId(), quantitaDaMuovere, 1);
    }

    @Override
    public void dismiss() {
        // Any exception from the framework dismiss is printed and ignored, and loaded is cleared
        // in every case so the dialog can be opened again.
        try {
            super.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        loaded = false;
    }

    /**
     * gestisce la stampa del preconto
     * @param venban vendita da stampare
     */
    private void launchStampaPreconto(Venban venban) {
        // The pre-bill template and printer address both come from the cash point configuration.
        ModelloPreconto modelloPreconto = ModelloPreconto.getModelloByID(pc.getIdModelloPreconto());
        ModelPrinter printer = new ModelPrinter(modelloPreconto, pc.getIpAddressPreconto());
        // The printed rows are read from the database by the sale id rather than taken from the
        // right list.
        ItemPrecontoStampa preconto = new ItemPrecontoStampa(venban, dbHandler.getVenbanRowsBy(venban.getId()),
                venban.getNumeroTicket(), venban.getNConto(), iBanco.getCassiere(), tavolo, sala, 0);
        new PrintPrecontoWorker(
                mContext, printer, preconto, iBanco.getResponsePreconto((value, errorPrint) -> {
            venban.setRfPrinted(true);

            iBanco.completeVenban(0D, venban, "PR", true, OpCashierType.ALTRO);
            updateRows();
        }),
                true
        ).execute();
    }

    @Override
    public void show(FragmentManager fragmentManager) {
        // Always registers under TAG, so callers can find the dialog by that tag.
        super.show(fragmentManager, TAG);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog window is stretched to fill the screen once it starts; this assumes getDialog
        // and its window are non-null at this point.
        getDialog().getWindow().setLayout(  ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
