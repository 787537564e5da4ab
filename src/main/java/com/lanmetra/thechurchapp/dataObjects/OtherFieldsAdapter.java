package com.lanmetra.thechurchapp.dataObjects;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewUtils;

import java.util.List;

/**
 * Renders a list of Field rows, choosing layout and tap action by the field's concrete type.
 */
public class OtherFieldsAdapter extends ArrayAdapter<Field> {
	
	private static final String TAG = "OtherFieldsAdapter";
	private static final int LAYOUT = R.layout.otherfields_row;
	private static final int ROW_SEPARATOR = R.id.row_separator;
	
	//for directions field
	private static final int DIRECTIONS_FIELD_TEXT = R.string.directions_field_text;
	
	/**
	 * Read to tell whether a row is the last one; set once from the list passed to the
	 * constructor, so later adds or removes on the adapter are not reflected.
	 */
	private int numberOfItems;
	
	public OtherFieldsAdapter(Context context, List<Field> items) {
		super(context, LAYOUT, items);
		numberOfItems = 0; //initialize
		numberOfItems = items.size();
	}
	
	
	//utility methods for view setup
	
	private View.OnClickListener getDirectionsClickListener(final DirectionsField field) {
		
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, field.getUri());
				getContext().startActivity(intent);
			}
		};
		
	}
	
	private View.OnClickListener getEmailClickListener(final EmailField field) {
		
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//create email intent w/ fields
				Intent intent = new Intent(Intent.ACTION_SEND);
				//TO
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] {field.address});
				//SUBJECT
				intent.putExtra(Intent.EXTRA_SUBJECT, field.subject);
				//BODY
				intent.putExtra(Intent.EXTRA_TEXT, field.body);
				//TYPE
				intent.setType("text/plain");
				
				String chooserString = getContext().getString(R.string.email_chooser);
				getContext().startActivity(Intent.createChooser(intent, chooserString));
			}
		};
		
	}
	
	private View.OnClickListener getHandlerClickListener(final HandlerField field) {
		
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//obtain associated handler
				NavigationItem item = field.getNavigationItem();
				if (item != null) {
					NavigationHandler.loadHandler(TAG, item.getNavigationHandler(), getContext());
				}
			}
		};
		
	}
	
	private View.OnClickListener getTelephoneClickListener(final TelephoneField field) {
		
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//create dialer and place call
				AppUtil.dialNumber(getContext(), field.number);
			}
		};
		
	}
	
	private void hideDisclosureIndicator(View convertView) {
		ImageView disclosureIndicator = (ImageView) convertView.findViewById(R.id.row_indicator);
		disclosureIndicator.setVisibility(View.GONE);
	}
	
	/**
	 * Recycled rows keep the gravity and colors from their last field, since setup only sets what
	 * each field type needs; the key, indicator and separator visibility and the click listener are
	 * set for every field.
	 */
	private View inflateViewIfViewIsNull(View convertView) {
		if (convertView == null) {
			convertView = ViewUtils.inflate(LAYOUT, null, getContext());
		}
		return convertView;
	}
	
	private void setKeyValue(View convertView, String key, String value) {
		TextView keyView = (TextView) convertView.findViewById(R.id.row_key);
		TextView valueView = (TextView) convertView.findViewById(R.id.row_value);
		
		//show the key in lower case
		if (key != null)
			key = key.toLowerCase();
		
		keyView.setText(key);
		keyView.setVisibility(View.VISIBLE);
		convertView.findViewById(R.id.row_indicator).setVisibility(View.VISIBLE);
		valueView.setText(value);
		
		//set alternate colors
		final ColorPalette palette = AppInstance.getThemePalette();
		ViewUtils.applyColor(keyView, palette.secondaryAccent);
		ViewUtils.applyColor(valueView, palette.primaryAccent);
	}
	
	private void setValueOnly(View convertView, String value) {
		TextView keyView = (TextView) convertView.findViewById(R.id.row_key);
		TextView valueView = (TextView) convertView.findViewById(R.id.row_value);
		
		//set the value, ignoring the key, and set value to alternate color
		keyView.setVisibility(View.GONE);
		valueView.setText(value);
		
		//hide the disclosure indicator
		hideDisclosureIndicator(convertView);
		
		
		ViewUtils.applyColor(valueView, AppInstance.getThemePalette().primaryAccent);
	}
	
	/**
	 * Subclasses must be tested before the plain Field fallback; a type not listed here gets the
	 * default render with no click listener set by this adapter.
	 */
	private void setupFieldRow(View convertView, final Field field) {
		
		//fine-tune row setup based on the type of field passed in
		if (field instanceof TelephoneField) {
			setupRow(convertView, (TelephoneField) field);
		} else if (field instanceof EmailField) {
			setupRow(convertView, (EmailField) field);
		} else if (field instanceof DirectionsField) {
			setupRow(convertView, (DirectionsField) field);
		} else if (field instanceof HandlerField) {
			setupRow(convertView, (HandlerField) field);
		} else {
			//default field render
			setupRow(convertView, field);
		}
		
	}
	
	/**
	 * Shows a fixed localized label, not the field value, and centers it in the secondary accent
	 * base color instead of the primary accent set by setValueOnly.
	 */
	private void setupRow(View convertView, final DirectionsField field) {

		Log.d(TAG, "Directions Field: " + field.toString());
		
		setValueOnly(convertView, this.getContext().getString(DIRECTIONS_FIELD_TEXT));
		
		//set text color
		final int accentColorBase = ColorUtils.parseColor(AppInstance.getThemePalette().secondaryAccent);
		TextView directionsTextView = (TextView) convertView.findViewById(R.id.row_value);
		directionsTextView.setGravity(Gravity.CENTER);
		directionsTextView.setTextColor(accentColorBase);
		
		//overide click handler
		convertView.setOnClickListener(getDirectionsClickListener(field));
	}
		
	private void setupRow(View convertView, final EmailField field) {
		
		Log.d(TAG, "Email Field: " + field.toString());
		
		//key-value
		setKeyValue(convertView, field.name, field.address);
		
		//overide click handler
		convertView.setOnClickListener(getEmailClickListener(field));
	}
	
	/**
	 * A missing or empty name gives a value-only row; the disclosure indicator is hidden in both
	 * branches.
	 */
	private void setupRow(View convertView, Field field) {
		
		Log.d(TAG, "Field: " + field.toString());
		
		//extract field data and map to view
		if (field.name == null || field.name.equals("")) {
			setValueOnly(convertView, field.value);
		} else {
			setKeyValue(convertView, field.name, field.value);
			
			//hide the disclosure indicator
			hideDisclosureIndicator(convertView);
		}
		
		//a recycled row drops the tap action of the field it showed before
		convertView.setOnClickListener(null);
	}
	
	/**
	 * Unlike the default row, a named handler row keeps the disclosure indicator visible, since
	 * tapping it opens a handler.
	 */
	private void setupRow(View convertView, final HandlerField field) {
		
		//key-value or value-only based on name/value status
		if (field.name == null || field.name.equals("")) {
			setValueOnly(convertView, field.value);
		} else {
			setKeyValue(convertView, field.name, field.value);
		}
		
		//handler click listener override
		convertView.setOnClickListener(getHandlerClickListener(field));
	}
	
	private void setupRow(View convertView, final TelephoneField field) {
		
		Log.d(TAG, "Telephone Field: " + field.toString());
		
		//key-value
		setKeyValue(convertView, field.name, field.number);
		
		//overide click handler
		convertView.setOnClickListener(getTelephoneClickListener(field));
	}
	
	/**
	 * With 3 items the separator is shown for positions 0 and 1 only.
	 */
	private void showSeparatorIfNotLastRow(View convertView, int position) {
		
		//show separator unless this is the last row
		if (position < numberOfItems - 1) {
		
			View rowSeperator = convertView.findViewById(ROW_SEPARATOR);
			rowSeperator.setVisibility(View.VISIBLE);
			
			// The block accent is drawn at 80% alpha.
			final int separatorColor = ColorUtils.withAlpha(ColorUtils.parseColor(AppInstance.getThemePalette().blockAccent), 0.8f);
			rowSeperator.setBackgroundColor(separatorColor);
		} else {
			convertView.findViewById(ROW_SEPARATOR).setVisibility(View.INVISIBLE);
		}
	}
	
	
	//method overrides
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call redoes the full setup, so the row reflects only the field at this position.
		final Field field = getItem(position);
		
		//inflate view if no convertView has been passed
		convertView = inflateViewIfViewIsNull(convertView);
		
		//setup row using the inflated view and field
		setupFieldRow(convertView, field);
		
		//show separator if not last row
		showSeparatorIfNotLastRow(convertView, position);
		
		return convertView;
	}

}
