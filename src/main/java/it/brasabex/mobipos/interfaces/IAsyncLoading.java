package it.brasabex.mobipos.interfaces;

/**
 * Riceve l'avanzamento di un'operazione lunga (per esempio il publishProgress di un worker).
 */
public interface IAsyncLoading<T> {
    void update(T value);
}
