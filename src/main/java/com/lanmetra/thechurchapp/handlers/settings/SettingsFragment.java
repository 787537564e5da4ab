/*
 * List fragment that shows a SettingsHandler's rows, laid out according to its host. Inside
 * SettingsActivity it uses a coordinator layout whose collapsing toolbar holds the icon header;
 * elsewhere the header becomes a list header view. initializeContent sets the title, header,
 * divider and adapter in that order. Clicks map list positions back to the handler's rows, and
 * each pause asks the handler to upload settings. An inner listener shows the title only while the
 * app bar is fully collapsed.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.util.ActivityBackground;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.HeaderLayout;

import java.util.Iterator;

public class SettingsFragment extends HandlerListFragment
{
    /**
     * Created in setupRowAdapter and used by onItemClick to flip switches; it stays null when the
     * handler has no rows.
     */
    private SettingsRowAdapter rowAdapter = null;
    /**
     * Set only by the handler constructor; the no-argument constructor leaves it null.
     */
    private SettingsHandler settingsHandler = null;
    /**
     * A single listener instance is shared, so setupHeader can reset its firstOffset flag when the
     * header already exists.
     */
    private SettingsFragment.ScrollListener scrollListener = new SettingsFragment.ScrollListener();

    public SettingsFragment()
    {
        super();
    }

    @SuppressLint( "ValidFragment" )
    public SettingsFragment(NavigationHandler handler)
    {
        super(handler);
        // The handler is kept twice: generically through super and cast here. A handler of another
        // class fails with ClassCastException.
        settingsHandler = (SettingsHandler)handler;
    }

    @Override
    public int getRootLayoutResourceId()
    {
        // Only the coordinator layout used inside SettingsActivity contains the collapsing toolbar
        // that setupCollapsingToolbar and setupHeader look up.
        return this.isInSettingsActivity() ? R.layout.activity_coordinator_layout : super.getRootLayoutResourceId();
    }

    @Override
    protected ViewGroup.LayoutParams generateViewStatesLayoutParams()
    {
        ViewGroup.LayoutParams params;
        if ( this.isInSettingsActivity() )
        {
            // The scrolling behavior keeps the list below the app bar as it collapses.
            CoordinatorLayout.LayoutParams coordinatorParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            coordinatorParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            params = coordinatorParams;
        }
        else
        {
            params = super.generateViewStatesLayoutParams();
        }

        return params;
    }

    public int getLayoutResourceId()
    {
        return R.layout.settings;
    }

    public int getBackgroundResourceId()
    {
        return R.color.plain_background;
    }

    public int getRowLayoutResourceId()
    {
        return R.layout.settings_row;
    }

    /**
     * List positions count header views, but tableRows does not. With one header view added by
     * setupHeader, clicked position 3 maps to row 2.
     */
    protected int getRowPositionOffset(int originalPosition)
    {
        return originalPosition - this.getListView().getHeaderViewsCount();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if ( this.isInSettingsActivity() )
            this.setupCollapsingToolbar();

        return view;
    }

    private void setupCollapsingToolbar()
    {
        ViewGroup collapsingToolbar = (ViewGroup)this.viewPort.findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setFitsSystemWindows(true);
        ActivityBackground.applyThemeBackground(this.getActivity(), this.viewPort);
        Toolbar toolbar = (Toolbar)collapsingToolbar.findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            AppCompatActivity compatActivity = (AppCompatActivity)this.getActivity();
            compatActivity.setSupportActionBar(toolbar);
            compatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The collapsing toolbar fits system windows and so draws behind the status bar. Giving
        // the toolbar and its content a top margin equal to the status bar height pushes them
        // below it.
        int[] marginIds = new int[]{R.id.toolbar, R.id.toolbar_content};

        for (int viewId : marginIds)
        {
            View view = collapsingToolbar.findViewById(viewId);
            if (view != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
            {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
                marginParams.topMargin = ViewUtils.getStatusBarHeight();
                view.setLayoutParams(marginParams);
            }
        }
    }

    public void initializeContent()
    {
        if (this.handler != null)
        {
            // With the ICON style the title is left unset here; the scroll listener sets it once
            // the app bar collapses.
            if (this.handler.getHeaderStyle() != Header.HeaderStyle.ICON)
                this.setTitle(this.handler.getTitle());

            // The header is added before setupRowAdapter sets the adapter, because older Android
            // releases reject addHeaderView once a list has an adapter.
            this.setupHeader();
            this.hideMasterDivider();
            this.setupRowAdapter();
            this.showContent();
        }
    }

    private boolean isInSettingsActivity()
    {
        return this.getActivity() instanceof SettingsActivity;
    }

    private void setupHeader()
    {
        if (this.handler != null && this.handler.header != null)
        {
            // Only the ICON style produces a header; any other style leaves the view without one.
            switch (this.handler.getHeaderStyle())
            {
                case ICON:
                    if (this.isInSettingsActivity())
                    {
                        AppBarLayout appBarLayout = (AppBarLayout)this.getActivity().findViewById(R.id.app_bar);
                        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout)appBarLayout.findViewById(R.id.collapsing_toolbar);
                        ViewGroup layout = (ViewGroup)collapsingToolbar.findViewById(R.id.toolbar_content);
                        // If the toolbar content already holds a header, nothing is added again.
                        // Instead firstOffset is raised so the next offset callback re-measures
                        // the scroll range and reapplies the title.
                        if(layout.getChildCount() > 0)
                        {
                            this.scrollListener.firstOffset = true;
                        }
                        else
                        {
                            HeaderLayout headerLayout = this.createHeaderView();
                            layout.addView(headerLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            collapsingToolbar.setFitsSystemWindows(true);
                            // Enabling nested scrolling on the list lets its scrolling drive the
                            // app bar's collapse.
                            ViewCompat.setNestedScrollingEnabled(this.findViewById(android.R.id.list), true);
                            // A scrim color of 0 clears the content scrim entirely rather than
                            // setting a transparent one.
                            if (headerLayout.getScrimColor() != 0)
                                collapsingToolbar.setContentScrimColor(headerLayout.getScrimColor());
                            else
                                collapsingToolbar.setContentScrim(null);

                            ActivityBackground.applyBackgroundColor(this.getActivity(), this.viewPort, headerLayout.getBackgroundColor());
                            appBarLayout.addOnOffsetChangedListener(this.scrollListener);
                        }
                    }
                    else if (this.getListView() != null && this.getListView().getHeaderViewsCount() <= 0)
                    {
                        this.getListView().addHeaderView(this.createHeaderView(), null, false);
                    }
            }
        }
    }

    private HeaderLayout createHeaderView()
    {
        // The header targets a different view id depending on which layout hosts it.
        return new HeaderLayout.Builder(this.getActivity())
                .setTargetViewId(this.isInSettingsActivity() ? R.id.collapsing_background : R.id.header_content)
                .setHeader(this.handler.header)
                .setLayoutId(R.layout.settings_icon_header)
                .build();
    }

    /**
     * Scans the rows for the first one whose setting has the MASTER feature type. If one is found,
     * the list's dividers are removed. If the iterator runs out first, the method returns with the
     * dividers unchanged.
     */
    protected void hideMasterDivider()
    {
        if (this.settingsHandler.tableRows != null)
        {
            Iterator iterator = this.settingsHandler.tableRows.iterator();
            SettingsRow row;

            do
            {
                if (!iterator.hasNext())
                    return;

                row = (SettingsRow)iterator.next();
            } while (row.setting == null || row.setting.featureType != Setting.FeatureType.MASTER);

            this.getListView().setDivider(null);
            this.getListView().setDividerHeight(0);
        }
    }

    protected void setupRowAdapter()
    {
        if (this.settingsHandler.tableRows != null)
        {
            // The adapter reads the handler's tableRows list directly, so it reflects that same
            // list.
            this.rowAdapter = new SettingsRowAdapter(this.getActivity(), this.getRowLayoutResourceId(), this.settingsHandler);
            this.setListAdapter(this.rowAdapter);
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        position = this.getRowPositionOffset(position);
        SettingsRow row = ((SettingsHandler)this.handler).tableRows.get(position);
        FragmentActivity activity = this.getActivity();
        switch (row.style)
        {
            case NAVIGATION:
                if (row.getHandler() instanceof NavigationHandler)
                        ((NavigationHandler)row.getHandler()).navigate(activity);
                break;
            // Sets the switch to the opposite of the stored value. Because setChecked fires the
            // change listener installed in bindToggle, that listener is what stores the new value.
            case SWITCH:
                if (row.setting instanceof BooleanSetting)
                    this.rowAdapter.setToggleChecked(view, !((BooleanSetting)row.setting).getBooleanValue());
                break;
        }

    }

    @Override
    public void onPause()
    {
        super.onPause();
        // uploadSettings runs on every pause, after the superclass's pause handling.
        this.settingsHandler.uploadSettings();
    }

    /**
     * Shows the handler's title only while the app bar is fully collapsed and a blank title
     * otherwise.
     */
    private class ScrollListener implements AppBarLayout.OnOffsetChangedListener
    {
        /**
         * Cached total scroll range of the app bar; -1 means it has not been measured yet.
         */
        int scrollRange;
        boolean collapsed;
        /**
         * When raised, the next callback re-measures the range and sets the title even if the
         * collapsed state has not changed.
         */
        boolean firstOffset;

        private ScrollListener()
        {
            this.collapsed = false;
            this.firstOffset = true;
            this.scrollRange = -1;
        }

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
        {
            if (this.scrollRange == -1 || this.firstOffset)
                this.scrollRange = appBarLayout.getTotalScrollRange();

            // verticalOffset runs from 0 when expanded down to -scrollRange. With a range of 300,
            // an offset of -300 sums to 0 and counts as collapsed; an offset of -120 sums to 180
            // and counts as expanded.
            boolean shouldCollapse = this.scrollRange + verticalOffset == 0;

            // The title changes only when the collapsed state flips, not on every scroll step. The
            // first callback always applies it.
            if (this.collapsed != shouldCollapse || this.firstOffset)
            {
                SettingsFragment.this.setTitle(shouldCollapse ? SettingsFragment.this.handler.getTitle() : "");
                this.collapsed = shouldCollapse;
                if (this.firstOffset)
                    this.firstOffset = false;
            }
        }
    }
}
