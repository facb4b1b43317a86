package it.brasabex.mobipos.models.estore;


public class OrderStatus implements java.io.Serializable {


}
