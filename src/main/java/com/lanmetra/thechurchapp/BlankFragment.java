package com.lanmetra.thechurchapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
	 * button.
	 */
	public static void populateError(ViewGroup errorView, int imageResId, int titleResId, int textResId, View.OnClickListener retryListener)
	{
		// With 0 the image view is not touched, so it stays as inflated.
		if (imageResId != 0)
		{
			ImageView imageView = (ImageView)errorView.findViewById(R.id.imageView);
			imageView.setImageResource(imageResId);
			imageView.setVisibility(View.VISIBLE);
		}

		((TextView)errorView.findViewById(R.id.title)).setText(titleResId);
		((TextView)errorView.findViewById(R.id.text)).setText(textResId);
		// The view must hold the ids imageView, title, text and button, or findViewById returns
		// null here.
		errorView.findViewById(R.id.button).setOnClickListener(retryListener);
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A bare frame with no children, so the page stays empty.
		return new FrameLayout(getActivity());
	}
}
