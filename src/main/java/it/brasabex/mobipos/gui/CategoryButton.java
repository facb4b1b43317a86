package it.brasabex.mobipos.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.gridlayout.widget.GridLayout;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.interfaces.IButtonCategory;
import it.brasabex.mobipos.models.RaggruppamentoPulsante;
import it.brasabex.mobipos.utils.TreeNode;

/**
 * Button of a category on the counter screen. In the vertical bar it fills the bar's width; in the
 * products grid it takes one column of it.
 */
public class CategoryButton extends AppCompatButton implements IButtonCategory {

    private final TreeNode<RaggruppamentoPulsante> raggruppamento;

    /**
     * A button as wide as the given dimension, for the vertical bar or a grid of fixed columns.
     */
    public CategoryButton(Context context, TreeNode<RaggruppamentoPulsante> raggruppamento, int dimension) {
        super(context);
        this.raggruppamento = raggruppamento;
        setLayoutParams(new LinearLayout.LayoutParams(dimension, ViewGroup.LayoutParams.WRAP_CONTENT));
        init();
    }

    /**
     * A button one column wide in a grid of the given width.
     */
    public CategoryButton(Context context, TreeNode<RaggruppamentoPulsante> raggruppamento, int width, int columns) {
        super(context);
        this.raggruppamento = raggruppamento;
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = width / Math.max(1, columns);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        setLayoutParams(params);
        init();
    }

    private void init() {
        setText(raggruppamento.getValue().getDescrizione());
        setAllCaps(false);
        setTextColor(Color.WHITE);
        setMinHeight(getResources().getDimensionPixelSize(R.dimen.category_button_height));
        setActiveCat(null);
    }

    @Override
    public TreeNode<RaggruppamentoPulsante> getRaggruppamento() {
        return raggruppamento;
    }

    @Override
    public boolean setActiveCat(RaggruppamentoPulsante r) {
        boolean active = r != null && r.getId() == raggruppamento.getValue().getId();
        setBackgroundColor(active ? getResources().getColor(R.color.category_active, null) : colore());
        return active;
    }

    private int colore() {
        try {
            return Color.parseColor(raggruppamento.getValue().getColore());
        } catch (Exception e) {
            return getResources().getColor(R.color.category_default, null);
        }
    }
}
