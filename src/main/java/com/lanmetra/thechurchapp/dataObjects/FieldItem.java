/*
 * A navigation item that carries string parameters and can travel in a Parcel. When actions is
 * null, getNavigationHandler builds the handler from handlerName and uri and copies each parameter
 * onto it as an extra. writeToParcel stores the fields, the parameters and that handler in a fixed
 * order, which the private constructor reads back.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FieldItem extends NavigationItem implements Parcelable {
    /**
     * Copied onto the handler as extras when getNavigationHandler creates it.
     */
    protected HashMap<String, String> params;

    public FieldItem() {
        params = new HashMap<>();
    }

    /**
     * Must read exactly what writeToParcel writes, in the same order: title, subtitle,
     * handlerName, uri text, keys, values, the handler flag and then the handler.
     */
    private FieldItem(Parcel in) {
        this.title = in.readString();
        this.subtitle = in.readString();
        this.handlerName = in.readString();

        String uriString = in.readString();
        // An empty string, which writeToParcel writes for a null uri, leaves uri unset.
        if (StringUtils.isNotEmpty(uriString))
            this.uri = Uri.parse(uriString);

        ArrayList<String> paramKeys = in.createStringArrayList();
        ArrayList<String> paramValues = in.createStringArrayList();
        this.params = new HashMap<>();

        // Keys and values arrive as two parallel lists, and entry i of each forms one pair.
        for (int i = 0; i < paramKeys.size(); i++)
            this.params.put(paramKeys.get(i), paramValues.get(i));

        boolean hasHandler = in.readByte() > 0;
        if (hasHandler)
            setNavigationHandler(in.<NavigationHandler>readParcelable(NavigationHandler.class.getClassLoader()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public NavigationHandler getNavigationHandler() {
        // Builds a handler only when actions is null and a handler name exists; otherwise whatever
        // the parent already holds is returned.
        if (actions == null && handlerName != null) {
            NavigationHandler newHandler = NavigationHandler.CreateHandler(handlerName, uri);

            if (newHandler != null && !params.isEmpty()) {
                Iterator it = params.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    newHandler.setExtra(pair.getKey().toString(), pair.getValue().toString());
                }
            }

            setNavigationHandler(newHandler);
        }

        return super.getNavigationHandler();
    }

    public void putParam(String key, String value) {
        this.params.put(key, value);
    }

    public static final Parcelable.Creator<FieldItem> CREATOR
            = new Parcelable.Creator<FieldItem>() {
        public FieldItem createFromParcel(Parcel in) {
            return new FieldItem(in);
        }

        public FieldItem[] newArray(int size) {
            return new FieldItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(handlerName);
        dest.writeString(uri != null ? uri.toString() : "");

        ArrayList<String> paramKeys = new ArrayList<>();
        ArrayList<String> paramValues = new ArrayList<>();

        if (params != null) {
            Iterator it = params.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                paramKeys.add(pair.getKey().toString());
                paramValues.add(pair.getValue().toString());
            }
        }

        dest.writeStringList(paramKeys);
        dest.writeStringList(paramValues);

        // Calling getNavigationHandler here may build the handler first, so a handler is parcelled
        // even if none was requested before.
        NavigationHandler navigationHandler = getNavigationHandler();
        boolean hasHandler = navigationHandler != null;
        // A 1 or 0 byte tells the reader whether a handler follows.
        dest.writeByte((byte) (hasHandler ? 1 : 0));
        if (hasHandler) {
            dest.writeParcelable(navigationHandler, 0);
        }
    }
}
