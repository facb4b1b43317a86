package it.brasabex.pagaamicolibrary.interfaces;

/**
 * Progress of a POS payment on the device.
 */
public interface IUpdateState {
    void StartOperation();

    void StoppedOperation();
}
