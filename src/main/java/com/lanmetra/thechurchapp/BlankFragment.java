package com.lanmetra.thechurchapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.creekroad.R;

/**
 * An empty page, shown where a tab has no handler; also fills the error layout of the handler
 * fragments.
 */
public class BlankFragment extends Fragment
{
	/**
	 * Fills an inflated error layout: the image (none for 0), the title and text, and the retry
	 * button, which is hidden when there is no listener.
	 */
	public static void populateError(ViewGroup errorView, int imageResId, int titleResId, int textResId, View.OnClickListener retryListener)
	{
		ImageView imageView = (ImageView)errorView.findViewById(R.id.imageView);
		if (imageView != null)
		{
			if (imageResId != 0)
				imageView.setImageResource(imageResId);
			imageView.setVisibility(imageResId != 0 ? View.VISIBLE : View.GONE);
		}

		TextView titleView = (TextView)errorView.findViewById(R.id.title);
		if (titleView != null)
			titleView.setText(titleResId);

		TextView textView = (TextView)errorView.findViewById(R.id.text);
		if (textView != null)
			textView.setText(textResId);

		Button button = (Button)errorView.findViewById(R.id.button);
		if (button != null)
		{
			button.setOnClickListener(retryListener);
			button.setVisibility(retryListener != null ? View.VISIBLE : View.GONE);
		}
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return new FrameLayout(getActivity());
	}
}
