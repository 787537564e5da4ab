/*
 * Keeps a list of candidate image variants and picks the one best suited to a requested size. When
 * a height is given, getOptimalImageSpec first narrows the candidates to those whose
 * width-to-height ratio is closest to the target's. It then walks them in ascending size and
 * chooses between the largest one narrower than the target and the first one at least as wide.
 * Pruning and sorting are cached against the list's modification count, and Gson with expose-only
 * filtering handles the JSON form.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.ImageCache;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.Collections;
import java.util.Iterator;

public class ImageSet extends java.util.ArrayList<ImageSet.ImageSpec>
{
	private static final float TOLERANCE = 0.1F;

	public static final int TARGET_WIDTH_SCREEN = -1;
	public static final int MAX_WIDTH_ON_CELL_CONNECTION = 640;

	/**
	 * Drops specs that have no cache key, URL or color, or that have a negative width, then sorts.
	 * sortModCount is taken after both steps so that an unchanged list skips the work next time.
	 */
	private void ensureSort()
	{
		if (sortModCount != this.modCount)
		{
			for (Iterator<ImageSpec> i = this.iterator(); i.hasNext();)
			{
				ImageSpec item = i.next();

				if (((item.imageCacheKey == null) && (item.url == null) && (item.color == null)) || (item.width < 0))
					i.remove();
			}

			Collections.sort(this);
			sortModCount = this.modCount;
		}
	}

	public void addItem(URL imageUrl, int width, String color)
	{
		if (imageUrl != null && StringUtils.hasText(imageUrl.toString()))
		{
			ImageSpec imageSpec = new ImageSpec();

			imageSpec.url = imageUrl;
			imageSpec.width = width;
			imageSpec.color = color;

			this.add(imageSpec);
		}
	}

	public ImageSpec getOptimalImageSpec(int targetWidth, int targetHeight)
	{
		ImageSpec result = null;

		// A width of -1 means the full display width in pixels.
		if (targetWidth == TARGET_WIDTH_SCREEN)
			targetWidth = DeviceUtil.getDisplayMetrics().widthPixels;

		ImageSet candidateList = this;

		if (targetHeight > 0)
		{
			// Ratios are rounded to steps of 0.1, so a 1920x1080 target and a 1280x720 image both
			// come out as 1.8 and count as equal.
			float targetAspectRatio = Math.round((float) targetWidth / (float) targetHeight / TOLERANCE) * TOLERANCE;

			ImageSet aspectRatioList = new ImageSet();

			float currentAspectRatioDelta = Float.MAX_VALUE;

			for (ImageSpec imageSpec : candidateList)
			{
				URL imageUrl = imageSpec.url;
				int imageWidth = imageSpec.width;
				int imageHeight = imageSpec.height;

				if (imageUrl != null && imageWidth > 0 && imageHeight > 0)
				{
					float rawImageAspectRatio = Math.round((float) imageWidth / (float) imageHeight / TOLERANCE) * TOLERANCE;
					float imageAspectRatioDelta = Math.abs(rawImageAspectRatio - targetAspectRatio);

					// A ratio more than one step closer starts a new list; a gain within one step
					// keeps the earlier entries as equals.
					if (imageAspectRatioDelta < currentAspectRatioDelta)
					{
						if (Math.abs(imageAspectRatioDelta - currentAspectRatioDelta) >TOLERANCE)
						{
							aspectRatioList.clear();
							currentAspectRatioDelta = imageAspectRatioDelta;
						}
					}

					if (Math.abs(imageAspectRatioDelta - currentAspectRatioDelta) <= TOLERANCE)
						aspectRatioList.add(imageSpec);
				}
			}

			// If no spec had a URL and positive dimensions, the whole set is used instead.
			if (!aspectRatioList.isEmpty())
				candidateList = aspectRatioList;
		}

		candidateList.ensureSort();

		ImageSpec upSampleCandidate = null;
		ImageSpec downSampleCandidate = null;

		for (int i = 0; i < candidateList.size(); i++)
		{
			ImageSpec candidate = candidateList.get(i);

			// On a slow connection nothing wider than 640 pixels is chosen, and because the
			// candidates are sorted, the scan can stop here.
			if (candidate.width > MAX_WIDTH_ON_CELL_CONNECTION && !NetUtil.isFastConnection())
				break;

			if (candidate.width < targetWidth)
			{
				// largest image still narrower than the target
				upSampleCandidate = candidate;

				continue;
			}

			if (candidate.width >= targetWidth)
				downSampleCandidate = candidate;

			break;
		}

		int sizeDownLimit = 4;
		int sizeUpLimit = 2;

		// The ratios use integer division. For a 300-pixel target, a 1400-wide image gives 4 and
		// is taken, while a 1500-wide one gives 5 and falls through. Upsampling from 340 to 1000
		// gives 2 and passes, but from 330 it gives 3.
		if ((downSampleCandidate != null) && ((downSampleCandidate.width / targetWidth) <= sizeDownLimit))
			result = downSampleCandidate; //exact or almost exact
		else if ((upSampleCandidate != null) && (targetWidth / Math.max(upSampleCandidate.width, 1) <= sizeUpLimit))
			result = upSampleCandidate; //close enough
		else if (downSampleCandidate != null)
			result = downSampleCandidate; //too much down-sample
		else if (upSampleCandidate != null)
			result = upSampleCandidate; //not close enough

		return result;
	}

	public String getOptimalKey(int targetWidth, int targetHeight)
	{
		ImageSpec selected = getOptimalImageSpec(targetWidth, targetHeight);
		return selected != null ? selected.imageCacheKey : null;
	}

	public URL getOptimalUrl(int targetWidth, int targetHeight)
	{
		ImageSpec selected = getOptimalImageSpec(targetWidth, targetHeight);
		return selected != null ? selected.url : null;
	}

	private int sortModCount = -1;

	public static class ImageSpec implements Comparable<ImageSpec>
	{
		@Expose @SerializedName("assetKey")
		public String imageCacheKey;

		@Expose
		public URL url;

		@Expose
		public String color;

		@Expose
		public int width;

		@Expose
		public int height;

		@Override
		public int compareTo(ImageSpec another)
		{
			int result;

			if (another == null)
				result = 1;
			else
			{
				// This orders by width plus height combined, so a wide, short image can sort
				// before a narrower, tall one.
				result = width - another.width;
				result += (height - another.height);
			}

			return result;
		}
	}

	public static ImageSet CreateFromLegacyResourceSet(ImageCache resourceSet, ImageCache.ImageKind imageKind)
	{
		ImageSet result = null;

		if (resourceSet != null && resourceSet.isPopulated())
		{
			result = new ImageSet();
			ImageSet.ImageSpec imageSpec = new ImageSet.ImageSpec();
			imageSpec.url = resourceSet.getImageUrl(imageKind);
			result.add(imageSpec);
		}

		return result;
	}

	public static ImageSet fromJson(String json)
	{
		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, ImageSet.class);
	}

	public String toJson()
	{
		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this);
	}
}
