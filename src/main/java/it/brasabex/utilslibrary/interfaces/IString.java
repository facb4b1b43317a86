package it.brasabex.utilslibrary.interfaces;

/**
 * Maps an item to the text that a list or spinner shows for it.
 */
public interface IString<T> {
    String mapto(T item);
}
