package it.brasabex.mobipos.evalue;

/** How Satispay is collected: not configured, by QR code, from the list of pending payments, or either. */
public enum SatisPayType {
    NONE, QRCODE, LISTA_PAGAMENTI, LISTA_OR_QR_CODE
}
