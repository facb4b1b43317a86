/*
 * Shows a dialog for editing one sale row: its description, price, quantity and percent discount,
 * with a live total. onCreate fills the fields from the row, wires three text watchers to
 * updateTotale and turns fields off by cashier permission and row type. On confirm it refills
 * blank fields from the row, checks the description and a minimum sale quantity from DBHandler,
 * then writes the values back into the same row object. After dismissal, callers read
 * getNewSelectedVenbanRow, which is null on cancel, and getQtyEdited for the change in quantity.
 */
package it.brasabex.mobipos.dialogs;

import static java.math.BigDecimal.ROUND_HALF_UP;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import it.brasabex.guielementlibrary.EditDecimalText;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

public class EditRowDialog extends BasicDialog {

    private EditText ed_DescrizioneProdotto;
    private EditDecimalText ed_PrezzoProdotto;
    private EditText ed_QtyProdotto;
    private EditText ed_ScontoProdotto;
    private TextView ed_TotaleProdotto;
    private ImageButton ed_Annulla, ed_Seleziona;
    /**
     * Null until confirm succeeds, and reset to null by cancel; when set it is the same object as
     * editRow, so the caller's row is changed in place.
     */
    private RigaVenditaAbstract newSelectedVenbanRow;
    private final RigaVenditaAbstract editRow;
    private final Cassiere cassiere;
    private final Listino listino;
    /**
     * New quantity minus the old one, set only on a successful confirm and otherwise left at 0;
     * for example old 5 and new 2 give -3.
     */
    private double qtyEdited;
    private final PuntoVendita pv;

    public RigaVenditaAbstract getNewSelectedVenbanRow() {
        return newSelectedVenbanRow;
    }

    public EditRowDialog(Context mContext, Cassiere cassiere, Listino listino, RigaVenditaAbstract selection) {
        super(mContext);
        this.cassiere = cassiere;
        this.listino = listino;
        this.editRow = selection;
        this.pv = MobiPOSApplication.getPv(mContext);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_edit_venbanrow);

        // Limits the price field to the price list's number of decimals, the same count used to
        // format and round the price on confirm.
        ed_PrezzoProdotto.setMaxDecimali(listino.getDecimali());

        ed_DescrizioneProdotto.setText(editRow.getDescrizioneProdotto());
        ed_QtyProdotto.setText(Utils.threeDecimalFormat(editRow.getQty()));
        ed_PrezzoProdotto.setText(Utils.customDecimalFormat(editRow.getPrezzo(), listino.getDecimali()));
        ed_ScontoProdotto.setText(Utils.decimalFormat(editRow.getSconto()));
        ed_TotaleProdotto.setText(Utils.decimalFormat(editRow.getTotale()));

        View.OnClickListener listener = view -> {
            switch (view.getId()) {
                case R.id.editAnnulla:
                    newSelectedVenbanRow = null;
                    dismiss();
                    break;
                case R.id.editSeleziona:

                    // Blank fields are restored from the row first, so the Double.parseDouble
                    // calls below never see an empty string for quantity or discount.
                    if (ed_QtyProdotto.getText().toString().trim().isEmpty()) {
                        ed_QtyProdotto.setText(Utils.threeDecimalFormat(editRow.getQty()));
                    }

                    if (ed_PrezzoProdotto.getText().toString().trim().isEmpty()) {
                        ed_PrezzoProdotto.setText(Utils.customDecimalFormat(editRow.getPrezzo(), listino.getDecimali()));
                    }

                    if (ed_ScontoProdotto.getText().toString().trim().isEmpty()) {
                        ed_ScontoProdotto.setText(Utils.decimalFormat(editRow.getSconto()));
                    }

                    // A discount on a zero price has no effect, so it is reset to 0 before the
                    // values are saved.
                    if ((Double.compare(Utils.zeroIfNullOrEmpty(ed_ScontoProdotto.getText().toString().trim()), 0) != 0) &&
                            (Utils.zeroIfNullOrEmpty(ed_PrezzoProdotto.getText().toString().trim()) == 0)) {
                        ed_ScontoProdotto.setText("0");
                    }

                    // The description is not trimmed here, so text made only of spaces passes this
                    // check.
                    if (ed_DescrizioneProdotto.getText().toString().isEmpty()) {
                        MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.insertDescProdValid);
                        return;
                    }

                    double qty = Precision.round(Utils.zeroIfNullOrEmpty(ed_QtyProdotto.getText().toString().trim()), 3, ROUND_HALF_UP);
                    double oldQty = editRow.getQty();

                    //controllo su qta minima
                    Prodotto prodotto = DBHandler.getInstance(getMContext()).getProductById(editRow.getIdProdotto(), pv.getCountryId(), listino.getId());
                    // The minimum is enforced only when the quantity is lowered: with a minimum of
                    // 3, going from 5 to 2 is blocked, but raising 1 to 2 is accepted; a product
                    // not found (null) or a minimum of 0 skips the check.
                    if (oldQty > qty && prodotto != null && prodotto.getQtaMinVendita() > 0 && prodotto.getQtaMinVendita() > qty) {
                        MessageController.generateMessage(getMContext(), DialogType.WARNING, getString(R.string.insertQtaMinProdotto, prodotto.getQtaMinVendita()));
                        return;
                    }

                    newSelectedVenbanRow = editRow;

                    newSelectedVenbanRow.setDescrizioneProdotto(ed_DescrizioneProdotto.getText().toString());
                    newSelectedVenbanRow.setDescrizioneProdottoEcr(ed_DescrizioneProdotto.getText().toString());
                    newSelectedVenbanRow.setQty(Precision.round(Double.parseDouble(Utils.replaceComma(ed_QtyProdotto.getText().toString().trim())), 3, ROUND_HALF_UP));
                    newSelectedVenbanRow.setSconto(Double.parseDouble(Utils.replaceComma(ed_ScontoProdotto.getText().toString().trim())));
                    // Discount is a percent of the unit price: price 10.00 at 20 gives a discount
                    // of 2 and a discounted price of 8.00, and with qty 3 the total below is
                    // 24.00.
                    if (newSelectedVenbanRow.getSconto() > 0) {
                        double unit = Utils.zeroIfNullOrEmpty(ed_PrezzoProdotto.getText().toString().trim());
                        double sconto = unit * newSelectedVenbanRow.getSconto() / 100;
                        newSelectedVenbanRow.setPrezzoScontato(Utils.substract(Utils.zeroIfNullOrEmpty(ed_PrezzoProdotto.getText().toString().trim()), sconto, listino.getDecimali()));
                    } else {
                        newSelectedVenbanRow.setPrezzoScontato(Precision.round(Utils.zeroIfNullOrEmpty(ed_PrezzoProdotto.getText().toString().trim()), listino.getDecimali(), ROUND_HALF_UP));
                    }
                    newSelectedVenbanRow.setPrezzo(Precision.round(Utils.zeroIfNullOrEmpty(ed_PrezzoProdotto.getText().toString().trim()), listino.getDecimali(), ROUND_HALF_UP));
                    newSelectedVenbanRow.setTotale(Precision.round(newSelectedVenbanRow.getPrezzoScontato() * newSelectedVenbanRow.getQty(), 2, ROUND_HALF_UP));
                    // Computed against the quantity read before the row was overwritten, so it
                    // holds the net change for this edit only.
                    qtyEdited = Utils.substract(newSelectedVenbanRow.getQty(), oldQty);

                    // Audit line tied to the cashier, written only after every check has passed
                    // and the row has been updated.
                    MainLogger.getInstance(getMContext()).writeLog(cassiere, "Modificato rigo : ID #" + newSelectedVenbanRow.getId() + " -  idProd -> " + newSelectedVenbanRow.getIdProdotto() + ", desc -> " + newSelectedVenbanRow.getDescrizioneProdotto() + ", qty ->" + newSelectedVenbanRow.getQty() + ", przScontato -> " + newSelectedVenbanRow.getPrezzoScontato());

                    dismiss();
                    break;
            }
        };

        ed_Annulla.setOnClickListener(listener);
        ed_Seleziona.setOnClickListener(listener);

        // Puts each cursor after the prefilled text, so typing appends instead of inserting at the
        // start.
        ed_DescrizioneProdotto.setSelection(ed_DescrizioneProdotto.getText().toString().trim().length());
        ed_PrezzoProdotto.setSelection(ed_PrezzoProdotto.getText().toString().trim().length());
        ed_QtyProdotto.setSelection(ed_QtyProdotto.getText().toString().trim().length());
        ed_ScontoProdotto.setSelection(ed_ScontoProdotto.getText().toString().trim().length());

        ed_DescrizioneProdotto.setNextFocusDownId(ed_PrezzoProdotto.getId());
        ed_PrezzoProdotto.setNextFocusDownId(ed_QtyProdotto.getId());
        ed_QtyProdotto.setNextFocusDownId(ed_ScontoProdotto.getId());

        // Every change to price, quantity or discount recalculates the shown total through
        // updateTotale.
        ed_PrezzoProdotto.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateTotale();
            }
        });

        ed_QtyProdotto.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateTotale();
            }
        });

        ed_ScontoProdotto.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Values above 100 bring up a warning whose callback sets the field to 100 with
                // the cursor at the end.
                if (Utils.zeroIfNullOrEmpty(s.toString().trim()) > 100) {
                    MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.scontoCantOver100, view -> {
                        ed_ScontoProdotto.setText(Utils.decimalFormat(100));
                        ed_ScontoProdotto.setSelection(ed_ScontoProdotto.getText().toString().length());
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateTotale();
            }
        });

        //Disabilito lo sconto in base ai permessi dell'utente
        ed_ScontoProdotto.setEnabled(cassiere.getScontoRigo());

        switch (editRow.getTipo()) {
            case "C":
            case "I":
            case "V":
                ed_QtyProdotto.setEnabled(false);
                ed_ScontoProdotto.setEnabled(false);
                ed_DescrizioneProdotto.setEnabled(false);
                break;
            case "SRV":
                ed_QtyProdotto.setEnabled(false);
                ed_ScontoProdotto.setEnabled(false);
            case "O":
                ed_DescrizioneProdotto.setEnabled(false);
        }

        // request focus to the description EditText
        ed_DescrizioneProdotto.postDelayed(() -> ed_DescrizioneProdotto.requestFocus(), 200);
    }

    /**
     * Preview only: it uses the raw price text without rounding it to the list's decimals, so it
     * can differ from the total saved on confirm. For example qty 2, price 5 and discount 10 give
     * 10 minus 1, shown as 9.00.
     */
    private void updateTotale() {
        // Despite its name, this variable holds the quantity, not a unit price.
        double unitario = Utils.zeroIfNullOrEmpty(ed_QtyProdotto.getText().toString().trim());
        double prezzo = Utils.zeroIfNullOrEmpty(ed_PrezzoProdotto.getText().toString().trim());
        double sconto = Utils.zeroIfNullOrEmpty(ed_ScontoProdotto.getText().toString().trim());
        ed_TotaleProdotto.setText(Utils.decimalFormat(Precision.round(((unitario * prezzo) - sconto * (unitario * prezzo) / 100), 2, ROUND_HALF_UP)));
    }

    public double getQtyEdited() {
        return qtyEdited;
    }

    @Override
    public void bindView() {
        ed_DescrizioneProdotto = findViewById(R.id.ed_descProdotto);
        ed_QtyProdotto = findViewById(R.id.ed_QtyProdotto);
        ed_PrezzoProdotto = findViewById(R.id.ed_PrezzoProdotto);
        ed_ScontoProdotto = findViewById(R.id.ed_ScontoProdotto);
        ed_TotaleProdotto = findViewById(R.id.ed_TotaleProdotto);
        ed_Annulla = findViewById(R.id.editAnnulla);
        ed_Seleziona = findViewById(R.id.editSeleziona);
    }
}
