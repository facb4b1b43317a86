/*
 * Shows a dialog for picking the extra products of one menu section. The adapter is built over the
 * section and lists its extras, the search box filters them, and every selection change recomputes
 * the running total. Apply stores the adapter's selected items in extraSelezionati and dismisses
 * only if at least one is chosen. Close empties that list and dismisses. Both exits reset the
 * checked flag on every extra of the section, so after dismissal getExtraSelezionati returns
 * either the chosen items or an empty list.
 */
package it.brasabex.mobipos.dialogs.menu;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.ExtraMenuAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.products.menu.Sezione;
import it.brasabex.mobipos.models.products.menu.SezioneProdotto;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

public class MenuComposizioneExtraDialog extends BasicDialog {
    /**
     * Both exit paths clear the checked flag of each product in its extras list.
     */
    private final Sezione sezione;
    private RecyclerView listaExtra;
    private TextView txtTitle, txtTotale, txtCurrency;
    private ImageButton closeButton, applyButton;
    private EditText editSearch;

    /**
     * Read by the caller through getExtraSelezionati. It is null until onCreate runs, is emptied
     * on close and is replaced by the adapter's selection on apply.
     */
    private ArrayList<SezioneProdotto> extraSelezionati;
    private ExtraMenuAdapter extraMenuAdapter;

    public MenuComposizioneExtraDialog(Context context, Sezione sezione) {
        super(context);
        this.sezione = sezione;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_menu_extra);

        this.extraSelezionati = new ArrayList<>();

        txtTitle.setText(getString(R.string.extraProductSection, sezione.getDescrizione()));
        txtCurrency.setText(DigitUtils.currencySymbol());

        View.OnClickListener clickListener = v -> {
            switch (v.getId()) {
                case R.id.close:
                    // Unchecking before dismissing means a later dialog opened over the same
                    // section does not start with this session's choices.
                    for(SezioneProdotto s : sezione.getProdottiExtra())
                        s.setChecked(false);
                    extraSelezionati.clear();
                    dismiss();
                    break;
                case R.id.apply:
                    applyHandler();
                    break;
            }
        };

        closeButton.setOnClickListener(clickListener);
        applyButton.setOnClickListener(clickListener);

        extraMenuAdapter = new ExtraMenuAdapter(getMContext(), sezione);
        listaExtra.setAdapter(extraMenuAdapter);
        listaExtra.setLayoutManager(new LinearLayoutManager(getMContext()));
        listaExtra.addItemDecoration(new DividerItemDecoration(getMContext(), LinearLayoutManager.VERTICAL));

        // The adapter calls this handler on selection events, so the total label follows every
        // tick or untick.
        extraMenuAdapter.setHandler(v -> calcolaTotale());

        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The whole current text is passed on every change, so clearing the field filters
                // with an empty string.
                extraMenuAdapter.filter(editSearch.getText().toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Nothing to do here
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //Nothing to do here
            }
        });

        // Fills the total label at open; with nothing selected the stream sum is 0.0, which is
        // then formatted.
        calcolaTotale();
        // Hides the soft keyboard so the search field does not bring it up as soon as the dialog
        // opens.
        InputMethodManager input = (InputMethodManager)getMContext().getSystemService( Context.INPUT_METHOD_SERVICE );
        input.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
    }

    public ArrayList<SezioneProdotto> getExtraSelezionati() {
        return extraSelezionati;
    }

    @Override
    protected void bindView() {
        listaExtra       = findViewById(R.id.listaExtra);
        txtTitle         = findViewById(R.id.title);
        txtTotale        = findViewById(R.id.txtTotale);
        txtCurrency      = findViewById(R.id.txtCurrency);
        closeButton      = findViewById(R.id.close);
        applyButton      = findViewById(R.id.apply);
        editSearch       = findViewById(R.id.mysearch);
    }

    private void applyHandler() {
        // The field is overwritten before the check, so if this call returns empty, the caller
        // will also see an empty list.
        extraSelezionati = extraMenuAdapter.getItemsSelected();

        // The dialog stays open after the info message, so the user can pick an extra and press
        // apply again.
        if(extraSelezionati.isEmpty()) {
            //Errore perché non ha selezionato almeno una opzione
            MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.selectLeasteOneExtra);
            return;
        }

        for(SezioneProdotto s : sezione.getProdottiExtra())
            s.setChecked(false);

        dismiss();
    }


    /**
     * Sums the prices of the adapter's currently selected items. For example, extras priced 1.50
     * and 2.00 give 3.5, which Utils.decimalFormat turns into the label text.
     */
    private void calcolaTotale() {
        final double prezzoTot = extraMenuAdapter.getItemsSelected()
                .stream().mapToDouble(SezioneProdotto::getPrezzo).sum();
        txtTotale.setText(Utils.decimalFormat(prezzoTot));
    }
}
