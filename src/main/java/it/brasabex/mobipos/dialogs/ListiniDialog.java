/*
 * Lets the user pick a Listino from those the database returns for the one in use, then closes;
 * the caller reads the pick with getSelectedListino after dismissal. The operation type decides
 * the title, whether the Listino in use is preselected, and whether the asporto Listino may be
 * chosen. onCreate loads the list, builds a single-selection adapter and handles both buttons in
 * one listener switched on view id. Cancelling leaves the result null, and confirming with nothing
 * selected does nothing.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.adapters.AdapterBasicString;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.users.Cassiere;

import java.util.ArrayList;

public class ListiniDialog extends BasicDialog {

    /**
     * ADD_PRODUCT returns the pick as is. The two change operations preselect the Listino in use,
     * and CHANGE_LISTINO_SALES also refuses the asporto Listino when asporto management is on.
     */
    public enum ListiniOp {
        ADD_PRODUCT, CHANGE_LISTINO, CHANGE_LISTINO_SALES
    }

    private ArrayList<Listino> listini;
    private TextView titleListini;

    //RECYCLER VIEW
    private RecyclerView listiniListView;
    private ImageButton btnCloseDialog;
    private ImageButton btnNextStep;


    private final int idListinoInUso;
    /**
     * Null until a confirm succeeds and set back to null on cancel, so a null result after
     * dismissal means nothing was chosen.
     */
    private Listino selectedListino;
    private final Cassiere cassiere;

    private final ListiniOp listiniOp;
    private final DBHandler dbHandler;
    private final PuntoCassa pc;
    /**
     * Read once at construction, so it reflects the setting as it was when the dialog was built.
     */
    private final boolean haveAsporto;

    public ListiniDialog(Context context, Cassiere cassiere, int idListinoInUso, ListiniOp listiniOp) {
        super(context);
        this.idListinoInUso = idListinoInUso;
        this.cassiere = cassiere;
        this.listiniOp = listiniOp;
        this.dbHandler = DBHandler.getInstance(context);
        this.pc = MobiPOSApplication.getPc(context);
        this.haveAsporto = pc.getGestioneAsporto(MobiPOSApplication.getPv(context), context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_listini);

        // Adapter positions and the indices used on confirm both refer to this list's order.
        this.listini = dbHandler.getListini(idListinoInUso);

        switch (listiniOp){
            case ADD_PRODUCT:
                titleListini.setText(R.string.addListinoProduct);
                break;
            case CHANGE_LISTINO:
            case CHANGE_LISTINO_SALES:
                titleListini.setText(R.string.dl_1);
                break;
        }
        AdapterBasicString<Listino> adapterBasicString = new AdapterBasicString<>(getMContext(), listini, Listino::getDescrizione);
        // Row views carry their position as an Integer tag, which becomes the selected index; a
        // tag of another type would throw on the cast.
        adapterBasicString.setHandler(v -> adapterBasicString.setSelected((int) v.getTag()));

        listiniListView.setLayoutManager(new LinearLayoutManager(getMContext(), RecyclerView.VERTICAL, false));
        listiniListView.addItemDecoration(new DividerItemDecoration(getMContext(), DividerItemDecoration.VERTICAL));

        listiniListView.setAdapter(adapterBasicString);
        //se non si sta aggiungendo un prodotto seleziona il listino in uso
        if (!listiniOp.equals(ListiniOp.ADD_PRODUCT)) {
            for (int i = 0; i < listini.size(); i++) {
                int id = listini.get(i).getId();
                if (id == idListinoInUso) {
                    adapterBasicString.setSelected(i);
                    break;
                }
            }
        }

        View.OnClickListener listener = v -> {
            switch (v.getId()) {
                case R.id.listiniAnnulla:
                    selectedListino = null;
                    dismiss();
                    break;
                case R.id.listiniSeleziona:
                    // A negative index means no row is selected, so the click is ignored and the
                    // dialog stays open.
                    if (adapterBasicString.getSelected() >= 0) {
                        switch (listiniOp){
                            case ADD_PRODUCT:
                                selectedListino = listini.get(adapterBasicString.getSelected());
                                dismiss();
                                break;
                            case CHANGE_LISTINO:
                            case CHANGE_LISTINO_SALES:
                                // Blocks only when asporto management is on, the chosen id equals
                                // the PuntoCassa asporto Listino, and the operation is
                                // CHANGE_LISTINO_SALES, since ADD_PRODUCT never reaches here. For
                                // example, CHANGE_LISTINO with the asporto Listino is allowed. A
                                // refusal logs, shows a message and keeps the dialog open.
                                if (haveAsporto
                                        && pc.getIdListinoAsporto() == listini.get(adapterBasicString.getSelected()).getId()
                                        && !listiniOp.equals(ListiniOp.CHANGE_LISTINO)) {
                                    MainLogger.getInstance(getMContext()).writeLog(cassiere, "Operazione di cambio listino non effettuata. Impossibile utilizzare il listino asporto poich\u00e8 sono presenti vendite che utilizzano un listino differente");
                                    MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.cantChangeListino);
                                } else {
                                    selectedListino = listini.get(adapterBasicString.getSelected());
                                    MainLogger.getInstance(getMContext()).writeLog(cassiere, "Selezionato " + selectedListino);
                                    dismiss();
                                }
                                break;
                        }
                    }
                    break;
            }
        };
        btnCloseDialog.setOnClickListener(listener);
        btnNextStep.setOnClickListener(listener);
    }

    /**
     * Returns null if the dialog was cancelled or closed without a successful confirm.
     */
    public Listino getSelectedListino() {
        return selectedListino;
    }

    @Override
    public void bindView() {
        btnCloseDialog = (ImageButton) findViewById(R.id.listiniAnnulla);
        btnNextStep = (ImageButton) findViewById(R.id.listiniSeleziona);
        listiniListView = (RecyclerView) findViewById(R.id.listViewListini);
        titleListini = (TextView) findViewById(R.id.titleListini);
    }
}
