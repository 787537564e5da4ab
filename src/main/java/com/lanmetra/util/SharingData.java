package com.lanmetra.util;

import android.content.Intent;
import android.os.Build;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.handlers.sharing.ShareHandler;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * This class is a simple container for the data we pass into the sharing intents: message, url and html body
 * 
 */
public class SharingData {
	private String body = null;
	private String url = null;
	private String htmlBody = null;
	
	public SharingData() {
		
	}
	
	public SharingData(String body, String url, String htmlBody) {
		this.body = body;
		this.url = url;
		this.htmlBody = htmlBody;
	}

	/**
	 * Parses a string containing XML into a SharingData object
	 * @param xml Text containing XML data
	 * @return New instance of SharingData populated with the data
	 */
	public static SharingData parseSharingData(String xml) {
		// Returns null when the XML fails to parse. An absent element leaves its field null.
		SharingData result = new SharingData();
		
		// create the xml parser
		RootElement root = new RootElement("sharingData");
		
		final SharingData data = result;
		
		// collect parsed data
		root.getChild("defaultBody").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Values are URL-decoded because toXml writes them URL-encoded, which also keeps
				// markup in htmlBody from breaking the XML.
				data.setBody(URLDecoder.decode(body));
			}
		});
		
		root.getChild("defaultUrl").setEndTextElementListener(new EndTextElementListener() {
			public void end(String url) {
				data.setUrl(URLDecoder.decode(url));
			}
		});
		
		root.getChild("htmlBody").setEndTextElementListener(new EndTextElementListener() {
			public void end(String htmlBody) {
				data.setHtmlBody(URLDecoder.decode(htmlBody));
			}
		});
		
		// parse it
		try {
			Xml.parse(xml, root.getContentHandler());
		} 
		catch (Exception ex) {
			Log.d("SharingData", "Deserialize Error: " + ex);
			
			result = null; // discard
		}
		
		return result;
	}
	
	/**
	 * Converts a SharingData object to XML
	 * @param data SharingData object
	 * @return Data as XML
	 */
	public static String toXml(SharingData data)
	{
		// convert the sharing data to xml
		StringBuffer xml = new StringBuffer();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<").append("sharingData").append(">");
		// The getters return "" for null fields, so an unset field is written as an empty element.
		xml.append("<defaultBody>").append(URLEncoder.encode(data.getBody())).append("</defaultBody>");
		xml.append("<defaultUrl>").append(URLEncoder.encode(data.getUrl())).append("</defaultUrl>");
		xml.append("<htmlBody>").append(URLEncoder.encode(data.getHtmlBody())).append("</htmlBody>");
		xml.append("</").append("sharingData").append(">");
		
		return xml.toString();
	}
	
	/**
	 * Updates the values based on data in the supplied share handler
	 * @param handler Share handler to get data from
	 */
	public void updateFrom(ShareHandler handler) {
		// DEFAULT_SHARE sets url and body, HTML_SHARE sets only htmlBody, and other styles change
		// nothing. Fields that are not set keep their earlier values.
		if (handler.getStyle() == ShareHandler.ShareStyle.DEFAULT_SHARE) {
			url = handler.getFeedSource();
			this.body = handler.body;
		} else if (handler.getStyle() == ShareHandler.ShareStyle.HTML_SHARE) {
			htmlBody = handler.body;
		}
	}
	
	/**
	 * Returns a boolean indicating whether there is a body or url to share
	 * @return
	 */
	public boolean hasContent() {
		// An htmlBody on its own does not count as content.
		return StringUtils.isNotEmpty(body) || StringUtils.isNotEmpty(url);
	}
    
	/**
	 * Creates a new Intent suitable for use in an "Intent.createChooser" call
	 * @return Configured Intent
	 */
    public Intent toShareIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);

        String link = null;
        
        boolean hasBody = StringUtils.isNotEmpty(this.body);
        boolean hasUrl = StringUtils.isNotEmpty(this.url);
        
        if(hasBody && hasUrl) {
        	link = String.format("%s %s", this.body, this.url);
        } else if (hasBody) {
        	link = this.body;
        } else if (hasUrl) {
        	link = this.url; 
        }
        
        intent.setType("text/plain");
        
        if(link != null) {
	        // plain text 
	        intent.putExtra(Intent.EXTRA_TEXT, link);
        }
        
        // rich text
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	// EXTRA_HTML_TEXT is added only on API 16 and later.
        	if(StringUtils.isNotEmpty(this.htmlBody)) {
	        	intent.putExtra(Intent.EXTRA_HTML_TEXT, this.htmlBody);
        	}
        }
        
        return intent;
    }

	public void setBody(String body) {
		this.body = body;
	}

	public String getBody() {
		return body != null ? body : "";
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url != null ? url : "";
	}
	
	public void setHtmlBody(String body) {
		this.htmlBody = body;
	}

	public String getHtmlBody() {
		return this.htmlBody != null ? this.htmlBody : "";
	}
}
