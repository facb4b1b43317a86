/*
 * Base for dialog fragments that registers the open dialog on its host activity and in a
 * process-wide loaded flag. onStart stores the fragment in the host activity's saveDialog, the
 * onCreateView overload that takes a layout ID sets loaded and restores the dismiss listener from
 * the arguments, and onDismiss clears both and notifies the listener. Because onPause dismisses
 * the dialog, any pause of the host closes it.
 */
package it.brasabex.mobipos.dialogs.custom;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import it.brasabex.mobipos.activities.GestioneSaleActivity;
import it.brasabex.mobipos.activities.TavoloActivity;
import it.brasabex.mobipos.interfaces.dialog.IDialog;
import it.brasabex.mobipos.interfaces.dialog.IDismissFragment;

import javax.annotation.Nonnull;

public abstract class FragmentCustomDialog extends DialogFragment implements IDialog {

    public static final String TAG = "dialog_custom";
    /**
     * Static, so one flag is shared by all subclasses: it becomes true when any dialog's layout is
     * built and false after any dismissal.
     */
    public static boolean loaded;
    public IDismissFragment onDismissListener;

    public abstract void show(FragmentManager fragmentManager);

    /**
     * Empty implementation of IDialog.cancel, so calling it has no effect here.
     */
    @Override
    public void cancel() {

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Context base = getContext();
        // Unless the context is the host activity itself, one ContextWrapper level is unwrapped
        // before looking for the host activity.
        if (base instanceof ContextWrapper && !(base instanceof TavoloActivity) && !(base instanceof GestioneSaleActivity))
            base = ((ContextWrapper) base).getBaseContext();

        // Clears the reference that onStart stored, so the activity no longer points at a
        // dismissed dialog.
        if (base instanceof TavoloActivity) {
            ((TavoloActivity) base).saveDialog = null;
        } else if (base instanceof GestioneSaleActivity) {
            ((GestioneSaleActivity) base).saveDialog = null;
        }
        FragmentCustomDialog.loaded = false;

        if (onDismissListener != null)
            onDismissListener.dismissFragment(dialog);

        super.onDismiss(dialog);
    }

    /**
     * Also stores the listener in the arguments so that instaceDialog can restore it when the
     * fragment is rebuilt; the fragment must already have an arguments Bundle.
     */
    public void setOnDismissListener(IDismissFragment onDismissListener) {
        this.getArguments().putSerializable("onDismissListener", onDismissListener);
        this.onDismissListener = onDismissListener;
    }

    protected void instaceDialog() {
        if (getArguments() != null)
            onDismissListener = (IDismissFragment) getArguments().getSerializable("onDismissListener");
    }

    /**
     * Overload that takes the layout to inflate; it restores the listener and sets loaded before
     * returning the view, with container used only for layout parameters.
     */
    public View onCreateView(@Nonnull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState, @LayoutRes int layoutId) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(layoutId, container, false);
        instaceDialog();
        FragmentCustomDialog.loaded = true;
        return view;
    }

    @Override
    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing() && !isRemoving();
    }

    @Override
    public View getRootView() {
        try {
            // Uses the root of the focused view when there is one and falls back to the window's
            // decor view; any exception, such as no dialog yet, returns null.
            return this.getDialog().getCurrentFocus() != null ? this.getDialog().getCurrentFocus().getRootView() : this.getDialog().getWindow().getDecorView().getRootView();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isLoaded() {
        return FragmentCustomDialog.loaded;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Unlike onDismiss, this checks the context directly first and unwraps one ContextWrapper
        // level only when the context is neither host activity.
        Context base = getContext();
        if (base instanceof TavoloActivity) {
            ((TavoloActivity) base).saveDialog = this;
        } else if (base instanceof GestioneSaleActivity) {
            ((GestioneSaleActivity) base).saveDialog = this;
        } else if (base instanceof ContextWrapper) {
            Context base2 = ((ContextWrapper) base).getBaseContext();
            if (base2 instanceof TavoloActivity) {
                ((TavoloActivity) base2).saveDialog = this;
            } else if (base2 instanceof GestioneSaleActivity) {
                ((GestioneSaleActivity) base2).saveDialog = this;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on every pause runs onDismiss, which resets the host's saveDialog and the
        // loaded flag.
        this.dismiss();
    }

}
