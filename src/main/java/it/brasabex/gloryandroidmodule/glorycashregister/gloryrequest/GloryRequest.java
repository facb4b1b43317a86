package it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest;

import java.util.ArrayList;
import java.util.List;

/**
 * A SOAP request to the Glory drawer: the operation element &lt;{name}Request&gt; with the request
 * id, the sequence number, the session and the fields of the operation.
 */
public abstract class GloryRequest {
    private static final String NS = "http://www.glory.co.jp/bruebox.xsd";

    private final String soapAction;
    private final String name;
    protected final String seqNo;
    private String id = "";
    private String sessionID = "NULL";

    protected GloryRequest(String soapAction, String name, String seqNo) {
        this.soapAction = soapAction;
        this.name = name;
        this.seqNo = seqNo;
    }

    public String getSoapAction() {
        return soapAction;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    /**
     * Fields of the operation after Id, SeqNo and SessionID, as ready XML.
     */
    protected List<String> fields() {
        return new ArrayList<>();
    }

    protected static String field(String tag, Object value) {
        return "<bru:" + tag + ">" + escape(String.valueOf(value)) + "</bru:" + tag + ">";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public String getBodySoap() {
        StringBuilder sb = new StringBuilder("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:bru=\"")
                .append(NS).append("\"><soapenv:Header/><soapenv:Body><bru:").append(name).append(">")
                .append(field("Id", id)).append(field("SeqNo", seqNo)).append(field("SessionID", sessionID));
        for (String f : fields())
            sb.append(f);
        return sb.append("</bru:").append(name).append("></soapenv:Body></soapenv:Envelope>").toString();
    }
}
