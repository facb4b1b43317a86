/*
 * Pairs one administrative reference with one contract reference in a holder whose two fields are
 * final, so the pair cannot be replaced after construction. Fattura reads both through these
 * getters when it builds its JSON.
 */
package it.brasabex.mobipos.models.ftpa;

import it.brasabex.mobipos.models.anagrafica.RiferimentoAmministrativo;

public class FtPaData {
    private final RiferimentoAmministrativo riferimentoAmministrativo;
    private final RiferimentoContratto riferimentoContratto;

    public FtPaData(RiferimentoAmministrativo riferimentoAmministrativo, RiferimentoContratto riferimentoContratto) {
        this.riferimentoAmministrativo = riferimentoAmministrativo;
        this.riferimentoContratto = riferimentoContratto;
    }

    public RiferimentoAmministrativo getRiferimentoAmministrativo() {
        return riferimentoAmministrativo;
    }

    public RiferimentoContratto getRiferimentoContratto() {
        return riferimentoContratto;
    }
}
