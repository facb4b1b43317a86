package it.brasabex.mobipos.interfaces.axon;

import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;

import java.util.ArrayList;

/**
 * Esito di una lettura della configurazione Axon: le risposte della stampante, oppure l'errore.
 */
public interface IAxonRead {

    void readComplete(ArrayList<AxonMicrelecReplyPacketData> replyPacketList);

    void errorRead();
}
