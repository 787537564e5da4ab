package com.lanmetra.util;

import android.graphics.Color;

/**
 * Color helpers for the palette colors, which the config gives as hex strings ("#RRGGBB" or
 * "#AARRGGBB").
 */
public class ColorUtils {
    /** The WCAG contrast ratio that text and icons need against what they are drawn on. */
    private static final double MIN_CONTRAST_RATIO = 3.0;

    public static boolean isValidColor(String hex) {
        if (hex == null)
            return false;

        try {
            Color.parseColor(hex);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Returns 0 (transparent, "no color") when the string is missing or not a color.
     */
    public static int parseColor(String hex) {
        // A missing or malformed palette color draws nothing instead of throwing.
        return isValidColor(hex) ? Color.parseColor(hex) : Color.TRANSPARENT;
    }

    /**
     * The same color with its alpha set to the given fraction, e.g. 0.8 gives an alpha of 204.
     */
    public static int withAlpha(int color, float alpha) {
        // alpha must lie in 0..1. For example, 0.8 * 255 = 204 (0xCC) goes in the top byte and the
        // RGB bytes are kept.
        return (Math.round(alpha * 255) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * True when the two colors' contrast ratio reaches 3:1, the WCAG minimum for large text and
     * icons. Alpha is ignored.
     */
    public static boolean hasContrast(int color1, int color2) {
        double luminance1 = android.support.v4.graphics.ColorUtils.calculateLuminance(color1 | 0xFF000000);
        double luminance2 = android.support.v4.graphics.ColorUtils.calculateLuminance(color2 | 0xFF000000);
        // The ratio runs from 1 for equal colors to 21 for white on black: (1 + 0.05) / (0 +
        // 0.05).
        double ratio = (Math.max(luminance1, luminance2) + 0.05) / (Math.min(luminance1, luminance2) + 0.05);
        return ratio >= MIN_CONTRAST_RATIO;
    }

    /**
     * Darkens the color by mixing the given fraction of black into it, keeping its alpha.
     */
    public static int shade(int color, float fraction) {
        // Blends toward black with the same alpha. A fraction of 0 leaves the color as it is, and
        // 1 gives black.
        return android.support.v4.graphics.ColorUtils.blendARGB(color, color & 0xFF000000, fraction);
    }
}
