/*
 * Shows a TableHandler's rows through GridAdapter in a grid layout, taking its colors from the
 * handler's theme palette, or from the app-wide palette when no handler is attached. An empty View
 * stands in wherever the superclass returns no banner or featured view. Item clicks navigate with
 * the tapped row's handler, or show an error alert when the row has none.
 */
package com.lanmetra.thechurchapp.handlers.grid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.PlainTableFragment;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.imageloader.AppComponentFactory;

public class GridFragment extends PlainTableFragment implements View.OnClickListener {
    public static final String TAG = "GridFragment";

    public GridFragment() {}

    @SuppressLint("ValidFragment")
    public GridFragment(NavigationHandler handler) {
        super(handler);
    }

    // falls back to the default palette when no handler is attached
    private ColorPalette getThemePalette() {
        return handler != null ? ((TableHandler) handler).getThemePalette() : AppInstance.getThemePalette();
    }

    @Override
    protected View createBannerView() {
        View view = super.createBannerView();
        // A null banner is replaced by an empty View, so a non-null header view is always
        // returned.
        return view == null ? createEmptyHeaderView() : view;
    }

    @Override
    protected View createEmptyHeaderView() {
        FragmentActivity activity = getActivity();
        return new View(activity);
    }

    @Override
    protected View createFeaturedView() {
        View view = super.createFeaturedView();
        return view == null ? createEmptyHeaderView() : view;
    }

    @Override
    public String getBackgroundColorHex() {
        return getThemePalette().primary;
    }

    @Override
    public int getBackgroundResourceId() {
        return -1;
    }

    @Override
    public String getHeaderBackgroundHex() {
        return getThemePalette().block;
    }

    @Override
    public String getHeaderForegroundHex() {
        return getThemePalette().blockAccent;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.table_grid;
    }

    @Override
    public int getRowLayoutResourceId() {
        return R.layout.grid_item_container;
    }

    @Override
    public void onClick(View view) {
        // Clicked cells carry their TableRow as the view tag, and canClickItem decides first
        // whether the click counts.
        if (canClickItem(view)) {
            TableRow tag = (TableRow) view.getTag();
            Context activity = getActivity();
            if (tag.getHandler() != null) {
                ((NavigationHandler) tag.getHandler()).navigate(activity);
            } else {
                AppUtil.showAlert(activity, null, activity.getString(R.string.error_handler_content));
            }
        }
    }

    @Override
    protected void setupTableRowAdapter() {
        // Needs an attached TableHandler; when its rows are null, no adapter is set.
        TableHandler handler = (TableHandler) this.handler;
        if (handler.tableRows != null) {
            setListAdapter(new GridAdapter<>(getActivity(), getListView(), this, handler.displayOptions,
                    AppComponentFactory.create(this), handler.tableRows));
        }
    }

    @Override
    protected void updateLoadingView(DisplayOptions options) {
        // The loading view uses the handler's display options, or those of the current app
        // instance when no handler is attached.
        super.updateLoadingView(handler != null ? ((TableHandler) handler).displayOptions : AppInstance.getCurrent().displayOptions);
    }
}
