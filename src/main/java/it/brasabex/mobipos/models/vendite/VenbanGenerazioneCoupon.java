package it.brasabex.mobipos.models.vendite;


public class VenbanGenerazioneCoupon implements java.io.Serializable {


}
