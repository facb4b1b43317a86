package it.brasabex.mobipos.interfaces;

import it.brasabex.mobipos.models.Causale;

public interface IFiscalOp {
    void commandoToFiscal(String operation, String mod, String testo1, Causale causale);
}
