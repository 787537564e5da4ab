package com.lanmetra.thechurchapp.dataObjects;

import org.w3c.dom.Document;

/**
 * Reads a field with a handler element: a tap opens that handler on the field's link.
 */
public class HandlerFieldParser extends FieldParser
{
	private static final String HANDLER = "handler";
	private static final String LINK = "link";

	@Override
	public boolean canParse(String fieldXml)
	{
		Document doc = parseDocument(fieldXml);
		// Any field with a handler element counts, whatever its type.
		return doc != null && doc.getElementsByTagName(HANDLER).getLength() > 0;
	}

	@Override
	public Field parse(String fieldXml)
	{
		Document doc = parseDocument(fieldXml);
		if (doc == null)
			return null;

		HandlerField field = new HandlerField();
		field.name = getText(doc, NAME);
		field.value = getText(doc, VALUE);
		// The handler goes first, since setLink builds the navigation item from both.
		field.setHandler(getText(doc, HANDLER));
		field.setLink(getText(doc, LINK));
		return field;
	}
}
