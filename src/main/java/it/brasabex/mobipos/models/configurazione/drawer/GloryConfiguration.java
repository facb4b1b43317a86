/*
 * Glory drawer configuration that keeps a port, user name, heartbeat value and the fondoGlory flag
 * on top of the shared fields, all fixed at construction and exposed through getters.
 */
package it.brasabex.mobipos.models.configurazione.drawer;

import it.brasabex.mobipos.models.model.ModelloCassetto;

public class GloryConfiguration extends AbstractDrawerConfiguration {

    private final int porta;
    private final String username;
    private final int heartbeat;
    private final boolean fondoGlory;

    public GloryConfiguration(ModelloCassetto modelloCassetto, String ip, int porta, String username, String password, int heartbeat, int functionDrawer, boolean fondoGlory, int usaAltroDrawerIndex) {
        // Argument order differs from the field layout: port and username come before password,
        // and fondoGlory sits between functionDrawer and the ordinal for usaAltroPagamenti.
        super(modelloCassetto, ip, password, functionDrawer, usaAltroDrawerIndex);
        this.porta = porta;
        this.username = username;
        this.heartbeat = heartbeat;
        this.fondoGlory = fondoGlory;
    }

    public int getHeartbeat() {
        return heartbeat;
    }

    public int getPorta() {
        return porta;
    }

    public boolean isFondoGlory() {
        return fondoGlory;
    }

    public String getUsername() {
        return username;
    }
}
