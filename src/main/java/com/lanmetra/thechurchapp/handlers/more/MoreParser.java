/*
 * Builds an android.sax listener tree over a "data" document and fills a MoreHandler from it: the
 * header title, the description, the map, give, twitter and facebook links, four image URL lists
 * told apart by namespace, and the pre and post button groups. Text listeners write directly into
 * the handler, or into locals captured by the anonymous classes. End-element listeners flush each
 * finished image list into an ImageCache and each finished button into the handler. Only after
 * Xml.parse returns does the method read banner URLs back from the cache and add fixed buttons for
 * whichever links were found.
 */
package com.lanmetra.thechurchapp.handlers.more;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ImageCache;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A parser for our More Handler.  This implements Parser and uses
 * SAX to parse out data for a particular data handler. 
 *
 */
public class MoreParser implements Parser {

    /**
     * Holds the handler value of the button being parsed. Pre and post button listeners share it
     * because only one button element can be open at a time. It is cleared to null at the end of
     * each button, so the next button starts from the fallback rule again.
     */
    private String handlerName = null;
    /**
     * Same lifecycle as handlerName, used for the button's link.
     */
    private String linkUrl = null;

    @Override
    public void parse(String xml, ActionHandler actionHandler) {
        // The cast assumes the caller passes a MoreHandler; any other ActionHandler fails with
        // ClassCastException before any XML is read.
        final MoreHandler handler = (MoreHandler) actionHandler;

        // One mutable item per button group is filled by the child listeners and copied out at
        // each button end, so these two objects are reused for every button in the feed.
        final NavigationItem preButton = new NavigationItem(true);
        final NavigationItem postButton = new NavigationItem(true);
        final ImageCache imageCache = new ImageCache();
        // Each list gathers the URLs of one image set and is handed to imageCache when its images
        // element closes.
        final List<URL> images = new ArrayList<URL>();
        final List<URL> doubleImages = new ArrayList<URL>();
        final List<URL> ipadImages = new ArrayList<URL>();
        final List<URL> ipadDoubleImages = new ArrayList<URL>();
        
        RootElement root = new RootElement("data");
        
        // requireChild marks the element as mandatory: android.sax raises an error when the parent
        // ends without it, and that error reaches the catch below and becomes a RuntimeException.
        Element headerEle = root.requireChild("header");
        
        Element contentEle = root.requireChild("content");
        Element imagesEle = contentEle.getChild("images");
        // The three variant sets share the element name "images" and differ only by namespace URI,
        // which decides the list and device class they feed.
        Element doubleImagesEle = contentEle.getChild("http://feeds.example/platform/feeds/schemas/double/", "images");
        Element ipadImagesEle = contentEle.getChild("http://feeds.example/platform/feeds/schemas/ipad/", "images");
        Element ipadDoubleImagesEle = contentEle.getChild("http://feeds.example/platform/feeds/schemas/ipad_double/", "images");

        // Button elements are matched only when they sit directly under prebuttons or postbuttons
        // inside content.
        Element preButEle = contentEle.getChild("prebuttons").getChild("button");
        Element postButEle = contentEle.getChild("postbuttons").getChild("button");
        
        // header items
        headerEle.requireChild("title").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                handler.title = StringUtils.parseText("MoreParser", body);
            }
        });

        // content items
        contentEle.getChild("description").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                handler.description = StringUtils.parseText("MoreParser", body);
            }
        });

        contentEle.getChild("map").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // Whatever parseUrl returns is stored as is; a null here later suppresses the
                // matching fixed button.
                handler.mapUrl = StringUtils.parseUrl("MoreParser", body);
            }
        });

        contentEle.getChild("give").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                handler.giveUrl = StringUtils.parseUrl("MoreParser", body);
            }
        });

        contentEle.getChild("twitter").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                handler.twitterUrl = StringUtils.parseUrl("MoreParser", body);
            }
        });

        contentEle.getChild("facebook").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                handler.facebookUrl = StringUtils.parseUrl("MoreParser", body);
            }
        });

        // images items
        imagesEle.getChild("image").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // Entries that parseUrl cannot turn into a URL are dropped, so the lists never
                // hold null.
                URL url = StringUtils.parseUrl("MoreParser", body);
                if (url != null)
                    images.add(url);
            }
        });

        doubleImagesEle.getChild("image").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                URL url = StringUtils.parseUrl("MoreParser", body);
                if (url != null)
                    doubleImages.add(url);
            }
        });

        ipadImagesEle.getChild("image").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                URL url = StringUtils.parseUrl("MoreParser", body);
                if (url != null)
                    ipadImages.add(url);
            }
        });

        ipadDoubleImagesEle.getChild("image").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                URL url = StringUtils.parseUrl("MoreParser", body);
                if (url != null)
                    ipadDoubleImages.add(url);
            }
        });

        // images store
        imagesEle.setEndElementListener(new EndElementListener() {
            public void end() {
                // This runs when the images element closes, after all its image children, so the
                // whole list is stored under DeviceClass.NONE in a single call.
                imageCache.storeUrls(ImageCache.DeviceClass.NONE, ImageCache.ImageKind.IMAGES, images);
            }
        });

        doubleImagesEle.setEndElementListener(new EndElementListener() {
            public void end() {
                imageCache.storeUrls(ImageCache.DeviceClass.DOUBLE, ImageCache.ImageKind.IMAGES, doubleImages);
            }
        });

        ipadImagesEle.setEndElementListener(new EndElementListener() {
            public void end() {
                imageCache.storeUrls(ImageCache.DeviceClass.IPAD, ImageCache.ImageKind.IMAGES, ipadImages);
            }
        });

        ipadDoubleImagesEle.setEndElementListener(new EndElementListener() {
            public void end() {
                imageCache.storeUrls(ImageCache.DeviceClass.IPADDOUBLE, ImageCache.ImageKind.IMAGES, ipadDoubleImages);
            }
        });

        // pre-buttons
        preButEle.getChild("nameandroid").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // The nameandroid text is kept apart from name through setPriorityName;
                // NavigationItem decides which of the two is used.
                preButton.setPriorityName(StringUtils.parseText("MoreParser", body));
            }
        });
        
        preButEle.requireChild("name").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                preButton.setName(StringUtils.parseText("MoreParser", body));
            }
        });

        preButEle.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // handlerandroid always overwrites while handler only fills an empty value, so the
                // Android value wins in either order. With handler "a" then handlerandroid "b",
                // the result is "b"; with handlerandroid "b" then handler "a", "b" is still kept.
                handlerName = body;
            }
        });
        
        preButEle.requireChild("handler").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (handlerName == null)
                    handlerName = body;
            }
        });

        preButEle.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // linkandroid takes precedence over link by the same overwrite-versus-fill rule
                // used for the handler name.
                linkUrl = body;
            }
        });

        preButEle.getChild("link").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (linkUrl == null)
                    linkUrl = body;
            }
        });

        preButEle.setEndElementListener(new EndElementListener() {
            public void end() {
                // At button end the collected name and link become a NavigationHandler; either can
                // still be null if the feed left it out.
                preButton.setNavigationHandler(NavigationHandler.CreateHandler(handlerName, linkUrl));
                // Pre-buttons go to index 0 and post-buttons to index 1. A copy is stored because
                // preButton is reset by reuse and refilled for the next button, which would
                // otherwise alter the stored item.
                handler.addButtonItem(0, preButton.copy());
                preButton.reuse();
                // Clearing both fields restores the fallback rule; without this, a button with
                // neither linkandroid nor link would inherit the previous button's link.
                handlerName = null;
                linkUrl = null;
            }
        });

        // post-buttons
        postButEle.getChild("nameandroid").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                postButton.setPriorityName(StringUtils.parseText("MoreParser", body));
            }
        });
        
        postButEle.requireChild("name").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                postButton.setName(StringUtils.parseText("MoreParser", body));
            }
        });

        postButEle.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                handlerName = body;
            }
        });
        
        postButEle.requireChild("handler").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (handlerName == null)
                    handlerName = body;
            }
        });

        postButEle.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                linkUrl = body;
            }
        });

        postButEle.getChild("link").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (linkUrl == null)
                    linkUrl = body;
            }
        });

        postButEle.setEndElementListener(new EndElementListener() {
            public void end() {
                postButton.setNavigationHandler(NavigationHandler.CreateHandler(handlerName, linkUrl));
                // Same flow as the pre-button end, but stored under index 1.
                handler.addButtonItem(1, postButton.copy());
                postButton.reuse();
                handlerName = null;
                linkUrl = null;
            }
        });

        try {
            // Every listener above fires synchronously inside this call, so the handler fields and
            // imageCache are complete when it returns. The IMAGES URLs are then read back from the
            // cache into bannerURLs.
            Xml.parse(xml, root.getContentHandler());
            
            // store up a copy of the image urls here so we can pull the image urls
            //   on creation for what we want to display for the banner
            handler.bannerURLs = imageCache.getImageUrls(ImageCache.ImageKind.IMAGES);
            
            // now setup our buttons based on what is setup here
            int buttonCount = 0;
            // buttonCount starts at 0 and advances only for links that are present, so the fixed
            // buttons take consecutive positions in group 0 in the order map, give, facebook,
            // twitter. With only give and twitter set, they land at positions 0 and 1.
            if (handler.mapUrl != null) {
                // The map button opens with the "locations" handler, while the other three use
                // "externalBrowser".
                handler.addButtonItem(0, buttonCount++, NavigationItem.createNavigationItem(R.string.view_map, "locations", handler.mapUrl));
            }
            if (handler.giveUrl != null) {
                handler.addButtonItem(0, buttonCount++, NavigationItem.createNavigationItem(R.string.give, "externalBrowser", handler.giveUrl));
            }
            if (handler.facebookUrl != null) {
                handler.addButtonItem(0, buttonCount++, NavigationItem.createNavigationItem(R.string.facebook, "externalBrowser", handler.facebookUrl));
            }
            if (handler.twitterUrl != null) {
                handler.addButtonItem(0, buttonCount++, NavigationItem.createNavigationItem(R.string.twitter, "externalBrowser", handler.twitterUrl));
            }

            Log.i("MoreParser", "Parsed");
        } catch (Exception e) {
            // Any failure, including a missing required element, is rethrown unchecked, and the
            // fixed buttons are not added.
            throw new RuntimeException(e);
        }
    }

}
