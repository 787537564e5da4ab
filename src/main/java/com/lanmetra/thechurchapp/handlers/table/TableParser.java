/*
 * Turns a table feed XML string into data on a TableHandler using Android SAX element listeners.
 * parse builds the element tree rooted at "data", parseTable and parseHeader attach a callback to
 * each element of interest, and Xml.parse then fires those callbacks as each element closes. Row
 * fields build up in one reused TableRow, one ImageCache and this object's fields, and each row's
 * end copies the row into a list and clears that state. Header items from the banner and featured
 * elements go into a Header that is created on demand. The row list is handed to the handler when
 * the table element ends.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.dataObjects.ItemDisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ImageCache;
import com.lanmetra.util.ImageCache.DeviceClass;
import com.lanmetra.util.ImageCache.ImageKind;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TableParser implements Parser {
	/**
	 * Row navigation fields that the row listeners fill and reset() clears after each row. The
	 * plain "handler" and "link" listeners only set a field that is still null, while the
	 * "android" variants always overwrite it, so an android value wins whichever element comes
	 * first.
	 */
	private String handlerName = null;
	private String linkUrl = null;
	private String shortUrl = null;
	
	/**
	 * Header counterparts of the row fields, shared by all three header elements and cleared at
	 * the end of each one. hasHeaderContent records whether the header element now closing
	 * produced anything worth adding.
	 */
	private String headerHandlerName = null;
	private String headerLinkUrl = null;
	private boolean hasHeaderContent = false;
	
	/**
	 * Only read and cleared in this class. When it is non-empty, applyTitle makes it the row name
	 * and the row's own title element is ignored.
	 */
	private String rowTitle = null;
	
	/**
	 * Registers listeners on one header element that fill a HeaderItem and an ImageCache. Both are
	 * created once per call, so repeated occurrences of the same element share and overwrite them.
	 * At the element's end the item is added at index only if it got a title, a subtitle, a
	 * non-empty handler name or at least one image.
	 */
	private void parseHeader(final TableHandler handler, Element headerElement,
			final int index, final Header.HeaderStyle style) {
		final HeaderItem item = new HeaderItem();
		final ImageCache images = new ImageCache();
		
		// handler fields
		Element element = headerElement.getChild("handler");
		// Keeps the first plain handler name only; a "handlerandroid" value replaces it.
		element.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (headerHandlerName == null) {
					headerHandlerName = body;
				}
			}
		});
		element = headerElement.getChild("link");
		element.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (headerLinkUrl == null) {
					headerLinkUrl = body;
				}
			}
		});
		// handler fields (Android version)
		element = headerElement.getChild("handlerandroid");
		// Overwrites without checking, so this value beats a plain "handler" value whether it
		// appears before or after it.
		element.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				headerHandlerName = body;
			}
		});
		element = headerElement.getChild("linkandroid");
		element.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				headerLinkUrl = body;
			}
		});
		
		// image fields
		element = headerElement.getChild("image");
		// Each image variant is stored under its own device class. If parseUrl returns null,
		// nothing is stored and that slot stays empty.
		element.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String urlStr) {
				URL url = StringUtils.parseUrl(TableParser.class.getSimpleName(), urlStr);
				if (url != null) {
					images.storeUrl(DeviceClass.NONE, ImageKind.IMAGE, url);
				}
			}
		});
		element = headerElement.getChild("http://feeds.example/platform/feeds/schemas/double/", "image");
		element.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String urlStr) {
				URL url = StringUtils.parseUrl(TableParser.class.getSimpleName(), urlStr);
				if (url != null) {
					images.storeUrl(DeviceClass.DOUBLE, ImageKind.IMAGE, url);
				}
			}
		});
		element = headerElement.getChild("http://feeds.example/platform/feeds/schemas/ipad/", "image");
		element.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String urlStr) {
				URL url = StringUtils.parseUrl(TableParser.class.getSimpleName(), urlStr);
				if (url != null) {
					images.storeUrl(DeviceClass.IPAD, ImageKind.IMAGE, url);
				}
			}
		});
		element = headerElement.getChild("http://feeds.example/platform/feeds/schemas/ipad_double/", "image");
		element.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String urlStr) {
				URL url = StringUtils.parseUrl(TableParser.class.getSimpleName(), urlStr);
				if (url != null) {
					images.storeUrl(DeviceClass.IPADDOUBLE, ImageKind.IMAGE, url);
				}
			}
		});

		// title fields
		element = headerElement.getChild("title");
		// A title element counts as content even when its text is empty.
		element.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.title = body;
				hasHeaderContent = true;
			}
		});
		
		// subtitle fields
		element = headerElement.getChild("subtitle");
		element.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.subtitle = body;
				hasHeaderContent = true;
			}
		});
		
		headerElement.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// The link URL can still be null here; it is passed on as it is.
				if (StringUtils.isNotEmpty(headerHandlerName)) {
					NavigationHandler navigationHandler = NavigationHandler.CreateHandler(headerHandlerName, headerLinkUrl);
					item.setNavigationHandler(navigationHandler);
					hasHeaderContent = true;
				}
				
				// The cache is attached only when some URL was stored. isPopulated is what decides
				// whether a header element with only images is kept.
				if (images.isPopulated()) {
					item.imageResourceSet = images;
					hasHeaderContent = true;
				}
				
				if (hasHeaderContent) {
					// The first element with content creates the Header and fixes its style. For
					// example, if the banner closes first with a title, the style is BANNER, and a
					// later featured item is added to that same header without changing the style.
					if (handler.header == null) {
						handler.header = new Header();
						handler.header.setStyle(style);
					}
					handler.header.addItem(item, index);
				}
				
				// Clearing these is required. Otherwise the null check in the plain handler
				// listener would block the next header element's name, and a stale content flag
				// would add an empty item.
				hasHeaderContent = false;
				headerHandlerName = null;
				headerLinkUrl = null;
			}
		});
	}
	
	/**
	 * Clears only the per-row navigation and title fields. The row's ImageCache is cleared
	 * separately by the row end listener.
	 */
	protected void reset() {
		handlerName = null;
		linkUrl = null;
		rowTitle = null;
		shortUrl = null;
	}
	
	/**
	 * Wires every listener for the header, table settings and rows. row and images are single
	 * shared instances that each row fills in turn, so the row end listener must copy the row out
	 * before anything is reset.
	 */
	protected void parseTable(final TableHandler handler, final TableRow row, final List<TableRow> rows, final ImageCache images, Element headerElement, Element tableElement, Element rowElement) {
		Element element;
		
		// header fields
		element = headerElement.getChild("title");
		element.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				handler.headerTitle = body;
			}
		});

		// tabletitle fields
		element = headerElement.getChild("tabletitle");
		element.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				handler.tableTitle = body;
			}
		});
		
		// tablesettings fields
		Element settingsElement = tableElement.getChild("tablesettings");
		if (settingsElement != null) {
			element = settingsElement.getChild("grid-titleposition");
			element.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					// An empty or missing value, or "below", gives Below. "overlay" gives Overlay.
					// Any other text, for example "hidden", gives None.
					if (!StringUtils.isNotEmpty(body) || body.equals("below")) {
						handler.displayOptions.itemOptions.textPosition = ItemDisplayOptions.TextPosition.Below;
					} else if (body.equals("overlay")) {
						handler.displayOptions.itemOptions.textPosition = ItemDisplayOptions.TextPosition.Overlay;
					} else {
						handler.displayOptions.itemOptions.textPosition = ItemDisplayOptions.TextPosition.None;
					}
				}
			});
		}
		
		// header banner
		Element headerBannerElement = headerElement.getChild("banner");
		// The banner and the first featured item both target index 0; the second featured item
		// targets index 1.
		parseHeader(handler, headerBannerElement, 0, Header.HeaderStyle.BANNER);
		
		// header first item featured
		Element firstFeaturedElement = headerElement.getChild("firstfeatured");
		parseHeader(handler, firstFeaturedElement, 0, Header.HeaderStyle.FEATURED);
		
		// header second item featured
		Element secondFeaturedElement = headerElement.getChild("secondfeatured");
		parseHeader(handler, secondFeaturedElement, 1, Header.HeaderStyle.FEATURED);
		
		// name fields
		element = rowElement.getChild("name");
		element.setEndTextElementListener(new EndTextElementListener() {
		    @Override
		    public void end(String body) {
		        // The plain name is used only while the row has no name yet; "nameandroid" below
		        // overwrites it.
		        if (!StringUtils.isNotEmpty(row.getName())) {
		            row.setName(StringUtils.parseText(TableParser.class.getSimpleName(), body));
		        }
		    }
		});
		
		// name fields (Android version)
		element = rowElement.getChild("nameandroid");
		element.setEndTextElementListener(new EndTextElementListener() {
			@Override
            public void end(String body) {
	            row.setName(StringUtils.parseText(TableParser.class.getSimpleName(), body));
            }
		});

		// title fields
		element = rowElement.getChild("title");
		element.setEndTextElementListener(new EndTextElementListener() {
		    @Override
		    public void end(String body) {
		        // This checks rowTitle, not the current row name. So a title closing after a name
		        // element replaces that name: "nameandroid" A followed by title B leaves B.
		        if (!StringUtils.isNotEmpty(rowTitle)) {
		            row.setName(StringUtils.parseText(TableParser.class.getSimpleName(), body));
		        }
		    }
		});
		
		// alternative fields
		element = rowElement.getChild("alternative");
		element.setEndTextElementListener(new EndTextElementListener() {
			@Override
            public void end(String body) {
	            row.setAlternative(StringUtils.parseText(TableParser.class.getSimpleName(), body));
            }
		});
		
		// position fields
		element = rowElement.getChild("position");
		element.setEndTextElementListener(new EndTextElementListener() {
			@Override
            public void end(String body) {
	            // The position is stored as raw text. The adapter shows it as the indicator when
	            // the row has no image.
	            row.setPosition(body);
            }
		});
		
		// date fields
		element = rowElement.getChild("date");
		element.setEndTextElementListener(new EndTextElementListener() {
			@Override
            public void end(String body) {
				Date date = StringUtils.parseDate(TableParser.class.getSimpleName(), body);
	            row.setDate(date);
            }
		});

        // image fields
        element = rowElement.getChild("icon");
        // Icons are stored per device class under ICON. applyThumbnail uses them only when no
        // IMAGE URL exists.
        element.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl(TableParser.class.getSimpleName(), body);
                images.storeUrl(DeviceClass.NONE, ImageKind.ICON, url);
            }
        });
        element = rowElement.getChild("http://feeds.example/platform/feeds/schemas/double/", "icon");
        element.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl(TableParser.class.getSimpleName(), body);
                images.storeUrl(DeviceClass.DOUBLE, ImageKind.ICON, url);
            }
        });
        element = rowElement.getChild("http://feeds.example/platform/feeds/schemas/ipad/", "icon");
        element.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl(TableParser.class.getSimpleName(), body);
                images.storeUrl(DeviceClass.IPAD, ImageKind.ICON, url);
            }
        });
        element = rowElement.getChild("http://feeds.example/platform/feeds/schemas/ipad_double/", "icon");
        element.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl(TableParser.class.getSimpleName(), body);
                images.storeUrl(DeviceClass.IPADDOUBLE, ImageKind.ICON, url);
            }
        });
        element = rowElement.getChild("image");
        element.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl(TableParser.class.getSimpleName(), body);
                images.storeUrl(DeviceClass.NONE, ImageKind.IMAGE, url);
            }
        });
        element = rowElement.getChild("http://feeds.example/platform/feeds/schemas/double/", "image");
        element.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl(TableParser.class.getSimpleName(), body);
                images.storeUrl(DeviceClass.DOUBLE, ImageKind.IMAGE, url);
            }
        });
        element = rowElement.getChild("http://feeds.example/platform/feeds/schemas/ipad/", "image");
        element.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl(TableParser.class.getSimpleName(), body);
                images.storeUrl(DeviceClass.IPAD, ImageKind.IMAGE, url);
            }
        });
        element = rowElement.getChild("http://feeds.example/platform/feeds/schemas/ipad_double/", "image");
        element.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                URL url = StringUtils.parseUrl(TableParser.class.getSimpleName(), body);
                images.storeUrl(DeviceClass.IPADDOUBLE, ImageKind.IMAGE, url);
            }
        });
		
		// handler fields
		element = rowElement.getChild("handler");
		element.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Same first-wins rule as the header handler listener; the android variant below
				// always overwrites.
				if (handlerName == null) {
					handlerName = body;
				}
			}
		});
		element = rowElement.getChild("handlerandroid");
		element.setEndTextElementListener(new EndTextElementListener() {
			@Override
            public void end(String body) {
	            handlerName = body;
            }
		});

		// link fields
		element = rowElement.getChild("link");
		element.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (linkUrl == null) {
				    linkUrl = body;
                }
			}
		});
		element = rowElement.getChild("linkandroid");
		element.setEndTextElementListener(new EndTextElementListener() {
			@Override
            public void end(String body) {
	            linkUrl = body;
            }
		});

		// short URL field
		element = rowElement.getChild("short_url");
		element.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Last value wins, and it is used only when a navigation handler is created for
				// the row.
				shortUrl = body;
			}
		});
		
		// finish capturing row fields
		rowElement.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				if (handlerName != null) {
					NavigationHandler navigationHandler = NavigationHandler.CreateHandler(handlerName, linkUrl);
					
					// A null handler from CreateHandler leaves the row without navigation, and the
					// short URL is dropped.
					if (navigationHandler != null) {
						navigationHandler.setShortUrl(shortUrl);
						row.setHandler(navigationHandler);
					}
				}

				applyTitle(row);
				applyThumbnail(row, images);
				
				// Adding row itself would make every list entry the same object, since it is
				// reused for the next row.
				rows.add(row.copy());
				reset();
				images.clear();
				row.reuse();
			}
		});

		// final table parameters
		tableElement.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// The handler receives the same list object the row listener has been filling. If
				// parsing fails before the table element closes, tableRows is never set.
				handler.tableRows = rows;
			}
		});
	}
	
	/**
	 * Apply the page title.
	 * 
	 * @param row
	 */
	protected void applyTitle(TableRow row) {
	    // Overrides any name set by the name and title listeners, because this runs after all of
	    // them at the row's end.
	    if (StringUtils.isNotEmpty(rowTitle)) {
	        row.setName(rowTitle);
	    }
	}
	
	/**
	 * Select the right thumbnail URL from the row's image cache and apply it.
	 * 
	 * @param row
	 * @param images
	 */
    protected void applyThumbnail(TableRow row, ImageCache images) {
        // prefer images over icons
        URL thumb = images.getImageUrl(ImageKind.IMAGE);
        // Falls back to the icon when no image URL exists. If neither kind is stored, the
        // thumbnail is set to null.
        if (thumb == null) {
            thumb = images.getImageUrl(ImageKind.ICON);
        }
        
        row.setThumbnailUrl(thumb);
    }
	
	@Override
	public void parse(final String xml, ActionHandler actionHandler) {
		// A handler of any other type makes this cast throw a ClassCastException before any
		// parsing starts.
		final TableHandler handler = (TableHandler) actionHandler;
		final TableRow row = new TableRow();
		final List<TableRow> rows = new ArrayList<TableRow>();
		final ImageCache images = new ImageCache();
		
		// the XML fallback for the indicator aspect ratio is only enabled for the rows layout style
		
		final ListDisplayOptions displayOptions = handler.displayOptions;
		// Set before parsing, so it applies to this parse whatever the XML contains.
		displayOptions.isXMLFallbackEnabledForIndicatorAspectRatio = displayOptions.style == DisplayOptions.Style.Rows;
		
		RootElement root = new RootElement("data");
		Element headerElement = root.getChild("header");
		// The table element is mandatory. If it is missing, the SAX parse throws, and the
		// exception is wrapped below.
		Element tableElement = root.requireChild("table");
		Element rowElement = tableElement.getChild("row");
		parseTable(handler, row, rows, images, headerElement, tableElement, rowElement);
		
		try {
			// Parsing runs synchronously on the calling thread. Every registered listener fires
			// during this call, so the handler is fully populated when it returns.
			Xml.parse(xml, root.getContentHandler());
			Log.i(TableParser.class.getSimpleName(), "Parsed");
		} catch (Exception e) {
			Log.e(TableParser.class.getSimpleName(), "Unable to parse Table XML", e);
			// Failures are rethrown unchecked. Header items added before the error stay on the
			// handler, but tableRows is set only if the table element closed.
			throw new RuntimeException(e);
		}
	}
}
