/*
 * Configuration for a CashLogy drawer that adds a port number and reports no drawer features,
 * overriding the base default.
 */
package it.brasabex.mobipos.models.configurazione.drawer;

import it.brasabex.mobipos.models.model.ModelloCassetto;

public class CashLogyConfiguration extends AbstractDrawerConfiguration {

    private final int porta;

    public CashLogyConfiguration(ModelloCassetto modelloCassetto, String ip, String desc, int porta, int functionDrawer, int usaAltroDrawerIndex) {
        // The desc argument is stored in the inherited password field, which is what getDesc
        // returns.
        super(modelloCassetto, ip, desc, functionDrawer, usaAltroDrawerIndex);
        this.porta = porta;
    }

    public String getDesc() {
        return password;
    }

    public int getPorta() {
        return porta;
    }

    @Override
    public boolean haveDrawerFeatures() {
        return false;
    }
}
