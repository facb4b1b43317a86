/*
 * Shows the e-store orders in a full-screen dialog fragment whose ViewPager always holds the
 * e-store tab and adds the Deliverect tab only when the point of sale enables it. The toolbar
 * buttons act on the page currently shown, through IOrdiniFilterUpdate: refresh re-applies its
 * filter, search edits it in a filter dialog, switch replaces this dialog with the calendar
 * dialog, and close dismisses. The two emettiScontrino methods record the chosen order and set the
 * receipt flag before dismissing, so the dismiss listener can read them through the getters. The
 * dialogOrdine field links to whichever dialog is currently active, and getIDialog follows that
 * link.
 */
package it.brasabex.mobipos.dialogs.estore;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.GestioneSaleActivity;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.activities.TavoloActivity;
import it.brasabex.mobipos.adapters.ViewPagerAdapter;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.fragments.estore.ORTabDeliverect;
import it.brasabex.mobipos.fragments.estore.ORTabEstore;
import it.brasabex.mobipos.interfaces.dialog.IDialog;
import it.brasabex.mobipos.interfaces.dialog.IDialogOrdini;
import it.brasabex.mobipos.interfaces.ordini.IOrdiniFilterUpdate;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.estore.deliverect.OrdineDeliverect;
import it.brasabex.mobipos.models.estore.mobipos.OrdineEstore;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

public class OrdiniDialog extends DialogFragment implements IDialogOrdini, IDialog {
    public static final String TAG = "ORDINI_ESTORE_DIALOG";
    /**
     * Passed to both tabs and to the calendar dialog; the display methods call it
     * hasOnlyScontrini.
     */
    private boolean hasOrder;
    private ViewPagerAdapter adapter;
    private Cassiere cassiere;
    private OrdineDeliverect selectedOrdineDeliverect;
    private OrdineEstore selecteOrdineEstore;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * True only after one of the emettiScontrino methods has run; close sets it back to false, so
     * the dismiss listener can tell a receipt request from a plain close.
     */
    private boolean emettiScontrinoFiscale;
    private ViewPager viewPager;
    private TabLayout tab;
    /**
     * Points to this dialog once onCreateView has run, and to the calendar dialog after a switch;
     * getIDialog walks this link to reach the dialog now in use.
     */
    public IDialogOrdini dialogOrdine;
    /**
     * Its ordinal selects the first page shown, and it changes as the pages scroll, so the filter
     * dialog always gets the type of the visible tab.
     */
    private TipoOrdineCloud tipoOrdine;

    /** Used by the fragment manager to rebuild the dialog; onCreate then reads what it saved. */
    public OrdiniDialog() {
    }

    public OrdiniDialog(Cassiere cassiere, TipoOrdineCloud tipoOrdine, DialogInterface.OnDismissListener dismissListener, boolean hasOrder) {
        this.cassiere = cassiere;
        this.tipoOrdine = tipoOrdine;
        this.dismissListener = dismissListener;
        this.hasOrder = hasOrder;
    }

    /**
     * Opens the dialog on the e-store type by default.
     */
    public static OrdiniDialog display(FragmentManager fragmentManager, Cassiere cassiere, DialogInterface.OnDismissListener dismissListener, boolean hasOnlyScontrini) {
        return display(fragmentManager, cassiere, TipoOrdineCloud.DELIVERY_MOBIPOS, dismissListener, hasOnlyScontrini);
    }

    public void setCassiere(Cassiere cassiere) {
        this.cassiere = cassiere;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The tabs are built again in onCreateView, so the saved ones are not restored: they take
        // the cashier and the order flag from this dialog.
        super.onCreate(null);
        // setStyle has to run before the Dialog is created, which is why it sits in onCreate.
        setStyle(STYLE_NO_FRAME, R.style.DialogDrawer);
        // After recreation the default constructor has left these fields empty, so they are read
        // back from the bundle. The dismiss listener is not in the bundle and stays null until
        // setDismissListner is called.
        if (savedInstanceState != null) {
            cassiere = (Cassiere) savedInstanceState.getSerializable("cassiere");
            tipoOrdine = (TipoOrdineCloud) savedInstanceState.getSerializable("tipoOrdine");
            hasOrder = savedInstanceState.getBoolean("hasOrder");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("cassiere", cassiere);
        outState.putSerializable("tipoOrdine", tipoOrdine);
        outState.putBoolean("hasOrder", hasOrder);
    }

    public static OrdiniDialog display(FragmentManager fragmentManager, Cassiere cassiere, TipoOrdineCloud tipoOrdine, DialogInterface.OnDismissListener dismissListener, boolean hasOnlyScontrini) {
        OrdiniDialog exampleDialog = new OrdiniDialog(cassiere, tipoOrdine, dismissListener, hasOnlyScontrini);
        exampleDialog.show(fragmentManager, OrdiniDialog.TAG);
        return exampleDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_ordini, container, false);
        viewPager = view.findViewById(R.id.pager);
        tab = view.findViewById(R.id.tabs);

        // The child fragment manager makes the tab fragments belong to this dialog rather than to
        // the activity.
        adapter = new ViewPagerAdapter(getChildFragmentManager());

        ActivationObject ao = MobiPOSApplication.getAo(getContext());
        PuntoCassa pc = MobiPOSApplication.getPc(getContext());
        PuntoVendita pv = MobiPOSApplication.getPv(getContext());

        ORTabEstore tabEstore = new ORTabEstore(cassiere, ao, pc, hasOrder);
        ORTabDeliverect tabDeliverect = new ORTabDeliverect(cassiere, pc, hasOrder);

        this.adapter.addFragment(tabEstore, getResources().getString(R.string.app_name));
        if (pv.isDeliverect())
            this.adapter.addFragment(tabDeliverect, getResources().getString(R.string.otherPlatform));

        viewPager.setAdapter(adapter);
        // A limit of 10 is above the at most two pages here, so both tabs stay alive with their
        // filters while the user swipes.
        viewPager.setOffscreenPageLimit(10);
        tab.setupWithViewPager(viewPager);

        FloatingActionButton aggiornaButton = view.findViewById(R.id.aggiornaButton);

        // The ordinal is used directly as the page index, and page 0 is the e-store tab. With a
        // single tab the tab bar is hidden and page 0 is shown whatever tipoOrdine holds.
        if (adapter.getCount() > 1) {
            tab.setScrollPosition(tipoOrdine.ordinal(), 0f, true);
            viewPager.setCurrentItem(tipoOrdine.ordinal());
        } else {
            tab.setVisibility(View.GONE);
        }

        ImageButton close = view.findViewById(R.id.close);
        ImageButton search = view.findViewById(R.id.search);
        ImageButton switchDialog = view.findViewById(R.id.switchDialog);

        View.OnClickListener listener = v -> {
            // Evaluated on every click, close included, so every page in the adapter has to
            // implement IOrdiniFilterUpdate or the cast throws.
            IOrdiniFilterUpdate updateFragment = ((IOrdiniFilterUpdate) adapter.getItem(viewPager.getCurrentItem()));
            switch (v.getId()) {
                case R.id.aggiornaButton:
                    updateFragment.updateFilter(updateFragment.getFilter());
                    break;
                case R.id.close:
                    emettiScontrinoFiscale = false;
                    dismiss();
                    break;
                case R.id.switchDialog:
                    // After the switch, dialogOrdine refers to the calendar dialog, so getIDialog
                    // on this instance returns that dialog.
                    dialogOrdine = changeMainDialog();
                    break;
                case R.id.search:
                    // The filter dialog starts from the current tab's filter. On dismiss, the
                    // edited filter is applied to the tab captured when search was pressed, even
                    // if the page has changed since.
                    final OrdineFilterDialog filter = new OrdineFilterDialog(getActivity(), updateFragment.getFilter(), tipoOrdine);
                    filter.setOnDismissListener(dialog -> updateFragment.updateFilter(filter.getFilterItem()));
                    filter.show();
                    break;
            }
        };

        close.setOnClickListener(listener);
        search.setOnClickListener(listener);
        aggiornaButton.setOnClickListener(listener);
        switchDialog.setOnClickListener(listener);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled fires repeatedly during a swipe with the leftmost visible page as
                // position. When swiping from the e-store tab (0) to Deliverect (1), the type
                // stays DELIVERY_MOBIPOS until the pager settles on position 1.
                if (adapter.getItem(position) instanceof IOrdiniFilterUpdate)
                    ((IOrdiniFilterUpdate) adapter.getItem(position)).setSelectedTab();

                if (((adapter.getItem(position) instanceof ORTabEstore)))
                    tipoOrdine = TipoOrdineCloud.DELIVERY_MOBIPOS;
                else
                    tipoOrdine = TipoOrdineCloud.DELIVERECT;
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Marks this dialog as the end of the getIDialog chain.
        dialogOrdine = this;
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Unwraps one ContextWrapper level, unless the context is already the hosting activity, so
        // the hosting activity can keep a reference to this dialog in saveDialog.
        Context c = getContext();
        // An activity context is used as it is. Any other wrapper is unwrapped once, so the dialog
        // is registered only when the activity sits directly under that one wrapper.
        if (c instanceof ContextWrapper && !(c instanceof TavoloActivity) && !(c instanceof GestioneSaleActivity))
            c = ((ContextWrapper) c).getBaseContext();
        if (c instanceof TavoloActivity)
            ((TavoloActivity) c).saveDialog = this;
        else if (c instanceof GestioneSaleActivity)
            ((GestioneSaleActivity) c).saveDialog = this;

        Dialog dialog = getDialog();
        // getDialog is null when the fragment is not shown as a dialog, and then the window
        // settings are skipped.
        if (dialog != null) {
            dialog.getWindow().setWindowAnimations(R.style.Animations_PopUpMenu_Reflect);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * The e-store selection is cleared, so at most one of the two getters returns an order.
     */
    public void emettiScontrinoDeliverectAndDismiss(OrdineDeliverect od) {
        this.selectedOrdineDeliverect = od;
        this.selecteOrdineEstore = null;
        this.emettiScontrinoFiscale = true;
        dismiss();
    }

    public void emettiScontrinoEstoreAndDismiss(OrdineEstore ord) {
        // The log needs a non-null cashier and an order date, and it is written before any state
        // changes.
        MainLogger.getInstance(getContext()).writeLog("CASSIERE " + cassiere.getId() + " - " +
                cassiere.getNominativo() + " INIZIATA PROCEDURA PER TRASFORMARE L' ORDINE DELIVERY num #" +
                ord.getId() + " del " + DateController.toItalianPatternData(ord.getDataOrdine()) + " IN SCONTRINO.");
        // The Deliverect selection is cleared to keep the two selections exclusive.
        this.selectedOrdineDeliverect = null;
        this.selecteOrdineEstore = ord;
        this.emettiScontrinoFiscale = true;
        dismiss();
    }

    @Override
    public OrdineDeliverect getSelectedOrdineDeliverect() {
        return this.selectedOrdineDeliverect;
    }

    @Override
    public OrdineEstore getSelectedOrdineEstore() {
        return this.selecteOrdineEstore;
    }

    @Override
    public void cancel() {

    }

    @Override
    public boolean isEmettiScontrinoFiscale() {
        return this.emettiScontrinoFiscale;
    }

    @Override
    public IDialogOrdini getIDialog() {
        // The call recurses through each dialog that replaced the previous one until it reaches
        // one whose link points to itself.
        return dialogOrdine == this ? this : dialogOrdine.getIDialog();
    }

    @Override
    public void setDismissListner(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener runs before super.onDismiss, and when changeMainDialog has cleared it,
        // nothing runs.
        DialogInterface.OnDismissListener d2 = dismissListener;
        if (d2 != null) d2.onDismiss(dialog);
        super.onDismiss(dialog);
    }

    @Override
    public IDialogOrdini changeMainDialog() {
        // the listener moves to the calendar dialog so it is not fired by this dismiss
        DialogInterface.OnDismissListener d2 = dismissListener;
        dismissListener = null;
        dismiss();
        // The preference value 1 is stored under "dialog_ordini" at the moment the user switches
        // to the calendar dialog.
        Utils.SavePreference("dialog_ordini", 1, getContext());
        // The fourth argument is true when this dialog was opened with an order. The saved listener is
        // attached right after creation, so it fires once, when the calendar dialog closes.
        OrdiniCalendarDialog d = OrdiniCalendarDialog.display(((AppCompatActivity) getContext()).getSupportFragmentManager(), cassiere, null, hasOrder);
        d.setDismissListner(d2);
        return d;
    }

    @Override
    public boolean isShowing() {
        // Returns false as soon as removal has begun, for example right after dismiss, even while
        // the window is still visible.
        return getDialog() != null && getDialog().isShowing() && !isRemoving();
    }

    @Override
    public View getRootView() {
        View view;
        try {
            // Uses the focused view if there is one, otherwise the window's decor view. Any
            // exception, such as no dialog, gives null.
            view = getDialog().getCurrentFocus();
            if (view == null)
                view = getDialog().getWindow().getDecorView();
            return view.getRootView();
        } catch (Exception e) {
            return null;
        }
    }
}
