/*
 * Callback that receives the AxonMicrelecReplyPacketData reply when an operation completes.
 */
package it.brasabex.mobipos.interfaces.axon;

import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;

public interface IOperationAxon {
    void completeOperation(AxonMicrelecReplyPacketData result);
}
