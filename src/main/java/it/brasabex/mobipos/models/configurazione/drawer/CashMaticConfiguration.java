/*
 * CashMatic drawer configuration with no extra fields; the appId argument is kept in the inherited
 * password field.
 */
package it.brasabex.mobipos.models.configurazione.drawer;

import it.brasabex.mobipos.models.model.ModelloCassetto;

public class CashMaticConfiguration extends AbstractDrawerConfiguration {

    public CashMaticConfiguration(ModelloCassetto modelloCassetto, String ip, String appId, int functionDrawer, int usaAltroDrawer) {
        super(modelloCassetto, ip, appId, functionDrawer, usaAltroDrawer);
    }
}
