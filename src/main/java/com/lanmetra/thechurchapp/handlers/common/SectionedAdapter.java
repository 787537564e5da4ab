/*
 * ArrayAdapter that shows its items either as a flat list or, when a subclass returns true from
 * isSectioned and the items are ContentSections, as sections, each drawn as a header row followed
 * by its child rows. The constructor builds an index of header positions and the total row count,
 * and getCount, getRowItem and getView map a flat position back to a section and an offset by
 * binary search. Subclasses draw rows through the three bind hooks.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lanmetra.thechurchapp.api.ContentSection;
import com.lanmetra.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class SectionedAdapter<T> extends ArrayAdapter<T> {
	protected int rowLayoutId;

    private int totalCount;
    private ArrayList<Integer> sectionPositions;

	public SectionedAdapter(Context context, int layoutId, List<T> objects) {
		super(context, layoutId, objects);

        this.rowLayoutId = layoutId;

        // isSectioned is called from this constructor, so an override runs before the subclass's
        // own field initializers and must not depend on them.
        if (isSectioned() && hasSectionedItems()) {
            buildSectionIndex();
        } else {
            totalCount = super.getCount();
        }
	}

    private boolean hasSectionedItems() {
        return super.getCount() > 0 && getItem(0) instanceof ContentSection;
    }

    /**
     * Each section takes one header row plus one row per child. Example: sections of 2 and 3 items
     * give header positions [0, 3] and a total of 7 rows.
     */
    private void buildSectionIndex() {
        sectionPositions = new ArrayList<Integer>();
        totalCount = 0;

        for (int i = 0; i < super.getCount(); i++) {
            ContentSection section = (ContentSection) getItem(i);
            sectionPositions.add(totalCount);
            totalCount += section.getItems().size();
            totalCount++;
        }
    }

	protected void bindItemView(int position, View view, T item) { }
	
	protected void bindSectionHeader(int position, View view, T item) { }

	protected void bindSectionRow(int positionBelow, View view, Object rowItem) { ; }

	public Object getRowItem(int position) {
		Object rowItem;

        if (!isSectioned()) {
            rowItem = null;
        } else {
            int sectionIndex = findSectionIndex(position);
            int sectionHeaderPosition = sectionPositions.get(sectionIndex);

            if (sectionHeaderPosition == position) {
                // we don't keep track of header objects so just return null!
                rowItem = null;
            } else {
                ContentSection section = (ContentSection) getItem(sectionIndex);
                // Subtracting the header position and one for the header row gives the child
                // index, e.g. position 4 with the header at 3 gives child 0.
                rowItem = section.getItems().get(position - sectionHeaderPosition - 1);
            }
        }

        return rowItem;
	}

    // Binary search for the section whose header position is at or before the given position
    protected int findSectionIndex(int position) {
        int first = 0;
        int last = sectionPositions.size() - 1;

        while (last >= first) {
            int mid = (first + last)/2;

            int test = sectionPositions.get(mid);

            if (test == position) {
                last = mid;
                break;
            } else if (test < position) {
                first = mid + 1;
            } else {
                last = mid - 1;
            }
        }

        // On an exact match last is that header's section; otherwise the loop ends with last on
        // the greatest header position below position. Example with headers [0, 3]: position 4
        // gives 1, position 3 gives 1, position 2 gives 0.
        return last;
    }

	public boolean isSectioned() {
		return false;
	}

	/**
	 * Fixed at construction from the initial items; when sectioned it counts headers plus child
	 * rows, not the number of sections.
	 */
	public int getCount() {
		return totalCount;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Header and child rows are all inflated from the same layout; the bind hooks tell
            // them apart.
            convertView = ViewUtils.inflate(rowLayoutId, null, getContext());
        }

        if (isSectioned()) {
        	int sectionIndex = findSectionIndex(position);
            int sectionHeaderPosition = sectionPositions.get(sectionIndex);

            boolean isHeaderRow = (sectionHeaderPosition == position);

        	T item = this.getItem(sectionIndex);
            if (isHeaderRow)
        		bindSectionHeader(position, convertView, item);
        	else {
                ContentSection section = (ContentSection) item;
        		bindSectionRow(position, convertView, section.getItems().get(position - sectionHeaderPosition - 1));
            }
        } else {
        	T item = this.getItem(position);
    		bindItemView(position, convertView, item);
        }		

		return convertView;
	}
}
