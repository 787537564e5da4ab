package com.lanmetra.util.sharing;

import android.sax.Element;
import android.sax.EndTextElementListener;

import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

/**
 * Fills a SharingData from a feed's "sharingData" element, which holds the same children as
 * SharingData's own XML (defaultBody, defaultUrl, htmlBody) as plain text.
 */
public class SharingBinder {
    private static final String TAG = "SharingBinder";

    /**
     * Sets listeners on the parent's "sharingData" child, so the data is filled during the
     * parent's own parse.
     */
    public static void bind(Element parent, final SharingData data) {
        // Listeners fire only during the parent's parse, so bind must be called before parsing
        // starts. A child missing from the feed calls no setter, and data keeps its earlier value.
        Element sharingElement = parent.getChild("sharingData");

        sharingElement.getChild("defaultBody").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                data.setBody(StringUtils.parseText(TAG, body));
            }
        });

        sharingElement.getChild("defaultUrl").setEndTextElementListener(new EndTextElementListener() {
            public void end(String url) {
                data.setUrl(StringUtils.parseText(TAG, url));
            }
        });

        sharingElement.getChild("htmlBody").setEndTextElementListener(new EndTextElementListener() {
            public void end(String htmlBody) {
                data.setHtmlBody(StringUtils.parseText(TAG, htmlBody));
            }
        });
    }
}
