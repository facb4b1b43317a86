/*
 * Specialises PayedCardBasic by fixing the card type to the ordinal of GIFT_CARD and forwarding
 * every other argument unchanged, in the same order.
 */
package it.brasabex.mobipos.models.cards.payment;

import it.brasabex.mobipos.evalue.PFidelityType;
import it.brasabex.mobipos.models.cards.ProfiloFidelity;

/**
 * A GiftCard card read from the cloud list; its type value is GIFT_CARD.
 */
public class GiftCard extends PayedCardBasic {

    public GiftCard(long id, long idCassiere, ProfiloFidelity profilo, String numCard, String nome, String cognome, String email,
                boolean abilitata, double saldo, double saldoInConto, String dataCreate, String walletId, String dataScadenza, long idCassaLockVen) {
        // The stored type is the enum's ordinal, so reordering the PFidelityType constants would
        // change the value this card carries.
        super(id, idCassiere, PFidelityType.GIFT_CARD.ordinal(), profilo, numCard, nome, cognome, email, abilitata, saldo, saldoInConto,
                dataCreate, walletId, dataScadenza, idCassaLockVen);
    }
}
