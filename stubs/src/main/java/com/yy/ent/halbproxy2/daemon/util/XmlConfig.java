/*
 * Stand-in for the maker's HALB proxy library (not served by any registry): reads values of an XML
 * conf file by dotted key.
 */
package com.yy.ent.halbproxy2.daemon.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlConfig {

    private Element root;

    public void init(String path) throws Exception {
        root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path))
                .getDocumentElement();
    }

    /**
     * Key "a.b" is the trimmed text of child element a of the root, then its child b; null when
     * absent.
     */
    public String getKeyValue(String key) {
        Element current = root;
        for (String name : key.split("\\.")) {
            current = child(current, name);
            if (current == null) {
                return null;
            }
        }
        return current.getTextContent().trim();
    }

    /**
     * Throws NumberFormatException when the key is absent or not a number.
     */
    public int getKeyIntValue(String key) {
        return Integer.parseInt(getKeyValue(key));
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }
}
