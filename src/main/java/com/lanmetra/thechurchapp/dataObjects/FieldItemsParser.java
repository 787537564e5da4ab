/*
 * Turns an XML string into a list of FieldItem objects, one for each "field" element found
 * anywhere in the document, in document order. Each field's direct children are matched by tag
 * name and copied into the item's title, subtitle, handler name, link URI or parameters, and
 * unknown tags are ignored. A document that fails to parse is logged and yields an empty list
 * instead of an exception.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.util.Log;

import com.lanmetra.util.StringUtils;
import com.lanmetra.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FieldItemsParser
{
	private static final String TAG = "FieldItemsParser";

	private static final String FIELD = "field";
	private static final String NAME = "name";
	private static final String LABEL = "label";
	private static final String VALUE = "value";
	private static final String LINK = "link";
	private static final String PARAMS = "params";
	private static final String PARAM = "param";
	private static final String HANDLER = "handler";
	private static final String OTHER_FIELDS = "otherfields";

	public FieldItemsParser()
	{
	}

	public static List<FieldItem> parse(String fieldItemData)
	{
		List<FieldItem> fieldItems = new ArrayList<FieldItem>();

		Document doc;

		try
		{
			// Get the doc
			doc = XmlUtils.parseDocument(fieldItemData);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString());
			// Returns the empty list, so callers get a list even when parsing fails.
			return fieldItems;
		}

		NodeList fieldList = doc.getElementsByTagName(FIELD);
		for (int i = 0; i < fieldList.getLength(); i++)
		{
			Node nextField = fieldList.item(i);

			NodeList elementList = nextField.getChildNodes();

			FieldItem fieldItem = new FieldItem();

			for (int j = 0; j < elementList.getLength(); j++)
			{
				Node nextElement = elementList.item(j);

				String elementTagName = nextElement.getNodeName();

				// Both "name" and "label" feed the title, so if a field has both, whichever child
				// comes later wins.
				if (NAME.equals(elementTagName) || LABEL.equals(elementTagName))
					fieldItem.title = StringUtils.parseText(TAG, nextElement.getTextContent());
				else if (VALUE.equals(elementTagName))
					fieldItem.subtitle = StringUtils.parseText(TAG, nextElement.getTextContent());
				else if (HANDLER.equals(elementTagName))
				{
					fieldItem.handlerName = StringUtils.parseText(TAG, nextElement.getTextContent());
				}
				else if (LINK.equals(elementTagName))
				{
					fieldItem.uri = StringUtils.toUri(TAG, nextElement.getTextContent());
				}
				else if (PARAM.equals(elementTagName))
				{
					String data = nextElement.getTextContent();

					if (StringUtils.hasText(data))
					{
						fieldItem.params.put(PARAM, data);
					}
				}

				// In the nested form, each child of "params" becomes a parameter keyed by its own
				// tag name. Children whose text fails hasText are skipped.
				if (PARAMS.equals(elementTagName))
				{
					NodeList paramList = nextElement.getChildNodes();
					for (int m = 0; m < paramList.getLength(); m++)
					{
						Node param = paramList.item(m);

						String data = param.getTextContent();

						if (StringUtils.hasText(data))
						{
							fieldItem.putParam(param.getNodeName(), data);
						}
					}
				}
			}

			// Fields with neither a title nor a subtitle are dropped, even if they carry a link or
			// params.
			if (fieldItem.title != null || fieldItem.subtitle != null)
				fieldItems.add(fieldItem);
		}

		return fieldItems;
	}
}
