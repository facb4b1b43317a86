package it.brasabex.library.printerlibrary.interfaces;

/**
 * La risposta di una stampante, qualunque sia il suo protocollo.
 */
public interface ReplyPacketData {

	boolean isSuccess();

	String getErrorMessage();
}
