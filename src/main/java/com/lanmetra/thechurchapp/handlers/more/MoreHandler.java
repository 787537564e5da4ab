/*
 * Holds the data for the More screen: a title, a description read from the body field, grouped
 * navigation buttons, and banner and link URLs. It lazily creates the single MoreFragment that
 * displays this data. The button groups are created on the first add, and every query treats
 * missing groups as having no buttons.
 */
package com.lanmetra.thechurchapp.handlers.more;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.ItemGroupList;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.List;

public class MoreHandler extends NavigationHandler {
    @Expose
    public String title;
    @SerializedName("body")
    @Expose
    public String description;
    @Expose
    public ItemGroupList itemGroups;
    public URL facebookUrl;
    public URL twitterUrl;
    public URL mapUrl;
    public URL giveUrl;
    public List<URL> bannerURLs = null;

    protected MoreFragment fragment;

    public MoreHandler()
    {
        // set type
        type = HandlerType.MoreInfo;
    }

    @Override
    public HandlerFragment getFragment() {
        // The fragment is created on the first call and the same instance is returned afterwards.
        if (fragment == null) {
            fragment = new MoreFragment(this);
        }

        return fragment;
    }

    public boolean hasDescription()
    {
        return StringUtils.isNotEmpty(description);
    }

	public boolean hasButtons()
	{
        return itemGroups != null && itemGroups.hasItems();
	}

    public boolean hasButtons(int groupId)
    {
        return itemGroups != null && itemGroups.hasItems(groupId);
    }

    public List<NavigationItem> getButtons(int groupId)
    {
        // Returns null, not an empty list, when no groups exist.
        return itemGroups != null ? itemGroups.getItems(groupId) : null;
    }

    /**
     * Both add methods create the group list on first use, so callers need not check for null.
     */
    public void addButtonItem(int groupId, int index, NavigationItem navigationItem) {
        if (itemGroups == null) {
            itemGroups = new ItemGroupList();
        }
        itemGroups.addItem(groupId, index, navigationItem);
    }

    public void addButtonItem(int groupId, NavigationItem navigationItem) {
        if (itemGroups == null) {
            itemGroups = new ItemGroupList();
        }
        itemGroups.addItem(groupId, navigationItem);
    }

	@Override
	public Parser getParser() {return new MoreParser();}

    /**
     * An explicit bannerURLs list wins. Otherwise a header in BANNER style supplies its image
     * URLs, and if neither applies the result is null, which MoreFragment treats as having no
     * banners.
     */
    public List<URL> getBannerUrls() {
        if (bannerURLs != null) {
            return bannerURLs;
        }

        if (header != null && header.getStyle() == Header.HeaderStyle.BANNER) {
            return header.getImageUrls(-1);
        }

        return null;
    }
}
