/*
 * Callback of a communication: success, or failure with an integer code.
 */
package it.brasabex.mobipos.interfaces;

public interface ICommunication {
    void SuccessCommunication();

    void ErrorCommunication(int error);
}
