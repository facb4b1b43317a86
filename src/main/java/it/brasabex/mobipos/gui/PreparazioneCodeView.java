package it.brasabex.mobipos.gui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.EliminaCodeController;
import it.brasabex.mobipos.models.eliminacode.PreparazioneCode;

/**
 * A queue of the queue display (elimina code): its name and current number, with keys to call the
 * next or the previous number. The name opens the queue list; after each change the handler set
 * from outside refreshes the copy of this queue shown elsewhere.
 */
public class PreparazioneCodeView extends LinearLayout {

    private final PreparazioneCode preparazioneCode;
    private final TextView txtNumero;
    private View.OnClickListener handlerUpdate;

    public PreparazioneCodeView(Context context, PreparazioneCode preparazioneCode, View.OnClickListener onClickListener, View.OnClickListener handlerUpdate) {
        super(context);
        this.preparazioneCode = preparazioneCode;
        this.handlerUpdate = handlerUpdate;
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.item_preparazione_code, this, true);
        TextView txtDescrizione = view.findViewById(R.id.txtDescrizioneCoda);
        txtNumero = view.findViewById(R.id.txtNumeroCoda);
        txtDescrizione.setText(preparazioneCode.getDescrizione());
        txtDescrizione.setOnClickListener(onClickListener);
        txtNumero.setOnClickListener(onClickListener);
        view.findViewById(R.id.btnNextCoda).setOnClickListener(v -> change(true));
        view.findViewById(R.id.btnPrevCoda).setOnClickListener(v -> change(false));
        updatePreprazione();
    }

    public PreparazioneCode getPreparazioneCode() {
        return preparazioneCode;
    }

    public void setHandlerUpdate(View.OnClickListener handlerUpdate) {
        this.handlerUpdate = handlerUpdate;
    }

    /**
     * Shows the queue's current number and the ones waiting.
     */
    public void updatePreprazione() {
        txtNumero.setText(getContext().getString(R.string.numeroCoda, preparazioneCode.getCurrent(), preparazioneCode.getAttesa()));
    }

    private void change(boolean increase) {
        new Thread(() -> {
            boolean done = EliminaCodeController.getInstace(getContext()).updatePrepaCode(preparazioneCode, increase);
            post(() -> {
                updatePreprazione();
                if (done && handlerUpdate != null)
                    handlerUpdate.onClick(this);
            });
        }).start();
    }
}
