/*
 * Base for balance-carrying cards whose type comes from their loyalty profile. It keeps a
 * spendable saldo plus a pending saldoInConto, which updateCaricatoWithInConto folds in.
 * updateSaldo adds signed movements and rounds the result to two decimals. Expiry logic parses
 * dataScadenza and falls back to tomorrow when it is blank. isValidateGift and
 * cantUseCardWithCassiere build on that to decide whether a cashier may use an expired gift or
 * prepaid card.
 */
package it.brasabex.mobipos.models.cards.payment;

import android.content.Context;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.evalue.CardOperazioneType;
import it.brasabex.mobipos.evalue.PFidelityType;
import it.brasabex.mobipos.models.cards.CardBasic;
import it.brasabex.mobipos.models.cards.ProfiloFidelity;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public abstract class PayedCardBasic extends CardBasic {
    protected double saldo;
    protected double saldoInConto;
    protected CardOperazioneType typeOperazione;
    protected final ProfiloFidelity profilo;
    protected final long idCassiere;
    protected final String dataCreate;
    protected final String walletId;
    protected final String dataScadenza;
    protected final long idCassaLockVen;

    public PayedCardBasic(long id,
                          long idCassiere,
                          int type,
                          ProfiloFidelity profilo,
                          String numCard,
                          String nome,
                          String cognome,
                          String email,
                          boolean abilitata,
                          double saldo,
                          double saldoInConto,
                          String dataCreate,
                          String walletId,
                          String dataScadenza,
                          long idCassaLockVen){
        super(id, type, numCard, nome, cognome, email, abilitata);
        this.saldo = saldo;
        this.idCassiere = idCassiere;
        this.saldoInConto = saldoInConto;
        this.dataCreate = dataCreate;
        this.profilo = profilo;
        this.walletId = walletId;
        this.dataScadenza = dataScadenza;
        this.idCassaLockVen = idCassaLockVen;
    }

    /**
     * The type comes from the profile, not from the int type passed to super. A null profile makes
     * this method, and everything that uses it, throw NullPointerException.
     */
    public PFidelityType getType() {
        return this.profilo.getTipo();
    }

    public long getIdCassiere() {
        return idCassiere;
    }

    public ProfiloFidelity getProfilo() {
        return profilo;
    }

    public double getSaldo() {
        return saldo;
    }

    public void setSaldo(double saldo) {
        this.saldo = saldo;
    }

    public void updateCaricatoWithInConto(){
        // Moves the pending amount into the balance and clears it, so a second call adds nothing.
        // For example, saldo 20 with 5 in conto gives 25 and 0.
        this.saldo += this.saldoInConto;
        this.saldoInConto = 0;
    }

    public double getSaldoInConto() {
        return saldoInConto;
    }

    public void setSaldoInConto(double saldoInConto) {
        this.saldoInConto = saldoInConto;
    }

    public CardOperazioneType getTypeOperazione() {
        return typeOperazione;
    }

    public void setTypeOperazione(CardOperazioneType typeOperazione) {
        this.typeOperazione = typeOperazione;
    }

    public Date getDataScadenza() throws ParseException {
        // A blank date yields today plus one day, so isValidateGift passes for cards with no
        // stored expiry.
        if (StringUtils.isEmpty(dataScadenza)){
            return DateController.todayAppendsDay(1);
        } else {
            // A non-blank date must match the international pattern; otherwise the ParseException
            // reaches the caller.
            return DateController.getInternationalPatternData().parse(dataScadenza);
        }
    }

    public String getDataScadenzaStr(Context context) throws ParseException {
        return DateController.getInstance(context).getCurrentPatternData().format(getDataScadenza());
    }

    public boolean isValidateGift() throws  ParseException {
        // Compares against today minus one day, which gives a one-day margin before the card
        // counts as expired.
        return DateController.todayAppendsDay(-1).before(getDataScadenza());
    }

    public boolean haveScadenza(){
        // True when the card has its own date or the profile's scadenza is positive.
        // getDataScadenza ignores the profile value, so a card with only a profile expiry still
        // reports tomorrow as its date.
        return !StringUtils.isEmpty(dataScadenza) || getProfilo().getScadenza() > 0;
    }

    public boolean cantUseCardWithCassiere(Cassiere cassiere){
        // A true result means the card must not be used. Any failure, including a ParseException
        // from a malformed date, blocks the card.
        try {
            if (!this.isValidateGift()){
                // expired card: usable only if the cashier may use expired cards of this type
                if (getType().equals(PFidelityType.GIFT_CARD) && !cassiere.getUsaScadutaGift()){
                    return true;
                }
                // Once expired, card types other than gift and prepaid are never blocked by this
                // check.
                return getType().equals(PFidelityType.PREPAGATA) && !cassiere.getUsaScadutaPrepagate();
            }
            return false;
        } catch (Exception e){
            e.printStackTrace();
            return true;
        }
    }

    public String getDescRigo(Context context){
        // Gift cards get a fixed label and other cards the localized prepaid label. For example,
        // numCard "ab12" gives "GIFT CARD AB12". The trim drops the trailing space when numCard is
        // empty.
        return ((getType().equals(PFidelityType.GIFT_CARD) ? "GIFT CARD " : (context.getString(R.string.prepagata) + " ")) + numCard).trim().toUpperCase();
    }

    public String getDescScontrino(){
        return (" CARD "+numCard).toUpperCase();
    }

    public void updateSaldo(ArrayList<ItemStoricoPayedCard> movimenti) {
        double newSaldo = this.getSaldo();
        for (ItemStoricoPayedCard movimento : movimenti){
            newSaldo += movimento.getImporto();
        }
        // Movements are signed, so a negative importo lowers the balance. For example, saldo 10
        // with movements -2.5 and 1 gives 8.5.
        this.setSaldo(Precision.round((double)0 + newSaldo, 2, 4));
    }

    public String getWalletId() {
        return this.walletId;
    }

    public boolean notHaveWallet() {
        // True if either the wallet id or the email is empty. Both must be non-null, or isEmpty
        // throws.
        return this.walletId.isEmpty() || this.email.isEmpty();
    }

    public long getIdCassaLockVen() {
        return idCassaLockVen;
    }
}
