package it.brasabex.mobipos.models.estore;


public class OrderPayment implements java.io.Serializable {


}
