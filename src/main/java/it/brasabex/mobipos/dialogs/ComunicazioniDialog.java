/*
 * Steps through the list with a single button, showing one message per press with its title, text
 * and a position such as "n of total". On the last message the button dismisses. When conferma is
 * set the dialog cannot be cancelled, so that button is the only way out. The recipient line
 * appears only when perCassiere is set and a cashier is given.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.models.Comunicazione;
import it.brasabex.mobipos.models.users.Cassiere;

/**
 * Shows messages one at a time (those for a cashier after login or a change of operator, or a
 * booking's notes). For a cashier the dialog names them; a message to be confirmed closes on
 * "Conferma", otherwise on "Chiudi".
 */
public class ComunicazioniDialog extends BasicDialog {

    private final List<Comunicazione> comunicazioni;
    private final Cassiere cassiere;
    private final boolean perCassiere;
    private final boolean conferma;
    /**
     * Zero-based index of the message on screen; it only ever moves forward.
     */
    private int posizione;
    private TextView txtTitolo, txtMessaggio, txtPosizione;
    private Button btAvanti;

    public ComunicazioniDialog(Context context, List<Comunicazione> comunicazioni, Cassiere cassiere, boolean perCassiere) {
        this(context, comunicazioni, cassiere, perCassiere, true);
    }

    public ComunicazioniDialog(Context context, List<Comunicazione> comunicazioni, Cassiere cassiere, boolean perCassiere, boolean conferma) {
        super(context);
        this.comunicazioni = comunicazioni;
        this.cassiere = cassiere;
        this.perCassiere = perCassiere;
        this.conferma = conferma;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_comunicazioni);
        // In confirmation mode, cancelling with the back key is blocked.
        setCancelable(!conferma);
    }

    @Override
    protected void bindView() {
        TextView txtDestinatario = findViewById(R.id.txtComDestinatario);
        txtDestinatario.setVisibility(perCassiere && cassiere != null ? View.VISIBLE : View.GONE);
        // The text is filled whenever a cashier exists, even when the line stays hidden.
        if (cassiere != null)
            txtDestinatario.setText(getString(R.string.comunicazioniPer, cassiere.getNominativo()));
        txtTitolo = findViewById(R.id.txtComTitolo);
        txtMessaggio = findViewById(R.id.txtComMessaggio);
        txtPosizione = findViewById(R.id.txtComPosizione);
        btAvanti = findViewById(R.id.btComAvanti);
        btAvanti.setOnClickListener(v -> {
            // Before the last message a press advances; on the last it closes. For example, with 3
            // messages, presses at positions 0 and 1 advance and the third dismisses.
            if (posizione < comunicazioni.size() - 1) {
                posizione++;
                mostra();
            } else
                dismiss();
        });
        mostra();
    }

    private void mostra() {
        // The list must hold at least one message, because bindView calls this with posizione 0.
        Comunicazione comunicazione = comunicazioni.get(posizione);
        txtTitolo.setText(comunicazione.getTitolo());
        txtMessaggio.setText(comunicazione.getMessaggio());
        txtPosizione.setText(getString(R.string.comunicazionePosizione, posizione + 1, comunicazioni.size()));
        boolean ultima = posizione == comunicazioni.size() - 1;
        // The label is "next" before the last message; on the last it is "confirm" or "close"
        // according to conferma.
        btAvanti.setText(!ultima ? R.string.next : conferma ? R.string.confirm : R.string.close);
    }
}
