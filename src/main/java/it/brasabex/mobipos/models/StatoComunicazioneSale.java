package it.brasabex.mobipos.models;

public class StatoComunicazioneSale implements java.io.Serializable {

}
