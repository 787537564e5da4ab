package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ImageCache;

import java.net.URL;
import java.util.ArrayList;

/**
 * Defines a single header item that is shown alone or in a rotating banner form
 */
public class HeaderItem extends NavigationItem
{
	@Expose
	public int position = 0;

	@Override
	public HeaderItem copy()
	{
		// Position and imageResourceSet are not copied. The action and image lists are new lists
		// that hold the same elements.
		HeaderItem result = new HeaderItem();

		result.title = this.title;
		result.subtitle = this.subtitle;
		result.icon = this.icon;

		if (actions != null)
		{
			result.actions = new ArrayList<ActionHandler>();
			result.actions.addAll(actions);
		}

		if (images != null)
		{
			result.images = new ImageSet();
			result.images.addAll(images);
		}

		return result;
	}

	@SuppressWarnings("unused")
	public boolean getHasSubtitle()
	{
		return subtitle != null && !subtitle.isEmpty();
	}

	public URL getImageUrl(int targetWidth)
	{
		URL result = null;

		// Explicit resources win; the target width is ignored on that path.
		if (imageResourceSet != null)
			result = imageResourceSet.getImageUrl(ImageCache.ImageKind.IMAGE);
		else if (images != null)
			result = images.getOptimalUrl(targetWidth, 0);

		return result;
	}

	/**
	 * Image resources explicitly associated with this item, preferred over {@link #images}
	 */
	public ImageCache imageResourceSet;
}
