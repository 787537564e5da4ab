/*
 * Holds navigation items in groups, with two fixed slots for items before and after the buttons.
 * Adding to either slot first creates both groups if needed. Lookups by group position honour a
 * group's explicit position field and otherwise fall back to its index in the list.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class ItemGroupList extends ArrayList<ItemGroupList.ItemGroup>
{
	public static final int GROUP_INDEX_PREBUTTONS = 0;
	public static final int GROUP_INDEX_POSTBUTTONS = 1;
	public static final int GROUP_INDEX_MAX = 2;

	static class ItemGroup extends ItemList<NavigationItem>
	{
		@Expose
		public int position = -1;
	};

	public void addItem(int groupIndex, int position, NavigationItem navigationItem)
	{
		if (groupIndex >= 0 && groupIndex < GROUP_INDEX_MAX)
		{
			// Pads the list to both slots so that either index can be filled first.
			while (size() < GROUP_INDEX_MAX)
			{
				ItemGroup itemGroup = new ItemGroup();

				itemGroup.init();

				add(itemGroup);
			}

			List<NavigationItem> items = get(groupIndex).items;

			// A negative position appends. A position above the group's size makes the add throw
			// IndexOutOfBoundsException.
			if (position < 0)
				position = items.size();

			items.add(position, navigationItem);
		}
	}

	public void addItem(int groupItemIndex, NavigationItem navigationItem)
	{
		addItem(groupItemIndex, -1, navigationItem);
	}

	public List<NavigationItem> getItems(int groupPosition)
	{
		List<NavigationItem> result = null;

		for (int i = 0; i < size(); i++)
		{
			ItemGroup itemGroup = get(i);

			// A group with the default position of -1 matches by its list index; one with an
			// explicit position matches only that value.
			if (itemGroup.position == groupPosition || (itemGroup.position < 0 && i == groupPosition))
			{
				result = itemGroup.items;
				break;
			}
		}

		return result;
	}

	public boolean hasItems()
	{
		boolean result = false;

		for (int i = 0; i < size(); i++)
		{
			ItemGroup itemGroup = get(i);

			if ((itemGroup.items != null) && (!itemGroup.items.isEmpty()))
			{
				result = true;
				break;
			}
		}

		return result;
	}

	public boolean hasItems(int groupIndex)
	{
		return  (groupIndex >= 0) && (groupIndex < GROUP_INDEX_MAX) && (size() > groupIndex) && (!get(groupIndex).items.isEmpty());
	}
}
