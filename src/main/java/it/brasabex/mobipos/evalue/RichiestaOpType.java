package it.brasabex.mobipos.evalue;


public enum RichiestaOpType {

    A_RICHIESTA;
}
