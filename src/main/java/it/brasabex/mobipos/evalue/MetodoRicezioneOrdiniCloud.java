package it.brasabex.mobipos.evalue;

/**
 * How the till takes the cloud orders (the till's stampa ordini e-store, by ordinal): not received,
 * received and printed at once, received and printed by hand.
 */
public enum MetodoRicezioneOrdiniCloud {

    Disattivato, AttivatoStampaAutomatica, AttivatoStampaManuale;
}
