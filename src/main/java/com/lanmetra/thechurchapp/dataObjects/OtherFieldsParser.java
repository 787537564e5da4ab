package com.lanmetra.thechurchapp.dataObjects;

import android.util.Log;

import com.lanmetra.util.TextCleaner;
import com.lanmetra.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses the "other fields" XML file from the back-end
 */
public class OtherFieldsParser {
	
	private static final String TAG = "OtherFieldsParser";
	private static final String FIELD = "field";
	private static final String OTHER_FIELDS = "otherfields";
	
	
	//list of parsers - should be added in the order you want them called!
	private List<FieldParser> parsers;
	
	/**
	 * Constructor
	 */
	public OtherFieldsParser() {
		
		//init parser list
		parsers = new ArrayList<FieldParser>();
		
		//add the specialty field parsers first, and the default field parser last
		parsers.add(new EmailFieldParser());
		parsers.add(new TelephoneFieldParser());
		parsers.add(new HandlerFieldParser());
		// The plain FieldParser is assumed to accept any field, so anything after it would never
		// be reached.
		parsers.add(new FieldParser());		//default field parser - MUST BE LAST!!!
		
	}
	
	/**
	 * Whitespace between tags is removed so text nodes between elements do not end up in the
	 * per-field XML strings.
	 */
	public static List<Field> getOtherFields(String xml) {
		
		//strip out all spaces between tags
		final String strippedXml = xml.replaceAll(">\\s*<", "><");
		
		//get only the other fields portion using utility method
		final String otherFieldsXml = getOtherFieldsXml(strippedXml);
		
		// Only the field elements inside otherfields are collected; with no otherfields block the
		// parse fails and the list is empty.
		return new OtherFieldsParser().parse(otherFieldsXml);
	}
	
	/**
	 * Returns a formatted "otherfields" XML string block from the given XML string
	 * 
	 * @param xml
	 * @return null if no otherfields object was found
	 */
	private static String getOtherFieldsXml(String xml) {
		
		try {
			final Document xmlDoc = XmlUtils.parseDocument(xml);
			final NodeList otherFieldsNodes = xmlDoc.getElementsByTagName(OTHER_FIELDS);
			
			if (otherFieldsNodes.getLength() > 0) {
				
				// Only the first otherfields element is used when several exist.
				return XmlUtils.toXmlString(otherFieldsNodes.item(0));
				
			}
			
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		
		return null;
	}
	
	/**
	 * Returns null when no parser accepts the string, and the caller then drops that field.
	 */
	private Field parseField(String fieldXmlString) {
		
		// iterate through list of parsers and find parser that can actually handle the provided xml
		
		for (int x = 0; x < parsers.size(); x++) {
			final FieldParser parser = parsers.get(x);
			if (parser.canParse(fieldXmlString)) {
				
				// we've found our parser, try to parse and return value
				return parser.parse(fieldXmlString);
			}
		}
		
		return null;
	}
	
	// Getters -----------------------------------------------------------------------------------------------------------------
	
	public String getIdentity() {
		
		return TAG;
	}
	
	// Public Methods ----------------------------------------------------------------------------------------------------------

	public List<Field> parse(String fullOtherFieldsXml) {
		
		List<Field> fields = new ArrayList<Field>();
		
		Document xmlDoc;
		try {
			xmlDoc = XmlUtils.parseDocument(fullOtherFieldsXml);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return fields;
		}
		
		final NodeList fieldNodes = xmlDoc.getElementsByTagName(FIELD);
		
		for (int x = 0; x < fieldNodes.getLength(); x++) {
			
			Node node = fieldNodes.item(x);
			// Each field is serialized back to a standalone XML string so every FieldParser works
			// on text, not on DOM nodes.
			final String xmlString = TextCleaner.clean(XmlUtils.toXmlString(node), false);
			
			// parse field from xml given
			final Field returnedField = parseField(xmlString);
			
			if (returnedField != null) {
				
				fields.add(returnedField);
			}
		}
		
		return fields;
	}
	
}
