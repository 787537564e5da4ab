/*
 * Holds the data for a browser content item: an optional explicit URL, an ID read from the "sapid"
 * JSON key, and sharing data read from "actionSheet" but never serialized back. getContentUrl
 * prefers the explicit URL and otherwise falls back to the feed source. Parcelling adds only sapId
 * after the superclass fields.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

import java.net.URL;

public class BrowserContentHandler extends ContentHandler {
    // DATA MEMBERS
    @com.google.gson.annotations.Expose(serialize = false)
    @com.google.gson.annotations.SerializedName(value = "actionSheet")
    public SharingData sharingData = null;
    @com.google.gson.annotations.Expose
    public URL contentUrl = null;
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName(value = "sapid")
    public String sapId = null;

    // CONSTANTS
    public static final Parcelable.Creator<ContentHandler> CREATOR = new ContentHandlerCreator();

    // PUBLIC INTERFACE
    public URL getContentUrl() {
        // If contentUrl was never set, the feed source string is parsed as a URL instead, so
        // callers get a URL whenever either source is usable.
        return contentUrl != null ? contentUrl : StringUtils.parseUrl("ActionHandler", getFeedSource());
    }

    // OVERRIDES
    @Override
    public void readFromParcel(Parcel source) {
        super.readFromParcel(source);

        // Must be read right after the superclass fields, in the same position writeToParcel
        // writes it, or every later read would be misaligned.
        sapId = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(sapId);
    }
}
