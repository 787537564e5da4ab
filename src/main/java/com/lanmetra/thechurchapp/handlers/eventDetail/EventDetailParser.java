/*
 * Turns an event-detail XML document into fields on an EventDetailHandler, using Android SAX
 * listeners registered under a root "data" element that must contain a "content" child. Each
 * listener writes its parsed value into one of three places: straight into the handler, into a
 * local ImageCache or Sharing object, or into the static date and time fields. The image cache and
 * the dates reach the handler only after Xml.parse returns, and the Sharing object reaches it when
 * the sharing element closes. The four static date strings are cleared at the start of every call
 * and, when a start date was found, folded into one EventItem. A second pass over the same XML
 * through FieldItemsParser then appends extra items as post-buttons.
 */
package com.lanmetra.thechurchapp.handlers.eventDetail;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.dataObjects.EventItem;
import com.lanmetra.thechurchapp.dataObjects.FieldItem;
import com.lanmetra.thechurchapp.dataObjects.FieldItemsParser;
import com.lanmetra.thechurchapp.dataObjects.ItemGroupList;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.sharing.Sharing;
import com.lanmetra.thechurchapp.handlers.system.EmailHandler;
import com.lanmetra.thechurchapp.handlers.system.PhoneHandler;
import com.lanmetra.util.ImageCache;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.sharing.SharingBinder;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class EventDetailParser implements Parser {

  /*
   * (non-Javadoc)
   * 
   * @see com.lanmetra.thechurchapp.api.Parser#parse(java.lang.String, com.lanmetra.thechurchapp.handlers.common.ActionHandler)
   */
  @Override
  public void parse(String xml, ActionHandler handler) {

    // The cast requires parse to be called with an EventDetailHandler; any other ActionHandler
    // fails with a ClassCastException before anything is parsed.
    final EventDetailHandler eventHandler = (EventDetailHandler) handler;
    final ImageCache imageSet = new ImageCache();
    final Sharing sharing = new Sharing();
    // The date fields are static and shared by every call, so they are cleared here to keep values
    // from an earlier document out of this one.
    startDate = null;
    startTime = null;
    endDate = null;
    endTime = null;

    // Because content is obtained with requireChild, a document whose data root lacks it makes the
    // SAX parse fail, which surfaces as the RuntimeException below.
    RootElement root = new RootElement("data");

    // data
    Element content = root.requireChild("content");
    // These are only element handles: listeners on them fire only if the elements appear, so a
    // document without location, sharing or eventdates leaves the matching handler fields
    // untouched.
    Element locationElem = content.getChild("location");
    Element sharingElem = content.getChild("sharing");
    Element eventDatesElem = content.getChild("eventdates");

    // SharingBinder attaches its own listeners to the same content element; like every listener
    // here, it has to be registered before Xml.parse runs.
    SharingBinder.bind(content, eventHandler.sharingData);

    // content
    content.getChild("title").setEndTextElementListener(new EndTextElementListener() {
      @Override
      public void end(String text) {
        eventHandler.title = StringUtils.parseText(TAG, text);
      }
    });

    content.getChild("subtitle").setEndTextElementListener(new EndTextElementListener() {
      @Override
      public void end(String text) {
        eventHandler.subtitle = StringUtils.parseText(TAG, text);
      }
    });

    // The unqualified image element fills the NONE slot, and the three namespaced variants below
    // fill DOUBLE, IPAD and IPADDOUBLE, so one document can give the same cache a url per device
    // class.
    content.getChild("image").setEndTextElementListener(new EndTextElementListener() {
      @Override
      public void end(String str) {
        URL url = StringUtils.parseUrl(TAG, str);
        imageSet.storeUrl(ImageCache.DeviceClass.NONE, ImageCache.ImageKind.IMAGE, url);
      }
    });

    content.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "image").setEndTextElementListener(new EndTextElementListener() {
      @Override
      public void end(String str) {
        URL url = StringUtils.parseUrl(TAG, str);
        imageSet.storeUrl(ImageCache.DeviceClass.DOUBLE, ImageCache.ImageKind.IMAGE, url);
      }
    });

    content.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad/", "image").setEndTextElementListener(new EndTextElementListener() {
      @Override
      public void end(String str) {
        URL url = StringUtils.parseUrl(TAG, str);
        imageSet.storeUrl(ImageCache.DeviceClass.IPAD, ImageCache.ImageKind.IMAGE, url);
      }
    });

    content.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad_double/", "image").setEndTextElementListener(new EndTextElementListener() {
      @Override
      public void end(String str) {
        URL url = StringUtils.parseUrl(TAG, str);
        imageSet.storeUrl(ImageCache.DeviceClass.IPADDOUBLE, ImageCache.ImageKind.IMAGE, url);
      }
    });

    // The eventdates children only fill the static fields; the handler sees them after parsing,
    // through setLegacyDatesAndTimes.
    eventDatesElem.getChild("startdate").setEndTextElementListener(new EndTextElementListener() {
      @Override
      public void end(String text) {
        startDate = StringUtils.parseText(TAG, text);
      }
    });

    eventDatesElem.getChild("starttime").setEndTextElementListener(new EndTextElementListener() {
      @Override
      public void end(String text) {
        startTime = StringUtils.parseText(TAG, text);
      }
    });

    eventDatesElem.getChild("enddate").setEndTextElementListener(new EndTextElementListener() {
      @Override
      public void end(String text) {
        endDate = StringUtils.parseText(TAG, text);
      }
    });

    eventDatesElem.getChild("endtime").setEndTextElementListener(new EndTextElementListener() {
      @Override
      public void end(String text) {
        endTime = StringUtils.parseText(TAG, text);
      }
    });

    // eventdate and date set startDate only when nothing has set it yet, while startdate always
    // overwrites. Since SAX fires listeners in document order, an earlier startdate wins over a
    // later date, but a startdate that comes after a date replaces it.
    content.getChild("eventdate").setEndTextElementListener(new EndTextElementListener() {
      @Override
      public void end(String text) {
        // legacy single datetime field
        if (startDate == null) {
          startDate = StringUtils.parseText(TAG, text);
        }
      }
    });

    content.getChild("date").setEndTextElementListener(new EndTextElementListener() {
      @Override
      public void end(String text) {
        // legacy single datetime field
        if (startDate == null) {
          startDate = StringUtils.parseText(TAG, text);
        }
      }
    });

    content.getChild("description").setEndTextElementListener(new EndTextElementListener() {
      @Override
      public void end(String text) {
        eventHandler.description = StringUtils.parseText(TAG, text);
      }
    });

    content.getChild("signup").setEndTextElementListener(new EndTextElementListener() {
      @Override
      public void end(String text) {
        // When parseUrl gives null, no button is added. A valid url becomes a "Link" item, with
        // the full url as subtitle, that opens in the external browser from the post-button group.
        URL url = StringUtils.parseUrl(TAG, text);
        if (url != null) {
          NavigationItem item = new NavigationItem();
          item.title = "Link";
          item.subtitle = url.toExternalForm();
          item.setNavigationHandler(NavigationHandler.CreateHandler("externalBrowser", url));
          eventHandler.addButtonItem(ItemGroupList.GROUP_INDEX_POSTBUTTONS, item);
        }
      }
    });

    content.getChild("emailaddress").setEndTextElementListener(new EndTextElementListener() {
      @Override
      public void end(String text) {
        String email = StringUtils.parseText(TAG, text);
        // An empty or missing address adds nothing. Email and phone items go into the pre-button
        // group, whereas signup links and field items go into the post-button group.
        if (StringUtils.isNotEmpty(email)) {
          EmailHandler handler = new EmailHandler();
          handler.address = email;
          NavigationItem item = new NavigationItem();
          item.title = "Email";
          item.subtitle = email;
          item.setNavigationHandler(handler);
          eventHandler.addButtonItem(ItemGroupList.GROUP_INDEX_PREBUTTONS, item);
        }
      }
    });

    content.getChild("tel").setEndTextElementListener(new EndTextElementListener() {
      @Override
      public void end(String text) {
        String tel = StringUtils.parseText(TAG, text);
        if (StringUtils.isNotEmpty(tel)) {
          PhoneHandler handler = new PhoneHandler();
          handler.number = tel;
          NavigationItem item = new NavigationItem();
          item.title = "Phone";
          item.subtitle = tel;
          item.setNavigationHandler(handler);
          eventHandler.addButtonItem(ItemGroupList.GROUP_INDEX_PREBUTTONS, item);
        }
      }
    });

    // location
    locationElem.getChild("name").setEndTextElementListener(new EndTextElementListener() {
      @Override
      public void end(String text) {
        // eventHandler.location must already exist, because these listeners write into it without
        // creating it.
        eventHandler.location.title = StringUtils.parseText(TAG, text);
      }
    });

    locationElem.getChild("firstline").setEndTextElementListener(new EndTextElementListener() {
      @Override
      public void end(String text) {
        // Address lines are appended in document order, and each occurrence adds one, so a
        // repeated firstline adds two lines; a null from parseText adds none.
        text = StringUtils.parseText(TAG, text);
        if (text != null) {
          eventHandler.location.addAddressLine(text);
        }
      }
    });

    locationElem.getChild("secondline").setEndTextElementListener(new EndTextElementListener() {
      @Override
      public void end(String text) {
        text = StringUtils.parseText(TAG, text);
        if (text != null) {
          eventHandler.location.addAddressLine(text);
        }
      }
    });

    locationElem.getChild("latitude").setEndTextElementListener(new EndTextElementListener() {
      @Override
      public void end(String text) {
        // The number from parseNumber is passed through as it is, with no range check on the
        // coordinate.
        eventHandler.location.setLatitude(StringUtils.parseNumber(TAG, text));
      }
    });

    locationElem.getChild("longitude").setEndTextElementListener(new EndTextElementListener() {
      @Override
      public void end(String text) {
        eventHandler.location.setLongitude(StringUtils.parseNumber(TAG, text));
      }
    });

    // sharing
    // twitter sharing
    sharingElem.getChild("twitter").getChild("url").setEndTextElementListener(new EndTextElementListener() {
      @Override
      public void end(String text) {
        // Only the tweet url goes through a parser; the post text, email subject and email body
        // below are stored as raw element text.
        sharing.tweetUrl = StringUtils.parseUrl(TAG, text);
      }
    });

    sharingElem.getChild("twitter").getChild("post").setEndTextElementListener(new EndTextElementListener() {
      @Override
      public void end(String text) {
        sharing.tweetText = text;
      }
    });

    // email sharing
    sharingElem.getChild("email").getChild("subject").setEndTextElementListener(new EndTextElementListener() {
      @Override
      public void end(String text) {
        sharing.emailSubject = text;
      }
    });

    sharingElem.getChild("email").getChild("body").setEndTextElementListener(new EndTextElementListener() {
      @Override
      public void end(String text) {
        sharing.emailBody = text;
      }
    });

    // when the sharing element ends, add it to the handler
    sharingElem.setEndElementListener(new EndElementListener() {
      @Override
      public void end() {
        // The Sharing instance that all the sharing listeners fill is attached only when a sharing
        // element closes, so without one eventHandler.sharing keeps its previous value.
        eventHandler.sharing = sharing;
      }
    });

    try {
      // Xml.parse runs every listener synchronously, and the steps that follow depend on it having
      // finished.
      Xml.parse(xml, root.getContentHandler());

      // add our populated image set to the action handler
      if (imageSet.isPopulated()) {
        // The image cache is attached only when isPopulated says it holds content; otherwise any
        // earlier imageResourceSet stays in place.
        eventHandler.imageResourceSet = imageSet;
      }

      // create an event and add to handler (legacy xml format)
      if (startDate != null) {

        // The list is created lazily, and an existing list is appended to, not replaced.
        if (eventHandler.events == null) {
          eventHandler.events = new ArrayList<EventItem>();
        }

        EventItem event = new EventItem();
        // For example, a document that holds only a date element yields one EventItem whose start
        // date comes from it, with null start time, end date and end time.
        event.setLegacyDatesAndTimes(startDate, startTime, endDate, endTime);
        eventHandler.events.add(event);

      }

      Log.i(TAG, "Parsed");
    } catch (Exception e) {
      // Any parse failure, including a missing content element, is rethrown unchecked, and the
      // field-item pass below is then skipped.
      throw new RuntimeException(e);
    }

    // This is an independent second parse of the same string, run only after the SAX pass
    // succeeds.
    List<FieldItem> fieldItems = FieldItemsParser.parse(xml);
    for (FieldItem item : fieldItems) {
      eventHandler.addButtonItem(ItemGroupList.GROUP_INDEX_POSTBUTTONS, item);
    }

  } // parse

  private static final String TAG = "EventDetailParser";

  /**
   * Shared by every parser instance: the listeners write these during Xml.parse, and they are read
   * once it returns.
   */
  private static String startDate;
  private static String startTime;
  private static String endDate;
  private static String endTime;

} // class
