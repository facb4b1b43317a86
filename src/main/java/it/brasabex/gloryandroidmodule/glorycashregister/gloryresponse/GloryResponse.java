package it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse;

import it.brasabex.gloryandroidmodule.glorycashregister.GloryXml;

import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A SOAP reply of the Glory drawer: the operation element &lt;{name}Response result="N"&gt;
 * (result 0 success, the RS_ codes of GloryCashRegister otherwise, -1 when the
 * reply has none), and the whole document as text.
 */
public abstract class GloryResponse {
    protected final Element response;
    private final int result;
    private final String fullResponse;

    protected GloryResponse(Document doc) throws TransformerException {
        StringWriter writer = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
        this.fullResponse = writer.toString();
        Element body = GloryXml.find(doc, "Body");
        Element found = null;
        for (Node n = body == null ? null : body.getFirstChild(); n != null && found == null; n = n.getNextSibling())
            if (n instanceof Element)
                found = (Element) n;
        this.response = found;
        this.result = found != null && found.hasAttribute("result") ? Integer.parseInt(found.getAttribute("result")) : -1;
    }

    public int getResult() {
        return result;
    }

    public String getFullResponse() {
        return fullResponse;
    }
}
