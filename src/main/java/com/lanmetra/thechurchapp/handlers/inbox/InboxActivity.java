/*
 * Hosts the inbox screen: when no handler exists after super.onCreate, it creates an InboxHandler,
 * gets its fragment, starts its load and displays the fragment.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.os.Bundle;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;

public class InboxActivity extends FragmentHostActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (handler == null) {
      // show initial fragment
      this.showInitialFragment();
    }
  } // onCreate

  private void showInitialFragment() {
    handler = new InboxHandler();
    HandlerFragment fragment = handler.getFragment();
    handler.loadData();
    this.displayFragment(fragment);
  } // showInitialFragment

} // class
