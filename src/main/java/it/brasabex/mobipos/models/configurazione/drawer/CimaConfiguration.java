/*
 * Cima drawer configuration; its appId is stored in the inherited password field and read back
 * through getAppId, which returns that same field.
 */
package it.brasabex.mobipos.models.configurazione.drawer;

import it.brasabex.mobipos.models.model.ModelloCassetto;

public class CimaConfiguration extends AbstractDrawerConfiguration {

    public CimaConfiguration(ModelloCassetto modelloCassetto, String ip, String appId, int functionDrawer, int usaAltroDrawer) {
        super(modelloCassetto, ip, appId, functionDrawer, usaAltroDrawer);
    }

    public String getAppId() {
        return password;
    }
}
