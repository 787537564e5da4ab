/*
 * Menu or list entry that pairs a title, icon, images and subtitle with a list of ActionHandlers,
 * the first NavigationHandler among them serving as the item's default navigation target. Setting
 * a handler replaces the whole action list with that single handler. Button items force their
 * default handler external each time it is fetched, and a priority name, once set, blocks later
 * setName calls until reuse clears it.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.content.res.Resources;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;

public class NavigationItem extends android.databinding.BaseObservable implements Serializable {
	@Expose public ArrayList<ActionHandler> actions;
	@Expose public String title; // also known as 'name'
	public String icon;
    public String handlerName;
    public Uri uri;

    /**
     * Cache for getNavigationHandler: setNavigationHandler fills it directly, otherwise the first
     * lookup fills it from actions.
     */
    protected NavigationHandler defaultHandler;

    @Expose public ImageSet images;
    @Expose public String subtitle;

	private String priorityName;

	private boolean isButton;

	public NavigationItem() {
	}

    public NavigationItem(NavigationHandler handler) {
        this();

        setNavigationHandler(handler);
    }

	public NavigationItem(boolean isBtn) {
		setNavigationHandler(new NavigationHandler());
		this.isButton = isBtn;
	}

	/**
	 * Makes a button item titled from a string resource; the handler built from handlerName and
	 * url replaces the one the boolean constructor installed.
	 */
	public static NavigationItem createNavigationItem(int nameResId, String handlerName, URL url) {
        NavigationItem newItem = new NavigationItem(true);
        Resources resources = TheChurchApp.getAppContext().getResources();
        newItem.setName(resources.getString(nameResId));
        NavigationHandler handler = NavigationHandler.CreateHandler(handlerName, url);
        newItem.setNavigationHandler(handler);
        return newItem;
    }

    /**
     * The copy holds the same handler object rather than a duplicate, and leaves images, subtitle,
     * uri, handlerName and priorityName unset.
     */
    public NavigationItem copy() {
		NavigationItem item = new NavigationItem(isButton);
		item.title = title;
		item.icon = icon;
		item.setNavigationHandler(getNavigationHandler());
		item.isButton = isButton;
		return item;
	}
	
	public ArrayList<ActionHandler> getActions() {
		return actions;
	}

	public String getName() {
		return title;
	}

	public NavigationHandler getNavigationHandler() {
		if (defaultHandler == null) {
			if (actions != null) {
				// Only the first NavigationHandler in actions is taken; other ActionHandler kinds
				// are skipped, and the result stays null when there is none.
				for (ActionHandler action : actions) {
					if (action instanceof NavigationHandler) {
						defaultHandler = (NavigationHandler)action;
						break;
					}
				}
			}
		}

        if (isButton()) {
            if (defaultHandler != null)
                defaultHandler.forceExternal();
        }

		return defaultHandler;
	}

	public boolean hideItem() {
		NavigationHandler navHandler = getNavigationHandler();
		// Hides the item when its handler's feed URI contains the host string tested here.
		return (navHandler != null && navHandler.feedUri != null && navHandler.feedUri.toString().contains("itunes.apple.com"));
	}

	public boolean isButton() {
		return isButton;
	}
	
	public void reuse() {
		title = null;
		icon = null;
		// Clearing priorityName lets setName change the title of the reused item again.
		priorityName = null;
		setNavigationHandler(new NavigationHandler());
	}
	
	/**
	 * A name set through setPriorityName wins over this one, whichever comes first.
	 */
	public void setName(String name) {
		if (priorityName == null)
			this.title = name;
	}

    public void setNavigationHandler(NavigationHandler handler) {
		actions = new ArrayList<ActionHandler>();
		actions.add(handler);
		defaultHandler = handler;
	}
	
	public void setPriorityName(String priorityName) {
		this.priorityName = priorityName;
		if (priorityName != null)
			this.title = priorityName;
	}


}
