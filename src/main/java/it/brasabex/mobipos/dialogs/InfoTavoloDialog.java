/*
 * Shows a read-only summary of one Tavolo in a Sala: names, coperti, total, last operation, state
 * and how many of its accounts are occupied. The constructor only stores the Tavolo, the Sala and
 * the shared database handler. Every query runs in onCreate, after the base onCreate call with the
 * layout. When the Tavolo has at most one account, the movements panel is shown and filled from
 * the database; with several accounts it stays hidden.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.adapters.movristo.RowRistoCustomAdapter;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.gui.TavoloLayout;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.Utils;

public class InfoTavoloDialog extends BasicDialog {

    /**
     * ATTRIBUTES VIEWS
     */
    private TextView txtDescrizioneSala, txtDescrizioneTavolo, txtUltOp, txtNumCoperti, txtNumConti, txtTotaleEuro, txtStato;

    private RecyclerView listView;

    private LinearLayout llMovimenti;

    private ImageButton btnClose;

    private TextView title;

    /**
     * The Tavolo object itself, not a fresh database read, supplies the description, account count
     * and state shown below.
     */
    private final Sala thisSala;
    private final Tavolo thisTavolo;
    private final PuntoCassa pc;
    private final DBHandler dbHandler;

    public InfoTavoloDialog(Context context, Tavolo tavolo , Sala sala) {
        super(context);
        this.thisSala = sala;
        this.thisTavolo = tavolo;
        this.pc = MobiPOSApplication.getPc(context);
        this.dbHandler = DBHandler.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every view field used below is assigned in bindView, so they must be bound once this
        // call returns.
        super.onCreate(savedInstanceState, R.layout.dialog_info_tavolo);

        // Hidden by default; only the single-account branch below makes it visible, and the later
        // visibility check uses that as the signal to load movements.
        llMovimenti.setVisibility(View.GONE);
        //set title
        title.setText(getString(R.string.detailTavolo, thisTavolo.getDescrizione(), thisSala.getDescrizione()));

        //sala
        txtDescrizioneSala.setText(thisSala.getDescrizione());

        //tavolo
        txtDescrizioneTavolo.setText(thisTavolo.getDescrizione());

        //coperti
        int coperti = dbHandler.getCopertiFromTavoloAndSala(thisTavolo.getId(), thisSala.getId(), 0, false);
        txtNumCoperti.setText(String.valueOf(coperti));

        //totale
        double totale = dbHandler.getTotaleTavolo(thisTavolo.getId(), thisSala.getId(), 0);
        txtTotaleEuro.setText(Utils.decimalFormat(totale));

        //last operation
        txtUltOp.setText(dbHandler.getLastOperationFromTavoloAndSala(thisTavolo.getId(),thisSala.getId()));

        //numero di conti attivi
        if (thisTavolo.getnConto() > 1) {
            // Accounts are numbered from 1 to getnConto() and each is queried separately; e.g.
            // with 3 accounts of which 1 and 3 are occupied, the text becomes "2/3".
            int occupato = 0;
            for (int i = 1; i <= thisTavolo.getnConto(); i++) {
                boolean ocuup = dbHandler.getOccupatoByTavoloSalaAndConto(thisTavolo.getId(), thisSala.getId(), i);
                if (ocuup)
                    occupato++;
            }
            txtNumConti.setText(occupato + "/" + thisTavolo.getnConto());
        } else {
            // With 0 or 1 accounts the raw count is shown instead of a ratio.
            txtNumConti.setText(String.valueOf(thisTavolo.getnConto()));
            llMovimenti.setVisibility(View.VISIBLE);
        }

        txtStato.setText(thisTavolo.getNameStato(getMContext()));
        // The colour comes from the numeric state code, while the label comes from the Tavolo's
        // own name lookup.
        txtStato.setTextColor(TavoloLayout.translateTableStatus(thisTavolo.getStato()));

        //settings buttons for closing
        btnClose.setOnClickListener(v -> dismiss());

        // Reads back the visibility set above rather than re-testing getnConto(), so both
        // decisions stay in step.
        if (llMovimenti.getVisibility() == View.VISIBLE) {
            TreeNode<MovimentoRisto> movimenti = dbHandler.getMovimentBy(thisTavolo);
            // A null or empty tree leaves the list with no adapter or layout manager, so the panel
            // is visible but empty.
            if (movimenti != null && !movimenti.isEmpty()) {
                listView.setLayoutManager(new LinearLayoutManager(getMContext(), RecyclerView.VERTICAL, false));
                listView.addItemDecoration(new DividerItemDecoration(getMContext(), DividerItemDecoration.VERTICAL));

                RowRistoCustomAdapter adapter = new RowRistoCustomAdapter(getMContext(), movimenti);

                listView.setAdapter(adapter);
                listView.requestFocus();
            }
        }
    }

    @Override
    protected void bindView() {
        // Each id must exist in the layout passed to the base onCreate, or the field is null and
        // onCreate fails on first use.
        this.title = (TextView) findViewById(R.id.title);
        this.llMovimenti = (LinearLayout) findViewById(R.id.llMovimenti);
        this.txtDescrizioneSala = (TextView) findViewById(R.id.descSala);
        this.txtDescrizioneTavolo = (TextView) findViewById(R.id.descTavolo);
        this.txtNumCoperti = (TextView) findViewById(R.id.numCoperti);
        this.txtNumConti = (TextView) findViewById(R.id.numConti);
        this.txtUltOp = (TextView) findViewById(R.id.ultOperazione);
        this.txtStato = (TextView) findViewById(R.id.statoTavolo);
        this.txtTotaleEuro = (TextView) findViewById(R.id.totEuro);
        this.listView = (RecyclerView) findViewById(R.id.listView);
        this.btnClose = (ImageButton) findViewById(R.id.infoAnnulla);
    }
}
