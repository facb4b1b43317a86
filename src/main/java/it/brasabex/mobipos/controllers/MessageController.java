/*
 * Shows messages to the user either as a CustomDialog or, for successful results, as a short
 * snackbar with a custom layout. The generateMessage overloads resolve string resources and fill
 * in defaults (no snackbar, SUCCESS type, null listener) before reaching showMessage, which
 * chooses how to present the message. Overloads that take no title derive it from the DialogType.
 * The static mpError player is shared with stopSound, which every dismissed dialog calls.
 * Exceptions while showing are printed and swallowed, so callers get no failure signal.
 */
package it.brasabex.mobipos.controllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.CustomDialog;
import it.brasabex.mobipos.evalue.DialogType;

public class MessageController {
    /**
     * Shared across all calls; stopSound only acts on it when it is non-null and currently
     * playing.
     */
    private static MediaPlayer mpError;

    public static void generateMessage(Context mContext, boolean snack, DialogType messageType, String message, View.OnClickListener onClickListener){
        generateMessage(mContext, snack, messageType, message,false, onClickListener);
    }

    public static void generateMessage(Context mContext, DialogType messageType, String message, View.OnClickListener onClickListener){
        generateMessage(mContext, false, messageType, message,false, onClickListener);
    }

    public static void generateMessage(Context mContext, DialogType messageType, int message, View.OnClickListener onClickListener){
        // The int is a string resource id resolved here, outside any try block, so an unknown id
        // throws Resources.NotFoundException to the caller.
        generateMessage(mContext, false, messageType, mContext.getResources().getString(message),false, onClickListener);
    }

    /**
     * Central overload for calls without a title: the title comes from messageType and defaults to
     * the completed string, so a type outside the four cases still gets that title.
     */
    public static void generateMessage(Context mContext, boolean snack, DialogType messageType, String message, boolean openningDrawer, View.OnClickListener onClickListener) {
        String type = mContext.getResources().getString(R.string.completed);

        // A null messageType makes this switch throw NullPointerException, which is outside the
        // try and reaches the caller.
        switch (messageType) {
            case WARNING:
                type = mContext.getResources().getString(R.string.warning);
                break;
            case SUCCESS:
                type = mContext.getResources().getString(R.string.completed);
                break;
            case INFO:
                type = mContext.getResources().getString(R.string.info);
                break;
            case ERROR:
                type = mContext.getResources().getString(R.string.error);
                break;
        }
        try {
            showMessage(mContext, snack, type, message, messageType, onClickListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overloads with an explicit title skip the type-to-title mapping and call showMessage
     * directly; the DialogType then only drives the choice between dialog and snackbar.
     */
    public static void generateMessage(Context mContext, DialogType messageType, String type, String message) {
        showMessage(mContext, false, type, message, messageType, null);
    }

    public static void generateMessage(Context mContext, DialogType messageType, int type, String message) {
        showMessage(mContext, false, mContext.getResources().getString(type), message, messageType, null);
    }

    public static void generateMessage(Context mContext, DialogType messageType, int type, int message) {
        showMessage(mContext, false, mContext.getResources().getString(type), mContext.getResources().getString(message), messageType, null);
    }

    public static void generateMessage(Context mContext, boolean snack,DialogType messageType, String type, String message, View.OnClickListener onClickListener) {
        showMessage(mContext, snack, type, message, messageType, onClickListener);
    }

    public static void generateMessage(Context mContext, DialogType messageType, String type, String message, View.OnClickListener onClickListener) {
        showMessage(mContext, false, type, message, messageType, onClickListener);
    }

    public static void generateMessage(Context mContext, boolean snack,DialogType messageType, int message){
        generateMessage(mContext, snack, messageType, mContext.getResources().getString(message), null);
    }

    /**
     * Defaults to SUCCESS, so with snack true this shows a snackbar rather than a dialog.
     */
    public static void generateMessage(Context mContext, boolean snack, int message){
        generateMessage(mContext, snack, DialogType.SUCCESS, mContext.getResources().getString(message), null);
    }

    public static void generateMessage(Context mContext, boolean snack, String message){
        generateMessage(mContext, snack, DialogType.SUCCESS, message, null);
    }

    public static void generateMessage(Context mContext, boolean snack, DialogType messageType, int message, View.OnClickListener onClickListener){
        generateMessage(mContext, snack, messageType, mContext.getResources().getString(message), onClickListener);
    }

    public static void generateMessage(Context mContext, boolean snack, DialogType messageType, String message){
        generateMessage(mContext, snack, messageType, message, null);
    }

    public static void generateMessage(Context mContext, DialogType messageType, String message){
        generateMessage(mContext, false, messageType, message, null);
    }

    public static void generateMessage(Context mContext, DialogType messageType, int type, int message, View.OnClickListener onClickListener){
        showMessage(mContext, false, mContext.getResources().getString(type), mContext.getResources().getString(message), messageType, onClickListener);
    }

    public static void generateMessage(Context mContext, DialogType messageType, int message){
        generateMessage(mContext,false,messageType,message,null);
    }

    /**
     * Does nothing when no player exists or it is not playing; after stop, reset returns the
     * player to its idle state, so it must be set up again before any new playback. Errors are
     * printed, not thrown.
     */
    public static void stopSound() {
        try {
            if (mpError != null && mpError.isPlaying()) {
                mpError.stop();
                mpError.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void makeSound(Context context, int id, boolean isLoop) {
        try {
            stopSound();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * typeTitle is the heading, typeMessage the body text and message the DialogType. The snackbar
     * is used only when the type is SUCCESS and snack is true; every other combination shows the
     * dialog. Any failure, such as a non-Activity context in makeSnackBar, is printed and dropped.
     */
    private static void showMessage(Context context, boolean snack, String typeTitle, String typeMessage, DialogType message, View.OnClickListener onClickListener) {
        try {
            CustomDialog cDialog = new CustomDialog(context, typeTitle, typeMessage, message, onClickListener);

            if (message.equals(DialogType.SUCCESS) && snack) {
                Snackbar snackbar = makeSnackBar(context, typeMessage, onClickListener);
                snackbar.show();
            } else {
                // Dismissing the dialog stops any sound still playing on the shared player.
                cDialog.setOnDismissListener(dialog -> stopSound());
                cDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires an Activity context: the cast throws otherwise, and showMessage catches that
     * exception.
     */
    private static Snackbar makeSnackBar(Context mContext, String message, View.OnClickListener action) {
        final Activity mActivity = (Activity) mContext;
        // Anchors the snackbar to the activity's content view.
        View v = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
        // The snackbar's own text stays empty because the message is shown by the inflated
        // toast_info layout instead.
        Snackbar mySnackbar = Snackbar.make(v, "", Snackbar.LENGTH_SHORT);
        View customView = mActivity.getLayoutInflater().inflate(R.layout.toast_info, null);

        TextView txt = customView.findViewById(R.id.txtMessage);

        // A transparent background and zero padding leave the whole look to the custom view.
        mySnackbar.getView().setBackgroundColor(Color.TRANSPARENT);
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) mySnackbar.getView();
        layout.setPadding(0, 0, 0, 0);

        mySnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                if (action != null) {
                    action.onClick(snackbar.getView());
                }
            }

            @Override
            public void onShown(Snackbar snackbar) {
                super.onShown(snackbar);
            }
        });

        customView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        txt.setText(message);
        // Index 0 places the custom view before the layout's own children.
        layout.addView(customView, 0);
        return mySnackbar;
    }
}
