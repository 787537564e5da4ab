/*
 * Shows one inbox message from an InboxDetailHandler: a poster image, the title text, an optional
 * action button, the description, the subtitle as channel and the formatted date. The handler is
 * cast and kept when the fragment is built with one. Once the root view exists, initializeContent
 * records the current time as the inbox read time, binds each view in turn and finally calls
 * showContent. The poster is sized from the screen width, and its containers are resized before
 * the image is requested.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.ImageBinder;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.imageloader.AppComponentFactory;

import java.util.List;

public class InboxDetailFragment extends HandlerFragment {

  public InboxDetailFragment() {}

  public InboxDetailFragment(NavigationHandler handler) {
    super(handler);
    // Binding depends on detailHandler, and only this constructor sets it; the empty constructor
    // leaves it null.
    detailHandler = (InboxDetailHandler) this.handler;
  }

  @Override
  public int getLayoutResourceId() {
    return R.layout.inbox_detail;
  } // getLayoutResourceId

  @Override
  public int getBackgroundResourceId() {
    return R.color.white;
  } // getBackgroundResourceId

  @Override
  public void initializeContent() {

    // Viewing a detail counts as reading the inbox: saveReadTime stores the current time, which
    // the inbox list reads back through loadSavedReadTime.
    if (contentRootView != null) {
      
      // mark as read
      InboxHandler.saveReadTime();

      // bind the poster image
      this.bindPosterImage();

      // bind text
      ViewUtils.setText(contentRootView, R.id.inbox_detail_text, detailHandler.title, true);

      // bind the action button
      this.bindActionButton();

      // bind more information
      ViewUtils.setText(contentRootView, R.id.inbox_detail_more_information, detailHandler.description, true);

      // bind channel
      ViewUtils.setText(contentRootView, R.id.inbox_detail_channel, detailHandler.subtitle, true);

      // bind date
      ViewUtils.setText(contentRootView, R.id.inbox_detail_date, FormatUtil.formatDateTime(detailHandler.date), true);

      // show content
      this.showContent();

    }

  } // initializeContent

  private void bindActionButton() {

    // get the navigation item
    NavigationItem navItem = null;
    // Only the first item of button group 0 is used; any further items, and any other groups, are
    // not shown on this screen.
    List<NavigationItem> navItems = detailHandler.getButtons(0);
    if (navItems != null && !navItems.isEmpty()) {
      navItem = navItems.get(0);
    }

    Button actionButton = (Button) this.findViewById(R.id.inbox_detail_button);

    // With no item, the button is set to GONE so it takes no space in the layout.
    if (navItem != null) {

      // The anonymous click listener needs a final reference to the item.
      final NavigationItem clicked = navItem;
      actionButton.setText(navItem.getName());
      actionButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          NavigationHandler.navigateOrShowError(clicked.getNavigationHandler(), InboxDetailFragment.this.getActivity());
        }
      });

    } else {
      // hide the button
      actionButton.setVisibility(View.GONE);
    }

  } // bindActionButton

  private void bindPosterImage() {
    if (detailHandler.images != null) {

      // calculate the poster size based on screen width
      Resources r = this.getResources();
      int horizontalMargin = (int) (r.getDimension(R.dimen.inbox_detail_poster_margin_horizontal) * 2.0f);
      int posterWidth = DeviceUtil.getDisplayMetrics().widthPixels - horizontalMargin;
      // The margin dimension is doubled for the left and right sides, and the height is 9/16 of
      // the width. For example, a 1080 px wide screen with a 48 px margin gives 1080 - 96 = 984 px
      // wide and (int)(984 * 0.5625) = 553 px high.
      int posterHeight = (int) (posterWidth * 0.5625f);

      // get the optimal image resource for this poster size
      ImageSet.ImageSpec imageSpec = detailHandler.images.getOptimalImageSpec(posterWidth, 0);

      // Without a spec for this width, the containers keep their layout sizes and no image is
      // loaded.
      if (imageSpec != null) {
        
        // set the container height to the poster height
        ViewGroup imageContainer = (ViewGroup) this.findViewById(R.id.inbox_detail_poster_container);
        ViewGroup.LayoutParams layoutParams = imageContainer.getLayoutParams();
        layoutParams.height = posterHeight;
        imageContainer.setLayoutParams(layoutParams);

        // set the image content width to the poster width
        ViewGroup imageContentContainer = (ViewGroup) this.findViewById(R.id.inbox_detail_poster_content);
        layoutParams = imageContentContainer.getLayoutParams();
        layoutParams.width = posterWidth;
        imageContentContainer.setLayoutParams(layoutParams);

        // ImageBinder gets the computed poster size before the url load starts.
        ImageBinder.bind(AppComponentFactory.create(this), contentRootView, posterWidth, posterHeight);

        // bind image source
        if (imageSpec.url != null) {
          // The url is loaded into poster_image with a center crop and a 400 ms cross-fade.
          AppComponentFactory.create(this).load(imageSpec.url.toString()).centerCrop().transition(DrawableTransitionOptions.withCrossFade(400)).into((ImageView) this.findViewById(R.id.poster_image));
        }
        
        // bind image background color
        if (imageSpec.color != null) {
          // The spec's color string is parsed and set as the background of the resized poster
          // container.
          imageContainer.setBackgroundColor(ColorUtils.parseColor(imageSpec.color));
        }
      }
    }

  } // bindPosterImage

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // create the root view
    View contentRootView = super.onCreateView(inflater, container, savedInstanceState);

    // set background color
    this.setBackgroundResource(this.getBackgroundResourceId());

    // The background is set after super creates the root view, using the white resource from
    // getBackgroundResourceId.
    return contentRootView;
  } // onCreateView

  private InboxDetailHandler detailHandler = null;

}
