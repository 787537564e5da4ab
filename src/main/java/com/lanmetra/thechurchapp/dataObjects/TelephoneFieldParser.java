package com.lanmetra.thechurchapp.dataObjects;

import org.w3c.dom.Document;

/**
 * Reads a field of type "telephone": its value is the number.
 */
public class TelephoneFieldParser extends FieldParser
{
	@Override
	public boolean canParse(String fieldXml)
	{
		return hasType(fieldXml, "telephone");
	}

	@Override
	public Field parse(String fieldXml)
	{
		Document doc = parseDocument(fieldXml);
		if (doc == null)
			return null;

		TelephoneField field = new TelephoneField();
		field.name = getText(doc, NAME);
		// The number goes to number, not value, which stays null.
		field.number = getText(doc, VALUE);
		return field;
	}
}
