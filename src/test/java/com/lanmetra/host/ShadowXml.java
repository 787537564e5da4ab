/*
 * Replaces both android.util.Xml.parse entry points under Robolectric, so that each wraps its
 * input in a Reader and runs one JDK SAX parse that drives the caller's ContentHandler.
 */
package com.lanmetra.host;

import android.util.Xml;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Host part: Robolectric lacks the native Expat parser behind android.util.Xml.parse, so this
 * shadow (registered in robolectric.properties) parses with the JDK's namespace-aware SAX parser.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws Exception {
        read(new StringReader(xml), contentHandler);
    }

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws Exception {
        // Xml.Encoding constant names use underscores, so UTF_8 becomes the charset name UTF-8.
        // The reader decodes the bytes before SAX sees them, so an encoding declared inside the
        // document does not change how they are read.
        read(new InputStreamReader(in, encoding.name().replace('_', '-')), contentHandler);
    }

    private static void read(Reader in, ContentHandler contentHandler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // With namespace awareness on, the handler gets namespace URIs and local names in its
        // element callbacks.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(contentHandler);
        reader.parse(new InputSource(in));
    }
}
