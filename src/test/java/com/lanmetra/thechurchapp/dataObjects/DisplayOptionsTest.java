/*
 * Robolectric tests of table display options. The options helper parses JSON and then validates
 * it, and the tests compare the settled values field by field. The palette test checks accent
 * contrast and lookups of palettes that are not defined. The parcel test writes a grid
 * TableHandler, reads it back through NavigationHandler.CREATOR, and checks that palette
 * references still point at one shared palette.
 */
package com.lanmetra.thechurchapp.dataObjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.lanmetra.thechurchapp.dataObjects.ItemDisplayOptions.TextPosition;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The display options a table feed brings: what validate makes of each style's settings, a primary
 * accent without contrast replaced, palettes falling back to the theme, and the options (palette
 * references included) surviving the parcel a table travels in.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayOptionsTest {

    private static ListDisplayOptions options(String json) {
        ListDisplayOptions options = new ListDisplayOptions();
        // Parsing comes first because validate settles the values that were parsed.
        options.parseJson(json);
        options.validate();
        return options;
    }

    @Test
    public void validateSettlesEachStylesLayout() {
        // Grid replaces the overlay text position with Below and lowers an aspect ratio of 9 to 5.
        // It also defaults contentWidthRatio to 0.8 and maxWidth to 210.
        ListDisplayOptions grid = options("{\"style\": \"grid\", \"itemDisplayOptions\": {\"textPosition\": \"overlay\", \"indicatorAspectRatio\": 9}}");
        assertEquals(TextPosition.Below, grid.itemOptions.textPosition);
        assertEquals(5f, grid.itemOptions.indicatorAspectRatio, 0);
        assertEquals(0.8f, grid.contentWidthRatio, 0);
        assertEquals(210f, grid.itemOptions.maxWidth, 0);

        // Stacked keeps the overlay and the given width ratio and maxWidth. It defaults the aspect
        // ratio to 1.78 and turns the indicator shadow off.
        ListDisplayOptions stacked = options("{\"style\": \"stacked\", \"contentWidthRatio\": 1, \"itemDisplayOptions\": {\"textPosition\": \"overlay\", \"maxWidth\": 300}}");
        assertEquals(TextPosition.Overlay, stacked.itemOptions.textPosition);
        assertEquals(1.78f, stacked.itemOptions.indicatorAspectRatio, 0);
        assertEquals(1f, stacked.contentWidthRatio, 0);
        assertEquals(300f, stacked.itemOptions.maxWidth, 0);
        assertEquals(false, stacked.itemOptions.indicatorShadowEnabled);

        // With no style, Rows is chosen; a width ratio of 0.5 becomes 1, and an aspect ratio of
        // 0.01 is raised to 0.2.
        ListDisplayOptions rows = options("{\"contentWidthRatio\": 0.5, \"itemDisplayOptions\": {\"indicatorAspectRatio\": 0.01}}");
        assertSame(DisplayOptions.Style.Rows, rows.style);
        assertEquals(1f, rows.contentWidthRatio, 0);
        assertEquals(640f, rows.itemOptions.maxWidth, 0);
        assertEquals(0.2f, rows.itemOptions.indicatorAspectRatio, 0.0001);
    }

    @Test
    public void paletteAccentsGetContrastAndMissingPalettesFallBackToTheTheme() {
        // Both accents nearly match their primaries, so validate replaces them: the light accent
        // on white becomes black, and the dark accent on near-black becomes white.
        ListDisplayOptions options = options("{\"colors\": {"
                + "\"theme\": {\"primary\": \"#FFFFFF\", \"primaryAccent\": \"#FAFAFA\"},"
                + "\"brand\": {\"primary\": \"#101010\", \"primaryAccent\": \"#111111\"}}}");

        assertEquals("#000000", options.getPalette("theme").primaryAccent);
        assertEquals("#FFFFFF", options.getPalette("brand").primaryAccent);
        // topBar is not defined, so it returns the theme palette object itself.
        assertSame(options.getPalette("theme"), options.getPalette("topBar"));
    }

    @Test
    public void aTablesOptionsSurviveItsParcelWithTheirPaletteReferences() {
        TableHandler table = (TableHandler) NavigationHandler.CreateHandler("grid", "http://h/series.json");
        // Only parseJson runs here. topBar refers to the brand palette by "{{colors:brand}}", and
        // theme refers to a palette that does not exist.
        table.displayOptions.parseJson("{\"style\": \"grid\", \"contentWidthRatio\": 0.9, \"colors\": {"
                + "\"brand\": {\"primary\": \"#2E5E4E\", \"primaryAccent\": \"#FFFFFF\"},"
                + "\"topBar\": \"{{colors:brand}}\", \"theme\": \"{{colors:missing}}\"}}");
        assertSame(table.displayOptions.getPalette("brand"), table.displayOptions.getPalette("topBar"));

        Parcel parcel = Parcel.obtain();
        table.writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0 before it is read back.
        parcel.setDataPosition(0);
        TableHandler copy = (TableHandler) NavigationHandler.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(DisplayOptions.Style.Grid, copy.displayOptions.style);
        assertEquals(0.9f, copy.displayOptions.contentWidthRatio, 0);
        ColorPalette brand = copy.displayOptions.getPalette("brand");
        assertNotNull(brand);
        assertEquals("#2E5E4E", brand.primary);
        // After the round trip, topBar is still the same object as brand, not an equal copy.
        assertSame(brand, copy.displayOptions.getPalette("topBar"));
        assertTrue(copy.displayOptions.isBrandPalette(copy.displayOptions.getPalette("topBar")));
    }
}
