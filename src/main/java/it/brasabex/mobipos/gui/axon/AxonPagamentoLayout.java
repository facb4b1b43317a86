package it.brasabex.mobipos.gui.axon;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.axon.AxonPagamento;
import it.brasabex.utilslibrary.Utils;

/**
 * Riga modificabile della tabella pagamenti Axon: numero, attivo, descrizione, descrizione breve e
 * tipo di pagamento. Sulla Axon di servizio il tipo non si modifica.
 */
public class AxonPagamentoLayout extends LinearLayout {
    private final AxonPagamento axonPagamento;
    private final CheckBox chkAttivo;
    private final EditText txtDescrizione;
    private final EditText txtDescrizioneBreve;
    private final EditText txtTipo;

    public AxonPagamentoLayout(Context context, boolean isServiceAxon, AxonPagamento pagamento) {
        super(context);
        // A copy, so the rows last read stay as they were while this one is edited.
        this.axonPagamento = pagamento.copy();
        setOrientation(HORIZONTAL);
        inflate(context, R.layout.axon_pagamento_layout, this);
        ((TextView) findViewById(R.id.txtRowPagamento)).setText(String.valueOf(pagamento.getRow()));
        chkAttivo = findViewById(R.id.chkAttivoPagamento);
        txtDescrizione = findViewById(R.id.txtDescrizionePagamento);
        txtDescrizioneBreve = findViewById(R.id.txtDescrizioneBrevePagamento);
        txtTipo = findViewById(R.id.txtTipoPagamento);
        txtDescrizioneBreve.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        txtTipo.setInputType(InputType.TYPE_CLASS_NUMBER);
        chkAttivo.setChecked(pagamento.isFlagAttivo());
        txtDescrizione.setText(pagamento.getDescrizione());
        txtDescrizioneBreve.setText(pagamento.getDescrizioneBreve());
        txtTipo.setText(String.valueOf(pagamento.getTipoPagamento()));
        txtTipo.setEnabled(!isServiceAxon);
    }

    public int getRow() {
        return axonPagamento.getRow();
    }

    /**
     * La riga con i valori modificati a video.
     */
    public AxonPagamento getAxonPagamento() {
        axonPagamento.setFlagAttivo(chkAttivo.isChecked());
        axonPagamento.setDescrizione(txtDescrizione.getText().toString());
        axonPagamento.setDescrizioneBreve(txtDescrizioneBreve.getText().toString());
        axonPagamento.setTipoPagamento(Utils.zeroIfNullOrEmptyToInt(txtTipo.getText().toString()));
        return axonPagamento;
    }
}
