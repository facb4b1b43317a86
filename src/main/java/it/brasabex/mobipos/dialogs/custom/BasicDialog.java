/*
 * Gives every dialog the same creation path. The subclass's onCreate calls
 * onCreate(savedInstanceState, layoutId), which drops the title bar, sets the layout and then
 * calls bindView. Strings and resources are resolved through the context passed to the
 * constructor.
 */
package it.brasabex.mobipos.dialogs.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.annotation.LayoutRes;

import it.brasabex.mobipos.interfaces.dialog.IDialog;

/**
 * Base dei dialog dell'app: senza titolo di sistema, con il layout dato in
 * onCreate(savedInstanceState, layoutId); le sottoclassi leggono le viste in bindView().
 */
public abstract class BasicDialog extends Dialog implements IDialog {

    private final Context mContext;

    public BasicDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    protected void onCreate(Bundle savedInstanceState, @LayoutRes int layoutId) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);
        // Runs after the layout is set so that findViewById finds the views; fields a subclass
        // binds here are null before this call.
        bindView();
    }

    protected abstract void bindView();

    public Context getMContext() {
        return mContext;
    }

    /**
     * Resolved from the constructor's context, as are the theme and strings below.
     */
    public Resources getResources() {
        return mContext.getResources();
    }

    public Resources.Theme getTheme() {
        return mContext.getTheme();
    }

    public String getString(int resId) {
        return mContext.getString(resId);
    }

    public String getString(int resId, Object... formatArgs) {
        return mContext.getString(resId, formatArgs);
    }

    @Override
    public View getRootView() {
        // Null when the dialog has no window.
        return getWindow() != null ? getWindow().getDecorView().getRootView() : null;
    }
}
