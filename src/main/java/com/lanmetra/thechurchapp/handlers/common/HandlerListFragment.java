/*
 * List-based HandlerFragment that finds the ListView with id android.R.id.list in the inflated
 * views, sends its item clicks to the subclass's onItemClick, and applies a background taken from
 * a resource id or a hex color. The scroll position is saved on pause as a fraction of the item
 * count and reapplied by loadScrollPosition after the next layout, so it stays proportional when
 * the number of items changes.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.util.ColorUtils;

public abstract class HandlerListFragment extends HandlerFragment implements AdapterView.OnItemClickListener {
	private static final String TAG = HandlerListFragment.class.getSimpleName();

	protected ListView listView;
	protected float scrollRatio = 0f;

	public HandlerListFragment() {	}

	public HandlerListFragment(NavigationHandler handler) {
		super(handler);
	}

	/**
	 * Stores the first visible row as a fraction of the adapter count, e.g. row 25 of 100 gives
	 * 0.25; a missing or empty adapter keeps the previous ratio, which also avoids dividing by
	 * zero.
	 */
	private void saveScrollPosition() {
		if (listView!= null && listView.getAdapter() != null) {
            int numItems = listView.getAdapter().getCount();
            if (numItems > 0) {
                scrollRatio = (float)listView.getFirstVisiblePosition() / numItems;
            }
		}
	}

    public int getBackgroundResourceId() {
        return R.color.plain_background;
    }

    public int getLayoutResourceId() {
        return R.layout.table_plain;
    }

    public ListView getListView() { return listView; }

    public int getRowLayoutResourceId() {
        return R.layout.table_row_plain;
    }

    protected int getRowPositionOffset(int position) {
        return position;
    }

	protected void loadScrollPosition() {
		if (listView != null && listView.getAdapter() != null) {
			// Wait to load the scroll position until after we've properly been laid out.
			listView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@SuppressWarnings("deprecation")
				@Override
				public boolean onPreDraw() {
                    if (listView.getWidth() > 0) { // wait until listView has been laid out
                        // Maps the ratio back to a row, e.g. 0.25 with 200 items selects row 50;
                        // the int cast truncates toward zero.
                        listView.setSelection((int) (scrollRatio * listView.getAdapter().getCount()));
                        listView.clearFocus();

                        // The listener is removed only after the selection is applied, so passes
                        // that still see zero width keep it for the next frame; returning true
                        // lets every draw proceed.
                        if (listView.getViewTreeObserver().isAlive()) {
                            listView.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                    }

					return true;
				}
			});
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        // Runs after super.onCreateView because setBackgroundResource does nothing until viewPort
        // exists.
        updateBackground();

        // Stays null if the layout has no android.R.id.list view; getListView then returns null
        // and setListAdapter and the scroll methods do nothing.
        listView = (ListView) root.findViewById(android.R.id.list);

        if (listView != null)
            listView.setOnItemClickListener(this);

        return root;
    }

    @Override
	public abstract void onItemClick(AdapterView<?> parent, View view, int position, long id);
	
	@Override
	public void onPause() {
	    super.onPause();

		saveScrollPosition();
	}

	public void resetScrollPosition() {
		// A zero ratio selects the first row after the next layout pass.
		scrollRatio = 0;
		loadScrollPosition();
	}

	public void setListAdapter(ListAdapter adapter) {
		if (listView != null)
			listView.setAdapter(adapter);
	}

    public void updateBackground() {
        // An id of -1 opts out of the resource and falls back to getBackgroundColorHex; if that is
        // also null the background is left unchanged.
        int backgroundResourceId = getBackgroundResourceId();

        if (backgroundResourceId != -1) {
            setBackgroundResource(backgroundResourceId);
        } else if (getBackgroundColorHex() != null) {
            setBackgroundColor(ColorUtils.parseColor(getBackgroundColorHex()));
        }
    }
}
