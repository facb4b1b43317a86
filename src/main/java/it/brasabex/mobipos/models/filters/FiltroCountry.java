package it.brasabex.mobipos.models.filters;


public class FiltroCountry implements java.io.Serializable {


}
