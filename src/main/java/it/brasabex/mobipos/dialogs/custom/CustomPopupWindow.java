/*
 * Shows a popup with a title, a plain or styled message, an optional page loaded from a link and a
 * style icon, and closes it after a delay or on a click. Every constructor stores its arguments
 * and then calls setCustom, which inflates the layout, fills the views and schedules the
 * auto-dismiss, so every field it reads must be set before that call. Clicks on the body, the
 * close button and the cancel-operation button all go through onClick, which runs the matching
 * listener and then dismisses. After construction, updateStrMessage, setonClickListenerLayout and
 * setAnnullaOperazione change the shown text or the listeners in place.
 */
package it.brasabex.mobipos.dialogs.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.SslError;
import android.os.Handler;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.evalue.DialogType;

import org.apache.commons.lang3.StringUtils;

public class CustomPopupWindow extends PopupWindow implements View.OnClickListener {
    private final Context mContext;
    private final String strImage, strTitle;
    private String strMessage;
    private final int time;
    private final DialogType style;
    /**
     * Kept after setCustom so that updateStrMessage can replace the shown text later.
     */
    private TextView tv;
    /**
     * Bound to the Looper of the thread that builds the popup; it runs the auto-dismiss runnable
     * that setCustom posts.
     */
    private final Handler handler;
    private View.OnClickListener layoutClickListner;
    /**
     * Only the Spanned constructor sets this; when it is non-null, setCustom shows it in place of
     * the plain message.
     */
    private Spanned spanned;
    private Button btAnnullaOp;
    /**
     * No constructor sets this, so it is still null while setCustom runs and can only be given
     * afterwards through setAnnullaOperazione.
     */
    private View.OnClickListener handlerAnnullaOp;


    /**
     * Resolves the title and message resource IDs to strings and delegates to the String
     * constructor, so the style is INFO.
     */
    public CustomPopupWindow(Context context, int strTitle, int strMessage, int time) {
        this(context, context.getResources().getString(strTitle), context.getResources().getString(strMessage), time);
    }

    /**
     * Each String constructor assigns every final field before calling setCustom, because
     * setCustom reads them; the variants differ only in image link, click listener and style,
     * which default to no image, no listener and INFO.
     */
    public CustomPopupWindow(Context context, String strTitle, String strMessage, int time) {
        super(context);
        this.mContext = context;
        this.strTitle = strTitle;
        this.strMessage = strMessage;
        this.handler = new Handler();
        this.layoutClickListner = null;
        this.strImage = null;
        this.time = time;
        this.style = DialogType.INFO;
        View layout = this.setCustom();
        this.setContentView(layout);
    }

    public CustomPopupWindow(Context context, String strTitle, String strMessage, int time, DialogType style) {
        super(context);
        this.mContext = context;
        this.strTitle = strTitle;
        this.strMessage = strMessage;
        this.handler = new Handler();
        this.layoutClickListner = null;
        this.strImage = null;
        this.time = time;
        this.style = style;
        View layout = this.setCustom();
        this.setContentView(layout);
    }

    public CustomPopupWindow(Context context, String strTitle, String strMessage, int time, String linkImage) {
        super(context);
        this.mContext = context;
        this.strTitle = strTitle;
        this.strMessage = strMessage;
        this.handler = new Handler();
        this.layoutClickListner = null;
        this.strImage = linkImage;
        this.time = time;
        this.style = DialogType.INFO;
        View layout = this.setCustom();
        this.setContentView(layout);
    }

    public CustomPopupWindow(Context context, String strTitle, String strMessage, int time, String linkImage, DialogType style) {
        super(context);
        this.mContext = context;
        this.strTitle = strTitle;
        this.strMessage = strMessage;
        this.handler = new Handler();
        this.layoutClickListner = null;
        this.strImage = linkImage;
        this.time = time;
        this.style = style;
        View layout = this.setCustom();
        this.setContentView(layout);
    }

    public CustomPopupWindow(Context context, String strTitle, String strMessage, int time, View.OnClickListener handler) {
        super(context);
        this.mContext = context;
        this.strTitle = strTitle;
        this.strMessage = strMessage;
        this.handler = new Handler();
        this.layoutClickListner = handler;
        this.strImage = null;
        this.time = time;
        this.style = DialogType.INFO;
        View layout = this.setCustom();
        this.setContentView(layout);
    }

    public CustomPopupWindow(Context context, String strTitle, String strMessage, int time, View.OnClickListener handler, DialogType style) {
        super(context);
        this.mContext = context;
        this.strTitle = strTitle;
        this.strMessage = strMessage;
        this.handler = new Handler();
        this.layoutClickListner = handler;
        this.strImage = null;
        this.time = time;
        this.style = style;
        View layout = this.setCustom();
        this.setContentView(layout);
    }

    /**
     * strMessage is set to the empty string, so setCustom first writes an empty text and then
     * replaces it with the non-null spanned.
     */
    public CustomPopupWindow(Context context, String strTitle, Spanned spanned, int time, View.OnClickListener handler, DialogType style) {
        super(context);
        this.mContext = context;
        this.strTitle = strTitle;
        this.strMessage = "";
        this.spanned = spanned;
        this.handler = new Handler();
        this.layoutClickListner = handler;
        this.strImage = null;
        this.time = time;
        this.style = style;
        View layout = this.setCustom();
        this.setContentView(layout);
    }

    public CustomPopupWindow(Context context, String strTitle, String strMessage, int time, View.OnClickListener handler, String linkImage) {
        super(context);
        this.mContext = context;
        this.strTitle = strTitle;
        this.strMessage = strMessage;
        this.handler = new Handler();
        this.layoutClickListner = handler;
        this.strImage = linkImage;
        this.time = time;
        this.style = DialogType.INFO;
        View layout = this.setCustom();
        this.setContentView(layout);
    }

    /**
     * Resolves both resource IDs with context.getString and delegates to the matching String
     * constructor.
     */
    public CustomPopupWindow(Context context, int strTitle, int strMessage, int time, View.OnClickListener handler, String linkImage, DialogType style) {
        this(context, context.getString(strTitle), context.getString(strMessage), time, handler, linkImage, style);
    }

    public CustomPopupWindow(Context context, int strTitle, int strMessage, int time, View.OnClickListener handler, DialogType style) {
        this(context, context.getString(strTitle), context.getString(strMessage), time, handler, style);
    }

    public CustomPopupWindow(Context context, String strTitle, String strMessage, int time, View.OnClickListener handler, String linkImage, DialogType style) {
        super(context);
        this.mContext = context;
        this.strTitle = strTitle;
        this.strMessage = strMessage;
        this.handler = new Handler();
        this.layoutClickListner = handler;
        this.strImage = linkImage;
        this.time = time;
        this.style = style;
        View layout = this.setCustom();
        this.setContentView(layout);
    }

    /**
     * Builds the popup content from the fields and returns its root, which the constructors pass
     * to setContentView; it also posts the delayed dismiss, so each call schedules one more timer.
     */
    @SuppressWarnings("deprecation")
    public View setCustom() {
        LayoutInflater layoutInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the view is handed to setContentView and is not attached
        // to a ViewGroup here.
        @SuppressLint("InflateParams") View view = layoutInflater.inflate(R.layout.custom_popup_window, null);
        LinearLayout layout = view.findViewById(R.id.rl_custom_layout);
        TextView title = view.findViewById(R.id.title);
        this.tv = view.findViewById(R.id.tv);
        ImageButton closeButton = view.findViewById(R.id.close);
        closeButton.setOnClickListener(this);
        WebView image = view.findViewById(R.id.webImage);
        ImageView imageStyle = view.findViewById(R.id.imageAlert);
        LinearLayout llWebPop = view.findViewById(R.id.llWebView);
        btAnnullaOp = view.findViewById(R.id.btDeleteOperation);
        // Hidden by default; when the constructors run, handlerAnnullaOp is still null, so the
        // button stays hidden until setAnnullaOperazione is called.
        btAnnullaOp.setVisibility(View.GONE);
        if (handlerAnnullaOp != null) {
            btAnnullaOp.setVisibility(View.VISIBLE);
            btAnnullaOp.setOnClickListener(this);
        }

        if (strTitle != null)
            title.setText(strTitle);

        if (strMessage != null)
            tv.setText(strMessage);

        // Runs after the plain-message step, so styled text wins when both are present.
        if (spanned != null)
            tv.setText(spanned);

        // A null or empty link hides both the web container and the WebView, so no page is loaded.
        if (strImage != null && !strImage.isEmpty()) {
            image.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    String message = "";
                    switch (error.getPrimaryError()) {
                        case SslError.SSL_EXPIRED:
                            message = "Stato Certificato SSL: Expired";
                            break;
                        default:
                            message = "Stato Certificato SSL: Invalid";
                            break;
                    }
                    // the user decides whether to load the page despite the certificate error
                    if (!StringUtils.isEmpty(message)) {
                        ConfirmDialog dialog = new ConfirmDialog(mContext);
                        dialog.setTitle("SSL Certificate error");

                        dialog.setSubtitle(message + "\nVuoi comunque proseguire ?");

                        dialog.setPositiveButton(R.string.yesnext, v -> handler.proceed());
                        dialog.setNegativeButton(R.string.cancel, v -> handler.cancel());
                        dialog.show();
                    }


                }
            });
            // Wide viewport together with overview mode zooms the loaded page out to fit the width
            // of the WebView.
            image.getSettings().setUseWideViewPort(true);
            image.getSettings().setLoadWithOverviewMode(true);
            image.loadUrl(strImage);
        } else {
            llWebPop.setVisibility(View.GONE);
            image.setVisibility(View.GONE);
        }

        layout.setOnClickListener(this);

        // The isShowing check makes the delayed dismiss do nothing when the popup is already
        // closed.
        Runnable runnable = () -> {
            if (isShowing())
                dismiss();
        };

        // time is in milliseconds, as postDelayed expects; 0 keeps the popup until a click closes
        // it, while 3000 dismisses it about three seconds after construction, not after it is
        // shown.
        if (this.time != 0)
            handler.postDelayed(runnable, time);

        // Only SUCCESS, WARNING and ERROR get an icon; INFO and any other value reach the default
        // branch, which hides the icon view.
        switch (style) {
            case SUCCESS: {
                imageStyle.setImageResource(R.drawable.ic_dialog_ok);
                break;
            }
            case WARNING: {
                imageStyle.setImageResource(R.drawable.ic_dialog_warning);
                break;
            }
            case ERROR: {
                imageStyle.setImageResource(R.drawable.ic_dialog_error);
                break;
            }
            default: {
                imageStyle.setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * A body click with no listener returns without closing the popup; every other path, including
     * the close button, which matches no case, ends in dismiss after any listener has run.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_custom_layout: {
                if (layoutClickListner == null)
                    return;
                layoutClickListner.onClick(v);
                try {
                    Thread.sleep(300);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.btDeleteOperation: {
                if (handlerAnnullaOp != null)
                    handlerAnnullaOp.onClick(v);
                break;
            }
        }
        dismiss();
    }

    /**
     * Returns the last plain message; for the Spanned constructor this is the empty string, not
     * the styled text.
     */
    public String getStrMessage() {
        return strMessage;
    }

    /**
     * onClick reads this field at click time, so it can replace the listener given to the
     * constructor after the popup is built.
     */
    public void setonClickListenerLayout(View.OnClickListener handler) {
        layoutClickListner = handler;
    }

    /**
     * Null is ignored; otherwise the text is stored and shown as plain text, replacing any styled
     * content.
     */
    public void updateStrMessage(CharSequence seq) {
        if (seq != null) {
            this.strMessage = seq.toString();
            tv.setText(strMessage);
        }
    }

    /**
     * Every constructor runs setCustom, so the button already exists and a non-null listener shows
     * it at once; passing null stores null and leaves the button's visibility unchanged.
     */
    public void setAnnullaOperazione(View.OnClickListener onClickListener) {
        this.handlerAnnullaOp = onClickListener;
        if (this.handlerAnnullaOp != null && btAnnullaOp != null) {
            btAnnullaOp.setVisibility(View.VISIBLE);
            btAnnullaOp.setOnClickListener(this);
        }
    }
}
