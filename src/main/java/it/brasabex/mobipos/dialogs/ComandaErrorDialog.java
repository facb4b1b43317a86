/*
 * Fills a list with text rows describing a failed kitchen-ticket operation, under a title built
 * from the operation type. The rows come from the response's per-printer items. When there are no
 * items, a single row is derived from the response's overall error code.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.OPComandaType;
import it.brasabex.mobipos.models.printers.ComandaResponse;
import it.brasabex.mobipos.models.printers.ComandaResponseItem;

/**
 * Shows why a kitchen ticket operation failed: one line per printer that answered with an error.
 */
public class ComandaErrorDialog extends BasicDialog {

    private final ComandaResponse response;
    private final OPComandaType type;
    private TextView txtTitle;
    private LinearLayout llErrori;

    public ComandaErrorDialog(Context mContext, ComandaResponse response, OPComandaType type) {
        super(mContext);
        this.response = response;
        this.type = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_comanda_error);
        txtTitle.setText(getString(R.string.comandaError, getString(type.getTitle())));
        // With no printer items, the general error code is the only detail available, so it
        // becomes the single row.
        if (response.getResponseItems().isEmpty())
            addRow(ComandaResponseItem.getErrorMessageFromErrorCode(getMContext(), response.getErrorCode()));
        // Each item yields "printer description: message"; an empty list adds nothing here.
        for (ComandaResponseItem item : response.getResponseItems())
            addRow(item.getPrinterDescription() + ": " + item.getMessage());
        findViewById(R.id.btnChiudiErrore).setOnClickListener(v -> dismiss());
    }

    /**
     * Rows are built in code with 18sp text and 8px of top and bottom padding, and are appended in
     * call order.
     */
    private void addRow(String text) {
        TextView row = new TextView(getMContext());
        row.setText(text);
        row.setTextSize(18);
        row.setPadding(0, 8, 0, 8);
        llErrori.addView(row);
    }

    @Override
    protected void bindView() {
        txtTitle = findViewById(R.id.txtTitleErrore);
        llErrori = findViewById(R.id.llErrori);
    }
}
