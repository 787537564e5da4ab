/*
 * Keeps named color palettes in insertion order and finds names whose palette repeats an earlier
 * one.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.support.v4.util.SparseArrayCompat;

import com.lanmetra.util.StringUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ColorPaletteMap extends LinkedHashMap<String,ColorPalette> {

    public Map<String,String> getTemplateMapping() {
        final SparseArrayCompat<String> hashMap = new SparseArrayCompat<>();
        final Map<String,String> mappings = new HashMap<>();

        for (Map.Entry<String, ColorPalette> entry : this.entrySet()) {
            final String key = entry.getKey();
            // Matching is by hash value alone. The first name with a given hash becomes the
            // target, so brand followed by topBar with equal colors maps topBar to brand.
            final int hash = entry.getValue().hashCode();
            String matchKey = hashMap.get(hash);
            if (StringUtils.isNotEmpty(matchKey)) mappings.put(key,matchKey);
            else hashMap.put(hash, key);
        }

        return mappings;
    }

}
