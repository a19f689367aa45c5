package com.lanmetra.tvapp;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Fetches the API's XML answers and reads values out of them.
 */
public class XMLParser {

    /**
     * HTTP GET of the url; the body as UTF-8 text, or "" when the call fails.
     */
    public String getXmlFromUrl(String url) {
        return WebApi.getInstance().webcall(null, url, "GET");
    }

    /**
     * The parsed document, or null when the text is not XML.
     */
    public Document getDomElement(String xml) {
        try {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xml));
            return db.parse(is);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Text of the item's first child element named tag, "" when there is none.
     */
    public String getValue(Element item, String tag) {
        NodeList n = item.getElementsByTagName(tag);
        if (n.getLength() == 0) {
            return "";
        }
        Node node = n.item(0);
        return node.getTextContent() == null ? "" : node.getTextContent();
    }
}
