package com.lanmetra.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.ViewUtils;

import java.util.List;

/**
 * Grid of buttons, two to a row unless the layout sets another column count. Each button shows a
 * navigation item in the theme colours and navigates to the item's handler when tapped.
 */
public class ButtonGridLayout extends GridLayout {
    private static final int DEFAULT_COLUMN_COUNT = 2;

    public ButtonGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds one button for each item; the columns share the grid width equally.
     *
     * @param skipHiddenItems whether items that are marked hidden get no button
     */
    public void setButtons(List<NavigationItem> items, boolean skipHiddenItems, final Activity activity) {
        // The margin arithmetic below takes index modulo the column count, so the count must be at
        // least 1 before any button is placed.
        if (getColumnCount() < 1) {
            setColumnCount(DEFAULT_COLUMN_COUNT);
        }
        if (items == null) {
            return;
        }

        Resources resources = getResources();
        int buttonHeight = resources.getDimensionPixelSize(R.dimen.button_height);
        int columnSpacing = resources.getDimensionPixelSize(R.dimen.button_column_spacing);
        int rowSpacing = resources.getDimensionPixelSize(R.dimen.button_top_margin);
        ColorPalette palette = AppInstance.getThemePalette();

        // Counts only the buttons actually added, so a skipped hidden item leaves no gap in the
        // rows and columns.
        int index = 0;
        for (final NavigationItem item : items) {
            if (skipHiddenItems && item.hideItem()) {
                continue;
            }

            Button button = (Button) LayoutInflater.from(activity).inflate(R.layout.button, this, false);
            ViewUtils.applyBackgroundColor(button, palette.block);
            ViewUtils.applyColor(button, palette.primaryAccent);
            button.setText(item.getName());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationHandler.navigateOrShowError(item.getNavigationHandler(), activity);
                }
            });

            // Width 0 with weight 1 on the column spec makes the columns share the grid width
            // equally.
            LayoutParams params = new LayoutParams(spec(UNDEFINED), spec(UNDEFINED, 1f));
            params.width = 0;
            params.height = buttonHeight;
            // Only buttons after the first in a row get the column spacing, and only rows after
            // the first get the row spacing. With 2 columns, index 3 is the second button of row
            // two and gets both.
            params.leftMargin = (index % getColumnCount() > 0) ? columnSpacing : 0;
            params.topMargin = (index >= getColumnCount()) ? rowSpacing : 0;
            addView(button, params);
            index++;
        }
    }
}
