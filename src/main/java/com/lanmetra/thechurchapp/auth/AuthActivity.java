/*
 * Hosts the authentication screens in an activity with a flat action bar, no home or up
 * navigation, and a close menu item that finishes the activity. Activity results are handed to
 * whichever ResultListener is assigned at the time, so a login component that launches another
 * activity can receive its result here. Finishing the activity also destroys its fragments, which
 * is how a cancelled login gets reported as a failure.
 */
package com.lanmetra.thechurchapp.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.creekroad.R;

/**
 * Visual container activity for authentication providers. Displays login screens and provides some action bar UI.
 */
public class AuthActivity extends FragmentHostActivity
{
    /**
     * Receives activity results forwarded by this activity.
     */
    public interface ResultListener
    {
        /**
         * The returned boolean is not checked by onActivityResult.
         */
        public boolean handleResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * A single slot. Assigning a listener replaces the previous one, and while it is null, results
     * are dropped.
     */
    public ResultListener resultListener = null;

    @Override
    protected boolean shouldThemeActionBar()
    {
        // Don't auto-theme this action bar.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultListener != null)
            resultListener.handleResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Flatten the action bar and hide home navigation.
        if (getSupportActionBar() != null)
        {
            // Zero elevation removes the action bar shadow.
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result = super.onCreateOptionsMenu(menu);

        // Inflate menu
        getMenuInflater().inflate(R.menu.auth_activity, menu);

        // Setup cancel
        MenuItem closeItem = menu.findItem(R.id.menuitem_close);
        closeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // Closing the activity destroys its login fragment, whose onDestroy reports a
                // failed login if one is still pending.
                finish();
                return true;
            }
        });

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Returning true keeps the menu shown without per-show changes.
        return true;
    }
}
