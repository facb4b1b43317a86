/*
 * Holds the contract reference data of an electronic invoice as six strings. All six are set once
 * in the constructor and read back through getters. No setter exists, so a changed reference needs
 * a new instance.
 */
package it.brasabex.mobipos.models.ftpa;

import java.io.Serializable;

/**
 * Contract reference of an electronic invoice: type, identifier, date, order or agreement code,
 * CIG and CUP.
 */
public class RiferimentoContratto implements Serializable {
    private String tipoContratto;
    private String identificativoContratto;
    /**
     * The date is kept as a plain string and is never parsed, so its format is whatever the caller
     * passes.
     */
    private String dataContratto;
    private String codiceCommessaConvenzione;
    /**
     * Like every field here, it is stored without any check; null is accepted.
     */
    private String cig;
    private String cup;

    public RiferimentoContratto(String tipoContratto, String identificativoContratto, String dataContratto,
                                String codiceCommessaConvenzione, String cig, String cup) {
        this.tipoContratto = tipoContratto;
        this.identificativoContratto = identificativoContratto;
        this.dataContratto = dataContratto;
        this.codiceCommessaConvenzione = codiceCommessaConvenzione;
        this.cig = cig;
        this.cup = cup;
    }

    public String getTipoContratto() {
        return tipoContratto;
    }

    public String getIdentificativoContratto() {
        return identificativoContratto;
    }

    public String getDataContratto() {
        return dataContratto;
    }

    public String getCodiceCommessaConvenzione() {
        return codiceCommessaConvenzione;
    }

    public String getCig() {
        return cig;
    }

    public String getCup() {
        return cup;
    }
}
