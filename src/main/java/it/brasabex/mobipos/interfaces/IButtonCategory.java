package it.brasabex.mobipos.interfaces;

import it.brasabex.mobipos.models.RaggruppamentoPulsante;
import it.brasabex.mobipos.utils.TreeNode;

/**
 * A view that stands for a category of the counter screen (category button, history entry).
 */
public interface IButtonCategory {
    /**
     * The category node that a click on this view opens.
     */
    TreeNode<RaggruppamentoPulsante> getRaggruppamento();

    /**
     * Highlights this view when it stands for the given category, else clears it.
     *
     * @return true when it stands for the given category
     */
    boolean setActiveCat(RaggruppamentoPulsante raggruppamento);
}
