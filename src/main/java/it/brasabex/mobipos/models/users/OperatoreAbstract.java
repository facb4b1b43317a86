package it.brasabex.mobipos.models.users;


public abstract class OperatoreAbstract implements java.io.Serializable {

    private String nominativo;
    private int id;

    public String getNominativo() {
        return nominativo;
    }

    public int getId() {
        return id;
    }
}
