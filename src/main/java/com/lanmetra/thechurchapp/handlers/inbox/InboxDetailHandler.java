/*
 * Holds one inbox message as a DetailHandler of type InboxDetail, with an exposed date, sends its
 * display to InboxActivity and creates its InboxDetailFragment lazily, so repeated getFragment
 * calls return the same instance.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.detail.DetailHandler;

import java.util.Date;

public class InboxDetailHandler extends DetailHandler {
  
  public InboxDetailHandler() {
    super();
    type = HandlerType.InboxDetail;
  } // constructor

  @Override
  public Class<?> getTargetActivityClass() {
    return InboxActivity.class;
  } // getTargetActivityClass

  @Override
  public HandlerFragment getFragment() {
    if (fragment == null) {
      fragment = new InboxDetailFragment(this);
    }
    return fragment;
  } // getFragment

  private static final String TAG = "InboxHandler";
  
  /**
   * The date is shown by the detail fragment through FormatUtil.formatDateTime.
   */
  @Expose public Date date;
  
} // class
