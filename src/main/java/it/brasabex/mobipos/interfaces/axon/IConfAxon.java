package it.brasabex.mobipos.interfaces.axon;

import androidx.fragment.app.Fragment;

import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.AxonOpType;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.users.Cassiere;

import java.util.ArrayList;

/**
 * La videata di configurazione Axon vista dalle sue tab: legge e scrive le sezioni della
 * stampante fiscale e ne fa la chiusura.
 */
public interface IConfAxon {

    void notChangeFragment(Fragment fragmentModified, Fragment fragmentToShow);

    void launchReadAxon(AxonOpType axonOpType, CustomProgressDialog pd, boolean closeProgressDialog, IAxonRead iAxonRead);

    void launchWriteAxon(AxonOpType axonOpType, IOperation iAxonRead, ArrayList<String> messaggi);

    Cassiere getCassiere();

    DBHandler getHandlerDb();

    PuntoCassa getPc();

    void doChiusuraFiscale(IOperationAxon iOperationAxon);
}
