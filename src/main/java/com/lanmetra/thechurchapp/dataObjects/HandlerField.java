/*
 * Holds a handler name and a link alongside the base Field data, and turns the pair into a
 * NavigationItem whose handler comes from NavigationHandler.CreateHandler. The item is built only
 * when both strings are non-empty, either in setLink or lazily on the first getNavigationItem
 * call. Once built it is reused, so calling setHandler after that point does not change it; set
 * the handler before the link.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

public class HandlerField extends Field
{
	private String handlerName;
	private transient NavigationItem navigationItem;
	private String link;

	/**
	 * Default constructor
	 */
	public HandlerField()
	{
	}

	/***
	 * Creates a copy of the object
	 */
	@Override
	public HandlerField copy()
	{
		HandlerField result = new HandlerField();

		copyTo(result);

		return result;
	}

	protected void copyTo(HandlerField destination)
	{
		super.copyTo(destination);
		// The copy shares the same NavigationItem instance rather than building its own.
		destination.navigationItem = this.navigationItem;
		destination.handlerName = this.handlerName;
		destination.link = this.link;
	}

	private NavigationItem createNavigationItem(String name, String handlerName, String link)
	{
		NavigationItem ni = new NavigationItem(false);
		ni.setName(name);

		NavigationHandler navigationHandler = NavigationHandler.CreateHandler(handlerName, link);
		ni.setNavigationHandler(navigationHandler);

		return ni;
	}

	private void setNavigationItemIfPossible()
	{
		if (handlerName != null && !handlerName.equals("") && link != null && !link.equals(""))
		{
			// The handler name doubles as the item's display name.
			navigationItem = createNavigationItem(handlerName, handlerName, link);
		}
	}

	public NavigationItem getNavigationItem()
	{
		if (navigationItem == null)
		{
			setNavigationItemIfPossible();
		}

		return navigationItem;
	}

	public void setHandler(String handlerName)
	{
		this.handlerName = handlerName;
	}

	public void setLink(String link)
	{
		this.link = link;
		setNavigationItemIfPossible();
	}

	@Override
	public String toString()
	{
		return String.format("%s Handler: %s Link: %s", super.toString(), handlerName, link);
	}
}
