/*
 * Shows one button per enabled provider from AuthLoginHandler.getEnabledProviders(). Tapping a
 * button starts that provider's browser login through AuthManager.login. The fragment listens for
 * local "authProviderEvent" broadcasts from AuthProvider and closes its activity on FINISHED or
 * LOADING. If it is destroyed before either event, for example because the user pressed close, it
 * reports a failed login for the requesting provider, so anyone waiting on the result is not left
 * hanging.
 */
package com.lanmetra.thechurchapp.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthProvider.EventType;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.StringUtils;

/**
 * Displays a login button for each enabled authentication provider; selecting one starts its login.
 */
public class AuthLoginFragment extends HandlerFragment implements View.OnClickListener
{
    /**
     * Stays null when the no-argument constructor is used, and then onCreateView adds no buttons.
     */
    private AuthLoginHandler loginHandler = null;
    /**
     * True until a FINISHED or LOADING event arrives. onDestroy reads it to decide whether to
     * broadcast a failure.
     */
    private boolean loginPending = true;

    private BroadcastReceiver eventReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            EventType eventType = (EventType)intent.getSerializableExtra("eventType");

            switch (eventType)
            {
                // LOADING is broadcast by postTokenRequest just before the token POST, so the
                // chooser closes once the exchange starts rather than when it ends.
                case FINISHED:
                case LOADING:
                    // We're no longer logging in.
                    loginPending = false;

                    // Close login fragment when we're done or loading.
                    if (getActivity() != null)
                        getActivity().finish();
                    break;

                default:
                    break;
            }
        }
    };

    public AuthLoginFragment()
    {
        super();
    }

    public AuthLoginFragment(NavigationHandler handler)
    {
        super(handler);

        // The cast requires an AuthLoginHandler, and AuthLoginHandler.getFragment passes itself.
        loginHandler = (AuthLoginHandler)handler;
    }

    private void registerEventReceiver()
    {
        // Registered in onCreate and unregistered in onDestroy, so events are received for the
        // fragment's whole lifetime, including while it has no view.
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(eventReceiver, new IntentFilter("authProviderEvent"));
    }

    private void unregisterEventReceiver()
    {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(eventReceiver);
    }

    @Override
    public void onClick(View v)
    {
        // The tag is the provider that onCreateView attached to this button.
        AuthProvider provider = (AuthProvider)v.getTag();
        // handler.authProviderId is the provider that requested authentication, and it becomes the
        // active provider. The clicked provider is the one whose browser opens. applyToken later
        // tells the two apart.
        AppInstance.getCurrent().getAuthProviders().login(getActivity(), handler.authProviderId, loginHandler.sapId, provider);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Subscribe to login actions.
        registerEventReceiver();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Disable the cast icon.
        this.castIconEnabled = false;

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.auth_login, null);

        view.setBackgroundResource(getBackgroundResourceId());

        if (loginHandler != null)
        {
            LinearLayout buttonContainer = (LinearLayout)view.findViewById(R.id.button_container);

            // Setup button layout params.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.auth_login_button_height));
            params.bottomMargin = (int)getResources().getDimension(R.dimen.auth_login_button_margin);

            // Create buttons for each authentication provider.
            for (AuthProvider provider : loginHandler.getEnabledProviders())
            {
                String title = provider.loginTitle;

                // Without a login title, the resource format string is filled with the provider
                // title.
                if (!StringUtils.isNotEmpty(title))
                    title = String.format(getResources().getString(R.string.auth_login_button_format), provider.title);

                Button button = new Button(getContext());
                button.setText(title);
                button.setTextAppearance(getContext(), R.style.AuthLoginButton);
                button.setTag(provider);
                button.setOnClickListener(this);

                // Without a color, the button keeps its default background.
                if (StringUtils.isNotEmpty(provider.color))
                    button.setBackgroundColor(ColorUtils.parseColor(provider.color));

                buttonContainer.addView(button, params);
            }
        }

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Unsubscribe from login
        unregisterEventReceiver();

        // signal login failure.
        if (loginPending && handler != null)
            AppInstance.getCurrent().getAuthProviders().setProviderLoggedIn(handler.authProviderId, false);
    }
}
