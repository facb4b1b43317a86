/*
 * Shows an editable weight for each bill row whose product is sold by weight, and writes the
 * changed weights back on confirm. Rows whose product isn't found or isn't sold by weight get no
 * field and are never touched. The caller reads isClose and isEdited after dismissal.
 */
package it.brasabex.mobipos.dialogs.products;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.cards.fidelity.FidelitySaleObject;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

/**
 * Before the bill is closed, the cashier checks the weight of each product sold by weight and may
 * correct it. "Chiudi" stops the closing (isClose); isEdited tells whether a weight was changed.
 */
public class CheckAPesoProductDialog extends BasicDialog {

    private final DBHandler dbHandler;
    private final ArrayList<MovimentoRisto> righe;
    private final PuntoVendita pv;
    /**
     * Only the rows shown get an entry here; confirm walks this map in no set order.
     */
    private final HashMap<MovimentoRisto, EditText> pesi = new HashMap<>();
    private boolean edited = false;
    /**
     * Starts true, so any exit other than confirm reports the closing as stopped.
     */
    private boolean close = true;
    private LinearLayout llPesi;

    public CheckAPesoProductDialog(Context mContext, ArrayList<MovimentoRisto> righe, PuntoCassa pc, PuntoVendita pv, FidelitySaleObject fidelitySaleObject) {
        super(mContext);
        this.dbHandler = DBHandler.getInstance(mContext);
        this.righe = righe;
        this.pv = pv;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_check_a_peso_product);
        // Back and outside taps can't close it; only the two buttons do.
        setCancelable(false);
        for (MovimentoRisto riga : righe) {
            // Looked up with the point of sale's country and the row's price list.
            Prodotto prodotto = dbHandler.getProductById(riga.getIdProdotto(), pv.getCountryId(), riga.getIdListino());
            if (prodotto == null || !prodotto.getaPeso())
                continue;
            LinearLayout row = new LinearLayout(getMContext());
            TextView descrizione = new TextView(getMContext());
            descrizione.setText(riga.getDescrizioneProdotto());
            descrizione.setTextSize(18);
            descrizione.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            EditText peso = new EditText(getMContext());
            peso.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // The field starts from the row's current quantity.
            peso.setText(Utils.decimalFormat(riga.getQty()));
            peso.setEms(5);
            row.addView(descrizione);
            row.addView(peso);
            pesi.put(riga, peso);
            llPesi.addView(row);
        }
        findViewById(R.id.btnChiudiPeso).setOnClickListener(v -> dismiss());
        findViewById(R.id.btnConfermaPeso).setOnClickListener(v -> {
            for (MovimentoRisto riga : pesi.keySet()) {
                // A comma is read as a dot and an empty field as 0, then the value is rounded to 3
                // decimals half up: "1,2345" becomes 1.235.
                double peso = Precision.round(Utils.zeroIfNullOrEmpty(pesi.get(riga).getText().toString().trim().replace(",", ".")), 3, BigDecimal.ROUND_HALF_UP);
                // Zero, negative and unchanged weights are skipped. The database is written only
                // when updateQty accepts the value, and edited is set only when that write
                // succeeds too.
                if (peso > 0 && peso != riga.getQty() && riga.updateQty(peso) && dbHandler.updateMovimentoRistoById(riga, true))
                    edited = true;
            }
            // Cleared before dismiss so the dismiss listener already sees it.
            close = false;
            dismiss();
        });
    }

    @Override
    protected void bindView() {
        llPesi = findViewById(R.id.llPesi);
    }

    public boolean isEdited() {
        return edited;
    }

    public boolean isClose() {
        return close;
    }
}
