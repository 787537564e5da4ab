/*
 * Wraps an observable list of items that stays null until init creates it; getItem returns null
 * past the end.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.databinding.ObservableArrayList;

import com.google.gson.annotations.Expose;

public class ItemList<T>
{
	@Expose
	public ObservableArrayList<T> items = null;

	public T getItem(int index)
	{
		return ((items != null) && (items.size() > index)) ? items.get(index) : null;
	}

	public void init()
	{
		if (items == null)
			items = new ObservableArrayList<T>();
	}
}
