package com.lanmetra.thechurchapp.dataObjects;

import org.w3c.dom.Document;

/**
 * Reads a field of type "email": its value is the address, with an optional subject and body.
 */
public class EmailFieldParser extends FieldParser
{
	@Override
	public boolean canParse(String fieldXml)
	{
		// The field XML is parsed here and again in parse.
		return hasType(fieldXml, "email");
	}

	@Override
	public Field parse(String fieldXml)
	{
		Document doc = parseDocument(fieldXml);
		if (doc == null)
			return null;

		EmailField field = new EmailField();
		field.name = getText(doc, NAME);
		// The value element goes to address, so Field.value stays null for email fields.
		field.address = getText(doc, VALUE);
		field.subject = getText(doc, "subject");
		field.body = getText(doc, "body");
		return field;
	}
}
