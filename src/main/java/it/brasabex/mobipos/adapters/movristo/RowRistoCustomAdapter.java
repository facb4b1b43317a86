package it.brasabex.mobipos.adapters.movristo;

import android.content.Context;

import java.util.ArrayList;
import java.util.function.Predicate;

import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.utils.TreeNode;

/**
 * Rows of a table's bill held as a tree (each sale row with its variants, comments and menu
 * components under it) and listed flattened, parent before children.
 */
public class RowRistoCustomAdapter extends it.brasabex.mobipos.adapters.RowRistoCustomAdapter {

    private TreeNode<MovimentoRisto> tree;
    private boolean haveTurni;

    public RowRistoCustomAdapter(Context context, TreeNode<MovimentoRisto> tree) {
        super(context, tree.toValueList(), "");
        this.tree = tree;
    }

    public void resetMovimentiRisto(TreeNode<MovimentoRisto> tree, boolean haveTurni) {
        this.tree = tree;
        this.haveTurni = haveTurni;
        resetMovimentiRisto(tree.toValueList());
    }

    public TreeNode<MovimentoRisto> getTree() {
        return tree;
    }

    public boolean isHaveTurni() {
        return haveTurni;
    }

    /** A new row goes at the end, at the first level. */
    public void add(MovimentoRisto movimentoRisto) {
        tree.addChild(movimentoRisto);
        resetMovimentiRisto(tree.toValueList());
    }

    public ArrayList<MovimentoRisto> getItems() {
        return tree.toValueList();
    }

    public MovimentoRisto getLast() {
        return getItem(getItemCount() - 1);
    }

    /** Selects the last row and returns it (null when there is none). */
    public MovimentoRisto selectLast() {
        listViewPostionToLast();
        return getMovimentoSelect();
    }

    /**
     * The first row that matches, searching the whole tree (allLevels) or only the first level.
     */
    public MovimentoRisto findItem(Predicate<MovimentoRisto> predicate, boolean allLevels) {
        ArrayList<MovimentoRisto> rows = new ArrayList<>();
        if (allLevels)
            rows = tree.toValueList();
        else
            for (TreeNode<MovimentoRisto> node : tree.getChildren())
                rows.add(node.getValue());
        for (MovimentoRisto row : rows)
            if (predicate.test(row))
                return row;
        return null;
    }

    /** True when a row carries a fidelity card. */
    public boolean haveFidelity() {
        return findItem(m -> m.getFidelity() != null && !m.getFidelity().isEmpty(), true) != null;
    }
}
