/*
 * Holds the connection settings shared by every cash-drawer device configuration: device model,
 * address, a secret string, and two options given as enum ordinals. Subclasses pass their own
 * credentials through this constructor and add device-specific fields, and callers query the
 * boolean helpers to decide when a drawer action applies.
 */
package it.brasabex.mobipos.models.configurazione.drawer;

import it.brasabex.mobipos.evalue.FunctionDrawerType;
import it.brasabex.mobipos.evalue.RichiestaOpType;
import it.brasabex.mobipos.models.model.ModelloCassetto;

public abstract class AbstractDrawerConfiguration {
    protected ModelloCassetto modelloCassetto;
    protected String ip, password;
    protected FunctionDrawerType functionDrawer;
    protected RichiestaOpType usaAltroPagamenti;

    public AbstractDrawerConfiguration(ModelloCassetto modelloCassetto, String ip, String password, int functionDrawer, int usaAltroPagamenti) {
        this.modelloCassetto = modelloCassetto;
        this.ip = ip;
        this.password = password;
        // Each int is an enum ordinal, so 0 picks the first constant; a value outside the enum's
        // range throws ArrayIndexOutOfBoundsException.
        this.functionDrawer = FunctionDrawerType.values()[functionDrawer];
        this.usaAltroPagamenti = RichiestaOpType.values()[usaAltroPagamenti];
    }

    public ModelloCassetto getModelloCassetto() {
        return modelloCassetto;
    }

    public String getIp() {
        return ip;
    }

    public String getPassword() {
        return password;
    }

    public boolean isAbbinaFunzioneApriCassetto() {
        // True for APRI_CASSETTO or TUTTE_OPERAZIONI, so the all-operations setting also turns
        // this on.
        return functionDrawer.equals(FunctionDrawerType.APRI_CASSETTO) || functionDrawer.equals(FunctionDrawerType.TUTTE_OPERAZIONI);
    }

    public boolean isApertureTotaleNegativo() {
        // Same pattern as above: IMPORTO_NEGATIVO_VENDITA or TUTTE_OPERAZIONI.
        return functionDrawer.equals(FunctionDrawerType.IMPORTO_NEGATIVO_VENDITA) || functionDrawer.equals(FunctionDrawerType.TUTTE_OPERAZIONI);
    }

    public RichiestaOpType getUsaAltroPagamenti() {
        return usaAltroPagamenti;
    }

    /**
     * Defaults to true; CashLogyConfiguration overrides it to return false.
     */
    public boolean haveDrawerFeatures() {
        return true;
    }
}
