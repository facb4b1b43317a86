package it.brasabex.mobipos.models.users;


public class TastoFunzione implements java.io.Serializable {

    private String operazione;
    private String posizionamento;

    public String getOperazione() {
        return operazione;
    }

    public String getPosizionamento() {
        return posizionamento;
    }
}
