package it.brasabex.mobipos.models.extra;


public abstract class ExtraAbstract implements java.io.Serializable {


}
