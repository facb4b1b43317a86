package it.brasabex.mobipos.models.users;


public class TastoFunzione implements java.io.Serializable {

    private String descrizione;
    private String operazione;
    private String posizionamento;

    public String getDescrizione() {
        return descrizione;
    }

    public String getOperazione() {
        return operazione;
    }

    public String getPosizionamento() {
        return posizionamento;
    }
}
