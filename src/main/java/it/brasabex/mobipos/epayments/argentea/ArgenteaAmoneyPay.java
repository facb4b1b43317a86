package it.brasabex.mobipos.epayments.argentea;

import it.brasabex.mobipos.models.configurazione.pos.AbstractPosConfiguration;
import it.brasabex.mobipos.models.model.ModelloPos;

public class ArgenteaAmoneyPay extends AbstractPosConfiguration {
    private final int argenteaPortaBPE;

    /**
     * @param modelloPos tipo modello
     * @param ipModelloPos IP
     * @param portaModelloPos porta.
     * @param argenteaPortaBPE Porta BPE Argentea
     */
    public ArgenteaAmoneyPay(ModelloPos modelloPos, String ipModelloPos, int portaModelloPos, int argenteaPortaBPE) {
        super(modelloPos, ipModelloPos, portaModelloPos);
        this.argenteaPortaBPE = argenteaPortaBPE;
    }

    public int getArgenteaPortaBPE() {
        return argenteaPortaBPE;
    }
}
