/*
 * Shows and edits the payment-type table of an Axon device in a tab, with the device reads and
 * writes going through confAxon. A read parses each reply packet's slash-separated fields into an
 * AxonPagamento per row, records one flag per row in the database, keeps the results in
 * axonPagamenti and renders one AxonPagamentoLayout per row inside llRowPagamenti. A prepare
 * action instead builds a fixed twenty-row default table and overlays the payment forms stored in
 * the database, matched by their ECR code. Sending serializes whatever the layouts currently hold,
 * and a successful send triggers a fresh read. axonPagamenti holds the last values read,
 * axonPagamentiLayouts holds the on-screen, editable rows, and isModified compares the two by row
 * number.
 */
package it.brasabex.mobipos.fragments.axoncf;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.AxonOpType;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.gui.axon.AxonPagamentoLayout;
import it.brasabex.mobipos.interfaces.IFragmentModified;
import it.brasabex.mobipos.interfaces.axon.IAxonRead;
import it.brasabex.mobipos.interfaces.axon.IConfAxon;
import it.brasabex.mobipos.models.axon.AxonPagamento;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoOne;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoTwo;
import it.brasabex.mobipos.models.formepagamento.FormePagamentoAbstract;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

public class ACTabPagamenti extends Fragment implements IFragmentModified {

    /**
     * Source of device read/write operations and of the database handler used both for stored
     * payment forms and for saving flags after a read.
     */
    private final IConfAxon confAxon;
    /**
     * Passed unchanged to every AxonPagamentoLayout this tab creates.
     */
    private final boolean isServiceAxon;

    private Button btLeggiPagamenti;
    private Button btResetPagamenti;
    private Button btInviaPagamenti;
    private Button btPredisponiPagamenti;
    private LinearLayout llRowPagamenti;
    private TextView txtLastLetturaPagamenti;

    /**
     * Values from the last successful read; the reference for isModified and the source that
     * addViewPagamenti rebuilds the rows from.
     */
    private final ArrayList<AxonPagamento> axonPagamenti;
    /**
     * Rows currently on screen, in the same order as the children of llRowPagamenti;
     * createRowToSend serializes this list, not axonPagamenti.
     */
    private final ArrayList<AxonPagamentoLayout> axonPagamentiLayouts;

    public ACTabPagamenti(IConfAxon confAxon, boolean isServiceAxon) {
        this.confAxon = confAxon;
        this.isServiceAxon = isServiceAxon;

        axonPagamenti = new ArrayList<>();
        axonPagamentiLayouts = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout depends on needToRotateWyCash, so both layout resources must define every id
        // that bind looks up.
        View view = inflater.inflate(MobiposController.needToRotateWyCash() ? R.layout.l500_ac_tab_pagamenti : R.layout.ac_tab_pagamenti, container, false);
        bind(view);
        btLeggiPagamenti.setOnClickListener(x -> launchLetturaPagamenti(new CustomProgressDialog(getContext())));
        // Reset rebuilds the rows from the last read values and drops unsent edits; if nothing has
        // been read yet, or clearView ran after a failed read, the list ends up empty.
        btResetPagamenti.setOnClickListener(x -> addViewPagamenti());
        btInviaPagamenti.setOnClickListener(x -> launchSavePagamenti());
        btPredisponiPagamenti.setOnClickListener(x -> predisponiPagamenti());
        return view;
    }

    private void bind(View v) {
        btLeggiPagamenti = v.findViewById(R.id.btLeggiPagamenti);
        btResetPagamenti = v.findViewById(R.id.btResetPagamenti);
        btInviaPagamenti = v.findViewById(R.id.btInviaPagamenti);
        txtLastLetturaPagamenti = v.findViewById(R.id.txtLastLetturaPagamenti);
        llRowPagamenti = v.findViewById(R.id.llRowPagamenti);
        btPredisponiPagamenti = v.findViewById(R.id.btPredisponiPagamenti);
    }

    private void predisponiPagamenti() {
        ArrayList<FormaPagamentoOne> forme = confAxon.getHandlerDb().getFormePagamentoPrimarie();
        llRowPagamenti.removeAllViews();
        axonPagamentiLayouts.clear();
        // Default table: rows 1 to 9 carry fixed descriptions and codes, and rows 10 to 20 are
        // blank; the list is built in row order, so row N sits at position N-1 until
        // insertPagamento replaces entries in place.
        axonPagamentiLayouts.add(new AxonPagamentoLayout(getContext(), isServiceAxon, new AxonPagamento(1, 0, 0, 0, "CONTANTI", "CONT", 0, 1, 0, 1, 1, 0, 1, 0, 1)));
        axonPagamentiLayouts.add(new AxonPagamentoLayout(getContext(), isServiceAxon, new AxonPagamento(2, 0, 0, 0, "ASSEGNI", "ASGN", 1, 0, 0, 0, 0, 0, 0, 0, 1)));
        axonPagamentiLayouts.add(new AxonPagamentoLayout(getContext(), isServiceAxon, new AxonPagamento(3, 7, 0, 0, "CREDITO BENI", "CRED", 0, 0, 0, 0, 0, 0, 0, 0, 1)));
        axonPagamentiLayouts.add(new AxonPagamentoLayout(getContext(), isServiceAxon, new AxonPagamento(4, 1, 0, 0, "PAGAMENTO ELETTRONICO", "CART", 0, 0, 0, 0, 0, 0, 0, 0, 1)));
        axonPagamentiLayouts.add(new AxonPagamentoLayout(getContext(), isServiceAxon, new AxonPagamento(5, 3, 0, 0, "CREDITO SERVIZI", "CRED", 0, 0, 0, 0, 0, 0, 0, 0, 1)));
        axonPagamentiLayouts.add(new AxonPagamentoLayout(getContext(), isServiceAxon, new AxonPagamento(6, 5, 0, 0, "SEGUE FATTURA", "NRSF", 0, 0, 0, 0, 0, 0, 0, 0, 1)));
        axonPagamentiLayouts.add(new AxonPagamentoLayout(getContext(), isServiceAxon, new AxonPagamento(7, 4, 0, 0, "TICKET", "TICK", 0, 0, 0, 0, 0, 0, 0, 0, 1)));
        axonPagamentiLayouts.add(new AxonPagamentoLayout(getContext(), isServiceAxon, new AxonPagamento(8, 2, 0, 0, "SCONTO A PAGARE", "SCPA", 0, 0, 0, 0, 0, 0, 0, 0, 1)));
        axonPagamentiLayouts.add(new AxonPagamentoLayout(getContext(), isServiceAxon, new AxonPagamento(9, 0, 0, 0, "RESO MERCE", "RSME", 0, 0, 0, 0, 0, 0, 0, 0, 1)));
        axonPagamentiLayouts.add(new AxonPagamentoLayout(getContext(), isServiceAxon, new AxonPagamento(10, 0, 0, 0, "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0)));
        axonPagamentiLayouts.add(new AxonPagamentoLayout(getContext(), isServiceAxon, new AxonPagamento(11, 0, 0, 0, "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0)));
        axonPagamentiLayouts.add(new AxonPagamentoLayout(getContext(), isServiceAxon, new AxonPagamento(12, 0, 0, 0, "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0)));
        axonPagamentiLayouts.add(new AxonPagamentoLayout(getContext(), isServiceAxon, new AxonPagamento(13, 0, 0, 0, "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0)));
        axonPagamentiLayouts.add(new AxonPagamentoLayout(getContext(), isServiceAxon, new AxonPagamento(14, 0, 0, 0, "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0)));
        axonPagamentiLayouts.add(new AxonPagamentoLayout(getContext(), isServiceAxon, new AxonPagamento(15, 0, 0, 0, "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0)));
        axonPagamentiLayouts.add(new AxonPagamentoLayout(getContext(), isServiceAxon, new AxonPagamento(16, 0, 0, 0, "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0)));
        axonPagamentiLayouts.add(new AxonPagamentoLayout(getContext(), isServiceAxon, new AxonPagamento(17, 0, 0, 0, "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0)));
        axonPagamentiLayouts.add(new AxonPagamentoLayout(getContext(), isServiceAxon, new AxonPagamento(18, 0, 0, 0, "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0)));
        axonPagamentiLayouts.add(new AxonPagamentoLayout(getContext(), isServiceAxon, new AxonPagamento(19, 0, 0, 0, "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0)));
        axonPagamentiLayouts.add(new AxonPagamentoLayout(getContext(), isServiceAxon, new AxonPagamento(20, 0, 0, 0, "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0)));

        // A primary form that has secondary forms contributes only its secondaries; a primary
        // without any is inserted itself, so each form lands in the row equal to its ECR code.
        for (FormaPagamentoOne fp : forme) {
            if (fp.getFormePagamentoSecondarie() != null && !fp.getFormePagamentoSecondarie().isEmpty()) {
                for (FormaPagamentoTwo subFp : fp.getFormePagamentoSecondarie()) {
                    insertPagamento(subFp);
                }
            } else {
                insertPagamento(fp);
            }
        }

        // Views are added only after all replacements, so the screen shows the final list.
        for (AxonPagamentoLayout lay : axonPagamentiLayouts)
            llRowPagamenti.addView(lay);
    }

    private void insertPagamento(FormePagamentoAbstract f) {
        // The slot is found by row number equal to the form's ECR code; a code outside rows 1 to
        // 20 matches no layout and the form is ignored.
        int index = Utils.findItem(axonPagamentiLayouts, x -> x.getRow() == f.getCodiceEcr());
        // Only an index above zero is replaced, so the layout at position 0 (row 1) always keeps
        // its default values here.
        if (index > 0) {
            // A slot is overwritten only when it is not active or its getPagamento() is 4; any
            // other slot keeps its current values.
            if (!axonPagamentiLayouts.get(index).getAxonPagamento().isFlagAttivo() || axonPagamentiLayouts.get(index).getAxonPagamento().getPagamento() == 4) {
                // Form types 0, 1, 2, 3 and 5 each map to a fixed associated type and short code;
                // any other type leaves the slot unchanged.
                switch (f.getTipo()) {
                    case 0:
                        axonPagamentiLayouts.remove(index);
                        // Removing and re-adding at the same index keeps the list in row order;
                        // the new entry takes its description and resto value from the form.
                        axonPagamentiLayouts.add(index, new AxonPagamentoLayout(getContext(), isServiceAxon, new AxonPagamento(f.getCodiceEcr(), 0, 0, 0, f.getDescrizione(), "CONT", 0, 0, 0, 1, 1, 0, f.getResto(), 0, 1)));
                        break;
                    case 1:
                        axonPagamentiLayouts.remove(index);
                        axonPagamentiLayouts.add(index, new AxonPagamentoLayout(getContext(), isServiceAxon, new AxonPagamento(f.getCodiceEcr(), 1, 0, 0, f.getDescrizione(), "CART", 0, 0, 0, 0, 0, 0, f.getResto(), 0, 1)));
                        break;
                    case 2:
                        axonPagamentiLayouts.remove(index);
                        axonPagamentiLayouts.add(index, new AxonPagamentoLayout(getContext(), isServiceAxon, new AxonPagamento(f.getCodiceEcr(), 7, 0, 0, f.getDescrizione(), "NSAL", 0, 0, 0, 0, 0, 0, f.getResto(), 0, 1)));
                        break;
                    case 3:
                        axonPagamentiLayouts.remove(index);
                        axonPagamentiLayouts.add(index, new AxonPagamentoLayout(getContext(), isServiceAxon, new AxonPagamento(f.getCodiceEcr(), 4, 0, 0, f.getDescrizione(), "TICK", 0, 0, 0, 0, 0, 0, f.getResto(), 0, 1)));
                        break;
                    case 5:
                        axonPagamentiLayouts.remove(index);
                        axonPagamentiLayouts.add(index, new AxonPagamentoLayout(getContext(), isServiceAxon, new AxonPagamento(f.getCodiceEcr(), 2, 0, 0, f.getDescrizione(), "SCPA", 0, 0, 0, 0, 0, 0, f.getResto(), 0, 1)));
                        break;
                }
            }
        }
    }

    private void launchLetturaPagamenti(CustomProgressDialog pd) {
        confAxon.launchReadAxon(AxonOpType.PAGAMENTI, pd, false, new IAxonRead() {
            @Override
            public void readComplete(ArrayList<AxonMicrelecReplyPacketData> replyPacketList) {
                try {
                    axonPagamenti.clear();
                    // Row numbers come from packet order starting at 1, not from the packet
                    // contents, so the third packet becomes row 3.
                    int row = 1;
                    for (AxonMicrelecReplyPacketData packet : replyPacketList) {
                        String[] dataRows = packet.getReceivedString().split("/");

                        // Field 7 is remapped: 2 becomes field 11 plus 3 (for example field 11 = 1
                        // gives 4), 3 becomes 2, and every other value passes through. If a packet
                        // has fewer fields, or field 9 is shorter than eight characters, an
                        // exception jumps to the catch below.
                        int axonSpecialPayment = Utils.zeroIfNullOrEmptyToInt(dataRows[7]);
                        if (axonSpecialPayment == 2) {
                            axonSpecialPayment = Utils.zeroIfNullOrEmptyToInt(dataRows[11]) + 3;
                        } else if (axonSpecialPayment == 3) {
                            axonSpecialPayment = 2;
                        }

                        // Field 9 is a string of single-digit properties: characters 1 to 7 fill
                        // seven consecutive constructor arguments, and character 0 goes in last.
                        String proprieta = dataRows[9];

                        AxonPagamento ap = new AxonPagamento(row,
                                axonSpecialPayment, // Tipo di pagamento associato
                                Utils.zeroIfNullOrEmptyToInt(dataRows[12]),
                                Utils.zeroIfNullOrEmptyToInt(dataRows[6]),
                                dataRows[3], // Descrizione pagamento
                                dataRows[4], // Descrizione pagamento breve
                                // Proprieta tipo di pagamento
                                Utils.zeroIfNullOrEmptyToInt(String.valueOf(proprieta.charAt(1))),
                                Utils.zeroIfNullOrEmptyToInt(String.valueOf(proprieta.charAt(2))),
                                Utils.zeroIfNullOrEmptyToInt(String.valueOf(proprieta.charAt(3))),
                                Utils.zeroIfNullOrEmptyToInt(String.valueOf(proprieta.charAt(4))),
                                Utils.zeroIfNullOrEmptyToInt(String.valueOf(proprieta.charAt(5))),
                                Utils.zeroIfNullOrEmptyToInt(String.valueOf(proprieta.charAt(6))),
                                Utils.zeroIfNullOrEmptyToInt(String.valueOf(proprieta.charAt(7))),
                                Utils.zeroIfNullOrEmptyToInt(dataRows[8]),
                                Utils.zeroIfNullOrEmptyToInt(String.valueOf(proprieta.charAt(0)))
                        );
                        // Saves each row's flag1 in the database under the same row number used on
                        // screen.
                        confAxon.getHandlerDb().writePagamentoEcrPos(row, ap.isFlag1());
                        axonPagamenti.add(ap);
                        row++;
                    }
                    // Rebuilding the view from the new read discards any unsent edits in the
                    // layouts.
                    addViewPagamenti();
                    txtLastLetturaPagamenti.setText(getString(R.string.lastRead,
                            DateController.getInstance(getContext()).toCurrentPattern(DateController.internToday())));
                    if (pd != null)
                        pd.dismiss();
                } catch (Exception e) {
                    // On a parse failure the dialog is closed, but rows parsed before the failing
                    // packet stay in axonPagamenti, while the view and the last-read label are
                    // left as they were.
                    if (pd != null)
                        pd.dismiss();
                }

            }

            @Override
            public void errorRead() {
                // A read error empties both lists, the rows and the last-read label, so isModified
                // then reports false.
                clearView();
                if (pd != null)
                    pd.dismiss();
            }

        });
    }

    private void launchSavePagamenti() {
        // On success the message's callback starts a new read, so the screen shows what the device
        // now holds; on error the device's description is shown and no read follows.
        confAxon.launchWriteAxon(AxonOpType.PAGAMENTI, (errorCode, errorDescription) -> {
            MessageController.generateMessage(getContext(), errorCode != 0 ? DialogType.ERROR : DialogType.SUCCESS,
                    errorCode == 0 ? "Configurazione pagamenti aggiornate correttamente!" : errorDescription,
                    errorCode == 0 ? view -> launchLetturaPagamenti(new CustomProgressDialog(getContext())) : null);
        }, createRowToSend(axonPagamentiLayouts));
    }

    private ArrayList<String> createRowToSend(ArrayList<AxonPagamentoLayout> axonPagamenti) {
        ArrayList<String> rows = new ArrayList<>();
        for (AxonPagamentoLayout layout : axonPagamenti) {
            AxonPagamento ap = layout.getAxonPagamento();
            // Each row becomes slash-separated fields with a trailing slash; the code is
            // left-padded with zeros to two characters (7 becomes 07), and the eight flags are
            // concatenated into one field with no separator.
            String row = ap.getRow() + "/" + ap.getDescrizione() + "/" + ap.getDescrizioneBreve() + "/1.00/" + String.format("%2s", ap.getCodDM()).replace(' ', '0') + "/" + ap.getTipoPagamento()
                    + "/" + ap.isFlagAttivoToString() + ap.isFlag1ToString() + ap.isFlag2ToString() + ap.isFlag3ToString() + ap.isFlag4ToString() + ap.isFlag5ToString() + ap.isFlag6ToString() + ap.isFlag7ToString() + "/" + ap.getTipoPagamentoNR() + "/" + ap.getPosTipo() + "/";
            rows.add(row);
        }
        return rows;
    }

    private void addViewPagamenti() {
        // Both the container and the layout list are cleared first, so the views and
        // axonPagamentiLayouts stay in step one-to-one.
        llRowPagamenti.removeAllViews();
        axonPagamentiLayouts.clear();
        for (AxonPagamento axonPagamento : axonPagamenti) {
            AxonPagamentoLayout axonPagamentoLayout = new AxonPagamentoLayout(getContext(), isServiceAxon, axonPagamento);
            llRowPagamenti.addView(axonPagamentoLayout);
            axonPagamentiLayouts.add(axonPagamentoLayout);
        }
    }

    @Override
    public boolean isModified() {
        // The anonymous object lets the nested loops return early. A layout counts as changed only
        // if a read row with the same number exists and differs by equals; layouts with no
        // matching read row, as after prepare without a read, never count.
        return new Object() {
            boolean isModified() {
                for (AxonPagamentoLayout layout : axonPagamentiLayouts) {
                    for (AxonPagamento pagamento : axonPagamenti) {
                        if (pagamento.getRow() == layout.getRow()) {
                            if (!pagamento.equals(layout.getAxonPagamento())) {
                                return true;
                            } else break;
                        }
                    }
                }
                return false;
            }
        }.isModified();
    }

    @Override
    public void clearView() {
        // Resets the tab to empty: both lists, the views and the last-read label.
        axonPagamenti.clear();
        axonPagamentiLayouts.clear();
        llRowPagamenti.removeAllViews();
        txtLastLetturaPagamenti.setText("");
    }

    @Override
    public void reLaunch() {
        // A Handler built with no arguments posts to the calling thread's Looper; the read starts
        // 200 ms later with its own progress dialog.
        new Handler().postDelayed(() -> launchLetturaPagamenti(new CustomProgressDialog(getContext())), 200);
    }

    @Override
    public void setClosed() {
        // Nothing to do
    }

}
