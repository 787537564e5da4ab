/*
 * Works as a one-shot action whose only input is the intent it was started with.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;

/**
 * Copies the "textToCopy" extra to the clipboard and finishes without showing anything.
 */
public class ClipboardActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String text = getIntent().getStringExtra("textToCopy");
		// Without the extra, nothing is copied, but the activity still finishes.
		if (text != null)
		{
			ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText("Link", text));
		}

		// Finishing inside onCreate ends the activity before it shows anything.
		finish();
	}
}
