/*
 * Shows a dialog that edits one sale row. onCreate fills the description, price, quantity,
 * discount and total fields from the row, wires both buttons to one listener, adds live total
 * recalculation and locks fields by row type. On confirm it fills blank fields back from the row,
 * checks the description and the product's minimum sale quantity, then writes the edited values
 * into the row passed in, stores the quantity change, logs the edit and dismisses. Callers read
 * getNewSelectedVenbanRow, which is null after cancel, and getQtyEdited once the dialog is gone.
 */
package it.brasabex.mobipos.dialogs;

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
import lombok.Getter;

public class EditProductDialog extends BasicDialog {
    private ImageButton ed_Annulla, ed_Seleziona;
    private EditText ed_DescrizioneProdotto, ed_QtyProdotto, ed_ScontoProdotto;
    private TextView ed_TotaleProdotto;
    private EditDecimalText ed_PrezzoProdotto;
    private final Cassiere cassiere;
    private final Listino listino;
    private final RigaVenditaAbstract editRow;
    private final PuntoVendita pv;

    /**
     * Holds the confirmed row, which is editRow itself. It stays null until confirm and is set
     * back to null by cancel.
     */
    @Getter
    private RigaVenditaAbstract newSelectedVenbanRow;

    public EditProductDialog(Context context, Cassiere cassiere, Listino listino, RigaVenditaAbstract editRow) {
        super(context);
        this.cassiere = cassiere;
        this.listino = listino;
        this.editRow = editRow;
        pv = MobiPOSApplication.getPv(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_edit_venbanrow);
        // Limits price input to the price list's decimals. The same count is used when the price
        // is rounded on confirm.
        ed_PrezzoProdotto.setMaxDecimali(listino.getDecimali());
        ed_DescrizioneProdotto.setText(editRow.getDescrizioneProdotto());
        ed_QtyProdotto.setText(Utils.threeDecimalFormat(editRow.getQty()));
        ed_PrezzoProdotto.setText(Utils.customDecimalFormat(editRow.getPrezzo(), listino.getDecimali()));
        ed_ScontoProdotto.setText(Utils.decimalFormat(editRow.getSconto()));
        ed_TotaleProdotto.setText(Utils.decimalFormat(editRow.getTotale()));
        // One listener serves both buttons and branches on the clicked view's id.
        View.OnClickListener listener = view -> {
            int id = view.getId();
            if (id == R.id.editAnnulla) {
                newSelectedVenbanRow = null;
                dismiss();
            } else if (id == R.id.editSeleziona) {
                // Blank fields are refilled from the row before parsing. Without this,
                // Double.parseDouble below would throw NumberFormatException on an empty string.
                if (ed_QtyProdotto.getText().toString().trim().isEmpty())
                    ed_QtyProdotto.setText(Utils.threeDecimalFormat(editRow.getQty()));
                if (ed_PrezzoProdotto.getText().toString().trim().isEmpty())
                    ed_PrezzoProdotto.setText(Utils.customDecimalFormat(editRow.getPrezzo(), listino.getDecimali()));
                if (ed_ScontoProdotto.getText().toString().trim().isEmpty())
                    ed_ScontoProdotto.setText(Utils.decimalFormat(editRow.getSconto()));
                // a discount on a zero price is reset
                if (Double.compare(Utils.zeroIfNullOrEmpty(ed_ScontoProdotto.getText().toString().trim()), 0.00) != 0 && Utils.zeroIfNullOrEmpty(ed_PrezzoProdotto.getText().toString().trim()) == 0.00) {
                    ed_ScontoProdotto.setText("0");
                }
                if (ed_DescrizioneProdotto.getText().toString().isEmpty()) {
                    MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.insertDescProdValid);
                    return;
                }
                // Rounds the quantity to three decimals so it can be compared with the current row
                // quantity.
                double newValue = Precision.round(Utils.zeroIfNullOrEmpty(ed_QtyProdotto.getText().toString().trim()), 3, 4);
                double oldValue = editRow.getQty();
                Prodotto prodotto = DBHandler.getInstance(getMContext()).getProductById(editRow.getIdProdotto(), pv.getCountryId(), listino.getId());
                // The minimum applies only when the quantity goes down and the product has a
                // minimum above zero. With a minimum of 3, going from 5 to 2 is blocked, but going
                // from 1 to 2 is allowed.
                if (oldValue > newValue && prodotto != null && prodotto.getQtaMinVendita() > 0 && prodotto.getQtaMinVendita() > newValue) {
                    MessageController.generateMessage(getMContext(), DialogType.WARNING, getString(R.string.insertQtaMinProdotto, prodotto.getQtaMinVendita()));
                    return;
                }
                // Assigns editRow itself, so the setters below change the object given to the
                // constructor, not a copy.
                newSelectedVenbanRow = editRow;
                newSelectedVenbanRow.setDescrizioneProdotto(ed_DescrizioneProdotto.getText().toString());
                newSelectedVenbanRow.setDescrizioneProdottoEcr(ed_DescrizioneProdotto.getText().toString());
                // Parses the text again after replaceComma so a comma decimal separator is
                // accepted, with the same rounding as newValue.
                newSelectedVenbanRow.setQty(Precision.round(Double.parseDouble(Utils.replaceComma(ed_QtyProdotto.getText().toString().trim())), 3, 4));
                newSelectedVenbanRow.setSconto(Double.parseDouble(Utils.replaceComma(ed_ScontoProdotto.getText().toString().trim())));
                // The discounted price is price minus price times sconto over 100, kept to the
                // price list's decimals. For example, 10.00 with 15 gives 10 - 1.5 = 8.50.
                if (newSelectedVenbanRow.getSconto() > 0.00) {
                    newSelectedVenbanRow.setPrezzoScontato(Utils.substract(Utils.zeroIfNullOrEmpty(ed_PrezzoProdotto.getText().toString().trim()), (Utils.zeroIfNullOrEmpty(ed_PrezzoProdotto.getText().toString().trim()) * newSelectedVenbanRow.getSconto() / 100.00), listino.getDecimali()));
                } else {
                    newSelectedVenbanRow.setPrezzoScontato(Precision.round(Utils.zeroIfNullOrEmpty(ed_PrezzoProdotto.getText().toString().trim()), listino.getDecimali(), 4));
                }
                newSelectedVenbanRow.setPrezzo(Precision.round(Utils.zeroIfNullOrEmpty(ed_PrezzoProdotto.getText().toString().trim()), listino.getDecimali(), 4));
                // Total is the discounted unit price times quantity, rounded to two decimals. For
                // example, 8.50 times 3 gives 25.50.
                newSelectedVenbanRow.setTotale(Precision.round(newSelectedVenbanRow.getPrezzoScontato() * newSelectedVenbanRow.getQty(), 2, 4));
                // Stores the new quantity minus the old one, so it is negative when the quantity
                // drops. For example, going from 5 to 2 gives -3.
                qtyEdited = Utils.substract(newSelectedVenbanRow.getQty(), oldValue);
                MainLogger.getInstance(getMContext()).writeLog(cassiere, "Modificato rigo : ID #" + newSelectedVenbanRow.getId() + " -  idProd -> " + newSelectedVenbanRow.getIdProdotto() + ", desc -> " + newSelectedVenbanRow.getDescrizioneProdotto() + ", qty ->" + newSelectedVenbanRow.getQty() + ", przScontato -> " + newSelectedVenbanRow.getPrezzoScontato());
                dismiss();
            }
        };
        ed_Annulla.setOnClickListener(listener);
        ed_Seleziona.setOnClickListener(listener);
        // Puts the cursor at the end of each prefilled field.
        ed_DescrizioneProdotto.setSelection(ed_DescrizioneProdotto.getText().toString().trim().length());
        ed_PrezzoProdotto.setSelection(ed_PrezzoProdotto.getText().toString().trim().length());
        ed_QtyProdotto.setSelection(ed_QtyProdotto.getText().toString().trim().length());
        ed_ScontoProdotto.setSelection(ed_ScontoProdotto.getText().toString().trim().length());
        // Keyboard "next" moves from description to price, then quantity, then discount.
        ed_DescrizioneProdotto.setNextFocusDownId(ed_PrezzoProdotto.getId());
        ed_PrezzoProdotto.setNextFocusDownId(ed_QtyProdotto.getId());
        ed_QtyProdotto.setNextFocusDownId(ed_ScontoProdotto.getId());
        // The price, quantity and discount watchers each refresh only the total preview after
        // every edit. The row itself is not touched until confirm.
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
                // Above 100 a warning is shown, and its callback sets the field to 100. That
                // setText runs this watcher again, but 100 is not greater than 100, so no second
                // warning follows.
                if (Utils.zeroIfNullOrEmpty(s.toString().trim()) > 100.0) {
                    MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.scontoCantOver100, v -> {
                        ed_ScontoProdotto.setText(Utils.decimalFormat(100.00));
                        ed_ScontoProdotto.setSelection(ed_ScontoProdotto.getText().toString().length());
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateTotale();
            }
        });
        // The cashier's line-discount permission decides whether discount can be edited. The row
        // type below can still disable it.
        ed_ScontoProdotto.setEnabled(cassiere.getScontoRigo());
        // Cases have no break and fall through. "V" disables quantity, discount and description,
        // while "SRV" and "O" disable only the description.
        switch (editRow.getTipo()) {
            case "V":
                ed_QtyProdotto.setEnabled(false);
                ed_ScontoProdotto.setEnabled(false);
            case "SRV":
            case "O":
                ed_DescrizioneProdotto.setEnabled(false);
            default:
        }
        // Gives the description field focus after a 200 ms delay posted on that view.
        ed_DescrizioneProdotto.postDelayed(() -> ed_DescrizioneProdotto.requestFocus(), 200);
    }

    /**
     * Recomputes the preview as qty times price minus sconto percent of that, rounded to two
     * decimals, with blank fields read as zero. For example, qty 2, price 10 and sconto 10 gives
     * 20 - 2 = 18.00. The confirm path rounds the discounted unit price before multiplying, so the
     * two results can differ in the last digit.
     */
    private void updateTotale() {
        double qty = Utils.zeroIfNullOrEmpty(ed_QtyProdotto.getText().toString().trim()), prz = Utils.zeroIfNullOrEmpty(ed_PrezzoProdotto.getText().toString().trim()), sconto = Utils.zeroIfNullOrEmpty(ed_ScontoProdotto.getText().toString().trim());
        ed_TotaleProdotto.setText(Utils.decimalFormat(Precision.round((qty * prz) - (((qty * prz) * sconto) / 100.00), 2, 4)));
    }
    /**
     * Stays 0 unless confirm completes.
     */
    private double qtyEdited;

    public double getQtyEdited() {
        return qtyEdited;
    }

    /**
     * Looks up the widgets by their ids in the dialog's content view.
     */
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
