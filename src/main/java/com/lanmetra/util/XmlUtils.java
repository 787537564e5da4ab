/*
 * Converts between XML text and DOM trees. parseDocument reads a whole string into a Document, and
 * toXmlString writes a node back out as text. The two methods share no state, and each call builds
 * its own parser or transformer.
 */
package com.lanmetra.util;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * DOM parsing and serializing of XML text.
 */
public class XmlUtils {
    public static Document parseDocument(String xml) throws Exception {
        // Wrapping the string in a StringReader gives the parser characters instead of bytes, and
        // malformed XML comes back to the caller as an exception.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * The node and its children as XML text, without an XML declaration; null if the node cannot
     * be written.
     */
    public static String toXmlString(Node node) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

            StringWriter writer = new StringWriter();
            // An identity transformer copies the node unchanged into the writer, so an element
            // yields its whole subtree.
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            Log.e("XmlUtils", "Cannot write node: " + e);
            return null;
        }
    }
}
