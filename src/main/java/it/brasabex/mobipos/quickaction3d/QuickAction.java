/*
 * Builds a popup menu of rows, one per ActionItem, and keeps the list of items and the container's
 * child views in step by index. addActionItem appends to both and then fills the new row through
 * bind. setActionItemWithId swaps items in place and refills their rows. Each row's click reads
 * the item at its position when tapped, calls the listener and then dismisses. show only opens the
 * popup when the context is not a finishing Activity.
 */
package it.brasabex.mobipos.quickaction3d;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import it.brasabex.mobipos.R;

/**
 * Popup menu shown beside a view: one row per ActionItem (icon and title), laid out horizontally
 * (orientation 0) or vertically (any other). A tap hands the item's position and id to the
 * listener and closes the popup.
 */
public class QuickAction extends PopupWindow {

    /**
     * Any orientation other than HORIZONTAL gives a vertical container, so VERTICAL is not checked
     * against.
     */
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    /**
     * setAnimStyle turns this value into -1, which PopupWindow takes as its default animation;
     * every other value is passed on as a style resource.
     */
    public static final int ANIM_AUTO = 5;

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private final Context mContext;
    private final LinearLayout container;
    /**
     * Position i in this list is always child i of container: items are only appended together
     * with a row, or replaced in place, and bind relies on that match.
     */
    private final List<ActionItem> actionItems = new ArrayList<>();
    private OnActionItemClickListener itemClickListener;
    /**
     * Opaque value the caller attaches to the popup; this class only stores it and returns it.
     */
    private Object customData;

    public QuickAction(Context context, int orientation) {
        super(context);
        this.mContext = context;
        container = new LinearLayout(context);
        container.setOrientation(orientation == HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        container.setBackgroundColor(context.getResources().getColor(R.color.history_text, null));
        setContentView(container);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable, together with the focusable and outside-touchable settings below,
        // lets a touch outside the content close the popup.
        setBackgroundDrawable(new ColorDrawable());
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void addActionItem(ActionItem item) {
        // The size before the add is the new item's index; for example, with 2 items the third
        // gets pos 2 and becomes child 2.
        final int pos = actionItems.size();
        actionItems.add(item);
        TextView row = new TextView(mContext);
        row.setPadding(16, 16, 16, 16);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setCompoundDrawablePadding(8);
        // The click reads actionItems.get(pos) when it happens, so an item later replaced by
        // setActionItemWithId reports its new id.
        row.setOnClickListener(v -> {
            if (itemClickListener != null)
                itemClickListener.onItemClick(this, pos, actionItems.get(pos).getActionId());
            // The popup closes after a tap even when no listener is set.
            dismiss();
        });
        // The row must be added before bind, because bind finds it with getChildAt(pos).
        container.addView(row);
        bind(pos);
    }

    private void bind(int pos) {
        ActionItem item = actionItems.get(pos);
        TextView row = (TextView) container.getChildAt(pos);
        row.setText(item.getTitle());
        row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
    }

    public ActionItem getActionItem(int pos) {
        return actionItems.get(pos);
    }

    /**
     * Returns the first item whose operation matches, or null when none does; a null operation
     * throws NullPointerException, because equals is called on it.
     */
    public ActionItem getActionItemByOperation(String operation) {
        for (ActionItem item : actionItems)
            if (operation.equals(item.getOperation()))
                return item;
        return null;
    }

    /**
     * Shows the changed item in place of the one with the same id.
     */
    public void setActionItemWithId(ActionItem item) {
        // Every item with a matching id is replaced and refilled, not only the first; when no id
        // matches, nothing changes.
        for (int i = 0; i < actionItems.size(); i++)
            if (actionItems.get(i).getActionId() == item.getActionId()) {
                actionItems.set(i, item);
                bind(i);
            }
    }

    public boolean actionItemsEmpty() {
        return actionItems.isEmpty();
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        // Wraps this class's listener as PopupWindow's own listener; null clears it.
        super.setOnDismissListener(listener == null ? null : listener::onDismiss);
    }

    public void setAnimStyle(int animStyle) {
        setAnimationStyle(animStyle == ANIM_AUTO ? -1 : animStyle);
    }

    public Object getCustomData() {
        return customData;
    }

    public void setCustomData(Object customData) {
        this.customData = customData;
    }

    public void show(View anchor) {
        // Popups for a non-Activity context are always shown; for an Activity that is finishing,
        // the call does nothing.
        if (!(mContext instanceof Activity) || !((Activity) mContext).isFinishing())
            showAsDropDown(anchor);
    }
}
