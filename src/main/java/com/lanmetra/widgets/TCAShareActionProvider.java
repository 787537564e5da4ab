/*
 * Extends the support ShareActionProvider so its share submenu also offers "Copy Link" and, inside
 * the "See All" submenu, "Open in browser". The static setup inflates the share menu item when it
 * is missing, and setupMenuItem hands that item's provider the share intent, SharingData, Context
 * and listener. Each time the submenu is prepared, the superclass fills it, the entry that carries
 * a nested submenu is renamed "See All", and the extra actions are inserted when the SharingData
 * has a URL. setupMenuItem must run before the submenu is prepared, since onPrepareSubMenu reads
 * sharingData.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.lanmetra.thechurchapp.ClipboardActivity;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

/**
 * Share action provider that adds "Copy Link" and "Open in browser" actions to its share submenu.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class TCAShareActionProvider extends ShareActionProvider {
    // Called at the start of every submenu preparation, before the superclass fills it.
    public interface OnPreparedSubMenuListener {
        void onPrepared();
    }

    private static final int ID_MENU_ITEM_SHARE = R.id.menuitem_share;
    private static final int LAYOUT = R.menu.tca_share_action_provider;

    private static final int MENU_ITEM_INJECT_POSITION = 3;

    private static String ACTION_NAME_COPY_LINK = "Copy Link";

    private static String ACTION_NAME_OPEN_IN_BROWSER = "Open in browser";

    private Context context = null;
    private SharingData sharingData = null;

    private OnPreparedSubMenuListener onPreparedSubMenuListener = null;

    public TCAShareActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    private void injectActionsIntoMenu(Menu menu, int position) {
        // Uses group 0 and item id 0; position is the order value. The action opens
        // ClipboardActivity with the URL under the "textToCopy" extra.
        MenuItem copyLink = menu.add(0, 0, position, ACTION_NAME_COPY_LINK)
                .setIcon(R.drawable.icon_shareaction_copylink);
        copyLink.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Intent copyIntent = new Intent(context, ClipboardActivity.class);
                copyIntent.putExtra("textToCopy", sharingData.getUrl());
                context.startActivity(copyIntent);
                return true;
            }
        });
    }

    private void injectActionsIntoSeeAllMenu(Menu menu, int position) {
        injectActionsIntoMenu(menu, position);
        // The order is taken after copyLink was added, so it is one less than the new menu size.
        MenuItem openInBrowser = menu.add(0, 0, menu.size() - 1, ACTION_NAME_OPEN_IN_BROWSER)
                .setIcon(R.drawable.icon_shareaction_openinbrowser);
        openInBrowser.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                NavigationHandler.navigate("externalBrowser", sharingData.getUrl(), context);
                return true;
            }
        });
    }

    public static void setup(Context context, Menu menu, SharingData sharingData, OnPreparedSubMenuListener onPreparedSubMenuListener){
        // Does nothing unless there is a menu, SharingData with content, and an AppCompatActivity
        // to inflate with.
        if (menu != null && sharingData != null && sharingData.hasContent() && context instanceof AppCompatActivity) {
            MenuItem shareItem = menu.findItem(ID_MENU_ITEM_SHARE);
            // The item is inflated only when missing, so repeated calls do not add a second share
            // item.
            if (shareItem == null) {
                ((AppCompatActivity)context).getMenuInflater().inflate(LAYOUT, menu);
                shareItem = menu.findItem(ID_MENU_ITEM_SHARE);
            }
            setupMenuItem(context, shareItem, sharingData, onPreparedSubMenuListener);
        }
    }

    public static void setupMenuItem(Context context, MenuItem menuItem, SharingData sharingData, OnPreparedSubMenuListener onPreparedSubMenuListener) {
        // The cast relies on the menu layout declaring this class as the item's provider; any
        // other provider type throws ClassCastException.
        TCAShareActionProvider tcaShareActionProvider = (TCAShareActionProvider)MenuItemCompat.getActionProvider(menuItem);
        tcaShareActionProvider.setShareHistoryFileName("share_history.xml");
        tcaShareActionProvider.setShareIntent(sharingData.toShareIntent());
        tcaShareActionProvider.setSharingData(sharingData);
        tcaShareActionProvider.setContext(context);
        tcaShareActionProvider.setOnPreparedSubMenuListener(onPreparedSubMenuListener);

        // The action view is cleared and the provider attached again, so the item uses this
        // configured provider with no action view.
        MenuItemCompat.setActionView(menuItem, null);
        MenuItemCompat.setActionProvider(menuItem, tcaShareActionProvider);
    }

    @Override
    public boolean hasSubMenu() {
        // Returning true makes the item open a submenu, which is what triggers onPrepareSubMenu.
        return true;
    }

    @Override
    public View onCreateActionView() {
        return null;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        if (onPreparedSubMenuListener != null) {
            onPreparedSubMenuListener.onPrepared();
        }
        // The superclass fills the submenu with share targets, so the renaming loop below must
        // come after it.
        super.onPrepareSubMenu(subMenu);

        // rename the item that has a submenu to "See All" and remember that submenu
        SubMenu seeAll = null;
        for (int i = 0; i < subMenu.size(); i++) {
            MenuItem actionMenu = subMenu.getItem(i);
            // If several entries carry submenus, the last one found becomes seeAll.
            if (actionMenu.hasSubMenu()) {
                actionMenu.setTitle("See All");
                seeAll = actionMenu.getSubMenu();
            }
        }

        // Without a URL, no extra actions are added.
        if (StringUtils.hasText(sharingData.getUrl())) {
            int positionToInjectAction = 0;
            if (subMenu.size() > 0) {
                // For example, a submenu of 5 items gives order 4, or 3 when a "See All" submenu
                // exists.
                positionToInjectAction = subMenu.size() - 1;
            }

            if (seeAll != null) {
                // also inject actions into the "See All" submenu
                positionToInjectAction--;
                injectActionsIntoSeeAllMenu(seeAll, positionToInjectAction);
            }
            injectActionsIntoMenu(subMenu, positionToInjectAction);
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setOnPreparedSubMenuListener(OnPreparedSubMenuListener onPreparedSubMenuListener) {
        this.onPreparedSubMenuListener = onPreparedSubMenuListener;
    }

    public void setSharingData(SharingData sharingData) {
        this.sharingData = sharingData;
    }
}
