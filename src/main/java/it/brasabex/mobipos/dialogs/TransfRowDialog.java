/*
 * Lets the user move one restaurant sale row to another bill. After a short delay createRows fills
 * the grid with one button per bill, coloured by whether it is the row's current bill, has open
 * sales or is free. Tapping a button rewrites the row's bill in the database and closes the
 * dialog. contoSelected starts as the current bill and holds the chosen one after a successful
 * tap; callers read it through getContoSelected.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.ContiPuntoVendita;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.users.Cassiere;

import java.util.List;

public class TransfRowDialog extends BasicDialog {

    private final MovimentoRisto vr;
    /**
     * The bill the row is moving from; it marks the current button and is the value put back on a
     * failed save.
     */
    private final int thisConto;
    private final Cassiere cassiere;
    private final DBHandler dbHandler;
    private final PuntoVendita pv;
    private ContiPuntoVendita contoSelected;
    private TextView title;
    private GridLayout tableLayout;
    private ImageButton btnAnnulla;

    public TransfRowDialog(Context mContext, int thisConto, MovimentoRisto vr, Cassiere cassiere) {
        super(mContext);
        this.thisConto = thisConto;
        this.vr = vr;
        this.cassiere = cassiere;
        this.pv = MobiPOSApplication.getPv(mContext);
        this.dbHandler = DBHandler.getInstance(mContext);
    }

    @Override
    protected void onCreate(Bundle mBundle) {
        super.onCreate(mBundle, R.layout.dialog_select_conto);
        title.setText(getString(R.string.dtc0) + " : " + vr.getDescrizioneProdotto());
        btnAnnulla.setOnClickListener(view -> dismiss());

        // delayed so the grid has been measured before its width is used
        new Handler().postDelayed(this::createRows, 200);
    }

    @Override
    protected void bindView() {
        title = findViewById(R.id.dtitle);
        tableLayout = findViewById(R.id.tableLayoutConti);
        btnAnnulla = findViewById(R.id.editAnnulla);
    }

    private Button buttonConto(final ContiPuntoVendita conto, LinearLayout.LayoutParams layoutParams) {
        final Button button = new Button(getMContext());
        button.setText(conto.getDescrizione());
        button.setTextColor(getResources().getColor(R.color.WhiteSmoke, getTheme()));
        button.setTextSize(18);
        button.setLayoutParams(layoutParams);

        // Matching thisConto also sets the initial contoSelected, so contoSelected stays null if
        // the current bill is not among those listed and no tap succeeds.
        if (conto.getId() == thisConto) {
            contoSelected = conto;
            button.setBackground(getResources().getDrawable(R.drawable.secondary_button_selector, getTheme()));
        } else if (dbHandler.checkOpenedSalesByConto(conto.getId()))
            button.setBackground(getResources().getDrawable(R.drawable.red_button_selector, getTheme()));
        else
            button.setBackground(getResources().getDrawable(R.drawable.cal_button_selector, getTheme()));
        button.setTag(conto);
        button.setOnClickListener(contiClickHandler);
        return button;
    }

    private final View.OnClickListener contiClickHandler = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // contoSelected changes only if the save succeeds.
            ContiPuntoVendita tag = (ContiPuntoVendita) v.getTag();
            ContiPuntoVendita previous = contoSelected;
            contoSelected = tag;
            // The row is changed before the write. On failure the in-memory row gets its
            // conto back.
            vr.setnConto(tag.getId());
            // Tapping the current bill still writes the row and closes the dialog.
            if (dbHandler.updateContoMovimentoRisto(vr))
                dismiss();
            else {
                contoSelected = previous;
                // The rollback writes thisConto rather than a value saved from vr, so the row is
                // taken to have started in the bill given to the constructor.
                vr.setnConto(thisConto);
                MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.generic_error);
            }
        }
    };

    private void createRows() {
        // Buttons are a seventh of the grid width minus margins and a ninth of the width tall.
        // Example: a width of 630 gives 630/7 - 4 = 86 px by 630/9 = 70 px.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((tableLayout.getWidth() / 7) - 4, tableLayout.getWidth() / 9);
        layoutParams.setMargins(2, 3, 2, 3);

        tableLayout.setBackgroundColor(getResources().getColor(R.color.WhiteSmoke, getTheme()));
        // With shared bills every bill of the point of sale is listed; otherwise the list is by
        // cashier, and id 0 is passed when operator management is off.
        List<ContiPuntoVendita> contipuntovendita = pv.getCondividiConti() ? dbHandler.getContiByPuntoVendita() : dbHandler.getContiByCassiere(pv.getGestioneOperatori() ? cassiere.getId() : 0);
        for (ContiPuntoVendita con : contipuntovendita) {
            tableLayout.addView(buttonConto(con, layoutParams));
        }
    }

    public ContiPuntoVendita getContoSelected() {
        return contoSelected;
    }
}
