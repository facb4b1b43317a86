/*
 * Edits a FilterBooking in place through a dialog with a room spinner, a status spinner, a date
 * picker and a customer search field. onCreate loads the rooms of the current point of sale and
 * preselects every control from the filter's current values. Confirm writes the chosen values back
 * into the same filter object, sets the edit flag, and closes the dialog. The caller, which holds
 * the same filter, can check isEdit() after dismissal to know whether the values changed.
 */
package it.brasabex.mobipos.dialogs.booking;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import it.brasabex.guielementlibrary.DataTimePicker;
import it.brasabex.guielementlibrary.SpinnerView;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.filters.FilterBooking;
import it.brasabex.utilslibrary.DateController;

import java.util.ArrayList;

public class FilterBookingDialog extends BasicDialog {
    private ImageButton btClose;
    private Button btConferma;
    private EditText edtSearch;
    private SpinnerView spnFiltro;
    private SpinnerView spnSale;
    private DataTimePicker dataPicker;
    /**
     * Shared with the caller and changed in place on confirm; it is not copied.
     */
    private final FilterBooking filterBooking;
    private ArrayList<Sala> sale;
    private final DBHandler dbHandler;
    /**
     * Starts false; it becomes true only when confirm has written every field without an
     * exception.
     */
    private boolean edit;

    public FilterBookingDialog(Context mContext, FilterBooking filterBooking) {
        super(mContext);

        this.filterBooking = filterBooking;
        this.edit = false;
        dbHandler = DBHandler.getInstance(mContext);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_filter_booking);

        // The rooms list keeps the same order as the spinner entries, so a spinner position
        // indexes straight into it on confirm.
        sale = dbHandler.getAllSale(MobiPOSApplication.getAo(getMContext()).getIdPuntoVendita());

        ArrayList<String> lstSale = new ArrayList<>(sale.size());

        // Position of the room whose id matches the filter, or -1 if none matches; for example,
        // room ids 3, 7, 9 with filter room 7 give 1.
        int idxSala = -1;
        int i = 0;
        for (Sala sala : sale) {
            lstSale.add(sala.getDescrizione());
            if (sala.getId() == filterBooking.getIdSala())
                idxSala = i;
            i++;
        }

        ArrayAdapter<String> adapterSpnSale = new ArrayAdapter<String>(getMContext(), R.layout.simple_spinner_item, lstSale);

        spnSale.setAdapter(adapterSpnSale);

        View.OnClickListener  onClickListener = view -> {
            try{
                switch (view.getId()){
                    case R.id.btConferma:
                        // The status is stored as the spinner position, so the order of the
                        // spinner entries must match the status codes that FilterBooking uses.
                        filterBooking.setIdSala(sale.get(spnSale.getSelectedItemPosition()).getId());
                        filterBooking.setStato(spnFiltro.getSelectedItemPosition());
                        filterBooking.setData(dataPicker.getDataInternational());
                        filterBooking.setClienteFilter(edtSearch.getText().toString().trim());
                        edit = true;
                        // confirming also closes the dialog
                    case R.id.btClose:
                        // If confirm threw an exception, this line is not reached: the dialog
                        // stays open with an error message and edit stays false.
                        dismiss();
                        break;
                }
            }catch (Exception ex){
                ex.printStackTrace();
                MessageController.generateMessage(getMContext(), DialogType.ERROR, getString(R.string.errorExceptionMsg, ex.getMessage()));
            }
        };

        spnSale.setSelection(idxSala);
        spnFiltro.setSelection(filterBooking.getStato());
        edtSearch.setText(filterBooking.getClienteFilter());
        // The stored date is converted to the display pattern for the picker, and confirm stores
        // it back through getDataInternational.
        dataPicker.setData(DateController.getInstance(getMContext()).toCurrentPatternData(filterBooking.getData()));

        btClose.setOnClickListener(onClickListener);

        btConferma.setOnClickListener(onClickListener);
    }

    @Override
    protected void bindView() {
        btClose = findViewById(R.id.btClose);
        btConferma = findViewById(R.id.btConferma);
        spnFiltro = findViewById(R.id.spnFiltro);
        spnSale = findViewById(R.id.spnSale);
        edtSearch = findViewById(R.id.edtSearch);
        dataPicker = findViewById(R.id.dataPicker);
    }

    public boolean isEdit(){
        return edit;
    }
}
