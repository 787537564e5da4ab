/*
 * Row of share buttons for Twitter, email and a buy link, built from a `Sharing` object.
 * `setSharing` stores that object and hides each button whose target value is null or empty. The
 * click handlers read the same stored object, so they depend on `setSharing` having run first.
 * `setStyle` swaps the button artwork and background between an events look and the theme palette
 * look.
 */
package com.lanmetra.thechurchapp.handlers.sharing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewUtils;

public class SharingView extends LinearLayout {

	private Sharing sharing;
	private Activity activity;
	private View view;
	private int style;
	
	public SharingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The cast requires this view to be created with an `Activity` context; any other context
		// throws `ClassCastException`. The activity is kept for launching handlers and email.
		activity = (Activity)context;
		
		view = ViewUtils.inflate(R.layout.sharing, this, activity);
		
		ImageButton twitterButton = (ImageButton)view.findViewById(R.id.twitter);
		ImageButton emailButton = (ImageButton)view.findViewById(R.id.email);
		ImageButton buyButton = (ImageButton)view.findViewById(R.id.buy);
		
		twitterButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareToTwitter();
			}
			
		});
		
		emailButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareByEmail();
			}
			
		});
		
		buyButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openBuyPage();
			}
			
		});
	}
	
	private void setButtonVisibility(int buttonId, Object url) {
		// A button is shown only when a `Sharing` is set and its value is non-null with a
		// non-empty string form. For example, a `tweetText` of "" hides the Twitter button.
		// `toString` lets both String and Uri values be checked the same way.
		int visibility = (sharing==null || url==null || url.toString().equals("")) ? GONE : VISIBLE;
		ImageButton button = (ImageButton)view.findViewById(buttonId);
		button.setVisibility(visibility);
	}
	
	private void updateBuyButton() {
		// Reached only from `setSharing` after its null check, so `sharing` is non-null here.
		setButtonVisibility(R.id.buy, sharing.buyUrl);
	}
	
	private void updateEmailButton() {
		setButtonVisibility(R.id.email, sharing.emailAddress);
	}
	
	private void updateTwitterButton() {
		setButtonVisibility(R.id.twitter, sharing.tweetText);
	}
	
	protected void shareToTwitter() {
		// Needs a non-null `sharing` and `tweetText`; `setSharing` hides this button when
		// `tweetText` is null or empty.
		String status = sharing.tweetText;
		String url = null;
		if (sharing.tweetUrl != null) url = sharing.tweetUrl.toString();
		
		// The "twitter" handler name is cast to `TwitterHandler`, so that name must map to this
		// class. `status` and `url` are filled in before `navigate` so the handler carries them to
		// the tweet screen.
		TwitterHandler handler = (TwitterHandler)NavigationHandler.CreateHandler("twitter", Uri.EMPTY);
		handler.status = status.trim();
		handler.url = url;
		handler.navigate(activity);
	}
	
	protected void shareByEmail() {
		AppUtil.sendEmail(activity, sharing.emailAddress, sharing.emailSubject);
	}
	
	protected void openBuyPage() {
		NavigationHandler.navigate("internalBrowser", sharing.buyUrl, activity);
	}
	
	public Sharing getSharing() {
		return sharing;
	}
	
	/**
	 * Stays 0 until `setStyle` is called.
	 */
	public int getStyle() {
		return style;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * A disabled `LinearLayout` does not disable its children, so each button is disabled
	 * explicitly.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		ImageButton twitterButton = (ImageButton)view.findViewById(R.id.twitter);
		ImageButton emailButton = (ImageButton)view.findViewById(R.id.email);
		ImageButton buyButton = (ImageButton)view.findViewById(R.id.buy);
		
		twitterButton.setEnabled(enabled);
		emailButton.setEnabled(enabled);
		buyButton.setEnabled(enabled);
	}
	
	/**
	 * A null value clears the field but leaves the buttons' visibility as it was.
	 */
	public void setSharing(Sharing sharing) {
		this.sharing = sharing;
		
		if (sharing != null) {
			updateBuyButton();
			updateEmailButton();
			updateTwitterButton();
		}
	}
	
	/**
	 * Style 1 uses event artwork on a transparent background; every other value uses the theme
	 * palette tint and block color. The twitter and email buttons are the ones restyled.
	 */
	public void setStyle(int style) {
		this.style = style;
		
		if (view != null) {
			ImageView twitterView = (ImageView)view.findViewById(R.id.twitter);
			ImageView emailView = (ImageView)view.findViewById(R.id.email);
			
			switch (this.style) {
			case 1:
				twitterView.setImageResource(R.drawable.button_twitter_events);
				emailView.setImageResource(R.drawable.button_email_events);
				// The transparent background lets the event artwork show what lies behind this
				// view.
				setBackgroundColor(Color.TRANSPARENT);
				break;
			default:
				twitterView.setImageResource(R.drawable.button_twitter);
				emailView.setImageResource(R.drawable.button_email);

				// The button icons are tinted with the palette's secondary accent, and the block
				// colour string is parsed into the background colour int.
				ColorPalette palette = AppInstance.getThemePalette();
				ViewUtils.applyColor(twitterView, palette.secondaryAccent);
				ViewUtils.applyColor(emailView, palette.secondaryAccent);

				int backColor = ColorUtils.parseColor(palette.block);
				setBackgroundColor(backColor);
				
				break;
			}
			
			// Redraws the view with the new images and background.
			invalidate();
		}
	}
	
}
