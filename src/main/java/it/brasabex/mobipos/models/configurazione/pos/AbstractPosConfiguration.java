/*
 * Base for payment-terminal settings: the POS model plus the IP address and port used to reach it,
 * held in final fields set once in the constructor and read through getters by subclasses and
 * callers.
 */
package it.brasabex.mobipos.models.configurazione.pos;

import it.brasabex.mobipos.models.model.ModelloPos;

public abstract class AbstractPosConfiguration {
    protected final ModelloPos modelloPos;
    protected final String ipModelloPos;
    protected final int portaModelloPos;

    public AbstractPosConfiguration(ModelloPos modelloPos, String ipModelloPos, int portaModelloPos) {
        this.modelloPos = modelloPos;
        this.ipModelloPos = ipModelloPos;
        this.portaModelloPos = portaModelloPos;
    }

    public ModelloPos getModelloPos() {
        return modelloPos;
    }

    public String getIpModelloPos() {
        return ipModelloPos;
    }

    public int getPortaModelloPos() {
        return portaModelloPos;
    }
}
