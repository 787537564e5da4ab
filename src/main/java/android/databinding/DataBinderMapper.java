package android.databinding;

import android.view.View;

import com.lanmetra.thechurchapp.binding.AppMenuIconHeaderBinding;
import com.lanmetra.thechurchapp.binding.SettingsIconHeaderBinding;
import com.lanmetra.thechurchapp.creekroad.BR;
import com.lanmetra.thechurchapp.creekroad.R;

/**
 * The app's mapper from layouts to their binding classes, which DataBindingUtil looks up by this
 * name.
 */
class DataBinderMapper {
    /**
     * Kept with the other generated binding values; nothing in this class reads it.
     */
    static final int TARGET_MIN_SDK = 16;

    /**
     * A layout id with no binding class listed here gets null, not an exception.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.app_menu_icon_header) {
            return AppMenuIconHeaderBinding.bind(view, bindingComponent);
        }
        if (layoutId == R.layout.settings_icon_header) {
            return SettingsIconHeaderBinding.bind(view, bindingComponent);
        }
        return null;
    }

    /**
     * Only layouts whose root is a merge tag bind several root views; the app has none.
     */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    /**
     * Maps the tag a bound layout's root carries to the layout id.
     */
    int getLayoutId(String tag) {
        // The tag is the layout's path plus "_0". A tag not listed gives 0, which is no layout id.
        if ("layout/app_menu_icon_header_0".equals(tag)) {
            return R.layout.app_menu_icon_header;
        }
        if ("layout/settings_icon_header_0".equals(tag)) {
            return R.layout.settings_icon_header;
        }
        return 0;
    }

    /**
     * Turns a BR id back into its name. An id not in BR gives null.
     */
    String convertBrIdToString(int id) {
        switch (id) {
            case BR._all: return "_all";
            case BR.iconRes: return "iconRes";
            case BR.hasSubtitle: return "hasSubtitle";
            case BR.item: return "item";
            case BR.subtitle: return "subtitle";
            case BR.textColor: return "textColor";
            case BR.title: return "title";
            default: return null;
        }
    }
}
