package it.brasabex.mobipos.interfaces;


public interface IOperationComanda {


}
