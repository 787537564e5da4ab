/*
 * Builds a one-field form entirely in code, with no layout resource. The key typed into the box
 * goes to MainActivity.launch when the button is pressed.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanmetra.util.StringUtils;

/**
 * Start screen of the app utility build: opens the app whose key is typed in.
 */
public class AppUtilityActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final EditText appKey = new EditText(this);
		appKey.setHint("App key");
		appKey.setSingleLine(true);

		Button open = new Button(this);
		open.setText("Open");
		open.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Surrounding spaces are trimmed, so a key of only spaces counts as empty and the
				// tap does nothing.
				String key = appKey.getText().toString().trim();
				if (StringUtils.isNotEmpty(key))
					MainActivity.launch(key, AppUtilityActivity.this, 0);
			}
		});

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(appKey);
		layout.addView(open);
		setContentView(layout);
	}
}
