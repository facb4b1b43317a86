package it.brasabex.mobipos.models.filters;


public class FiltroPuntoCassa implements java.io.Serializable {


}
