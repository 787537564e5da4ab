package com.lanmetra.thechurchapp.dataObjects;

import android.util.Log;

import com.lanmetra.util.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Reads one field element (name, value) into a plain Field, or a DirectionsField for a field of
 * type "directions". It takes any field, so it is the default parser; the specialty parsers
 * override canParse and parse.
 */
public class FieldParser
{
	private static final String TAG = "FieldParser";

	protected static final String NAME = "name";
	protected static final String VALUE = "value";
	protected static final String TYPE = "type";

	public boolean canParse(String fieldXml)
	{
		return true;
	}

	public Field parse(String fieldXml)
	{
		Document doc = parseDocument(fieldXml);
		if (doc == null)
			return null;

		// Only a trimmed type of exactly "directions" gives a DirectionsField. Any other type, or
		// none, gives a plain Field.
		Field field = "directions".equals(getText(doc, TYPE)) ? new DirectionsField() : new Field();
		field.name = getText(doc, NAME);
		field.value = getText(doc, VALUE);
		return field;
	}

	/**
	 * True when the field's type element holds the given type, e.g. &lt;type&gt;email&lt;/type&gt;.
	 */
	protected static boolean hasType(String fieldXml, String type)
	{
		Document doc = parseDocument(fieldXml);
		// A missing type element gives null, which never matches.
		return doc != null && type.equals(getText(doc, TYPE));
	}

	protected static Document parseDocument(String fieldXml)
	{
		try
		{
			return XmlUtils.parseDocument(fieldXml);
		}
		catch (Exception e)
		{
			// Unreadable XML is logged and becomes null. Each parse then returns null, meaning no
			// field.
			Log.e(TAG, e.toString());
			return null;
		}
	}

	/**
	 * The trimmed text of the first element with the tag, or null when there is none.
	 */
	protected static String getText(Document doc, String tagName)
	{
		NodeList nodes = doc.getElementsByTagName(tagName);
		// getElementsByTagName searches the whole document, so the first match may be nested at
		// any depth.
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
	}
}
