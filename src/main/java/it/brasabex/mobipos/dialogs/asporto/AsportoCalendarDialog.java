/*
 * Full-screen takeaway calendar dialog that hosts an ATTabCalendar child fragment and returns the
 * takeaway the user created, or null on close. Arguments travel in a Bundle, are read back in
 * instaceDialog, and feed the calendar built in onCreateView. A background thread started shortly
 * after creation reloads the calendar every two minutes while the dialog is loaded, and dismiss
 * interrupts it. Creating a takeaway first syncs takeaways across cash points and opens the edit
 * form only when no communication error is reported. getSelectedAsporto is meant to be read after
 * dismissal.
 */
package it.brasabex.mobipos.dialogs.asporto;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.SaleController;
import it.brasabex.mobipos.dialogs.LegendaDialog;
import it.brasabex.mobipos.dialogs.anagrafica.risto.NewOrEditAsportoDialog;
import it.brasabex.mobipos.dialogs.custom.FragmentCustomDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.fragments.risto.ATTabCalendar;
import it.brasabex.mobipos.interfaces.IClickCondSaleHandler;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.StatoComunicazioneSale;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.risto.SincronizzaAsportiWorker;

import java.util.HashMap;

public class AsportoCalendarDialog extends FragmentCustomDialog {
    public static final String TAG = "ASPORTO_CALENDAR_DIALOG";
    /**
     * While false, showToolTipAsporto may build and show the hint; set once the hint has been
     * shown, or directly through setShowed.
     */
    private boolean isShowed = false;

    private Cassiere cassiere;
    private Asporto selecteAsporto;

    private Tavolo tavoloCreate;
    private PuntoCassa pc;
    private Thread checkState;
    private SimpleTooltip simpleTooltip;

    private ATTabCalendar calendar;
    private ImageButton rightMove, leftMove, searchButton, resyncAsporto;

    public static AsportoCalendarDialog instance(Cassiere cassiere) {
        return instance(cassiere, null);
    }

    /**
     * tavoloCreate may be null, as the one-argument overload passes; both values must be
     * Serializable for the Bundle.
     */
    public static AsportoCalendarDialog instance(Cassiere cassiere, Tavolo tavoloCreate) {
        Bundle args = new Bundle();
        args.putSerializable("cassiere", cassiere);
        args.putSerializable("tavolo", tavoloCreate);
        AsportoCalendarDialog dialog = new AsportoCalendarDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void instaceDialog() {
        try {
            cassiere = (Cassiere) getArguments().getSerializable("cassiere");
            tavoloCreate = (Tavolo) getArguments().getSerializable("tavolo");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogDrawer);

        // Periodically reloads the calendar while the dialog is loaded
        checkState = new Thread(() -> {
            while (isLoaded()) {
                try {
                    // Sleeps 120000 ms before each reload, so the first reload comes two minutes
                    // after the thread starts.
                    Thread.sleep(1000 * 120);
                    // A null context means the fragment is detached; clearing loaded and breaking
                    // stops the loop for good.
                    if (getContext() != null) {
                        // Reloading is skipped while the calendar reports an error, so its error
                        // state is not overwritten.
                        if (!calendar.haveError()) {
                            ((Activity) getContext()).runOnUiThread(() -> calendar.OnReloadFilter(calendar.getFilter()));
                        }
                    } else {
                        loaded = false;
                        break;
                    }
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                }
            }
        });

        Handler handler = new Handler();
        // Starts the poller after one second, and only if the dialog is still loaded by then.
        handler.postDelayed(() -> {
            if (isLoaded())
                checkState.start();
        }, 1000);

        // onCreateView reads pc to decide whether the print button is shown, which relies on
        // onCreate having run first.
        pc = MobiPOSApplication.getPc(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState, R.layout.dialog_calendar);

        FragmentTransaction ftr = getChildFragmentManager().beginTransaction();
        // A fresh calendar is built on each view creation and attached to the container by the
        // commit below.
        calendar = new ATTabCalendar(cassiere, tavoloCreate);

        ImageButton btClose = root.findViewById(R.id.close);
        searchButton = root.findViewById(R.id.search);
        resyncAsporto = root.findViewById(R.id.resyncAsporto);
        ImageButton legendaButton = root.findViewById(R.id.legenda);
        root.findViewById(R.id.switchDialog).setVisibility(View.GONE);

        leftMove = root.findViewById(R.id.leftMove);
        rightMove = root.findViewById(R.id.rightMove);

        FloatingActionButton printBonus = root.findViewById(R.id.stampaAsporto);
        FloatingActionButton addButton = root.findViewById(R.id.addButton);
        TextView txtTitle = root.findViewById(R.id.txtTitle);

        legendaButton.setVisibility(View.VISIBLE);
        txtTitle.setText(R.string.takeAwayCalendar);

        root.findViewById(R.id.aggiornaButton).setVisibility(View.GONE);

        View.OnClickListener listener = v -> {
            switch (v.getId()) {
                case R.id.addButton:
                    // Takeaways are synced with the cash points first; the new-takeaway form opens
                    // only when concactStatusComSale finds nothing to report, otherwise the
                    // calendar displays the sale errors.
                    SincronizzaAsportiWorker sincronizza = new SincronizzaAsportiWorker(getContext(), new IClickCondSaleHandler() {
                        @Override
                        public void completeOperation(HashMap<PuntoCassa, StatoComunicazioneSale> object) {
                            if (SaleController.concactStatusComSale(getContext(), object).isEmpty()) {
                                NewOrEditAsportoDialog dialog = NewOrEditAsportoDialog.instance(cassiere, tavoloCreate);
                                dialog.setOnDismissListener(d -> {
                                    // Only a saved takeaway closes this dialog; a cancelled form
                                    // leaves the calendar open.
                                    if (dialog.isUpdate())
                                        selectedTavoloAndDismiss(dialog.getAsporto());
                                });
                                dialog.show(getChildFragmentManager());
                            } else {
                                calendar.checkErrorSale(object, true);
                            }
                        }

                        @Override
                        public void errorOperation(String message) {
                            MessageController.generateMessage(getContext(), DialogType.ERROR, getString(R.string.warning), message);
                        }
                    });
                    sincronizza.execute();
                    break;
                case R.id.close:
                    // Closing yields a null selection, so callers can tell a cancel from a created
                    // takeaway.
                    selectedTavoloAndDismiss(null);
                    break;
                case R.id.search:
                    SearchAsportoDialog filter = new SearchAsportoDialog(getContext(), calendar.getFilter());
                    // Reloads with whatever filter the search dialog holds when it closes.
                    filter.setOnDismissListener(d -> calendar.OnReloadFilter(filter.getItemFilter()));
                    filter.show();
                    break;
                case R.id.resyncAsporto:
                    calendar.OnReloadFilter(calendar.getFilter());
                    break;
                case R.id.legenda:
                    LegendaDialog legenda = new LegendaDialog(getContext(), LegendaDialog.TipoLegenda.ASPORTO);
                    legenda.show();
                    break;
                case R.id.leftMove:
                    calendar.OnLeft();
                    break;
                case R.id.rightMove:
                    calendar.OnRight();
                    break;
                case R.id.stampaAsporto:
                    StampaAsportoRiderDialog as = new StampaAsportoRiderDialog(getContext(), cassiere);
                    as.show();
                    break;
            }
        };


        btClose.setOnClickListener(listener);
        searchButton.setOnClickListener(listener);
        resyncAsporto.setOnClickListener(listener);
        legendaButton.setOnClickListener(listener);
        addButton.setOnClickListener(listener);
        printBonus.setOnClickListener(listener);

        // The print button is hidden when the pre-bill model of this cash point is not configured.
        if (!pc.getModelloPreconto().isConfigured()) {
            printBonus.hide();
        }

        ftr.add(R.id.fragmentContainerView, calendar).commit();

        leftMove.setOnClickListener(listener);
        rightMove.setOnClickListener(listener);
        return root;
    }

    public void setShowed(boolean showed) {
        isShowed = showed;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setWindowAnimations(R.style.Animations_PopUpMenu_Reflect);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * true hides date navigation and search; the resync button stays visible in both modes.
     */
    public void setFasceOrarie(boolean fasce) {
        leftMove.setVisibility(fasce ? View.GONE : View.VISIBLE);
        rightMove.setVisibility(fasce ? View.GONE : View.VISIBLE);
        searchButton.setVisibility(fasce ? View.GONE : View.VISIBLE);
        resyncAsporto.setVisibility(View.VISIBLE);
    }

    /**
     * The selection is stored before dismissing, so dismiss listeners can already read it through
     * getSelectedAsporto.
     */
    public void selectedTavoloAndDismiss(Asporto asporto) {
        selecteAsporto = asporto;
        dismiss();
    }

    public Asporto getSelectedAsporto() {
        return selecteAsporto;
    }

    @Override
    public void show(FragmentManager manager) {
        show(manager, TAG);
    }

    @Override
    public void dismiss() {
        try {
            if (checkState != null)
                checkState.interrupt();
        } catch (Exception e) {
        }

        // Closes any hint still on screen so it does not stay anchored to a view of a closed
        // dialog.
        if (simpleTooltip != null)
            simpleTooltip.dismiss();

        super.dismiss();
    }

    /**
     * Delegates to the calendar, which exists only after onCreateView has run.
     */
    public boolean isCreateAsporto() {
        return calendar.isCreaAsporto();
    }

    public void showToolTipAsporto(View view) {
        try {
            // A new hint is built only if none is visible, the dialog is loaded and no hint has
            // been shown yet, so it appears at most once per isShowed reset.
            if ((simpleTooltip == null || !simpleTooltip.isShowing()) && isLoaded() && !isShowed) {
                simpleTooltip = new SimpleTooltip.Builder(getContext())
                        .anchorView(view)
                        .text(R.string.clickCreateAsporto)
                        .arrowColor(getResources().getColor(R.color.selectedRow, getContext().getTheme()))
                        .backgroundColor(getResources().getColor(R.color.selectedRow, getContext().getTheme()))
                        .textColor(getResources().getColor(R.color.colorPrimary, getContext().getTheme()))
                        .gravity(Gravity.BOTTOM)
                        .animated(true)
                        .dismissOnOutsideTouch(true)
                        .transparentOverlay(true)
                        .build();

                simpleTooltip.show();
                isShowed = true;
            }

            // The 5000 ms auto-close is scheduled on every call, even when no new hint was built
            // here.
            final Handler handler = new Handler();
            handler.postDelayed(() -> {
                if (simpleTooltip != null && simpleTooltip.isShowing() && isLoaded())
                    simpleTooltip.dismiss();
            }, 5000);
        } catch (Exception e) {
            // Failures while building or showing the hint are only printed and do not reach the
            // caller.
            e.printStackTrace();
        }
    }
}
