package it.brasabex.pagaamicolibrary.interfaces;

/**
 * Progress of a POS payment on the device.
 */
public interface IUpdateState {
    void UpdateStateOperation();

    void StartOperation();

    void StoppedOperation();
}
