package it.brasabex.mobipos.models;


public class Comunicazione implements java.io.Serializable {


}
