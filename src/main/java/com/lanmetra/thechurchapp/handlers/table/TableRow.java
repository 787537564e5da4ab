package com.lanmetra.thechurchapp.handlers.table;

import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.BooleanTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.DateTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.EnumTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.ImageSetTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandlerAdapter;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.gson.GsonAdapterFactory;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Class to hold the contents of a listable row.
 */
public class TableRow implements Comparable<TableRow> {

	@Expose
	private Date date;

	@Expose
	public NetUtil.ConnectionMode requireNetwork = NetUtil.ConnectionMode.Any;

	@Expose
	private ImageSet images;
	
	@Expose
	@SerializedName("subtitle")
	private String alternative;
	
	@Expose
	public List<ActionHandler> actions;

	/**
	 * Never changed in this class; stays at HASH_CODE_EMPTY.
	 */
	private int hashCode = HASH_CODE_EMPTY;

	@Expose
	@SerializedName("title")
	private String name = null;
	@Expose
	private String position = null;
	private URL thumbnailUrl;
	@Expose
	@SerializedName("sapid")
	public String sapId;

	private static final int HASH_CODE_EMPTY = 0;

	/**
	 * Comparator for sorting using a Date.
	 */
	static final Comparator<TableRow> TIMESTAMP_ORDER = new Comparator() {
		public int compareTimestamps(TableRow row1, TableRow row2) {
			// Only logs; a null row still throws on the next dereference.
			if (row1 == null || row2 == null) {
				Log.e("TableRow", "Timestamp Comparator found null TableRow");
			}

			long time1;
			if(row1.getDate() == null) {
				time1 = 0;
			} else {
				time1 = row1.getDate().getTime();
			}
			long time2;
			if(row2.getDate() == null) {
				time2 = 0;
			} else {
				time2 = row2.getDate().getTime();
			}

			// Compared explicitly rather than by subtraction, which could overflow a long-to-int
			// cast.
			if (time1 < time2) {
				return -1;
			} else if (time1 == time2) {
				return 0;
			} else {
				return 1;
			}
		}

		public int compare(Object row1, Object row2) {
			return compareTimestamps((TableRow) row1, (TableRow) row2);
		}
	};

	/**
	 * Compares using position.
	 *
	 * @param item Item to compare to.
	 * @return 0 if both positions are the same, -1 if
	 * this position is greater, or 1 otherwise.
	 */
	@Override
	public int compareTo(TableRow item) {
		// Higher positions sort first, e.g. 5 before 2. Rows with position 0 sort after all
		// others and equal to each other; a null row gives 1.
		int value = 1;
		if (item != null && item.intPosition() == 0) {
			value = this.intPosition() == 0 ? 0 : -1;
		} else if (item != null && this.intPosition() != 0) {
			if (this.intPosition() > item.intPosition()) {
				value = -1;
			} else if (this.intPosition() == item.intPosition()) {
				value = 0;
			}
		}
		return value;
	}

	/**
	 * Returns a new TableRow derived from this object.
	 *
	 * @return New TableRow.
	 */
	public TableRow copy() {
		// Shallow copy: the actions list is shared, and images, requireNetwork and sapId are not
		// copied.
		TableRow row = new TableRow();
		row.name = name;
		
		row.alternative = alternative;
		
		row.actions = actions;
		row.position = position;
		row.date = date;
		row.thumbnailUrl = thumbnailUrl;
		return row;
	}
	
	
	public GsonBuilder createGsonBuilder() {
		final TableRow tableRow = this;
		GsonBuilder builder = new GsonBuilder()
			.excludeFieldsWithoutExposeAnnotation()
			.registerTypeAdapterFactory(BooleanTypeAdapter.FACTORY)
			.registerTypeAdapterFactory(DateTypeAdapter.FACTORY)
			.registerTypeAdapterFactory(NavigationHandlerAdapter.factory)
			.registerTypeAdapterFactory(ImageSetTypeAdapter.FACTORY)
			.registerTypeAdapterFactory(EnumTypeAdapter.FACTORY)
			.registerTypeAdapterFactory(GsonAdapterFactory.FACTORY)
			// Deserialize into this instance instead of a new one
			.registerTypeAdapter(getClass(), new InstanceCreator<TableRow>() {
				@Override
				public TableRow createInstance(Type type) {
					return tableRow;
				}
			});
		return builder;
	}
	
	/**
	 * @return List of all actions for this table row.
	 */
	public List<ActionHandler> getActions() {
		return actions;
	}


	/**
	 * Gets an alternative string related to this table row.
	 * 
	 * @return Alternative string object.
	 */
	public String getAlternative() {
		return alternative;
	}


	/**
	 * Gets this table row's date object.
	 *
	 * @return Date object.
	 */
	public Date getDate() {
		return date;
	}

	

	/**
	 * Gets the handler for this table row.
	 * 
	 * @return Navigation handler for this table row or
	 * null if none was set.
	 */
	public ActionHandler getHandler() {
		// Only the first action counts as the row's handler.
		return actions != null && actions.size() > 0 ? actions.get(0) : null;
	}

	/**
	 * Gets the displayed name for this table row.
	 * @return Name of the table row.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the optimal image spec for the given dimensions, or a spec
	 * holding the thumbnail URL when there is no image set.
	 * @param x Width in pixels.
	 * @param y Height in pixels or 0 for no height.
	 * @return Optimal image specification for the given dimensions.
	 */
	public ImageSet.ImageSpec getOptimalImageSpec(int x, int y) {
		ImageSet.ImageSpec spec = null;
		
		// Without an image set the spec holds only the thumbnail URL, which may be null.
		if (this.images != null) {
			spec = images.getOptimalImageSpec(x, y);
		} else {
			spec = new ImageSet.ImageSpec();
			spec.url = thumbnailUrl;
		}
		
		return spec;
	}
	
	/**
	 * Gets the optimal image key in the ImageSet for the given dimensions.
	 * @param x Width in pixels.
	 * @param y Height in pixels or 0 for no height.
	 * @return Optimal image key for the given dimensions or null if
	 * there is no image set.
	 */
	public String getOptimalKey(int x, int y) {
		String key = null;
		if (images != null) 
			key = images.getOptimalKey(x, y);
		
		return key;
	}
	
	/**
	 * Gets the optimal image URL in the ImageSet for the given dimensions,
	 * or the thumbnail URL when there is no image set.
	 * @param x Width in pixels.
	 * @param y Height in pixels or 0 for no height.
	 * @return Optimal image URL for the given dimensions.
	 */
	public URL getOptimalUrl(int x, int y) {
		URL url = null;
		if (images != null) 
			url = images.getOptimalUrl(x, y);
		else
			url = this.thumbnailUrl;
		
		return url;
	}

	
	/**
	 * Gets the position of this table row.
	 * 
	 * @return String representation of the position.
	 */
	public String getPosition() {
		return position;
	}


	/**
	 * Gets the thumbnail URL for this table row.
	 *
	 * @return URL for the thumbnail.
	 */
	public URL getThumbnailUrl() {
		return thumbnailUrl;
	}
	
	
	/**
	 * Converts the position value to an integer.
	 * 
	 * @return Integer value of the position.
	 */
	public int intPosition() {
		// Rows with no usable position give 0, which compareTo sorts after all numbered rows.
		return StringUtils.parseInt("TableRow", position);
	}
	
	
	/** 
	 * Clears the row's contents so it can be reused.
	 */
	public void reuse() {
		this.date = null;
		this.name = null;
		this.alternative = null;
		this.actions = null;
		// Reset to an empty string rather than null; requireNetwork and sapId are left as they
		// were.
		this.position = "";
		this.thumbnailUrl = null;
		this.images = null;
	}
	
	/**
	 * Sets the alternative string of the table row.
	 * 
	 * @param alternative String for the alternative object.
	 */
	public void setAlternative(String alternative) {
		this.alternative = alternative;
	}

	/**
	 * Sets the date for this table row.
	 * 
	 * @param date Date for the date object.
	 */
	public void setDate(Date date) {
		this.date = date;
	}
	
	/**
	 * Replaces the first handler within actions with the given handler.
	 * Consequent actions not supported at this time.
	 * 
	 * @param handler New handler to act on.
	 */
	public void setHandler(ActionHandler handler) {
		// Keeps any later actions; only index 0 is replaced, or added when the list is empty.
		if (actions == null) {
			actions = new ArrayList<ActionHandler>();
		} else if (actions.size() > 0) {
			actions.remove(0);
		}
		
		actions.add(0, handler);
	}

	/**
	 * Sets the name of the table row.
	 * 
	 * @param name String for the name object.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sets the position for this table row.
	 * 
	 * @param position String for the position object.
	 */
	public void setPosition(String position) {
		this.position = position;
	}

	/**
	 * Sets the thumbnail URL for this table row.
	 *
	 * @param thumbnailUrl URL for the thumbnail image.
	 */
	public void setThumbnailUrl(URL thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}
	
	/**
	 * Gets the name of the table row for debugging.
	 * 
	 * @return The name object.
	 */
	public String toString() {
		return this.name;
	}


}
