/*
 * POS configuration that adds two string identifiers, idCassa and idDev, to the model, IP and port
 * held by the base; all of them are final after construction.
 */
package it.brasabex.mobipos.models.configurazione.pos;

import it.brasabex.mobipos.models.model.ModelloPos;

public class EPay17 extends AbstractPosConfiguration {
    private final String idCassa, idDev;

    public EPay17(ModelloPos modelloPos, String ipModelloPos, int portaModelloPos, String idCassa, String idDev) {
        super(modelloPos, ipModelloPos, portaModelloPos);
        this.idCassa = idCassa;
        this.idDev = idDev;
    }

    public String getIdCassa() {
        return idCassa;
    }

    public String getIdDev() {
        return idDev;
    }
}
