/*
 * Turns an XML payload into Location objects and a title on a LocationsHandler. parse reads the
 * document, cleans and parses each location element's XML through LocationParser, adds the results
 * that are not null, and then sets the title. Any exception is logged and swallowed.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.util.Log;

import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.TextCleaner;
import com.lanmetra.util.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LocationsParser implements Parser
{
    public LocationsParser () {}

    /**
     * Each block is cleaned with TextCleaner before LocationParser sees it. A null result is
     * skipped by the caller.
     */
    private Location parseLocation(String subXml) {
        // clean up the location XML text
        subXml = TextCleaner.clean(subXml, false);

        // parse location from the item XML block
        return new LocationParser().parse(subXml);
    }

    /**
     * Takes the first title element anywhere in the document, in document order. The result is an
     * empty string when there is none.
     */
    private String parseTitle(Document doc) {
        NodeList titleNodeList = doc.getElementsByTagName("title");
        String title = "";
        if (titleNodeList.getLength() > 0) {
            title = titleNodeList.item(0).getTextContent();
        }

        return title;
    }

    private void parseLocations(LocationsHandler handler, Document doc) {
        // get location nodes
        NodeList locationNodes = doc.getElementsByTagName("location");
        // getElementsByTagName finds location elements at any depth, in document order, so
        // locations are added in the order they appear.
        for (int index = 0; index < locationNodes.getLength(); index++)
        {
            // parse location from node block
            Node locationNode = locationNodes.item(index);
            Location location = parseLocation(XmlUtils.toXmlString(locationNode));

            // add location to locations handler
            if (location != null)
                handler.addLocation(location);
        }
    }

	@Override
	public void parse(String xml, ActionHandler handler)
	{
		LocationsHandler locationsHandler = (LocationsHandler)handler;
		// Locations are parsed first. If a later step throws, the locations already added stay on
		// the handler and the title is left unset.
		try
		{
            // parse out locations from the top level doc
			Document doc = XmlUtils.parseDocument(xml);
            parseLocations(locationsHandler, doc);

            // get title
            String title = parseTitle(doc);
            locationsHandler.setTitle(title);
		}
		catch (Exception e)
		{
			Log.e("LocationsParser", e.toString());
		}
	}
}
