package it.brasabex.gloryandroidmodule.glorycashregister;

import it.brasabex.gloryandroidmodule.glorycashregister.denomination.Denomination;
import it.brasabex.gloryandroidmodule.glorycashregister.denomination.IDenomination;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reading of the Glory SOAP and event documents by local element name, with or without a
 * namespace prefix.
 */
public class GloryXml {

    /**
     * First element under parent named name (any prefix), or null.
     */
    public static Element find(Node parent, String name) {
        if (parent == null)
            return null;
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n instanceof Element) {
                if (localName(n).equals(name))
                    return (Element) n;
                Element found = find(n, name);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    public static String localName(Node n) {
        String name = n.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    /**
     * Text of the first element named name under parent, null when it is absent.
     */
    public static String text(Node parent, String name) {
        Element e = find(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    public static long number(Node parent, String name) {
        String t = text(parent, name);
        return t == null || t.isEmpty() ? 0 : Long.parseLong(t);
    }

    /**
     * The Denomination elements under parent: fv attribute in cents, Piece and Status children,
     * optional category attribute.
     */
    public static ArrayList<Denomination> denominations(Node parent) {
        ArrayList<Denomination> list = new ArrayList<>();
        collect(parent, list);
        return list;
    }

    private static void collect(Node parent, ArrayList<Denomination> list) {
        if (parent == null)
            return;
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (!(n instanceof Element))
                continue;
            Element e = (Element) n;
            if (localName(e).equals("Denomination")) {
                list.add(new Denomination(IDenomination.getEnumByValue(Integer.parseInt(e.getAttribute("fv"))),
                        (int) number(e, "Piece"), (int) number(e, "Status"), e.hasAttribute("category") ? e.getAttribute("category") : null));
            } else {
                collect(e, list);
            }
        }
    }
}
