/*
 * Splits what is left of a table's bill into shares kept in the quote list, and pays the ticked
 * ones through PaymentsDialog, which calls back into this dialog as its IPayment. The arguments
 * carry the IBanco and the table; instaceDialog reads them back and rebuilds the context and
 * database handler, then onCreateView loads the generic voices and splits by the covers. The rows,
 * the hand-set amounts, the discounts and the service all edit quote and totaleConto.
 * closeOperation drops the paid shares, and the payments dialog's dismiss listener then closes
 * this dialog or redraws the rest.
 */
package it.brasabex.mobipos.dialogs.banco;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.FiscalController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.EditCopertiDialog;
import it.brasabex.mobipos.dialogs.RaggruppaVenditaVoceGenericaDialog;
import it.brasabex.mobipos.dialogs.custom.CustomOperationDialog;
import it.brasabex.mobipos.dialogs.custom.CustomPopupWindow;
import it.brasabex.mobipos.dialogs.custom.FragmentCustomDialog;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.evalue.CloseOperation;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.FilterMovTavolo;
import it.brasabex.mobipos.evalue.OpCashierType;
import it.brasabex.mobipos.gui.ItemContoView;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.interfaces.banco.IBanco;
import it.brasabex.mobipos.interfaces.banco.IGenericResponse;
import it.brasabex.mobipos.interfaces.banco.IPayment;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.AliquotaIva;
import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.ItemContoRomana;
import it.brasabex.mobipos.models.ItemFiscaleStampa;
import it.brasabex.mobipos.models.Mancia;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PresentationDisplayRow;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.models.vendite.VenditaVoceGenerica;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * The bill of a table split "alla romana": the bill's total in equal shares, one per person, each
 * sold as a generic voice. The shares ticked are paid together through the payments dialog, for
 * which this dialog stands in for the sale screen (the rest of IPayment goes to it): the sale holds
 * one line per share and the receipt prints each under its generic voice. Once every share is paid
 * the bill's lines close with the last sale.
 */
public class ContoDialogRomana extends FragmentCustomDialog implements IPayment {

    /**
     * Tag under which show adds the fragment.
     */
    public static final String TAG = "dialog_conto_romana";

    private IBanco iBanco;
    private Tavolo tavolo;
    /**
     * Taken from the IBanco in instaceDialog rather than from the fragment, and left out of
     * serialization.
     */
    private transient Context mContext;
    private transient DBHandler dbHandler;

    /**
     * The shares in display order; each row's views carry their index here as a tag, so aggiorna
     * rebuilds the rows after any change to this list. dividi, modificaImporto, ripartisci and
     * closeOperation each leave the amounts summing to totaleConto.
     */
    private final ArrayList<ItemContoRomana> quote = new ArrayList<>();
    /**
     * Not empty once caricaVoci has run, since dividi gives every new share voci.get(0); a row's
     * spinner position indexes this list.
     */
    private ArrayList<VenditaVoceGenerica> voci = new ArrayList<>();
    /**
     * What is still to be paid: the IBanco's total at opening, moved by discounts and service,
     * then reduced after each paid batch of shares.
     */
    private double totaleConto;

    private transient LinearLayout llQuote;
    private transient TextView txtTotale;
    private transient Button btPersone;
    private transient ArrayAdapter<String> adapterVoci;

    /**
     * Both objects go into the arguments through putSerializable, so the IBanco and the table
     * travel as Serializable values.
     */
    public static ContoDialogRomana instance(IBanco iBanco, Tavolo tavolo) {
        Bundle args = new Bundle();
        args.putSerializable("iBanco", iBanco);
        args.putSerializable("tavolo", tavolo);
        ContoDialogRomana fragment = new ContoDialogRomana();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void instaceDialog() {
        super.instaceDialog();
        // These reads need the arguments set by instance; a fragment built any other way has none.
        iBanco = (IBanco) getArguments().getSerializable("iBanco");
        tavolo = (Tavolo) getArguments().getSerializable("tavolo");
        mContext = iBanco.getMContext();
        dbHandler = DBHandler.getInstance(mContext);
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.dialog_conto_romana);
        // Not cancelable, so the dialog goes away only through the cancel button or once the last
        // share is paid.
        setCancelable(false);
        llQuote = view.findViewById(R.id.llQuote);
        txtTotale = view.findViewById(R.id.txtTotaleRomana);
        btPersone = view.findViewById(R.id.btPersone);
        view.findViewById(R.id.annulla).setOnClickListener(v -> dismiss());
        btPersone.setOnClickListener(v -> {
            // The covers dialog starts at the current number of shares, and at least one share is
            // made whatever it returns. Re-splitting builds new shares, so hand-set amounts,
            // chosen voices and ticks are lost.
            EditCopertiDialog dialog = new EditCopertiDialog(mContext, quote.size());
            dialog.setOnDismissListener(d -> dividi(Math.max(dialog.getQta(), 1)));
            dialog.show();
        });
        view.findViewById(R.id.btPaga).setOnClickListener(v -> paga());

        // caricaVoci must run before dividi, which reads voci.get(0).
        totaleConto = iBanco.getTotaleBanco();
        caricaVoci();
        // At least one share even when the table has no covers.
        dividi(Math.max(iBanco.getCoperti(true), 1));
        return view;
    }

    /**
     * The saved generic voices; without any, the split is sold as "alla romana" at the first VAT
     * rate.
     */
    private void caricaVoci() {
        // With no saved voices, one voice named after the split is added; its VAT rate is the
        // first one stored, or null if none exists.
        voci = dbHandler.getVoceGeneriche();
        if (voci.isEmpty()) {
            ArrayList<AliquotaIva> aliquote = dbHandler.getAliquoteIva();
            voci.add(new VenditaVoceGenerica(0, 1, aliquote.isEmpty() ? null : aliquote.get(0), getString(R.string.pfContoRomana).toUpperCase()));
        }
        ArrayList<String> descrizioni = new ArrayList<>();
        for (VenditaVoceGenerica voce : voci)
            descrizioni.add(voce.getVoceGenerica());
        // One adapter shared by every row's spinner, listing the voices in the same order as voci.
        adapterVoci = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_dropdown_item, descrizioni);
    }

    /**
     * The bill's total (less what the shares already paid took) in n equal shares; the last one
     * takes the rounding.
     */
    private void dividi(int persone) {
        quote.clear();
        // Each share is rounded down to the cent and the last one takes what is left: a total of
        // 10.00 for 3 people gives 3.33, 3.33 and 3.34.
        double quota = Math.floor(totaleConto / persone * 100) / 100;
        for (int i = 0; i < persone; i++)
            quote.add(new ItemContoRomana(i == persone - 1 ? Precision.round(totaleConto - quota * (persone - 1), 2, 4) : quota, voci.get(0)));
        aggiorna();
    }

    private void aggiorna() {
        // The click and selection listeners read the share's index from the view's tag, so every
        // row is built anew.
        llQuote.removeAllViews();
        View.OnClickListener listener = v -> {
            int index = (int) v.getTag();
            switch (v.getId()) {
                case R.id.chkBox:
                    // A tick only changes the shown total; the rows are not rebuilt.
                    quote.get(index).setSelected(!quote.get(index).isSelected());
                    aggiornaTotale();
                    break;
                case R.id.btAddVoce: {
                    // On dismiss, a newly made voice reloads voci and the adapter and goes to this
                    // share; the rows are rebuilt so every spinner gets the new adapter.
                    RaggruppaVenditaVoceGenericaDialog dialog = new RaggruppaVenditaVoceGenericaDialog(mContext, null, true);
                    dialog.setOnDismissListener(d -> {
                        if (dialog.getVenditaVoceGenerica() != null) {
                            caricaVoci();
                            quote.get(index).setVenditaVoceGenerica(dialog.getVenditaVoceGenerica());
                            aggiorna();
                        }
                    });
                    dialog.show();
                    break;
                }
                case R.id.btEditImporto:
                    modificaImporto(index);
                    break;
            }
        };
        android.widget.AdapterView.OnItemSelectedListener voceListener = new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
                // Position i picks the same voice in voci, since the adapter lists the voices in
                // that order.
                quote.get((int) adapterView.getTag()).setVenditaVoceGenerica(voci.get(i));
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> adapterView) {
            }
        };
        for (int i = 0; i < quote.size(); i++) {
            ItemContoView row = new ItemContoView(mContext, i, quote.get(i), adapterVoci);
            row.setOnClickListener(listener);
            row.setOnItemSelectedListener(voceListener);
            llQuote.addView(row);
        }
        // The people button shows the current number of shares.
        btPersone.setText(getString(R.string.romanaPersone, quote.size()));
        aggiornaTotale();
    }

    private void aggiornaTotale() {
        txtTotale.setText(Utils.decimalFormat(getTotaleSelezionato()) + " " + DigitUtils.currencySymbol());
    }

    /**
     * A share set by hand: what is left of the bill goes equally to the other shares.
     */
    private void modificaImporto(int index) {
        EditText editText = new EditText(mContext);
        // A decimal number field, preset with the share's current amount.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.setText(Utils.decimalFormat(quote.get(index).getTotale()));
        CustomOperationDialog dialog = new CustomOperationDialog(mContext);
        dialog.setTitle(R.string.pfContoRomana);
        dialog.setView(editText);
        dialog.setPositiveButton(R.string.c5, v -> {
            // A comma becomes a dot so either decimal separator is read.
            double importo = Utils.zeroIfNullOrEmpty(editText.getText().toString().replace(',', '.'));
            // Rejects zero, negative or over-the-bill amounts, and a bill with a single share,
            // where nothing would be left to spread; an amount equal to the whole bill is allowed
            // and leaves the other shares at zero.
            if (importo <= 0 || importo > totaleConto || quote.size() < 2) {
                MessageController.generateMessage(mContext, DialogType.WARNING, R.string.insertValHigher0);
                return;
            }
            int altre = quote.size() - 1;
            // The other shares get the rest rounded down to the cent and the last of them takes
            // the remainder: 10.00 over 4 shares with 2.00 set by hand gives the others 2.66, 2.66
            // and 2.68.
            double quota = Math.floor((totaleConto - importo) / altre * 100) / 100;
            double resto = Precision.round(totaleConto - importo - quota * (altre - 1), 2, 4);
            // n counts only the other shares, so the remainder lands on the last share that is not
            // index. The share objects are kept, so their ticks and voices stay.
            for (int i = 0, n = 0; i < quote.size(); i++) {
                if (i == index)
                    quote.get(i).setTotale(importo);
                else
                    quote.get(i).setTotale(++n == altre ? resto : quota);
            }
            aggiorna();
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    private ArrayList<ItemContoRomana> getSelezionate() {
        // A fresh list on each call, in the order of quote.
        ArrayList<ItemContoRomana> selezionate = new ArrayList<>();
        for (ItemContoRomana quota : quote) {
            if (quota.isSelected())
                selezionate.add(quota);
        }
        return selezionate;
    }

    private double getTotaleSelezionato() {
        double totale = 0;
        for (ItemContoRomana quota : getSelezionate())
            totale += quota.getTotale();
        return Precision.round(totale, 2, 4);
    }

    private void paga() {
        // Payment needs at least one ticked share.
        if (getSelezionate().isEmpty()) {
            MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.selecteItem);
            return;
        }
        // No isLoaded guard: the flag is shared by every fragment dialog, so this open one holds it.
        PaymentsDialog paymentsDialog = PaymentsDialog.instance(this);
        // If closeOperation has emptied quote the dialog closes; otherwise the rows are redrawn,
        // so paid shares vanish and the unpaid ones stay.
        paymentsDialog.setOnDismissListener(dialog -> {
            if (quote.isEmpty())
                dismiss();
            else
                aggiorna();
        });
        // Shown as a child of this dialog.
        paymentsDialog.show(getChildFragmentManager());
    }

    /**
     * Spreads an amount (a discount, negative, or the service) over the ticked shares, in
     * proportion to each.
     */
    private boolean ripartisci(double importo) {
        // Each ticked share gets a part of the amount in proportion to its own, rounded to the
        // cent, and the last takes what is left so the parts add up to the amount: a 1.00 discount
        // over 3.33 and 3.34 takes 0.50 from each. With nothing ticked the total is 0, it returns
        // false and changes nothing.
        double totale = getTotaleSelezionato();
        ArrayList<ItemContoRomana> selezionate = getSelezionate();
        if (totale <= 0)
            return false;
        double assegnato = 0;
        for (int i = 0; i < selezionate.size(); i++) {
            ItemContoRomana quota = selezionate.get(i);
            double parte = i == selezionate.size() - 1 ? Precision.round(importo - assegnato, 2, 4) : Precision.round(importo * quota.getTotale() / totale, 2, 4);
            assegnato += parte;
            quota.setTotale(Precision.round(quota.getTotale() + parte, 2, 4));
        }
        // The bill's total moves by the same amount, so the shares still sum to it.
        totaleConto = Precision.round(totaleConto + importo, 2, 4);
        return true;
    }

    public boolean addScontoAlTotaleInConto(double totSconto, String descrizioneSconto) {
        // The discount is logged under the cashier before it is spread as a negative amount.
        MainLogger.getInstance(mContext).writeLog(getCassiere(), "CONTO ALLA ROMANA - SCONTO " + descrizioneSconto + " " + totSconto);
        return ripartisci(-totSconto);
    }

    public boolean addServizio(double valoreServizio) {
        // The service is spread as a positive amount over the ticked shares only.
        return ripartisci(valoreServizio);
    }

    @Override
    public void show(FragmentManager fragmentManager) {
        super.show(fragmentManager, TAG);
    }

    // ******************* IPayment: the ticked shares, the rest as the sale screen does it *******************

    @Override
    public Context getMContext() {
        // The IBanco's context, stored in instaceDialog.
        return mContext;
    }

    @Override
    public double getTotaleBancoInConto() {
        // The payment covers only the ticked shares.
        return getTotaleSelezionato();
    }

    @Override
    public double getTotaleBancoInContoMenoMance() {
        // The same ticked total; tips are not taken out here.
        return getTotaleSelezionato();
    }

    /**
     * The ticked shares less the VAT of their voices.
     */
    @Override
    public double getTotaleImponibile(FilterMovTavolo filter) {
        // Each ticked share is divided by one plus its voice's rate over a hundred; a voice with
        // no rate counts its whole amount.
        double imponibile = 0;
        for (ItemContoRomana quota : getSelezionate()) {
            AliquotaIva aliquota = quota.getVenditaVoceGenerica().getAliquotaIva();
            imponibile += quota.getTotale() / (1 + (aliquota != null ? aliquota.getAliquota() : 0) / 100);
        }
        return Precision.round(imponibile, 2, 4);
    }

    /**
     * The sale of the ticked shares: one line of its generic voice each.
     */
    @Override
    public Venban getCurrentVenban() {
        // Every call writes one new row per ticked share into the IBanco's current sale, with the
        // share's amount, the voice's description and VAT id (0 without a rate), the price list
        // and the cashier, so calling it twice writes the rows twice. The sale's totals are then
        // set to the ticked total and its piece count to the number of ticked shares before it is
        // saved.
        Venban venban = iBanco.getCurrentVenban();
        String now = DateController.internToday();
        for (ItemContoRomana quota : getSelezionate()) {
            VenditaVoceGenerica voce = quota.getVenditaVoceGenerica();
            dbHandler.newVenbanRowAndUpdateRef(new VenbanRow(0, venban.getId(), "VE", 0, voce.getAliquotaIva() != null ? voce.getAliquotaIva().getId() : 0, 0, iBanco.getIdListino(), 0,
                    getCassiere().getId(), "", "", now, now, 0, 1, quota.getTotale(), quota.getTotale(), quota.getTotale(), voce.getVoceGenerica(), voce.getVoceGenerica(),
                    0, 0, 0, 0, 0, "", 0, "", 0, 0, 0, 0, false, 0));
        }
        venban.setTotale(getTotaleSelezionato());
        venban.setTotaleScontato(getTotaleSelezionato());
        venban.setTotalePezzi(getSelezionate().size());
        dbHandler.updateVenbanById(venban);
        return venban;
    }

    /**
     * The receipt prints the shares as their generic voice, one line a share: a lone share as the
     * sale's voice, several as the sale's lines, each with its own voice's VAT.
     */
    @Override
    public ItemFiscaleStampa getItemFiscaleStampa(Venban tavoloVenbanInPayment, String ID_Electronic, double amaunt, double newamaunt, double amount, double i, double sovraprezzo, int tr, HashMap<String, ElectronicPaymentStructure> electronicPaymentStructure, VenditaVoceGenerica voceGenerica, String msg) {
        // Only a single ticked share with no voice passed builds one here, copying that share's
        // voice id, VAT and description; with several shares, or a voice given, the call goes on
        // unchanged.
        if (voceGenerica == null && getSelezionate().size() == 1) {
            VenditaVoceGenerica voce = getSelezionate().get(0).getVenditaVoceGenerica();
            voceGenerica = new VenditaVoceGenerica(voce.getId(), getSelezionate().size(), voce.getAliquotaIva(), voce.getVoceGenerica());
        }
        return iBanco.getItemFiscaleStampa(tavoloVenbanInPayment, ID_Electronic, amaunt, newamaunt, amount, i, sovraprezzo, tr, electronicPaymentStructure, voceGenerica, msg);
    }

    /**
     * The paid shares leave the split; with the last one the bill's lines close with the sale,
     * before it they stay on the table (the sale screen's closing would take them all).
     */
    @Override
    public void closeOperation(Venban tavoloVenban, double resto, boolean ricevuta, OpCashierType movimento) {
        // The paid shares leave quote and totaleConto is summed again from the unpaid ones.
        quote.removeAll(getSelezionate());
        totaleConto = 0;
        for (ItemContoRomana quota : quote)
            totaleConto += quota.getTotale();
        totaleConto = Precision.round(totaleConto, 2, 4);
        // The table update and the IBanco's own closing run only after the last share; before that
        // only the IBanco's fiscal controller is cleared.
        if (quote.isEmpty()) {
            dbHandler.updateMovimentiRistoInConto(tavolo, true);
            iBanco.closeOperation(tavoloVenban, resto, ricevuta, movimento);
        } else
            iBanco.setFiscalController(null);
    }


    /**
     * From here to the end each IPayment call goes straight to the IBanco with its arguments
     * unchanged.
     */
    @Override
    public void manageDisplay(String line1, String line2, boolean beep) {
        iBanco.manageDisplay(line1, line2, beep);
    }

    @Override
    public void manageDisplayOpen() {
        iBanco.manageDisplayOpen();
    }

    @Override
    public void manageDisplayProdEPrezzo(String nomeProdotto, double prezzo) {
        iBanco.manageDisplayProdEPrezzo(nomeProdotto, prezzo);
    }

    @Override
    public void manageDisplaySconto(RigaVenditaAbstract rigaVenditaAbstract, double totalePuntato) {
        iBanco.manageDisplaySconto(rigaVenditaAbstract, totalePuntato);
    }

    @Override
    public void manageDisplayTotale() {
        iBanco.manageDisplayTotale();
    }

    @Override
    public void manageDisplayClose() {
        iBanco.manageDisplayClose();
    }

    @Override
    public void WriteTotaleVenditaOnPresentationDisplay(double paymentAmount, PuntoCassa pc, double parzialeVendita) {
        iBanco.WriteTotaleVenditaOnPresentationDisplay(paymentAmount, pc, parzialeVendita);
    }

    @Override
    public void manageDisplayNewRow(RigaVenditaAbstract rigaVenditaAbstract) {
        iBanco.manageDisplayNewRow(rigaVenditaAbstract);
    }

    @Override
    public void WriteOnPresentationDisplay(PresentationDisplayRow presentationDisplayRow, PuntoCassa pc, double parzialeVendita, double totaleVendita) {
        iBanco.WriteOnPresentationDisplay(presentationDisplayRow, pc, parzialeVendita, totaleVendita);
    }

    @Override
    public void sendCommandFiscal(String command) {
        iBanco.sendCommandFiscal(command);
    }

    @Override
    public boolean activeElettronics() {
        return iBanco.activeElettronics();
    }

    @Override
    public boolean completeOperation(Venban venban, OpCashierType type) {
        return iBanco.completeOperation(venban, type);
    }

    @Override
    public void updateInContoCardPay(Venban tavoloVenbanInPayment) {
        iBanco.updateInContoCardPay(tavoloVenbanInPayment);
    }

    @Override
    public RigaVenditaAbstract newRigaVendita(long ID, int riga, int idTavolo, int termID, long venditaID, int removed, String terminal, String descrizioneProdottoScontrino, String descrizioneProdotto, String barCode, String isCucina, double price, double qty, double aliquota, double categoria, double aliquota2, int printed, long paid, boolean servizio, boolean fiscal) {
        return iBanco.newRigaVendita(ID, riga, idTavolo, termID, venditaID, removed, terminal, descrizioneProdottoScontrino, descrizioneProdotto, barCode, isCucina, price, qty, aliquota, categoria, aliquota2, printed, paid, servizio, fiscal);
    }

    @Override
    public PayedCardBasic getCardBasicInserted() {
        return iBanco.getCardBasicInserted();
    }

    @Override
    public int getCoperti(boolean includeAll) {
        // Also read at opening to choose the first number of shares.
        return iBanco.getCoperti(includeAll);
    }

    @Override
    public MovimentoRisto getServizio(FilterMovTavolo tavoloFilter) {
        return iBanco.getServizio(tavoloFilter);
    }

    @Override
    public long saveRiga(RigaVenditaAbstract riga) {
        return iBanco.saveRiga(riga);
    }

    @Override
    public double addMancia(int posizione, Mancia movimento, CloseOperation classe) {
        return iBanco.addMancia(posizione, movimento, classe);
    }

    @Override
    public int getIdListino() {
        return iBanco.getIdListino();
    }

    @Override
    public Tavolo getCurrentTavolo() {
        return iBanco.getCurrentTavolo();
    }

    @Override
    public Sala getCurrentSala() {
        return iBanco.getCurrentSala();
    }

    @Override
    public Cliente getClienteByConto() {
        return iBanco.getClienteByConto();
    }

    @Override
    public void errorOperationDialog(int amount, String title) {
        iBanco.errorOperationDialog(amount, title);
    }

    @Override
    public Fidelity getFidelity() {
        return iBanco.getFidelity();
    }

    @Override
    public void setGloryStampato(boolean b) {
        iBanco.setGloryStampato(b);
    }

    @Override
    public double applicaArrotondamentoVenban(Venban venban, double i) {
        return iBanco.applicaArrotondamentoVenban(venban, i);
    }

    @Override
    public void updateTotaleVendita(double totaleVendita) {
        iBanco.updateTotaleVendita(totaleVendita);
    }

    @Override
    public boolean isStampatoGlory() {
        return iBanco.isStampatoGlory();
    }

    @Override
    public void completeVenban(double resto, Venban venban, String msg, boolean finito, OpCashierType movimento) {
        iBanco.completeVenban(resto, venban, msg, finito, movimento);
    }

    @Override
    public double applicaArrotondamento(double sovraprezzo, boolean show, boolean write, boolean close) {
        return iBanco.applicaArrotondamento(sovraprezzo, show, write, close);
    }

    @Override
    public int getDecimali() {
        return iBanco.getDecimali();
    }

    @Override
    public CustomPopupWindow getCustomPopResto() {
        return iBanco.getCustomPopResto();
    }

    @Override
    public boolean removeArrotondamento() {
        return iBanco.removeArrotondamento();
    }

    @Override
    public void setCustomPopResto(CustomPopupWindow customPopupWindow) {
        iBanco.setCustomPopResto(customPopupWindow);
    }

    @Override
    public void showCustomPopUp(CustomPopupWindow customPopupWindow) {
        iBanco.showCustomPopUp(customPopupWindow);
    }

    @Override
    public void unLockProduct() {
        iBanco.unLockProduct();
    }

    @Override
    public void barcodeRequestFocus() {
        iBanco.barcodeRequestFocus();
    }

    @Override
    public Cassiere getCassiere() {
        // The cashier is also used for the discount log and for the rows written by
        // getCurrentVenban.
        return iBanco.getCassiere();
    }

    @Override
    public boolean removeMovimento(MovimentoRisto movimentoRisto) {
        return iBanco.removeMovimento(movimentoRisto);
    }

    @Override
    public void updateDialogCassetto(ProgressCustomDialogCassetto progressCustomDialogCassetto) {
        iBanco.updateDialogCassetto(progressCustomDialogCassetto);
    }

    @Override
    public ProgressCustomDialogCassetto getDialogCassetto() {
        return iBanco.getDialogCassetto();
    }

    @Override
    public boolean isDialogCassettoShowing() {
        return iBanco.isDialogCassettoShowing();
    }

    @Override
    public boolean stampaRicevutaPos() {
        return iBanco.stampaRicevutaPos();
    }

    @Override
    public boolean canCloseNegative() {
        return iBanco.canCloseNegative();
    }

    @Override
    public CloudOrdini getCloudOrdini() {
        return iBanco.getCloudOrdini();
    }

    @Override
    public void setFiscalController(FiscalController fiscalController) {
        // closeOperation clears the controller on the IBanco directly, not through this method.
        iBanco.setFiscalController(fiscalController);
    }

    @Override
    public boolean haveResoEscludiFiscali() {
        return iBanco.haveResoEscludiFiscali();
    }

    @Override
    public boolean prodottoEsclusoFiscale(boolean includeFiscale) {
        return iBanco.prodottoEsclusoFiscale(includeFiscale);
    }

    @Override
    public boolean isLockedProducts() {
        return iBanco.isLockedProducts();
    }

    @Override
    public IGenericResponse getResponsePreconto(IOperation op) {
        return iBanco.getResponsePreconto(op);
    }

    @Override
    public void showErrorDialogAndBarcodeFocus() {
        iBanco.showErrorDialogAndBarcodeFocus();
    }

    @Override
    public void showErrorResoNoFiscalAndBarcodeFocus() {
        iBanco.showErrorResoNoFiscalAndBarcodeFocus();
    }

    @Override
    public boolean haveReso() {
        return iBanco.haveReso();
    }

    @Override
    public boolean onlyReso() {
        return iBanco.onlyReso();
    }

    @Override
    public boolean havePrelievi() {
        return iBanco.havePrelievi();
    }
}
