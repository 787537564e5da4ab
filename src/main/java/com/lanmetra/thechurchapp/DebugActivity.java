package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Hidden screen (a long press on the app menu's badge) that turns debug mode on or off.
 */
public class DebugActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		CheckBox debugMode = new CheckBox(this);
		debugMode.setText("Debug mode");
		// Starts from the stored setting. Each toggle writes it at once and also sets or clears
		// the start notice.
		debugMode.setChecked(TheChurchApp.isDebugMode());
		debugMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				TheChurchApp.setDebugMode(isChecked);
			}
		});

		setContentView(debugMode);
	}
}
