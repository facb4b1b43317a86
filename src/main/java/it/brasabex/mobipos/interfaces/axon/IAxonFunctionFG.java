package it.brasabex.mobipos.interfaces.axon;

import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.AxonOpType;

import java.util.ArrayList;

/**
 * Sotto-tab di una sezione Axon (intestazione, piè di pagina): la tab che la ospita legge, invia,
 * reimposta e predispone attraverso questi metodi.
 */
public interface IAxonFunctionFG {

    AxonOpType getAxonOpType();

    boolean isModified();

    void clearView();

    /**
     * Ripristina le righe dell'ultima lettura.
     */
    void reset();

    /**
     * Propone righe ricavate dai dati del punto vendita.
     */
    void predisponi(DBHandler dbHandler);

    /**
     * Le righe da inviare alla stampante.
     */
    ArrayList<String> launchSave();

    /**
     * Il ricevitore della lettura che si sta per lanciare.
     */
    IAxonRead launchLettura(CustomProgressDialog dlg);
}
