package it.brasabex.mobipos.utils;

import java.util.ArrayList;

/**
 * Nodo di un albero (raggruppamenti pulsanti, menu e varianti delle righe): un valore, il padre e
 * i figli in ordine.
 */
public class TreeNode<T> {
    private T value;
    private TreeNode<T> parent;
    private final ArrayList<TreeNode<T>> children = new ArrayList<>();

    public TreeNode() {
        this(null, null);
    }

    public TreeNode(T value) {
        this(value, null);
    }

    public TreeNode(T value, TreeNode<T> parent) {
        this.value = value;
        this.parent = parent;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public TreeNode<T> getParent() {
        return parent;
    }

    public void setParent(TreeNode<T> parent) {
        this.parent = parent;
    }

    public ArrayList<TreeNode<T>> getChildren() {
        return children;
    }

    public TreeNode<T> addChild(TreeNode<T> child) {
        child.parent = this;
        children.add(child);
        return child;
    }

    public TreeNode<T> addChild(T value) {
        return addChild(new TreeNode<>(value, this));
    }

    public TreeNode<T> addChild(int index, TreeNode<T> child) {
        child.parent = this;
        children.add(index, child);
        return child;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public boolean isEmpty() {
        return children.isEmpty();
    }

    public T getValueAtPosition(int position) {
        return children.get(position).getValue();
    }
}
