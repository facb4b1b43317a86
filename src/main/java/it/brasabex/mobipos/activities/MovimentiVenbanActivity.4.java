package it.brasabex.mobipos.activities;

import android.content.Context;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;
import it.brasabex.library.printerlibrary.rch.RCHReplyPackedData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.models.ItemInvoicePrintable;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanFidelity;
import it.brasabex.mobipos.models.vendite.VenbanPayment;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;

import java.math.BigDecimal;
import java.util.ArrayList;

public class MovimentiVenbanActivity extends AppCompatActivity {

    private DBHandler dbHandler;

    private void riscriviVenban(Venban venban, int tipoRistampa, int idOld, String dataOld) {
        venban.setRistampaFiscale(true);
        // 0 and null mean the stored old number and date are left as they are.
        if (idOld != 0)
            venban.setOldNumero(idOld);

        if (dataOld != null)
            venban.setOldData(dataOld);

        venban.setSync(false);
        venban.setBookingId(0);
        venban.setData(DateController.internToday());
        venban.setDataVar(DateController.internToday());
        venban.setDataIns(DateController.internToday());
        venban.setInvoiced(false);
        venban.setRfPrinted(false);
        venban.setVenbanFidelity(new VenbanFidelity());
        // Rows and the old id are read before newVenban, while getId() still returns the original
        // sale's id. The id is only switched to newId after all rows are copied.
        TreeNode<VenbanRow> root = dbHandler.getVenbanRowsBy(venban.getId());
        long idVenbanOld = venban.getId();
        long newId = dbHandler.newVenban(venban);

        // If the insert returns 0 or less, no rows, totals or payments are written. The header
        // fields changed above stay changed only in memory.
        if (newId > 0) {
            // Payments are looked up by the old id but also given newId, so they can be written
            // for the new sale at the end.
            ArrayList<VenbanPayment> payments = dbHandler.getVenbanPaymentsByVenbanId(idVenbanOld, newId);

            double totaleQty = 0.0;
            double totaleVenban = 0;

            for (TreeNode<VenbanRow> r : root.getChildren()) {
                VenbanRow venbanRow = r.getValue();
                // type 5 copies only the "RE" rows, types 4 and 6 copy all the other rows
                if ((tipoRistampa == 5 && venbanRow.getTipo().equalsIgnoreCase("RE")) ||
                        ((tipoRistampa == 4 || tipoRistampa == 6) && !venbanRow.getTipo().equalsIgnoreCase("RE"))) {
                    venbanRow.setIdVenban(newId);
                    dbHandler.newVenbanRowAndUpdateRef(venbanRow);

                    if (r.hasChildren()) {
                        for (TreeNode<VenbanRow> rs : r.getChildren()) {
                            rs.getValue().setIdVenban(newId);
                            // The parent row is written before its children, so its id is read
                            // only after its own insert. Only three levels of the tree are copied.
                            rs.getValue().setRiferimento(venbanRow.getId());

                            dbHandler.newVenbanRowAndUpdateRef(rs.getValue());

                            if (rs.hasChildren()) {
                                for (TreeNode<VenbanRow> sl : rs.getChildren()) {
                                    sl.getValue().setIdVenban(newId);
                                    sl.getValue().setRiferimento(rs.getValue().getId());

                                    dbHandler.newVenbanRowAndUpdateRef(sl.getValue());
                                }
                            }
                        }
                    }
                }

                // "RE" rows are summed for every reprint type, even for types 4 and 6, which skip
                // copying them.
                if (venbanRow.getTipo().equalsIgnoreCase("RE")) {
                    totaleVenban += venbanRow.getTotale();
                    totaleQty += venbanRow.getQty();
                }
            }

            if (tipoRistampa == 5) {
                // Type 5 replaces the totals with the "RE" sums, rounded half-up to two decimals,
                // e.g. 3.125 becomes 3.13.
                venban.setTotale(Precision.round(totaleVenban, 2, BigDecimal.ROUND_HALF_UP));
                venban.setTotalePezzi(totaleQty);
                venban.setPaga1(venban.getTotale());
            } else {
                // The absolute "RE" sums are added to the existing totals, e.g. an "RE" total of
                // -5 and a totale of 20 give 25.
                venban.setTotalePezzi(Math.abs(totaleQty) + venban.getTotalePezzi());
                venban.setPaga1(Math.abs(totaleVenban) + venban.getPaga1());
                venban.setPaga9(0.0);
                venban.setTotale(Precision.round(Math.abs(totaleVenban) + venban.getTotale(), 2, BigDecimal.ROUND_HALF_UP));
            }

            venban.setId(newId);
            dbHandler.updateVenbanById(venban);

            dbHandler.writeVenbanCustomPayments(payments);
        }
    }

    private class StampaRch extends AsyncTask<Void, Void, RCHReplyPackedData> {

        private final Context mContext;
        private final int operation;
        private final boolean isFiscalReprint;
        private final ItemInvoicePrintable itemInvoicePrintable;
        private CustomProgressDialog pd;

        public StampaRch(Context mContext, int operation, ItemInvoicePrintable itemInvoicePrintable, boolean isFiscalReprint) {
            this.mContext = mContext;
            this.operation = operation;
            this.isFiscalReprint = isFiscalReprint;
            this.itemInvoicePrintable = itemInvoicePrintable;
        }

        @Override
        public void onPreExecute() {
            pd = new CustomProgressDialog(mContext);

            pd.setTitle(getResources().getString(R.string.waiting));
            pd.setMessage(getResources().getString(R.string.loadingPrint));
            pd.show();
        }
    }
}
