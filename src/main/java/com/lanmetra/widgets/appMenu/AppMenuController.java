/*
 * Wraps the activity's current content in an inflated DrawerLayout and fills its left drawer with
 * a header, a list of the rows AppMenuHandler loads, and a badge. The constructor's order matters:
 * buildDrawer must come first because every later step finds its views inside the attached drawer,
 * and applyColors must come before setupBadge, which tints the logo with accentColor. A tapped row
 * is highlighted and stored in pendingPosition, and the drawer closes; the toggle's onDrawerClosed
 * then navigates to that row, while opening or dragging the drawer cancels it. Every controller
 * shares the static selectionHistory, whose last entry is the current row.
 */
package com.lanmetra.widgets.appMenu;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lanmetra.thechurchapp.DebugActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.imageloader.AppComponentFactory;
import com.lanmetra.util.touch.LongTouchListener;
import com.lanmetra.widgets.HeaderLayout;

import java.util.ArrayList;

public class AppMenuController implements AdapterView.OnItemClickListener
{
    /**
     * Used both to decide whether the badge keeps its chevron and touch foreground and as the page
     * a badge tap opens in the external browser.
     */
    private static final String RELEASES_BADGE_LINK = "http://badge.example/app-badge/app";

    /**
     * Static, so it outlives any single activity and every controller reads and writes the same
     * list; entries are row indices into handler.rows, newest last, and clearHistory swaps in an
     * empty list.
     */
    private static ArrayList<Integer> selectionHistory = new ArrayList<Integer>();

    private AppCompatActivity activity = null;
    private ActionBarDrawerToggle drawerToggle = null;
    private ListView menuList = null;

    private DrawerLayout drawerLayout = null;
    private AppMenuHandler handler = null;
    private AppMenuAdapter menuAdapter = null;

    /**
     * Share of the screen's smallest side the drawer takes before the cap below applies.
     */
    private float widthRatio = 0.84f;
    private int maxContentWidth = (int) TheChurchApp.getAppContext().getResources().getDimension(R.dimen.app_menu_max_content_width);
    /**
     * Example: a smallest side of 1080 px gives 1080 * 0.84 = 907, and a 400 px cap then wins, so
     * the drawer is 400 px wide; this value also sizes the badge logo.
     */
    private int menuWidth = Math.min((int) (DeviceUtil.getSmallestDimension() * widthRatio), maxContentWidth);

    /**
     * Both stay -1 until applyColors parses the theme palette.
     */
    private int accentColor = -1;
    private int primaryColor = -1;

    /**
     * Row waiting for the drawer to finish closing; -1 means none.
     */
    private int pendingPosition = -1;

    /**
     * Returns null for a null context or one that is not an AppCompatActivity, since the
     * controller casts it and relies on the support action bar. The handler's data is loaded
     * before construction because setupList and addHeader read handler.rows and handler.header.
     */
    public static AppMenuController create(Context context)
    {
        if (context != null && context instanceof AppCompatActivity)
        {
            AppMenuHandler handler = new AppMenuHandler();
            handler.loadData();
            return new AppMenuController(context, handler);
        }

        return null;
    }

    /**
     * Locking closed keeps the drawer shut against swipes. Activities whose layout has no drawer
     * with this id, and contexts that are not an AppCompatActivity, are left unchanged.
     */
    public static void setDrawerLocked(Context context, boolean locked)
    {
        if (context instanceof AppCompatActivity)
        {
            AppCompatActivity activity = (AppCompatActivity) context;
            DrawerLayout layout = (DrawerLayout) activity.findViewById(R.id.main_drawer_layout);
            // only MainActivity has the app menu's drawer
            if (layout != null)
                layout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                        : DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * The context must be an AppCompatActivity, as create checks; a direct call with any other
     * context fails at the cast.
     */
    public AppMenuController(Context context, AppMenuHandler handler)
    {
        activity = (AppCompatActivity) context;
        this.handler = handler;

        buildDrawer();

        applyColors();

        setupDrawerToggle();
        applyMenuWidth();
        setupList();
        setupBadge();
    }

    /**
     * Only the static list is replaced; a live controller's highlight changes on its next
     * setSelectedIndex call.
     */
    public static void clearHistory()
    {
        selectionHistory = new ArrayList<Integer>();
    }

    /**
     * These overridable hooks let a subclass supply its own layouts, view ids and wrapper choice;
     * buildDrawer and setupList read them.
     */
    protected int getDrawerLayoutRes()
    {
        return R.layout.drawer_wrapper;
    }

    @Override public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        if (menuList != null)
        {
            // The list counts header views as positions, so with one header a tap at position 3 is
            // row 2 of handler.rows.
            position -= menuList.getHeaderViewsCount();
        }
        setSelectedIndex(position);

        // navigate once the drawer has fully closed
        if (drawerLayout != null)
        {
            // onDrawerClosed reads this and navigates after the close animation ends.
            pendingPosition = position;
            drawerLayout.closeDrawer(Gravity.LEFT);
        }

        // Without a drawer toggle nothing waits for the close, so the row opens now.
        if (drawerToggle == null)
            navigateToRow(position);
    }

    /**
     * The adapter draws the row at this index as highlighted; before setupList has created an
     * adapter the call does nothing.
     */
    public void setSelectedIndex(int selectedIndex)
    {
        if (menuAdapter != null)
        {
            menuAdapter.selectedIndex = selectedIndex;
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Drops the newest history entry for the first row whose handler equals navHandler, so that
     * row no longer counts as current. Example: history [0, 2, 5, 2] with a match at row 2 leaves
     * [0, 2, 5]. With no matching row, or a matching row that is not in history, the list stays as
     * it is; the scan stops at the first matching row.
     */
    public void removeFromHistory(NavigationHandler navHandler)
    {
        if (selectionHistory.size() == 0)
        {
            return;
        }

        int rowIndex = -1;
        for (int i = 0; i < handler.rows.size(); i++)
        {
            TableRow row = handler.rows.get(i);
            if (row.getHandler() != null && row.getHandler().equals(navHandler))
            {
                rowIndex = i;
                int selected = 0;
                // Searches from the newest entry backwards and ends at -1 when the row is absent.
                for (selected = selectionHistory.size() - 1; selected >= 0; selected--)
                {
                    if (selectionHistory.get(selected) == rowIndex)
                    {
                        break;
                    }
                }
                if (selected >= 0)
                {
                    selectionHistory.remove(selected);
                }
                return;
            }
        }
    }

    protected int getItemLayoutRes()
    {
        return R.layout.app_menu_item;
    }

    /**
     * Only rows whose handler is a NavigationHandler act; taps on other rows change neither the
     * screen nor the history.
     */
    public void navigateToRow(int index)
    {
        TableRow row = handler.rows.get(index);
        ActionHandler actionHandler = row.getHandler();
        if (actionHandler instanceof NavigationHandler)
        {
            ((NavigationHandler) actionHandler).navigate(activity);
            // Zero animation ids turn off the transition for the screen just started.
            activity.overridePendingTransition(0, 0);
            // Skips a repeat of the current row: with history [0, 3], opening row 3 again leaves
            // it as [0, 3].
            if (selectionHistory.size() == 0 || selectionHistory.get(selectionHistory.size() - 1) != index)
            {
                selectionHistory.add(index);
            }
        }
    }

    /**
     * Brings the highlight in line with the screen now showing. When there is a toggle and a
     * handler, the first row whose handler equals navHandler becomes current, pushed onto history
     * if it is not already the newest entry. The toggle's drawer indicator is enabled only when
     * such a row exists.
     */
    public void syncSelection(NavigationHandler navHandler)
    {
        setSelectedIndex(getCurrentIndex());
        if (null == drawerToggle)
            return;

        if (null == navHandler)
            return;

        boolean enabled = false;
        if (handler.rows != null)
        {
            for (int i = 0; i < handler.rows.size(); i++)
            {
                TableRow row = handler.rows.get(i);
                if (row.getHandler() != null && row.getHandler().equals(navHandler))
                {
                    enabled = true;

                    if (i != getCurrentIndex())
                    {
                        selectionHistory.add(i);
                        setSelectedIndex(i);
                    }
                    break;
                }
            }
        }

        drawerToggle.setDrawerIndicatorEnabled(enabled);
    }

    protected int getContentContainerId()
    {
        return R.id.content_container;
    }

    protected int getDrawerListId()
    {
        return R.id.drawer_list;
    }

    /**
     * True attaches the drawer to the window's decor view and false to the content view only;
     * applyMenuWidth adds margins for the system bars only in the decor case.
     */
    protected boolean shouldUseDecorView()
    {
        return true;
    }

    private void buildDrawer()
    {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, and attached to the wrapper only after the old content has
        // been moved inside it.
        drawerLayout = (DrawerLayout) inflater.inflate(getDrawerLayoutRes(), null);
        drawerLayout.setDrawerShadow(R.drawable.shadow_drawermenu_right, Gravity.LEFT);

        // retrieve the current content container, and put it in the above content container
        FrameLayout contentContainer = (FrameLayout) drawerLayout.findViewById(getContentContainerId());
        ViewGroup contentWrapper;
        if (shouldUseDecorView())
        {
            contentWrapper = (ViewGroup) activity.getWindow().getDecorView();
        }
        else
        {
            contentWrapper = (ViewGroup) activity.findViewById(android.R.id.content);
        }

        // The wrapper's first child is the existing screen. It must leave its parent before
        // addView, because a view can have only one parent, and the drawer then takes its place.
        View currentContent = contentWrapper.getChildAt(0);
        contentWrapper.removeView(currentContent);
        contentContainer.addView(currentContent);

        contentWrapper.addView(drawerLayout);
    }

    private void applyColors()
    {
        if (activity == null)
        {
            return;
        }

        AppInstance.getCurrent().displayOptions.ensureThemePalette();
        ColorPalette palette = AppInstance.getThemePalette();
        accentColor = ColorUtils.parseColor(palette.primaryAccent);
        primaryColor = ColorUtils.parseColor(palette.primary);

        // Either panel may be missing from the activity, so each is checked for null before it is
        // painted with the primary colour.
        View container = activity.findViewById(R.id.app_menu_container);
        if (container != null)
        {
            container.setBackgroundColor(primaryColor);
        }
        container = activity.findViewById(R.id.app_menu_badge_container);
        if (container != null)
        {
            container.setBackgroundColor(primaryColor);
        }

        View chevron = activity.findViewById(R.id.badge_chevron);
        if (chevron != null)
        {
            ViewCompat.setBackgroundTintList(chevron, ColorStateList.valueOf(accentColor));
        }
    }

    private void applyMenuWidth()
    {
        RelativeLayout menu = null;
        if (activity != null)
        {
            menu = (RelativeLayout) activity.findViewById(R.id.app_menu_container);
        }
        if (menu != null)
        {
            DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) menu.getLayoutParams();
            params.width = menuWidth;
            menu.setLayoutParams(params);

            if (shouldUseDecorView())
            {
                final RelativeLayout anchor = menu;
                // The panel's laid-out height and the visible frame are only known after layout,
                // so the margins wait for the first pre-draw pass with a non-zero size. Until then
                // the listener keeps returning true so drawing goes on.
                menu.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
                {
                    @Override public boolean onPreDraw()
                    {
                        if (anchor.getWidth() > 0 && anchor.getHeight() > 0)
                        {
                            // The listener is removed once the size is known, so the margins are
                            // set just once.
                            if (anchor.getViewTreeObserver().isAlive())
                            {
                                anchor.getViewTreeObserver().removeOnPreDrawListener(this);
                            }

                            RelativeLayout menu = null;
                            if (activity != null)
                            {
                                menu = (RelativeLayout) activity.findViewById(R.id.app_menu_container);
                            }
                            if (menu != null)
                            {
                                DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) menu.getLayoutParams();

                                Rect r = new Rect();
                                menu.getWindowVisibleDisplayFrame(r);

                                // The visible frame's top is taken as the status bar height, and
                                // the part of the anchor below the frame's bottom as the
                                // navigation bar. Example: an anchor 1920 px tall and a frame from
                                // 63 to 1794 give margins of 63 and 126.
                                int statusBarHeight = r.top;
                                int navBarHeight = anchor.getHeight() - r.bottom;

                                params.topMargin = statusBarHeight;
                                params.bottomMargin = navBarHeight;
                                menu.setLayoutParams(params);
                            }
                        }
                        return true;
                    }
                });
            }

        }

    }

    private void setupList()
    {
        menuList = (ListView) drawerLayout.findViewById(getDrawerListId());
        if (menuList != null)
        {
            // The header is added before setAdapter, the order ListView needs on older platform
            // versions.
            addHeader();

            // set up the adapter and the item click callbacks
            if (handler.rows != null)
            {
                // The adapter gets handler.rows itself, so its positions are the same indices that
                // navigateToRow and the history use. Without rows no adapter is set, the list
                // shows only its header, and setSelectedIndex does nothing.
                menuAdapter = new AppMenuAdapter<>(activity, AppComponentFactory.create(activity), getItemLayoutRes(), handler.rows);
                menuList.setAdapter(menuAdapter);
            }
            menuList.setOnItemClickListener(this);
        }
    }

    private void setupBadge()
    {
        if (activity != null)
        {
            FrameLayout badge = (FrameLayout) activity.findViewById(R.id.app_menu_badge_container);
            // A short tap opens the badge link and a long hold opens the debug screen; see
            // createBadgeTouchListener.
            badge.setOnTouchListener(createBadgeTouchListener());
            // With an empty link the badge drops its touch foreground and hides its chevron.
            if (!StringUtils.isNotEmpty(RELEASES_BADGE_LINK))
            {
                badge.setForeground(null);
                View chevron = badge.findViewById(R.id.badge_chevron);
                ViewUtils.setVisible(chevron, false);
            }

            int padding = activity.getResources().getDimensionPixelSize(R.dimen.app_menu_badge_padding);
            int chevronWidth = activity.getResources().getDimensionPixelSize(R.dimen.app_menu_badge_chevron_width);
            // The logo fills the menu width less padding on both sides and the chevron: with sizes
            // of 16 and 24 px, 400 - 2 * 16 - 24 = 344 px.
            int logoWidth = menuWidth - padding * 2 - chevronWidth;
            ImageView logo = (ImageView) badge.findViewById(R.id.badge_logo);
            FrameLayout.LayoutParams logoParams = (FrameLayout.LayoutParams) logo.getLayoutParams();
            logoParams.width = logoWidth;
            logo.setLayoutParams(logoParams);

            // The cached branding bitmap is looked up for this width, then tinted with the accent
            // colour that applyColors set earlier.
            Bitmap bitmap = LocalCache.getCachedBitmap("menu_branding", logoWidth);
            logo.setImageBitmap(bitmap);
            ViewUtils.applyColor(logo, accentColor);
        }
    }

    private void addHeader()
    {
        View header = null;

        // Only an ICON-style header gets the clickable HeaderLayout; every other case, including a
        // missing header, uses the plain header layout.
        if (handler != null && handler.header != null && handler.header.getStyle() == Header.HeaderStyle.ICON)
        {
            header = new HeaderLayout.Builder(activity)
                    .setHeader(handler.header)
                    .setLayoutId(R.layout.app_menu_icon_header)
                    .build();
            header.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View view)
                {
                    // Navigates through the header's first item; with no item or no navigation
                    // handler the tap does nothing and the drawer stays open.
                    HeaderItem item = handler.header.getItem(0);
                    NavigationHandler navHandler = (item != null) ? item.getNavigationHandler() : null;
                    if (navHandler != null)
                    {
                        navHandler.navigate(activity);
                        drawerLayout.closeDrawer(Gravity.LEFT);
                    }
                };
            });
        }
        else
        {
            header = ViewUtils.inflate(R.layout.app_menu_header, null, activity);
        }

        // Added as not selectable, so taps on it never reach onItemClick, yet it still counts in
        // getHeaderViewsCount.
        menuList.addHeaderView(header, null, false);
    }

    /**
     * A plain tap opens the badge link in the external browser when one is set, and a hold long
     * enough for LongTouchListener's long-touch action starts DebugActivity. Touch down and touch
     * up give no feedback.
     */
    private LongTouchListener createBadgeTouchListener()
    {
        LongTouchListener longTouchListener = new LongTouchListener(activity)
        {
            @Override public void onClick(View v)
            {
                Log.d("Touch", "onClick()");
                if (StringUtils.isNotEmpty(RELEASES_BADGE_LINK))
                {
                    NavigationHandler.navigate("externalBrowser", RELEASES_BADGE_LINK, activity);
                }
            }

            @Override public void onTouchDown(View v)
            {
            }

            @Override public void onTouchUp(View v)
            {
            }

            @Override public void onLongTouchAction(View v)
            {
                Intent intent = new Intent(activity, DebugActivity.class);
                activity.startActivity(intent);
            }
        };
        longTouchListener.LONG_TOUCH_TIME = 5000;
        longTouchListener.LONG_TOUCH_ACTION_INTERVAL = 0;

        return longTouchListener;
    }

    /**
     * No toggle is created without a support action bar; syncSelection then only updates the
     * highlight, and onItemClick opens a tapped row at once.
     */
    protected void setupDrawerToggle()
    {
        if (activity.getSupportActionBar() != null)
        {
            drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.app_menu_open, R.string.app_menu_close)
            {
                @Override public void onDrawerClosed(View view)
                {
                    // super runs first so the toggle's indicator stays in step with the drawer.
                    super.onDrawerClosed(view);

                    // refresh the options menu
                    activity.invalidateOptionsMenu();

                    // navigate to the proper section
                    if (pendingPosition != -1)
                    {
                        // Navigation runs only after the close finishes, and the position is then
                        // cleared so a later close without a tap opens nothing.
                        navigateToRow(pendingPosition);
                        pendingPosition = -1;
                    }
                }

                @Override public void onDrawerOpened(View drawerView)
                {
                    // Opening clears pendingPosition, so a row tapped just before a close that the
                    // user reverses is never opened.
                    super.onDrawerOpened(drawerView);

                    // refresh the options menu
                    activity.invalidateOptionsMenu();

                    // cancel any pending navigation
                    pendingPosition = -1;

                    // hide the soft keyboard
                    drawerView.requestFocus();
                    // Focus moves to the drawer first, and the keyboard is hidden with that view's
                    // window token.
                    InputMethodManager imm = ((InputMethodManager) TheChurchApp.getAppContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE));
                    imm.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
                }

                @Override public void onDrawerStateChanged(int newState)
                {
                    super.onDrawerStateChanged(newState);

                    // when the drawer starts being dragged,
                    // make sure that the list highlights the
                    // proper item
                    if (newState == DrawerLayout.STATE_DRAGGING)
                    {
                        // A drag cancels a pending row and moves the highlight back to the current
                        // row, so a tap whose close was interrupted neither navigates nor stays
                        // highlighted.
                        pendingPosition = -1;

                        setSelectedIndex(getCurrentIndex());
                    }
                }
            };
            // Registering the toggle as a listener is what makes onDrawerClosed, and so row
            // navigation, run.
            drawerLayout.addDrawerListener(drawerToggle);
            // Matches the indicator to the drawer's present open or closed state.
            drawerToggle.syncState();
        }
    }

    /**
     * The newest history entry, or row 0 when the history is empty.
     */
    public int getCurrentIndex()
    {
        if (selectionHistory.size() > 0)
        {
            return selectionHistory.get(selectionHistory.size() - 1);
        }
        else
        {
            return 0;
        }
    }

    public ActionBarDrawerToggle getDrawerToggle()
    {
        return drawerToggle;
    }

    /**
     * Called as the activity is destroyed, so the menu's header is not kept for good.
     */
    public void release()
    {
        if (handler.header != null)
            handler.header.release();
    }
}
