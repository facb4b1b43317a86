/*
 * Shows one category of the path as centred, padded text. getRaggruppamento gives the node back to
 * whoever handles the click, and setActiveCat recolours the entry when its id matches.
 */
package it.brasabex.mobipos.gui;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.interfaces.IButtonCategory;
import it.brasabex.mobipos.models.RaggruppamentoPulsante;
import it.brasabex.mobipos.utils.TreeNode;

/**
 * An entry of the category path shown above the products: a click goes back to that category.
 */
public class HistoryCategory extends AppCompatTextView implements IButtonCategory {

    private final TreeNode<RaggruppamentoPulsante> raggruppamento;

    public HistoryCategory(Context context, TreeNode<RaggruppamentoPulsante> raggruppamento, LinearLayout.LayoutParams params) {
        super(context);
        this.raggruppamento = raggruppamento;
        setLayoutParams(params);
        setGravity(Gravity.CENTER);
        setPadding(16, 0, 16, 0);
        setText(raggruppamento.getValue().getDescrizione());
        setActiveCat(null);
    }

    @Override
    public TreeNode<RaggruppamentoPulsante> getRaggruppamento() {
        return raggruppamento;
    }

    @Override
    public boolean setActiveCat(RaggruppamentoPulsante r) {
        // Matches by id only. A null category, as passed by the constructor, gives the plain
        // history colour. The result is returned, so the caller learns whether this entry matched.
        boolean active = r != null && r.getId() == raggruppamento.getValue().getId();
        setTextColor(getResources().getColor(active ? R.color.category_active : R.color.history_text, null));
        return active;
    }
}
