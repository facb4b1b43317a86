package it.brasabex.mobipos.quickaction3d;

import android.content.Context;
import android.graphics.drawable.Drawable;

import it.brasabex.mobipos.models.users.TastoFunzione;

/**
 * One entry of a QuickAction: its id (handed to the click listener), title and icon. A function
 * key's entry also holds the key's operation.
 */
public class ActionItem {

    private final int actionId;
    private String title;
    private final Drawable icon;
    private String operation;

    public ActionItem(int actionId, String title, Drawable icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }

    public ActionItem(TastoFunzione tastoFunzione, Context context) {
        this(tastoFunzione.getOperazione().ordinal(), tastoFunzione.getDescrizione(), null);
        this.operation = tastoFunzione.getOperazione().name();
    }

    public int getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getOperation() {
        return operation;
    }
}
