/*
 * A settings-table row holding one setting or a list of them, plus a display style. commonSetup
 * must run once the fields are filled: it makes setting and settings agree and, when style is
 * NONE, derives the style from the row's content.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

import java.util.Arrays;
import java.util.List;

public class SettingsRow extends TableRow {
    public enum RowStyle {
        NONE,
        @SerializedName("sectionHeader") HEADER,
        INFO,
        NAVIGATION,
        SWITCH,
        TEXT_INPUT
    }

    /**
     * This constructor does not run commonSetup; whoever fills the fields must call it.
     */
    public SettingsRow(){

    }

    public SettingsRow(Setting setting) {
        this.setting = setting;
        commonSetup();
    }

    @Expose
    public RowStyle style = RowStyle.NONE;
    @SuppressWarnings("FieldCanBeLocal")
    @Expose
    public List<Setting> settings;
    @SuppressWarnings("FieldCanBeLocal")
    @Expose
    public Setting setting;
    @SuppressWarnings("FieldCanBeLocal")
    @Expose
    public String sapPropertyKey;

    /**
     * A non-empty list wins and its first entry becomes setting; otherwise a single setting is
     * wrapped in a fixed-size one-element list.
     */
    private void initSettings() {
        if (settings != null && settings.size() > 0) {
            setting = settings.get(0);
        } else if (setting != null) {
            settings = Arrays.asList(setting);
        }
    }

    /**
     * Order matters: a sapPropertyKey makes the row INFO even when it holds a boolean setting, and
     * a row with no setting of a known kind becomes NAVIGATION.
     */
    private void initStyle() {
        if (style == RowStyle.NONE) {
            if (sapPropertyKey != null) {
                style = RowStyle.INFO;
            } else if (setting instanceof BooleanSetting) {
                style = RowStyle.SWITCH;
            } else if (setting instanceof StringSetting) {
                style = RowStyle.TEXT_INPUT;
            } else {
                style = RowStyle.NAVIGATION;
            }
        }
    }

    public void commonSetup() {
        initSettings();
        initStyle();
    }

    @Override
    public GsonBuilder createGsonBuilder() {
        return super.createGsonBuilder().registerTypeAdapterFactory(SettingTypeAdapter.FACTORY);
    }
}
