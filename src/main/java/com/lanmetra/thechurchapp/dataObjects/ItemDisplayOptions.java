/*
 * Display settings for a single item, adding indicator aspect ratio, shadow, maximum width and
 * text placement to the base options. equals compares these after the base check, and validate
 * keeps the aspect ratio between 0.2 and 5.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ItemDisplayOptions extends DisplayOptions
{
	public enum TextPosition
	{
		@SerializedName("below") Below,
		@SerializedName("overlay") Overlay,
		@SerializedName("none") None
	};

	private static final float CLAMP_RATIO = 5.0f;

	@Expose
	public float indicatorAspectRatio = 1f; //square by default

	@Expose
	public boolean indicatorShadowEnabled = true;

	@Expose
	public float maxWidth;

	@Expose
	public TextPosition textPosition = TextPosition.Below;

	@Override
	public boolean equals(Object o)
	{
		boolean result = false;

		if (super.equals(o) && (o instanceof ItemDisplayOptions))
		{
			ItemDisplayOptions ido = (ItemDisplayOptions) o;
			result = (indicatorAspectRatio == ido.indicatorAspectRatio && indicatorShadowEnabled == ido.indicatorShadowEnabled && maxWidth == ido.maxWidth && textPosition == ido.textPosition);
		}

		return result;
	}

	@Override
	public void validate()
	{
		super.validate();

		// For example, 8 becomes 5 and 0.1 becomes 0.2, while values between 0.2 and 5 stay as
		// they are.
		if (indicatorAspectRatio > CLAMP_RATIO)
			indicatorAspectRatio = CLAMP_RATIO;
		else if (indicatorAspectRatio <= 1.0f / CLAMP_RATIO)
			indicatorAspectRatio = 1.0f / CLAMP_RATIO;
	}
}
