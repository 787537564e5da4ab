package com.lanmetra.thechurchapp.handlers.table;

import android.os.Parcel;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.Parser;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.grid.GridFragment;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.List;

/**
 * Handler for a list or grid of rows parsed from JSON "items".
 */
public class TableHandler extends NavigationHandler {

	private static final String TAG = "TableHandler";
	public static final String JSON_VALUE = "list";
	public static final String JSON_KEY_STYLE = "style";
	
	/**
	 * Colors and display options for the TableHandler.
	 */
	@Expose
	public ListDisplayOptions displayOptions = new ListDisplayOptions();

	/**
	 * All of the table rows.
	 */
	@Expose
	@SerializedName("items")
	public List<TableRow> tableRows;

	/**
	 * Title of the table.
	 */
	@Expose
	@SerializedName("title")
	public String tableTitle;

    /**
     * Title of the table header.
     */
	public String headerTitle;
	
	/**
	 * Reference to the fragment that renders this object.
	 */
	protected HandlerFragment fragment = null;

	/**
	 * -1 means no row selected; kept across parceling.
	 */
	@Expose
	public int selectedIndex = -1;

	/**
	 * Default constructor.
	 */
	public TableHandler() {
		super();
		type = HandlerType.Table;
	}

	/**
	 * Constructor using a specific style.
	 *
	 * @param style Style of the table.
	 */
	public TableHandler(DisplayOptions.Style style) {
		this();
		displayOptions.style = style;
	}

	/**
	 * Creates a new NavigationHandler based on the style within the given
	 * JsonObject, falling back to a list when no style is given.
	 *
	 * @param jsonObject JSON parameters.
	 * @return A new instance of a NavigationHandler.
	 */
	public static NavigationHandler CreateHandler(JsonObject jsonObject) {
		String style = StringUtils.getString(jsonObject, JSON_KEY_STYLE);
		// A missing or empty style falls back to the plain list style.
		if (!StringUtils.isNotEmpty(style))
			style = JSON_VALUE;
		String url =  StringUtils.getString(jsonObject, "url");
		return CreateHandler(style, url);
	}

	/**
    * Gets the banner URL.
    *
    * @return Banner URL.
    */
	public URL getBannerUrl() {
		URL url = null;
		
		if (header != null) {
			// Only the first URL is used; null when there is no header or no URL.
			List<URL> urls = header.getImageUrls(-1);
			if (urls != null && !urls.isEmpty()) {
				url = urls.get(0);
			}
		}
		
		return url;
	}
	
	@Override
	public HandlerFragment getFragment() {
		if (fragment == null) {
			fragment = new GridFragment(this);
		}
		return fragment;
	}
	
	/**
	 * @param position Position of the header item to get.
	 * @return Specified header item or null if it does not exist.
	 */
	public HeaderItem getHeaderItem(int position) {
		return header != null ? header.getItem(position) : null;
	}
	
	/**
     * Gets the table header.
     *
     * @return Table header.
     */
    public String getHeaderTitle() {
    	// An explicitly set header title wins over the title of the header.
    	return headerTitle != null ? headerTitle : (header != null ? header.title : null);
    }
	
	@Override
	public Parser getParser() {
		return new TableParser();
	}
	
	/**
	 * @return The theme color palette for this table.
	 */
	public ColorPalette getThemePalette() {
		return displayOptions.getPalette("theme");
	}
	
	@Override
	protected void onParseCompleted() {
		
		// Display options are validated before the superclass finishes parsing.
		displayOptions.validate();
        
        super.onParseCompleted();
    }
	
	@Override
	public void readFromParcel(Parcel parcel) {
		super.readFromParcel(parcel);
		selectedIndex = parcel.readInt();
		
		// Reads must mirror writeToParcel: superclass data, then selectedIndex, then options as
		// JSON.
		ListDisplayOptions options = new ListDisplayOptions();
		options.parseJson(parcel.readString());
		displayOptions = options;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		parcel.writeInt(selectedIndex);

		// Display options travel as a JSON string rather than as parcelable fields.
		parcel.writeString(displayOptions.toJson());
	}
	
	
}
