package it.brasabex.mobipos.evalue;

public enum SatisPayType {
    ;
}
