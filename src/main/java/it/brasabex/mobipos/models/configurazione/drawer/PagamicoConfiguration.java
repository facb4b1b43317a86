/*
 * Pagamico configuration that adds a bank-POS flag and an int ricevutePos to the shared drawer
 * fields, both final after construction.
 */
package it.brasabex.mobipos.models.configurazione.drawer;

import it.brasabex.mobipos.models.model.ModelloCassetto;

public class PagamicoConfiguration extends AbstractDrawerConfiguration {

    private final boolean posBancario;
    private final int ricevutePos;

    public PagamicoConfiguration(ModelloCassetto modelloCassetto, String ip, String password, int functionDrawer, boolean posBancario, int ricevutePos, int usaAltroPagamenti) {
        // The last constructor argument is the RichiestaOpType ordinal, passed to the base right
        // after functionDrawer even though it comes last here.
        super(modelloCassetto, ip, password, functionDrawer, usaAltroPagamenti);
        this.posBancario = posBancario;
        this.ricevutePos = ricevutePos;
    }

    public boolean isPosBancario() {
        return posBancario;
    }

    public int getRicevutePos() {
        return ricevutePos;
    }
}
