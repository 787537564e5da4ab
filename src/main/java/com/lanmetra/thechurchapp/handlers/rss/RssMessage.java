package com.lanmetra.thechurchapp.handlers.rss;

import com.lanmetra.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One RSS item or Atom entry. RssParser fills a single instance item by item and stores a copy of
 * it through build(), which also clears the fields for the next item.
 */
public class RssMessage
{
	/**
	 * RSS uses RFC 822 dates and Atom uses ISO 8601 ones; the first pattern that reads the text
	 * wins.
	 */
	private static final String[] DATE_FORMATS = {
		"EEE, dd MMM yyyy HH:mm:ss Z",
		"dd MMM yyyy HH:mm:ss Z",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
	};

	private String title;
	private String link;
	private String description;
	private String content;
	private String encodedContent;
	private String author;
	private Date pubDate;

	/**
	 * Returns a copy holding the fields gathered so far and clears this instance, so fields one item
	 * lacks are not taken from the item before it.
	 */
	public RssMessage build()
	{
		RssMessage message = new RssMessage();
		message.title = title;
		message.link = link;
		message.description = description;
		message.content = content;
		message.encodedContent = encodedContent;
		message.author = author;
		message.pubDate = pubDate;

		title = null;
		link = null;
		description = null;
		content = null;
		encodedContent = null;
		author = null;
		pubDate = null;

		return message;
	}

	/**
	 * The page shown for the item: the full content:encoded when the feed has it, else the plain
	 * content.
	 */
	public String getContent()
	{
		// An empty content:encoded counts as missing, so the plain content is used instead.
		return StringUtils.isNotEmpty(encodedContent) ? encodedContent : content;
	}

	public String getDescription()
	{
		return description;
	}

	/**
	 * Key of the item's read flag: its link, or its title and date when it has no link.
	 */
	public String getId()
	{
		if (StringUtils.isNotEmpty(link))
			return link;

		// With no link, "Easter" dated 1000 ms gives "Easter|1000", and without a date it gives
		// "Easter|". String.valueOf turns a null title into "null".
		return String.valueOf(title) + "|" + (pubDate != null ? pubDate.getTime() : "");
	}

	public String getLink()
	{
		return link;
	}

	public Date getPubDate()
	{
		return pubDate;
	}

	public String getTitle()
	{
		return title;
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setEncodedContent(String encodedContent)
	{
		this.encodedContent = encodedContent;
	}

	public void setLink(String link)
	{
		// Trimmed so whitespace around the link in the feed does not change the read-flag key that
		// getId builds.
		this.link = link != null ? link.trim() : null;
	}

	/**
	 * Text no pattern can read leaves the date unset.
	 */
	public void setPubDate(String pubDate)
	{
		// Cleared first, so text that no pattern reads leaves no date rather than the one set
		// before.
		this.pubDate = null;

		if (pubDate != null)
		{
			String text = pubDate.trim();
			for (String format : DATE_FORMATS)
			{
				try
				{
					// Locale.US lets English day and month names such as "Tue" and "Jan" parse
					// whatever the device's locale is.
					this.pubDate = new SimpleDateFormat(format, Locale.US).parse(text);
					// Stops at the first pattern that parses. parse(String) reads from the start
					// and need not use the whole text.
					break;
				}
				catch (ParseException e)
				{
					// try the next format
				}
			}
		}
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
}
