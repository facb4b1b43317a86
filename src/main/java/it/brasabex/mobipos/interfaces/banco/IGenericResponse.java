/*
 * Callback with one method, result, which hands a ReplyPacketData reply to its receiver.
 */
package it.brasabex.mobipos.interfaces.banco;

import it.brasabex.library.printerlibrary.interfaces.ReplyPacketData;

public interface IGenericResponse {
    void result(ReplyPacketData response);
}
