/*
 * Base fragment that stacks three alternative screens (a loading spinner, the subclass's content
 * layout and an error panel) inside a ViewAnimator placed in a root layout, and switches among
 * them by index. The retained instance keeps its NavigationHandler and current view state across
 * configuration changes, and onCreateView rebuilds the views and reselects the stored state.
 * Subclasses supply layouts through overridable getters and build their content in
 * initializeContent, which onStart calls once the handler has data. Leaving the loading screen
 * fades the spinner out before the switch.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import com.lanmetra.thechurchapp.BlankFragment;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.cast.CastMenuHelper;

public class HandlerFragment extends Fragment {
	private static final String TAG = HandlerFragment.class.getSimpleName();
	
	/**
	 * These values are child indices of viewStates: onCreateView adds loading, content and error
	 * in this order, so setDisplayedChild(state) shows the matching view, and reordering either
	 * side breaks the mapping.
	 */
	public static final int VIEW_STATE_LOADING = 0;
	public static final int VIEW_STATE_CONTENT = 1;
	public static final int VIEW_STATE_ERROR = 2;

    private static final int SPINNER_FADE_DURATION = 300; // ms

    private static final int LOADING_LAYOUT = R.layout.loading;

    protected NavigationHandler handler = null;

	protected ViewAnimator viewStates = null;
    protected ViewGroup viewPort = null;
    protected View contentRootView = null;
    protected ViewGroup errorView = null;
    protected ViewGroup loadingView = null;

	/**
	 * Starts as content so a fragment that never calls showLoading shows its layout at once.
	 */
	protected int currentViewState = VIEW_STATE_CONTENT;

    // when this flag is true, we include the cast button in the top menu
    protected boolean castIconEnabled = true;

    /**
     * Built in onCreateView; its end listener performs the switch that setViewState defers while
     * the spinner is showing.
     */
    private AlphaAnimation spinnerFadeOutAnimation = null;
	
	/**
	 * Leaves handler null, so onStart skips initializeContent and shouldLoadDataOnResume returns
	 * false until a handler is set.
	 */
	public HandlerFragment() {
		// Retaining the instance keeps handler and currentViewState when the activity is
		// recreated; only the views are rebuilt.
		setRetainInstance(true);
		Log.d(TAG, "WARNING: Using empty fragment constructor.");
	}

	public HandlerFragment(NavigationHandler handler) {
		setRetainInstance(true);
		this.handler = handler;
	}

	/**
	 * Searches only the content layout, not the loading view, the error view or the root, and
	 * returns null before onCreateView has inflated it.
	 */
	public View findViewById(int id) {
        View view = null;

        if (contentRootView != null)
            view = contentRootView.findViewById(id);

		return view;
	}

    protected ViewGroup.LayoutParams generateViewStatesLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Null means no color override; HandlerListFragment.updateBackground consults this only when
     * getBackgroundResourceId returns -1.
     */
    public String getBackgroundColorHex() {
        return null;
    }

    public int getBackgroundResourceId() {
        return R.color.plain_background;
    }

    /**
     * updateErrorView compares the returned id with R.layout.error: only that layout gets the
     * standard title, text and retry action; any other layout is inflated as is.
     */
    protected int getErrorLayoutResourceId(ActionHandler.LoadFailureReason errorReason) {
        return R.layout.error;
    }

    public int getLayoutResourceId() {
        return R.layout.activity_layout;
    }

    public int getRootLayoutResourceId() {
        return R.layout.activity_layout;
    }

    public int getSupportedOrientations() {
        // Subclasses override it to restrict orientations.
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    public int getViewState() {
		return currentViewState;
	}

    public void initializeContent() { }

	public boolean onBackKeyPressed() {
		return false;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (castIconEnabled)
            CastMenuHelper.addCastButton(menu, getActivity());
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		viewPort = (ViewGroup) inflater.inflate(getRootLayoutResourceId(), container, false);
		
		viewStates = new ViewAnimator(getActivity());

        contentRootView = inflater.inflate(getLayoutResourceId(), null);

        loadingView = (ViewGroup) inflater.inflate(LOADING_LAYOUT, null);
        updateLoadingView(null);

        // The error panel starts empty; updateErrorView refills it each time showError runs.
        errorView = new RelativeLayout(getActivity());
        errorView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        spinnerFadeOutAnimation = new AlphaAnimation(1, 0);
        spinnerFadeOutAnimation.setInterpolator(new AccelerateInterpolator());
        spinnerFadeOutAnimation.setDuration(SPINNER_FADE_DURATION);
        spinnerFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Reads currentViewState when the fade ends, not when it started, so if
                // setViewState ran again during the 300 ms fade the latest requested state is the
                // one shown.
                if (viewStates != null)
                    viewStates.setDisplayedChild(currentViewState);
            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        ViewGroup.LayoutParams layoutParams = generateViewStatesLayoutParams();

        viewStates.addView(loadingView, layoutParams);
        viewStates.addView(contentRootView, layoutParams);
        viewStates.addView(errorView, layoutParams);

        // Reapplies the state held from before a view rebuild, so an error screen is still showing
        // after rotation.
        viewStates.setDisplayedChild(currentViewState);

        viewPort.addView(viewStates, layoutParams);

		return viewPort;
	}

    @Override
    public void onPause() {
        super.onPause();

        refreshOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshOptionsMenu();

        AppInstance.getCurrent().getAuthProviders().cacheHandler(handler);

        // Retries a failed load once the handler reports it is authorized; shouldLoadDataOnResume
        // already checks handler for null.
        if (shouldLoadDataOnResume())
            handler.loadData();
    }

    @Override
    public void onStart() {
        super.onStart();

        // When the handler has no data yet this does nothing, and this class does not call
        // initializeContent from anywhere else.
        if (handler != null && handler.hasData()) {
            initializeContent();
        }
    }

    public void onTabActive(boolean firstSelect) {
        refreshOptionsMenu();
    }

    public void refreshOptionsMenu() {
        if (getActivity() != null)
            getActivity().supportInvalidateOptionsMenu();
    }

    public void setBackgroundColor(int color) {
        if (viewPort != null)
		    viewPort.setBackgroundColor(color);
	}

    public void setBackgroundResource(int resId) {
        if (viewPort != null)
            viewPort.setBackgroundResource(resId);
    }

	protected void setTitle(String title) {
		if (getActivity() instanceof FragmentHostActivity && title != null) {
			((FragmentHostActivity) getActivity()).setActionBarTitle(title);
		}
	}

	/**
	 * Records the state first, then either switches at once or, if the spinner is currently
	 * displayed, starts the fade-out and lets its end listener switch. Before onCreateView only
	 * the field changes, and onCreateView applies it.
	 */
	protected void setViewState(int state) {
		currentViewState = state;

        if (viewStates != null) {
            // Example: while loading, showContent starts the 300 ms fade on the spinner and the
            // content appears only when it ends; from content, showError switches immediately with
            // no animation.
            if (viewStates.getDisplayedChild() == VIEW_STATE_LOADING) {
                viewStates.getCurrentView().startAnimation(spinnerFadeOutAnimation);
            } else {
                viewStates.setDisplayedChild(currentViewState);
            }
        }
	}

	public void setupCustomAnimations(FragmentTransaction ft) { }

    protected boolean shouldLoadDataOnResume() {
        // True only in the error state with a non-null, authorized handler; the loading and
        // content states never trigger a reload here.
        return (getViewState() == HandlerFragment.VIEW_STATE_ERROR && handler != null && handler.isAuthorized());
    }

    public void showContent() {
		setViewState(HandlerFragment.VIEW_STATE_CONTENT);
	}

    public void showError() {
        showError(ActionHandler.LoadFailureReason.NONE);
    }

	public void showError(ActionHandler.LoadFailureReason errorReason) {
        // The panel is rebuilt before the switch so the new message is already in place when it
        // becomes visible.
        updateErrorView(errorReason);
		setViewState(HandlerFragment.VIEW_STATE_ERROR);
	}

	public void showLoading() {
        updateLoadingView(null);
		setViewState(HandlerFragment.VIEW_STATE_LOADING);
	}

    /**
     * Returns false before onCreateView, while errorView is still null; otherwise clears the
     * panel, inflates the layout chosen for reason into it and returns true.
     */
    protected boolean updateErrorView(ActionHandler.LoadFailureReason reason) {
        boolean result = false;

        if (errorView != null) {
            errorView.removeAllViews();

            int errorViewId = getErrorLayoutResourceId(reason);

            if (errorViewId == R.layout.error) {
                ViewUtils.inflate(errorViewId, errorView, TheChurchApp.getAppContext());

                int titleId = R.string.error_default_title;
                int descId = R.string.error_default_text;

                // Only AUTH_FAILED has its own strings; every other reason, NONE included, keeps
                // the default title and text.
                switch (reason) {
                    case AUTH_FAILED:
                        titleId = R.string.error_auth_title;
                        descId = R.string.error_auth_text;
                        break;
                    default:
                        break;
                }

                //noinspection ResourceType
                BlankFragment.populateError(errorView, 0, titleId, descId, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The retry button resets the handler's auth-attempt flag and sets its
                        // data state to NOT_LOADED before calling loadData, so the retry starts
                        // from the unloaded state.
                        if (handler != null) {
                            handler.hasAttemptedAuthLogin = false;
                            handler.dataState = ActionHandler.DataState.NOT_LOADED;
                            handler.loadData();
                        }
                    }
                });
            } else {
                ViewUtils.inflate(errorViewId, errorView, TheChurchApp.getAppContext());
            }

            result = true;
        }

        return result;
    }

    /**
     * Chooses the spinner tint: the brandable palette's primary when it is a brand palette and
     * contrasts with the theme primary, otherwise the brandable primaryAccent. Does nothing when
     * displayOptions is null or the loading view is not built yet.
     */
    protected void updateLoadingView(DisplayOptions displayOptions) {
        if (displayOptions != null && loadingView != null) {
            int tintColor = ColorUtils.parseColor(displayOptions.getPalette("theme").primary);

            ColorPalette brandable = displayOptions.getPalette("brandableElements");

            String backupTintColorHex = brandable.primaryAccent;

            String tintColorHex;

            if (displayOptions.isBrandPalette(brandable) && ColorUtils.hasContrast(ColorUtils.parseColor(brandable.primary), tintColor)) {
                tintColorHex = brandable.primary;
            } else {
                tintColorHex = backupTintColorHex;
            }

            ViewUtils.applyColor(loadingView.findViewById(R.id.loading_spinner), tintColorHex);
        }
    }
}
