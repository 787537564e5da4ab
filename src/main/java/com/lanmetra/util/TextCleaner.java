package com.lanmetra.util;

/**
 * Normalizes text from the feeds before it is parsed or shown.
 */
public class TextCleaner {
    /**
     * Unifies line breaks to "\n", turns non-breaking spaces into plain ones and trims the text.
     * With collapseWhitespace every run of whitespace, line breaks included, becomes one space.
     */
    public static String clean(String text, boolean collapseWhitespace) {
        if (text == null)
            return null;

        // "\r\n" is replaced first, else each would become two line breaks.
        text = text.replace("\r\n", "\n").replace('\r', '\n').replace('\u00A0', ' ');
        if (collapseWhitespace)
            text = text.replaceAll("\\s+", " ");

        // trim only strips characters up to U+0020, so the non-breaking spaces are replaced before
        // it.
        return text.trim();
    }
}
