package it.brasabex.mobipos.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.function.BiConsumer;

/**
 * Nodo di un albero (raggruppamenti pulsanti, menu e varianti delle righe): un valore, il padre e
 * i figli in ordine. Serializzabile: i conti passano da una cassa all'altra come alberi di righe.
 */
public class TreeNode<T> implements Serializable {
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

    /**
     * A root with no value over the node given, so that a single line is walked as a tree of one.
     */
    public TreeNode(TreeNode<T> node) {
        this(null, null);
        children.add(node);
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

    /**
     * Adds each value as a child, in order.
     */
    public void addChild(ArrayList<T> values) {
        for (T value : values)
            addChild(value);
    }

    public TreeNode<T> addChild(int index, TreeNode<T> child) {
        child.parent = this;
        children.add(index, child);
        return child;
    }

    public TreeNode<T> addChild(int index, T value) {
        return addChild(index, new TreeNode<>(value, this));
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

    /**
     * Numero dei nodi sotto questo (figli, figli dei figli ...).
     */
    public int getSize() {
        return toTreeList().size();
    }

    /**
     * I nodi sotto questo in ordine: ogni riga seguita dalle sue varianti e componenti.
     */
    public ArrayList<TreeNode<T>> toTreeList() {
        ArrayList<TreeNode<T>> list = new ArrayList<>();
        for (TreeNode<T> child : children) {
            list.add(child);
            list.addAll(child.toTreeList());
        }
        return list;
    }

    public ArrayList<T> toValueList() {
        ArrayList<T> list = new ArrayList<>();
        for (TreeNode<T> node : toTreeList())
            list.add(node.getValue());
        return list;
    }

    /**
     * Esegue l'operazione su ogni valore sotto questo nodo, prima il padre e poi i figli; il
     * secondo argomento è il valore del padre (null al primo livello).
     */
    public void doOperationTree(BiConsumer<T, T> operation) {
        for (TreeNode<T> child : children) {
            operation.accept(child.getValue(), value);
            child.doOperationTree(operation);
        }
    }
    /**
     * Il primo antenato sotto la radice (la radice ha valore null): il nodo stesso se è al primo
     * livello.
     */
    public TreeNode<T> getFirstParent() {
        TreeNode<T> node = this;
        while (node.parent != null && node.parent.value != null)
            node = node.parent;
        return node;
    }

    /**
     * Gli antenati dal primo livello fino a questo nodo compreso, in ordine.
     */
    public ArrayList<TreeNode<T>> listOfParent() {
        ArrayList<TreeNode<T>> list = new ArrayList<>();
        for (TreeNode<T> node = this; node != null && node.value != null; node = node.parent)
            list.add(0, node);
        return list;
    }
}
