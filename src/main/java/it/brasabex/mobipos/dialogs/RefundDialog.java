/*
 * Lets the cashier pick a refund kind or, for a refund from an earlier document, the rows to
 * refund. Two buttons set resoType and close; the document button opens a document list, and when
 * that list closes with a document chosen, its rows are loaded as check boxes into llRighe.
 * Confirm copies the ticked rows into resi and closes. Callers read getResoType and getResi after
 * dismissal, and loadRighe relies on llRighe having been assigned in bindView.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.ResoType;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.Utils;

/**
 * Kind of refund: a plain refund (RESO, its receipt data asked next), a tobacco refund, or rows
 * picked from an earlier commercial document (getResi, with the type left DISATTIVO). Closing it
 * leaves DISATTIVO and no rows, so nothing happens.
 */
public class RefundDialog extends BasicDialog {

    private final DBHandler dbHandler;
    private final Cassiere cassiere;
    /**
     * Changed only by the two type buttons; the document path, confirm and cancel leave it at
     * DISATTIVO.
     */
    private ResoType resoType = ResoType.DISATTIVO;
    /**
     * Filled only by the confirm button and read by the caller after dismissal.
     */
    private final ArrayList<VenbanRow> resi = new ArrayList<>();
    /**
     * One check box per row shown, each tagged with its VenbanRow; cleared on every load so boxes
     * from a previously chosen document are not collected.
     */
    private final ArrayList<CheckBox> checkBoxes = new ArrayList<>();
    private LinearLayout llRighe;

    public RefundDialog(Context mContext, Cassiere cassiere, PuntoCassa pc) {
        super(mContext);
        this.dbHandler = DBHandler.getInstance(mContext);
        this.cassiere = cassiere;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_refund);
        findViewById(R.id.btnReso).setOnClickListener(v -> {
            resoType = ResoType.RESO;
            dismiss();
        });
        findViewById(R.id.btnResoTabacchi).setOnClickListener(v -> {
            resoType = ResoType.RESO_TABACCHI;
            dismiss();
        });
        findViewById(R.id.btnResoDocumento).setOnClickListener(v -> {
            // The document list is a separate dialog whose choice is read in its dismiss listener,
            // so rows appear only after it closes, and only when getVenban is non-null.
            ElencoDocumentiCommercialiDialog elenco = new ElencoDocumentiCommercialiDialog(getMContext(), cassiere);
            elenco.setOnDismissListener(d -> {
                if (elenco.getVenban() != null)
                    loadRighe(dbHandler.getVenbanRowsBy(elenco.getVenban().getId()));
            });
            elenco.show();
        });
        findViewById(R.id.btnAnnullaRefund).setOnClickListener(v -> dismiss());
        findViewById(R.id.btnConfermaRefund).setOnClickListener(v -> {
            // Each ticked box's tag is the row it was built from, so no parallel index is needed.
            for (CheckBox checkBox : checkBoxes)
                if (checkBox.isChecked())
                    resi.add((VenbanRow) checkBox.getTag());
            dismiss();
        });
    }

    /**
     * Only the sale rows of the document can be refunded.
     */
    private void loadRighe(TreeNode<VenbanRow> root) {
        // Clearing first means that choosing another document replaces the list instead of adding
        // to it; a null tree leaves the list empty.
        llRighe.removeAllViews();
        checkBoxes.clear();
        if (root == null)
            return;
        for (VenbanRow row : root.toValueList()) {
            // Rows whose quantity or total is not above zero are skipped; for example, a row with
            // qty 2 and total -5 is not offered.
            if (row.getQty() <= 0 || row.getTotale() <= 0)
                continue;
            CheckBox checkBox = new CheckBox(getMContext());
            // The label is the quantity, " x ", the product description and the total, with both
            // numbers passed through Utils.decimalFormat.
            checkBox.setText(Utils.decimalFormat(row.getQty()) + " x " + row.getDescrizioneProdotto() + "  " + Utils.decimalFormat(row.getTotale()));
            checkBox.setTextSize(18);
            checkBox.setTag(row);
            checkBoxes.add(checkBox);
            llRighe.addView(checkBox);
        }
    }

    @Override
    protected void bindView() {
        llRighe = findViewById(R.id.llRigheReso);
    }

    public ResoType getResoType() {
        return resoType;
    }

    public ArrayList<VenbanRow> getResi() {
        return resi;
    }
}
