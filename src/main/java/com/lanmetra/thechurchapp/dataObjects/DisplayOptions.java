/*
 * Holds the named color palettes and the list style for a display, read from and written to JSON
 * using only Expose-annotated fields. Palettes are looked up by name, falling back to the theme
 * palette and then to the app's current DisplayOptions. setPalette keeps names that share one
 * palette object pointing at the same replacement. The ensure methods fill in missing top bar and
 * theme palettes, and validate fixes primary accents that lack contrast.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.graphics.Color;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.ColorPaletteMapTypeAdapter;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.StringUtils;

import java.lang.reflect.Type;
import java.util.Map;

public class DisplayOptions {

    /** The background and foreground colors for the navigation bar, et al. */
    public static final String KEY_BRAND = "brand";

    /** The background and foreground colors for the thumbInfo content, series sub-items, etc. */
    public static final String KEY_THEME = "theme";

    /** The style for the top bar. This defaults to the 'brand' ColorPalette, but can be overridden. */
    public static final String KEY_TOP_BAR = "topBar";

    /** The set of color palletes for all of the named things. */
    @Expose
    @SerializedName("colors")
    private ColorPaletteMap paletteMap = new ColorPaletteMap();

    /**
     * Kept when the JSON gives no style, since parseJson fills this instance in place.
     */
    @Expose
    public Style style = Style.Rows;

    /**
     * Serialized as the lowercase names grid, rows and stacked.
     */
    public enum Style {
        @SerializedName("grid") Grid,
        @SerializedName("rows") Rows,
        @SerializedName("stacked") Stacked,
    }

    public static final String KEY_BRANDABLE_ELEMENTS = "brandableElements";

    /** Creates the GsonBuilder for this class. */
    protected GsonBuilder createGsonBuilder() {
        return new GsonBuilder()
                .registerTypeAdapterFactory(ColorPaletteMapTypeAdapter.FACTORY)
                .excludeFieldsWithoutExposeAnnotation();
    }

    // an ad hoc migration for single palette to multi-palette
    public void ensureBarPalettes() {
        // Shares the brand palette object itself, not a copy. Later setPalette calls on brand
        // therefore also replace topBar, and isBrandPalette is true for it.
        if (paletteMap.get(KEY_TOP_BAR) == null && paletteMap.get(KEY_BRAND) != null)
            setPalette(KEY_TOP_BAR, paletteMap.get(KEY_BRAND));
    }

    // and a similar one for the theme
    public void ensureThemePalette() {
        if (paletteMap.get(KEY_THEME) == null) {
            final ColorPalette palette = new ColorPalette();
            // themeStyle is always "dark" here, so the dark colors are the ones used.
            final String themeStyle = ((1==1)?"dark":null);
            final boolean isDark = FormatUtil.equalsSafe((themeStyle!=null?themeStyle.toLowerCase():null),"dark");
            if (isDark) {
                palette.primary = "#121314";
                palette.block = "#222222";
                palette.blockAccent = "#757575";
                palette.secondaryAccent = "#999B9E";
                palette.primaryAccent = "#FFFFFF";
            }
            else {
                palette.primary = "#FFFFFF";
                palette.block = "#EDEEF0";
                palette.blockAccent = "#C8CACF";
                palette.secondaryAccent = "#999B9E";
                palette.primaryAccent = "#323233";
            }

            setPalette(KEY_THEME, palette);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!(o instanceof DisplayOptions)) return false;
        final DisplayOptions that = (DisplayOptions) o;

        // map-equality
        boolean objectsAreEqual = ((this.paletteMap == that.paletteMap) || (this.paletteMap.equals(that.paletteMap)));

        // style-equality
        objectsAreEqual &= (this.style == that.style);

        // no other properties

        return objectsAreEqual;
    }

    /**
     * Lookup order is the named palette, then the theme palette, then the same name on the app's
     * current DisplayOptions. The this check keeps the current instance from recursing into
     * itself. Null comes back only when none of these has a palette.
     */
    public ColorPalette getPalette(String paletteName) {
        ColorPalette palette = paletteMap.get(paletteName);
        if (palette == null) {
            if (paletteMap.get(KEY_THEME) != null)
                palette = paletteMap.get(KEY_THEME);
            else {
                DisplayOptions parentOptions = AppInstance.getCurrent().displayOptions;
                if (this != parentOptions && parentOptions != null)
                    palette = parentOptions.getPalette(paletteName);
            }
        }
        return palette;
    }

    /**
     * Compares by identity, not equals. Because getPalette falls back to the theme, the theme
     * palette counts as brand when no brand palette exists.
     */
    public boolean isBrandPalette(ColorPalette palette) {
        return (palette != null && getPalette(KEY_BRAND) != null && getPalette(KEY_BRAND) == palette);
    }

    /**
     * The InstanceCreator returns this object, so fields present in the JSON overwrite its own and
     * absent ones keep their current values.
     */
    public void parseJson(String json) {
        final DisplayOptions me = this;

        Gson gson = createGsonBuilder()
                .registerTypeAdapter(getClass(), new InstanceCreator<DisplayOptions>() {
                    @Override
                    public DisplayOptions createInstance(Type type) {
                        return me;
                    }

                }).create();

        gson.fromJson(json, getClass());
    }

    /**
     * Any other name whose entry is the same object as the current paletteName entry is switched
     * too. Example: brand and topBar both hold P, and setPalette(brand, Q) leaves both on Q. A
     * null or empty name changes nothing.
     */
    public void setPalette(String paletteName, ColorPalette palette) {
        if (StringUtils.isNotEmpty(paletteName)) {
            // first handle the case where we might be updating a global instance
            for (Map.Entry<String, ColorPalette> entry : paletteMap.entrySet()) {
                final String key = entry.getKey();
                if (!FormatUtil.equalsSafe(key, paletteName) && paletteMap.get(key) != null && paletteMap.get(key) == paletteMap.get(paletteName)) {
                    paletteMap.put(key, palette);
                }
            }
            // now allow the palette name to be set
            paletteMap.put(paletteName, palette);
        }
    }

    public String toJson() {
        return createGsonBuilder().create().toJson(this);
    }


    public void validate() {
        for (Map.Entry<String, ColorPalette> entry : paletteMap.entrySet()) {
            ColorPalette palette = entry.getValue();

            // make sure the primary accent has enough contrast with the primary
            final int primaryColor = ColorUtils.parseColor(palette.primary);
            final int accentColor = ColorUtils.parseColor(palette.primaryAccent);
            // When the accent fails the contrast check, it becomes white if white contrasts with
            // primary, otherwise black.
            if (!ColorUtils.hasContrast(primaryColor, accentColor)) {
                palette.primaryAccent = (ColorUtils.hasContrast(primaryColor, Color.WHITE)) ? "#FFFFFF" : "#000000";
            }
        }
    }

}
