/*
 * VNE drawer configuration needing only model, IP and the two option ordinals; the base password
 * field is filled with an empty string.
 */
package it.brasabex.mobipos.models.configurazione.drawer;

import it.brasabex.mobipos.models.model.ModelloCassetto;

public class VneConfiguration extends AbstractDrawerConfiguration {

    public VneConfiguration(ModelloCassetto modelloCassetto, String ip, int functionDrawer, int usaAltroDrawerIndex) {
        super(modelloCassetto, ip, "", functionDrawer, usaAltroDrawerIndex);
    }
}
