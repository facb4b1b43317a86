/*
 * Offers one button per ServizioTipo. A tap builds the RiferimentoComanda from that service and
 * the name in the field, then closes the dialog. The name field is prefilled with the name passed
 * in and can be edited before tapping.
 */
package it.brasabex.mobipos.dialogs.choice;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.ServizioTipo;
import it.brasabex.mobipos.evalue.SorgenteTipo;
import it.brasabex.mobipos.models.RiferimentoComanda;
import it.brasabex.mobipos.models.tavoli.Tavolo;

/**
 * Before a counter order goes to the kitchen: the kind of service (eat in, take away, ...) and the
 * name the ticket carries. getRiferimentoComanda is null when the dialog was closed.
 */
public class TipoServizioDialog extends BasicDialog {

    /**
     * Only used to prefill the name field.
     */
    private final String nome;
    /**
     * Stays null after the cancel button or a back press.
     */
    private RiferimentoComanda riferimentoComanda;
    private EditText txtNome;
    private LinearLayout llServizi;

    public TipoServizioDialog(Context mContext, Tavolo tavolo, String nome) {
        super(mContext);
        this.nome = nome;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_tipo_servizio);
        txtNome.setText(nome);
        // Buttons follow the enum's declaration order and are labelled with each value's toString.
        for (ServizioTipo servizio : ServizioTipo.values()) {
            Button button = new Button(getMContext());
            button.setText(servizio.toString());
            button.setOnClickListener(v -> {
                // The name is read at tap time, so edits count; the first argument is always empty
                // and the source is always TAVOLO.
                riferimentoComanda = new RiferimentoComanda("", SorgenteTipo.TAVOLO, servizio,
                        txtNome.getText().toString().trim());
                dismiss();
            });
            llServizi.addView(button);
        }
        findViewById(R.id.btnAnnullaServizio).setOnClickListener(v -> dismiss());
    }

    @Override
    protected void bindView() {
        txtNome = findViewById(R.id.txtNomeServizio);
        llServizi = findViewById(R.id.llServizi);
    }

    public RiferimentoComanda getRiferimentoComanda() {
        return riferimentoComanda;
    }
}
