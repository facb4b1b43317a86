/*
 * Full-screen dialog fragment that hosts an ORTabCalendar of orders in a child fragment and wires
 * the close, refresh, date search, left, right and switch buttons to it. The cashier and the
 * hasOrder flag are kept across re-creation through the saved state. When an order is chosen,
 * emettiScontrinoAndDismiss stores it together with the receipt flag and then dismisses, so the
 * dismiss listener can read the selected order and isEmettiScontrinoFiscale. The switch button
 * closes this dialog and opens OrdiniDialog in its place, handing over the listener. dialogOrdine
 * links to that dialog, so getIDialog returns whichever dialog is current.
 */
package it.brasabex.mobipos.dialogs.estore;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.GestioneSaleActivity;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.activities.TavoloActivity;
import it.brasabex.mobipos.dialogs.MaterialDatePickerDialog;
import it.brasabex.mobipos.fragments.estore.ORTabCalendar;
import it.brasabex.mobipos.interfaces.dialog.IDialog;
import it.brasabex.mobipos.interfaces.dialog.IDialogOrdini;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.estore.AbstractOrdine;
import it.brasabex.mobipos.models.estore.deliverect.OrdineDeliverect;
import it.brasabex.mobipos.models.estore.mobipos.OrdineEstore;
import it.brasabex.mobipos.models.filters.ordini.FilterItemOrdiniCalendar;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OrdiniCalendarDialog extends DialogFragment implements IDialogOrdini, IDialog {

    /**
     * Fragment tag that display passes to show, so the fragment manager can find this dialog.
     */
    public static final String TAG = "ORDINI_CALENDAR_DIALOG";
    private ORTabCalendar calendar;
    private OrdineEstore selectedOrdineEstore;
    private OrdineDeliverect selectedOrdineDeliverect;
    /**
     * True only after emettiScontrinoAndDismiss; the close button sets it to false, so a listener
     * can tell a receipt request from a plain close.
     */
    private boolean emettiScontrinoFiscale;
    private Cassiere cassiere;
    /**
     * Not part of the saved state, so after re-creation it is null until setDismissListner is
     * called.
     */
    private DialogInterface.OnDismissListener dismissListener;
    private boolean hasOrder;
    /**
     * Points to this dialog after onCreateView and to the OrdiniDialog opened by the switch
     * button; getIDialog follows it.
     */
    public IDialogOrdini dialogOrdine;

    public void setCassiere(Cassiere cassiere) {
        this.cassiere = cassiere;
    }

    /** Used by the fragment manager to rebuild the dialog; onCreate then reads what it saved. */
    public OrdiniCalendarDialog(){
    }

    public OrdiniCalendarDialog(Cassiere cassiere, DialogInterface.OnDismissListener dismissListener, boolean hasOrdine){
        this.cassiere = cassiere;
        this.dismissListener = dismissListener;
        this.hasOrder = hasOrdine;
    }

    /**
     * Shows the dialog at once under TAG and returns it, so the caller can keep the reference.
     */
    public static OrdiniCalendarDialog display(FragmentManager fragmentManager, Cassiere cassiere, DialogInterface.OnDismissListener dismissListener, boolean hasOrdine){
        OrdiniCalendarDialog ordiniDialog = new OrdiniCalendarDialog(cassiere, dismissListener, hasOrdine);
        ordiniDialog.show(fragmentManager,TAG);
        return ordiniDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate so that it applies before the dialog window is built.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogDrawer);
        // Restoring here, before onCreateView runs, lets the new calendar be built with the saved
        // cashier and flag.
        if (savedInstanceState != null) {
            cassiere = (Cassiere) savedInstanceState.getSerializable("cassiere");
            hasOrder = savedInstanceState.getBoolean("hasOrder");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("cassiere", cassiere);
        outState.putBoolean("hasOrder", hasOrder);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_calendar, container, false);

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // Activation and cash point data come from the application and are passed to the calendar
        // together with the cashier.
        ActivationObject ao = MobiPOSApplication.getAo(getContext());
        PuntoCassa pc = MobiPOSApplication.getPc(getContext());
        calendar = new ORTabCalendar(cassiere,ao,pc,hasOrder);

        ImageButton btClose = view.findViewById(R.id.close);
        ImageButton btCerca = view.findViewById(R.id.search);
        ImageButton btSwitchDialog = view.findViewById(R.id.switchDialog);
        ImageButton btLeft = view.findViewById(R.id.leftMove);
        ImageButton btRight = view.findViewById(R.id.rightMove);

        // The add button and the print button from the shared layout are hidden here and get no
        // listener.
        view.findViewById(R.id.addButton).setVisibility(View.GONE);

        FloatingActionButton btAggiorna = view.findViewById(R.id.aggiornaButton);
        FloatingActionButton stampaAsporto = view.findViewById(R.id.stampaAsporto);
        stampaAsporto.hide();

        // A single listener serves every button and dispatches on the view id; an id with no
        // matching case does nothing.
        View.OnClickListener clickListener = v -> {
            switch (v.getId()) {
                case R.id.close:
                    // Closing by hand clears the receipt flag so that a dismiss listener does not
                    // issue a receipt.
                    emettiScontrinoFiscale = false;
                    dismiss();
                    break;
                case R.id.aggiornaButton:
                    // Reloads using the calendar's current filter, which keeps the period already
                    // shown.
                    calendar.OnReloadFilter(calendar.getFilter());
                    break;
                case R.id.search:
                    // The current filter's delivery dates are parsed to preselect the picker
                    // range. If parsing throws, any date not yet parsed stays null and the picker
                    // opens without it.
                    SimpleDateFormat sdf = DateController.getInternationalPatternData();
                    Date DataDa = null;
                    Date DataA = null;
                    try {
                        DataDa = sdf.parse(calendar.getFilter().getDaDataConsegna());
                        DataA = sdf.parse(calendar.getFilter().getaDataConsegna());
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                    MaterialDatePickerDialog dp = new MaterialDatePickerDialog(getContext(),
                            getResources().getString(R.string.selectPeriod),
                            getChildFragmentManager(),
                            7,
                            DataDa,
                            DataA);
                    // ref holds the start and end as epoch milliseconds; both are formatted back
                    // with the same pattern into a new filter that replaces the calendar's filter.
                    dp.setOnPositiveButtonClickListener(ref -> {
                        Date dataDa = new Date(ref.first);
                        Date dataA = new Date(ref.second);

                        FilterItemOrdiniCalendar filterAsporto = new FilterItemOrdiniCalendar(sdf.format(dataDa), sdf.format(dataA));
                        calendar.OnReloadFilter(filterAsporto);
                    });
                    dp.show();
                    break;
                case R.id.switchDialog:
                    // The returned OrdiniDialog becomes the target that getIDialog follows.
                    dialogOrdine = changeMainDialog();
                    break;
                case R.id.leftMove:
                    calendar.OnLeft();
                    break;
                case R.id.rightMove:
                    calendar.OnRight();
                    break;
            }
        };
        btClose.setOnClickListener(clickListener);
        btAggiorna.setOnClickListener(clickListener);
        btCerca.setOnClickListener(clickListener);
        // The calendar lives in the child fragment manager, and the commit runs asynchronously.
        // Replacing drops the calendar that the fragment manager rebuilt with a re-created dialog.
        fragmentTransaction.replace(R.id.fragmentContainerView,calendar).commit();
        btSwitchDialog.setOnClickListener(clickListener);
        btLeft.setOnClickListener(clickListener);
        btRight.setOnClickListener(clickListener);

        // Marks this dialog as the current one for getIDialog.
        dialogOrdine = this;
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Context context = getContext();
        // If the context is neither activity but wraps one, it is unwrapped one level to find it;
        // deeper wrapping is not followed.
        if (!(context instanceof TavoloActivity || context instanceof GestioneSaleActivity) && context instanceof ContextWrapper)
            context = ((ContextWrapper) context).getBaseContext();
        // Registers this dialog in the activity's saveDialog field on every start.
        if (context instanceof TavoloActivity) ((TavoloActivity)context).saveDialog = this;
        else if (context instanceof GestioneSaleActivity) ((GestioneSaleActivity)context).saveDialog = this;
        if (dialog != null)
        {
            // The window settings are applied here because the dialog window exists by this point:
            // popup animations, full screen, a hidden keyboard and a transparent background so
            // that only the layout shows.
            dialog.getWindow().setWindowAnimations(R.style.Animations_PopUpMenu_Reflect);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
    }

    @Override
    public void cancel() {

    }

    public void emettiScontrinoAndDismiss(AbstractOrdine ordineToEmetti) {
        // Exactly one of the two selected orders is non-null afterwards; any order that is not a
        // Deliverect order is cast to OrdineEstore, so the argument must be one of these two
        // types.
        if(ordineToEmetti instanceof OrdineDeliverect){
            selectedOrdineDeliverect = (OrdineDeliverect) ordineToEmetti;
            selectedOrdineEstore = null;
        } else {
            selectedOrdineEstore = (OrdineEstore) ordineToEmetti;
            selectedOrdineDeliverect = null;
        }
        // The flag is set before dismiss so that the dismiss listener already sees it.
        emettiScontrinoFiscale = true;
        dismiss();
    }

    @Override
    public OrdineDeliverect getSelectedOrdineDeliverect() {
        return selectedOrdineDeliverect;
    }

    @Override
    public OrdineEstore getSelectedOrdineEstore() {
        return selectedOrdineEstore;
    }

    @Override
    public boolean isEmettiScontrinoFiscale() {
        return emettiScontrinoFiscale;
    }

    @Override
    public void setDismissListner(DialogInterface.OnDismissListener dismissListner) {
        this.dismissListener = dismissListner;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The caller's listener runs before the fragment's own dismiss handling.
        if (dismissListener != null) dismissListener.onDismiss(dialog);
        super.onDismiss(dialog);
    }

    @Override
    public IDialogOrdini changeMainDialog() {
        // The listener is detached before dismiss so that closing this dialog does not fire it. It
        // is then given to the new dialog, which fires it when that dialog closes.
        DialogInterface.OnDismissListener tmp = dismissListener;
        dismissListener = null;
        dismiss();
        Utils.SavePreference("dialog_ordini", 0, getContext());
        // Requires the context to be an AppCompatActivity. The new dialog is told an order exists
        // when this dialog was opened with one.
        OrdiniDialog ordiniDialog = OrdiniDialog.display(((AppCompatActivity) getContext()).getSupportFragmentManager(),
                cassiere, null,
                hasOrder);
        ordiniDialog.setDismissListner(tmp);
        return ordiniDialog;
    }

    @Override
    public IDialogOrdini getIDialog() {
        // Follows the chain of switched dialogs: each dialog either is current or delegates to the
        // dialog it opened.
        if (dialogOrdine == this) {
            return this;
        }
        return dialogOrdine.getIDialog();
    }

    @Override
    public boolean isShowing() {
        // Reports false once removal has started, even if the window is still visible.
        return getDialog() != null && getDialog().isShowing() && !isRemoving();
    }

    @Override
    public View getRootView() {
        try {
            // Prefers the root of the focused view and falls back to the decor view; any
            // exception, for example when there is no dialog yet, yields null.
            return (getDialog().getCurrentFocus() != null ? getDialog().getCurrentFocus() : getDialog().getWindow().getDecorView()).getRootView();
        } catch (Exception ex)
        {
            return null;
        }
    }
}
