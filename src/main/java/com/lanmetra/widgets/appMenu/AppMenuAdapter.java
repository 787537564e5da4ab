package com.lanmetra.widgets.appMenu;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.table.TableRowAdapter;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.imageloader.AppComponentFactory;

import java.util.List;

/**
 * Rows of the app menu: table rows written in the theme's accent colour, over the menu's primary
 * colour, with the row of the screen being shown highlighted.
 */
public class AppMenuAdapter<T> extends TableRowAdapter<T> {

    /**
     * Position of the highlighted row; set by AppMenuController before it refreshes the list.
     */
    public int selectedIndex = -1;

    public AppMenuAdapter(Context context, AppComponentFactory glide, int rowLayoutResourceId, List<T> items) {
        super(context, glide, rowLayoutResourceId, items);
    }

    @Override
    protected void setupReusableView(int position, View rowView, T object) {
        // The base set-up runs first, so the colours set here override its own.
        super.setupReusableView(position, rowView, object);

        String accent = AppInstance.getThemePalette().primaryAccent;
        ViewUtils.applyColor(rowView, R.id.row_name, accent);
        ViewUtils.applyColor(rowView, R.id.row_alt, accent);

        // Every row's background is set, not only the selected row's, because row views are reused
        // and would otherwise keep an earlier highlight. The highlight is the accent at 20% alpha,
        // and selectedIndex -1 matches no row.
        rowView.setBackgroundColor(position == selectedIndex ? ColorUtils.withAlpha(ColorUtils.parseColor(accent), 0.2f) : Color.TRANSPARENT);
    }
}
