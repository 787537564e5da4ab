package com.lanmetra.thechurchapp.handlers.common;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;

import com.lanmetra.thechurchapp.handlers.table.TableRowAdapter;
import com.lanmetra.util.imageloader.AppComponentFactory;

import java.util.List;

/**
 * Row adapter whose item views take their clicks themselves (several items can share one list
 * row) and pass them on to the item click listener.
 *
 * @param <T> the item type
 */
public class ItemListAdapter<T> extends TableRowAdapter<T> {

    private static final int ITEM_CLICK_ANIMATION_DURATION = 200; // ms

    /**
     * May be null; clicks then only flash.
     */
    private final View.OnClickListener itemClickListener;

    /**
     * Set on each item view; a clicked view flashes first when shouldAnimateItemViews() says so.
     */
    protected final View.OnClickListener onInternalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (shouldAnimateItemViews()) {
                // Fades from half to full opacity over 200 ms; the listener runs at once, not
                // after the fade.
                view.setAlpha(0.5f);
                view.animate().alpha(1.0f).setDuration(ITEM_CLICK_ANIMATION_DURATION);
            }

            if (itemClickListener != null) {
                itemClickListener.onClick(view);
            }
        }
    };

    public ItemListAdapter(Context context, AbsListView listView, View.OnClickListener itemClickListener, AppComponentFactory appComponent, int rowLayoutResourceId, List<T> items) {
        super(context, appComponent, rowLayoutResourceId, items);
        this.itemClickListener = itemClickListener;
    }

    /**
     * Off by default; subclasses override it to turn the flash on.
     */
    protected boolean shouldAnimateItemViews() {
        return false;
    }
}
