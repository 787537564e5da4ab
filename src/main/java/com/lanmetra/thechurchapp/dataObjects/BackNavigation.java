/*
 * Holds a back-navigation list of items read from JSON and hands out the handler of the last item.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.List;

public class BackNavigation {
    @Expose
    public List<NavigationItem> items;

    public NavigationHandler getLastNavigationHandler() {
        NavigationHandler handler = null;

        // A null or empty list, or a null last item, yields null.
        if (items != null && items.size() > 0) {
            NavigationItem item = items.get(items.size() - 1);
            if (item != null)
                handler = item.getNavigationHandler();
        }

        return handler;
    }
}
