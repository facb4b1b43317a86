package it.brasabex.mobipos.evalue;


public enum ResoType {

    DISATTIVO, RESO;
}
