package com.lanmetra.thechurchapp.handlers.detail;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.ItemGroupList;
import com.lanmetra.thechurchapp.handlers.common.FragmentCompatNavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.sharing.Sharing;
import com.lanmetra.util.SharingData;

import java.util.List;

/**
 * Base of the detail screens: title, subtitle, description and images, button groups 0 and 1
 * (before and after the description), inline sharing buttons and the data for the share menu.
 */
public class DetailHandler extends FragmentCompatNavigationHandler {

	@Expose public String title;
	@Expose public String subtitle;
	@Expose public String description;
	@Expose public ImageSet images;
	@Expose public ItemGroupList itemGroups;
	@Expose public Sharing sharing;

	/**
	 * Read from the "actionSheet" JSON key; the share menu ("action sheet") uses it when it has content.
	 */
	@Expose(serialize = false) @SerializedName("actionSheet") public SharingData sharingData = new SharingData();

	/**
	 * Created lazily by the subclass and reused.
	 */
	protected HandlerFragment fragment = null;

	/**
	 * Callers must handle null; hasButtons in MediaDetailHandler does.
	 */
	public List<NavigationItem> getButtons(int groupId) {
		// Null when there are no item groups at all.
		return itemGroups != null ? itemGroups.getItems(groupId) : null;
	}

	/**
	 * Item groups are created lazily on the first button added.
	 */
	public void addButtonItem(int groupId, NavigationItem navigationItem) {
		if (itemGroups == null) {
			itemGroups = new ItemGroupList();
		}
		// Group 0 holds the buttons before the description, group 1 those after.
		itemGroups.addItem(groupId, navigationItem);
	}

	/**
	 * Sharing data with content goes to the share menu, in place of the inline sharing buttons.
	 */
	public boolean hasActionSheetData() {
		return sharingData != null && sharingData.hasContent();
	}
}
