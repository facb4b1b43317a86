package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.anagrafica.Cliente;

/**
 * Popup of an incoming phone call: the number, and keys for a booking or a take-away order (as
 * far as they are allowed) or to close the call. The caller reads the choice when it closes.
 */
public class CallPopupWindow extends PopupWindow {

    public enum OperationCall {
        NONE, CLOSE, PRENOTAZIONE, ASPORTO
    }

    private final String number;
    private OperationCall operationCall = OperationCall.NONE;

    public CallPopupWindow(Context context, String number, boolean showPrenotazione, boolean showAsporto) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_call, null), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.number = number;
        View view = getContentView();
        ((TextView) view.findViewById(R.id.txtCallNumber)).setText(context.getString(R.string.callIncomingDa, number));
        view.findViewById(R.id.btCallPrenotazione).setVisibility(showPrenotazione ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btCallAsporto).setVisibility(showAsporto ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btCallPrenotazione).setOnClickListener(v -> choose(OperationCall.PRENOTAZIONE));
        view.findViewById(R.id.btCallAsporto).setOnClickListener(v -> choose(OperationCall.ASPORTO));
        view.findViewById(R.id.btCallClose).setOnClickListener(v -> choose(OperationCall.CLOSE));
    }

    private void choose(OperationCall operationCall) {
        this.operationCall = operationCall;
        dismiss();
    }

    public OperationCall getOperationCall() {
        return operationCall;
    }

    public String getNumber() {
        return number;
    }

    /** The caller's customer: none is looked up by number, so the forms open with the number alone. */
    public Cliente getCliente() {
        return null;
    }

    public boolean isCurrentNumber(String number) {
        return this.number != null && this.number.equals(number);
    }
}
