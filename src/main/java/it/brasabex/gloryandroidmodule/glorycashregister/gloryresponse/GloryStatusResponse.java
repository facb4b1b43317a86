package it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse;

import it.brasabex.gloryandroidmodule.GloryCashRegister;
import it.brasabex.gloryandroidmodule.glorycashregister.GloryXml;
import it.brasabex.gloryandroidmodule.glorycashregister.denomination.Denomination;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryChangeRequest;

import java.util.ArrayList;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * State of the drawer: its status code (the CODE_ values of GloryCashRegister), the status of
 * the note (devid 1) and coin (devid 2) modules, and the denominations waiting to be verified.
 */
public class GloryStatusResponse extends GloryResponse {
    private final int code;
    private int device1Status;
    private int device2Status;
    private final ArrayList<Denomination> denominationsVerify;

    public GloryStatusResponse(Document doc) throws TransformerException {
        super(doc);
        Element status = GloryXml.find(response, "Status");
        this.code = (int) GloryXml.number(status, "Code");
        for (Node n = status == null ? null : status.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && GloryXml.localName(n).equals("DevStatus")) {
                Element dev = (Element) n;
                if (dev.getAttribute("devid").equals("1"))
                    device1Status = Integer.parseInt(dev.getAttribute("st"));
                else if (dev.getAttribute("devid").equals("2"))
                    device2Status = Integer.parseInt(dev.getAttribute("st"));
            }
        }
        this.denominationsVerify = GloryXml.denominations(GloryXml.find(response, "RequireVerifyDenomination"));
    }

    public int getCode() {
        return code;
    }

    public int getDevice1Status() {
        return device1Status;
    }

    public int getDevice2Status() {
        return device2Status;
    }

    public ArrayList<Denomination> getDenominationsVerify() {
        return denominationsVerify;
    }

    /**
     * True when the status was read and the drawer is idle, so the change of the request can
     * start.
     */
    public boolean isAvaibleForOperation(GloryChangeRequest changeRequest) {
        return getResult() == GloryCashRegister.RS_SUCCESS && code == GloryCashRegister.CODE_IDLE && changeRequest.getAmount() > 0;
    }
}
