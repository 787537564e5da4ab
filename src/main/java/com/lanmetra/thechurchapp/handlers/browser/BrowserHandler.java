/*
 * Opens a web address either inside the app or in another app, with style choosing the path.
 * Internal style lazily creates a BrowserFragment, which is shown in FragmentHostActivity.
 * External style builds an ACTION_VIEW intent from getContentUri, which subclasses override.
 * loadData downloads nothing when an address exists and only marks the handler ready. The parcel
 * carries fields in a fixed order after the superclass data, ending with the JSON form.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

public class BrowserHandler extends NavigationHandler {
    // CONSTANTS
    public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationHandlerCreator();
    public static final String JSON_VALUE = "browser";
    private static final String TAG = "BrowserHandler";

    // ENUMS
    public enum BrowserStyle {
        // ENUM VALUES
        @com.google.gson.annotations.SerializedName(value = "internal")
        Internal,

        @com.google.gson.annotations.SerializedName(value = "external")
        External
    }

    // DATA MEMBERS
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName(value = "contentUrl")
    public Uri contentUri;
    @com.google.gson.annotations.Expose
    public boolean showBrowserControls;
    @com.google.gson.annotations.Expose
    protected BrowserStyle style;

    /**
     * Read from the "actionSheet" JSON key but never written back out; it is parcelled as XML.
     */
    @com.google.gson.annotations.Expose(serialize = false)
    @com.google.gson.annotations.SerializedName(value = "actionSheet")
    public SharingData sharingData;

    protected HandlerFragment fragment;

    // CONSTRUCTOR
    public BrowserHandler() {
        sharingData = null;
        fragment = null;
        // Defaults to Internal, so a plain handler opens in-app unless a subclass or the "style"
        // JSON value sets External.
        style = BrowserStyle.Internal;
    }

    // PUBLIC INTERFACE
    public Uri getContentUri() {
        return contentUri;
    }

    // OVERRIDES

    @Override
    public HandlerFragment getFragment() {
        // The fragment is created once and then reused. For External style it stays null, so
        // callers get null.
        if (fragment == null && style == BrowserStyle.Internal) {
            fragment = new BrowserFragment(this);
        }
        return fragment;
    }

    @Override
    public Intent getIntent(Context context) {
        // External style bypasses the superclass intent. A missing address yields a null intent
        // rather than an ACTION_VIEW with no data.
        if (style == BrowserStyle.External) {
            if (getContentUri() == null) {
                return null;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(NetUtil.withHttpScheme(getContentUri()));
                return intent;
            }
        } else {
            return super.getIntent(context);
        }
    }

    @Override
    public Class<?> getTargetActivityClass() {
        if (style == BrowserStyle.Internal) {
            return FragmentHostActivity.class;
        } else {
            // External style needs no host activity because getIntent already supplies a complete
            // intent.
            return null;
        }
    }

    @Override
    public boolean loadData() {
        // When an address exists, state jumps straight to DOWNLOAD_COMPLETE. A fragment created
        // earlier is told to show loading. Without an address, loading is left to the superclass.
        if (getContentUri() != null) {
            dataState = ActionHandler.DataState.DOWNLOAD_COMPLETE;
            if (fragment != null) {
                fragment.showLoading();

                // content can only be initialized once the fragment is attached to an activity
                if (fragment.getActivity() != null) {
                    fragment.initializeContent();
                }
            }

            // even though we don't load data, we've been prepared to load and data is ready, so return true
            return true;
        }
        return super.loadData();
    }

    @Override
    public void readFromParcel(Parcel source) {
        super.readFromParcel(source);

        contentUri = StringUtils.toUri(TAG, source.readString());
        // Relies on writeToParcel storing style.name(). Any string that is not exactly "Internal"
        // or "External" makes Enum.valueOf throw IllegalArgumentException.
        style = Enum.valueOf(BrowserStyle.class, source.readString());
        // Stored as 1 or 0, so any positive value reads back as true.
        showBrowserControls = source.readInt() > 0;
        sharingData = SharingData.parseSharingData(source.readString());

        // The JSON string is written last, so it must also be read last, after the four fields
        // above.
        parseJson(source.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(contentUri != null ? contentUri.toString() : null);
        dest.writeString(style.name());
        dest.writeInt(showBrowserControls ? 1 : 0);
        dest.writeString(sharingData != null ? SharingData.toXml(sharingData) : null);

        dest.writeString(toJson());
    }
}
