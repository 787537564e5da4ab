/*
 * Fills an RssHandler's message list from an RSS or Atom response using Android's SAX element
 * listeners. parse picks the format by looking for "<rss" first and "<feed" second; each branch
 * registers listeners on element paths, and those listeners write into one shared RssMessage. When
 * an item or entry closes, that message is built and appended to the handler's list, so items
 * arrive in document order. Parse errors are only printed, and items appended before the error
 * stay in the list.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.StringUtils;

import org.xml.sax.Attributes;

public class RssParser implements Parser
{
	private void parseRss(String response, final ActionHandler handler)
	{
		final RssHandler rssHandler = (RssHandler) handler;
		// This one object collects the fields of every item; each field is set when its end tag is
		// reached, and build() runs at each item's end.
		final RssMessage message = new RssMessage();

		// Paths match exactly: only item elements directly under rss/channel are read, and the
		// title directly under channel is the feed title, kept apart from item titles.
		RootElement root = new RootElement("rss");
		Element channel = root.getChild("channel");
		Element item = channel.getChild("item");

		Element title = channel.getChild("title");
		title.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				// An empty channel title leaves any earlier title in place.
				if (StringUtils.isNotEmpty(body))
					rssHandler.title = body;
			}
		});

		item.setEndElementListener(new EndElementListener()
		{
			public void end()
			{
				rssHandler.messages.add(message.build());
			}
		});

		Element itemtitle = item.getChild("title");
		itemtitle.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				message.setTitle(body);
			}
		});

		Element itemLink = item.getChild("link");
		itemLink.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				message.setLink(body);
			}
		});

		Element itemDescription = item.getChild("description");
		itemDescription.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				message.setDescription(body);
			}
		});

		Element itemContent = item.getChild("content");
		itemContent.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				message.setContent(body);
			}
		});
		
		// content:encoded and dc:creator are matched by namespace URI, so any prefix bound to the
		// same URI matches.
		Element itemEncoded = item.getChild("http://purl.org/rss/1.0/modules/content/", "encoded");
		itemEncoded.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				message.setEncodedContent(body);
			}
		});

		Element itemAuthor = item.getChild("http://purl.org/dc/elements/1.1/", "creator");
		itemAuthor.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				message.setAuthor(body);
			}
		});

		Element itemPubDate = item.getChild("pubDate");
		itemPubDate.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				message.setPubDate(body);
			}
		});

		try
		{
			// Xml.parse drives all listeners before it returns, so the list is complete once this
			// line finishes.
			Xml.parse(response, root.getContentHandler());
			Log.i(getTag(), "RSS parsed");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void parseAtom(String response, final ActionHandler handler)
	{
		final RssHandler rssHandler = (RssHandler) handler;
		final RssMessage message = new RssMessage();

		// Root and entries match only in the Atom namespace, so a feed element without that
		// namespace yields no entries.
		RootElement root = new RootElement("http://www.w3.org/2005/Atom", "feed");
		Element item = root.getChild("http://www.w3.org/2005/Atom", "entry");

		item.setEndElementListener(new EndElementListener()
		{
			public void end()
			{
				rssHandler.messages.add(message.build());
			}
		});

		Element itemtitle = item.getChild("http://www.w3.org/2005/Atom", "title");
		itemtitle.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				message.setTitle(body);
			}
		});

		Element itemLink = item.getChild("http://www.w3.org/2005/Atom", "link");
		// A link with rel="alternate", or without rel (which Atom reads as alternate), sets the link
		// from its href; other rel values are ignored.
		itemLink.setStartElementListener(new StartElementListener()
		{
			public void start(Attributes attributes)
			{
				if (attributes != null)
				{
					if (attributes.getIndex("rel") < 0 || "alternate".equals(attributes.getValue("rel")))
					{
						if (attributes.getIndex("href") >= 0)
						{
							String body = attributes.getValue("href");
							message.setLink(body);

						}
					}
				}
			}
		});
		// A link with non-empty text overrides the href taken at its start tag, because the end
		// listener runs after the start listener.
		itemLink.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				if (body != null && !"".equals(body))
					message.setLink(body);
			}
		});

		Element itemDescription = item.getChild("http://www.w3.org/2005/Atom", "description");
		itemDescription.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				message.setDescription(body);
			}
		});

		Element itemContent = item.getChild("http://www.w3.org/2005/Atom", "content");
		itemContent.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				message.setContent(body);
			}
		});
		
		Element itemEncoded = item.getChild("http://purl.org/rss/1.0/modules/content/", "encoded");
		itemEncoded.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				message.setEncodedContent(body);
			}
		});

		Element itemAuthor = item.getChild("http://purl.org/dc/elements/1.1/", "creator");
		itemAuthor.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				message.setAuthor(body);
			}
		});

		// Both dc:creator and author/name set the author; whichever closes later in the entry
		// wins.
		Element authorItemAuthor = item.getChild("http://www.w3.org/2005/Atom", "author").getChild(
				"http://www.w3.org/2005/Atom", "name");
		authorItemAuthor.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				message.setAuthor(body);
			}
		});

		Element itemPubDate = item.getChild("http://www.w3.org/2005/Atom", "published");
		itemPubDate.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				message.setPubDate(body);
			}
		});

		// Both published and a pubDate element in the Atom namespace set the date; the one closing
		// later in the entry wins.
		Element entryUpdated = item.getChild("http://www.w3.org/2005/Atom", "pubDate");
		entryUpdated.setEndTextElementListener(new EndTextElementListener()
		{
			public void end(String body)
			{
				message.setPubDate(body);
			}
		});

		try
		{
			Xml.parse(response, root.getContentHandler());
			Log.i(getTag(), "ATOM parsed");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public String getTag()
	{
		return "RssParser";
	}

	@Override
	public void parse(String response, final ActionHandler handler)
	{
		// A response containing both markers is parsed as RSS because "<rss" is checked first; one
		// containing neither adds nothing and leaves the list empty.
		if (response.contains("<rss"))
			parseRss(response, handler);
		else if (response.contains("<feed"))
			parseAtom(response, handler);
	}
}
