/*
 * List-level display settings that hold the per-item options and the share of the width the
 * content uses. validate adjusts both to suit the list style, and equals compares the width ratio
 * and item options after the base check.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ListDisplayOptions extends DisplayOptions
{
	@Expose
	@SerializedName("itemDisplayOptions")
	public ItemDisplayOptions itemOptions = new ItemDisplayOptions();

	@Expose
	public float contentWidthRatio;

	public boolean isXMLFallbackEnabledForIndicatorAspectRatio = false;

	@Override
	public boolean equals(Object o)
	{
		boolean result = false;

		if (super.equals(o) && (o instanceof ListDisplayOptions))
		{
			ListDisplayOptions ldo = (ListDisplayOptions) o;
			boolean isEqual = (itemOptions == ldo.itemOptions) || (itemOptions != null && itemOptions.equals(ldo.itemOptions));
			result = (contentWidthRatio == ldo.contentWidthRatio && isEqual);
		}

		return result;
	}

	@Override
	public void validate()
	{
		super.validate();

		itemOptions.validate();

		// Styles other than Grid, Stacked and Rows are left as they are after the nested
		// validation.
		switch (style)
		{
			case Grid:
			case Stacked:
				if (style == Style.Grid && itemOptions.textPosition == ItemDisplayOptions.TextPosition.Overlay)
					itemOptions.textPosition = ItemDisplayOptions.TextPosition.Below;

				if (style == Style.Stacked && itemOptions.indicatorAspectRatio <= 1.0f)
					itemOptions.indicatorAspectRatio = 1.78f;

				// Either value out of range resets both: a Grid gets 0.8 and 210, and a Stacked
				// list gets 0.9 and 450.
				if (contentWidthRatio <= 0 || contentWidthRatio > 1 || itemOptions.maxWidth <= 0)
				{
					contentWidthRatio = (style == Style.Grid) ? 0.8f : 0.9f;
					itemOptions.maxWidth = (style == Style.Grid) ? 210f : 450f;
				}

				// This is reached only with exactly 1.0, since values above 1 were reset just
				// before.
				if (contentWidthRatio >= 1.0f)
					itemOptions.indicatorShadowEnabled = false;
				break;

			case Rows:
				contentWidthRatio = 1;

				if (itemOptions.maxWidth <= 0)
					itemOptions.maxWidth = 640f;
				break;
		}
	}
}
