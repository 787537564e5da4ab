package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.lanmetra.util.FormatUtil;

public class ColorPalette {
    /** A color that is applied to draw attention to an element. */
    @Expose
    public String primaryAccent;

    /** The main color of a ColorPalette. This is used when the accent color is applied on top of this color. */
    @Expose
    public String primary;

    /** The accent color to be applied to secondary action elements. */
    @Expose
    public String secondaryAccent;

    /** If several block elements (e.g. table cells) appear in level (e.g. a table column), they must be equivalent colors.
     * And if such an element has a contrasting color (e.g. highlight), the color will apply to the text and icons, and this
     * color will be applied to the highlighted block. */
    @Expose
    public String block;

    /** The text and icon color for a block element. */
    @Expose
    public String blockAccent;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!(o instanceof ColorPalette)) return false;
        ColorPalette that = (ColorPalette) o;
        // Compares all five colors by string value; case or format differences such as "#fff"
        // against "#FFFFFF" make palettes unequal.
        return FormatUtil.equalsSafe(this.primary,that.primary)
                && FormatUtil.equalsSafe(this.block,that.block)
                && FormatUtil.equalsSafe(this.blockAccent,that.blockAccent)
                && FormatUtil.equalsSafe(this.secondaryAccent,that.secondaryAccent)
                && FormatUtil.equalsSafe(this.primaryAccent,that.primaryAccent);
    }

    @Override
    public int hashCode() {
        // Mixes the same five fields as equals with the 31 multiplier, so equal palettes hash
        // equal; a null field adds 0.
        int result = 1;
        result = 31 * result + (primary == null ? 0 : primary.hashCode());
        result = 31 * result + (block == null ? 0 : block.hashCode());
        result = 31 * result + (blockAccent == null ? 0 : blockAccent.hashCode());
        result = 31 * result + (secondaryAccent == null ? 0 : secondaryAccent.hashCode());
        result = 31 * result + (primaryAccent == null ? 0 : primaryAccent.hashCode());
        return result;
    }
}
