/*
 * ArrayAdapter over the handler's tableRows that builds a new view for each row on every getView
 * call. It picks a layout from the row style, dims or highlights rows by master status, then fills
 * text or text inputs, a thumbnail and a switch. Switch and text edits write straight into Setting
 * objects. Toggling the master switch updates the handler's itemsEnabled flag and redraws all
 * rows, so their dimming and clickability follow it.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.StringUtils;
import com.lanmetra.widgets.EditTextIme;

import java.util.List;

public class SettingsRowAdapter<T> extends ArrayAdapter<T>
{
	/**
	 * Used by bindRow to resolve the on and off strings.
	 */
	private Context context = null;
	private SettingsHandler settingsHandler = null;
	
	public SettingsRowAdapter(Context context, int resourceId, SettingsHandler settingsHandler)
	{
		super(context, resourceId, (List<T>)settingsHandler.tableRows);
		this.context = context;
		this.settingsHandler = settingsHandler;
	}
	
	/**
	 * A null row, or any style other than HEADER, SWITCH or TEXT_INPUT, falls back to the plain
	 * settings_row layout.
	 */
	private int getRowLayoutForRow(SettingsRow row)
	{
		// Get the row style
		SettingsRow.RowStyle rowStyle = SettingsRow.RowStyle.NONE;
		if(row != null)
			rowStyle = row.style;
		
		// Set the base row view resource based on row style
		int rowResourceId = R.layout.settings_row;
		switch(rowStyle)
		{
			case HEADER:
				rowResourceId = R.layout.settings_row_header;
				break;
			case SWITCH:
				rowResourceId = R.layout.settings_toggle_row;
				break;
            case TEXT_INPUT:
                rowResourceId = R.layout.settings_text_input;
                break;
			default:
				break;
		}
		
		return rowResourceId;
	}

	/**
	 * For a master row, the name is replaced on every bind by the localized on or off string that
	 * matches itemsEnabled.
	 */
	private void bindRow(final SettingsRow row, View view)
	{		
		// If this is a master settings row, change the name based on on/off status of items
		if(row.setting != null && row.setting.featureType == Setting.FeatureType.MASTER)
		{	
			Resources resources = this.context.getResources();
			String itemsEnabledString = resources.getString((this.settingsHandler.itemsEnabled ? R.string.on : R.string.off));
			row.setName(itemsEnabledString);
		}
		
		// Get the row style
		SettingsRow.RowStyle rowStyle = SettingsRow.RowStyle.NONE;
		if(row != null)
			rowStyle = row.style;
		
		// Update the row with row data
		switch(rowStyle)
		{
            case TEXT_INPUT:
                int[] viewIds = new int[] {R.id.row_name, R.id.row_alt};
                // Pairs up to two StringSettings with the row_name and row_alt fields. Three
                // settings fill both fields and the third is ignored; one setting fills only
                // row_name. Each setting is cast to StringSetting.
                int settingCount = row.settings != null ? row.settings.size() : 0;
                int count = Math.min(viewIds.length, settingCount);

                for (int i = 0; i < count; i++)
                {
                    final StringSetting setting = (StringSetting)row.settings.get(i);
                    ViewUtils.setText(view, viewIds[i], setting.getStringValue(), false);

                    final EditTextIme editText = (EditTextIme)view.findViewById(viewIds[i]);
                    editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
                        {
                            // On Done the keyboard is hidden and the field loses focus. Returning
                            // false lets the editor's default handling continue.
                            if (actionId == EditorInfo.IME_ACTION_DONE)
                            {
                                InputMethodManager imm = (InputMethodManager) TheChurchApp.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                                editText.clearFocus();
                            }
                            return false;
                        }
                    });
                    editText.setOnImeListener(new EditTextIme.OnImeListener()
                    {
                        public void onImeKey(int keyCode, KeyEvent event)
                        {
                            // Releasing Back or pressing Enter while the keyboard is open drops
                            // focus from the field.
                            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK ||
                                    event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
                            {
                                editText.clearFocus();
                            }
                        }
                    });
                    editText.addTextChangedListener(new TextWatcher()
                    {
                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
                        {
                        }

                        public void onTextChanged(CharSequence charSequence, int start, int before, int count)
                        {
                            // Every keystroke writes the full text into the setting; unlike the
                            // switch, no saveValue call is made here.
                            setting.setStringValue(charSequence.toString());
                        }

                        public void afterTextChanged(Editable editable)
                        {
                        }
                    });
                }
                break;
            default:
				ViewUtils.setText(view, R.id.row_name, row.getName(), true);
                // When the row has a sapPropertyKey, the secondary text is that key's constant
                // from the current app instance; otherwise it is the row's alternative text.
                ViewUtils.setText(view, R.id.row_alt, StringUtils.isNotEmpty(row.sapPropertyKey) ? AppInstance.getCurrent().getConstant(row.sapPropertyKey) : row.getAlternative(), true);
				break;
		}
	}

    /**
     * Called from the fragment's click handling; a view without a switch is left untouched.
     */
    public void setToggleChecked(View convertView, boolean checked)
    {
        SwitchCompat toggleSwitch = (SwitchCompat)convertView.findViewById(R.id.toggle_switch);
        if (toggleSwitch != null)
            toggleSwitch.setChecked(checked);

    }

	/**
	 * The thumbnail's layout width selects the source key and also sizes the cached bitmap. When
	 * no key matches, the disclosure indicator is hidden instead.
	 */
	private void bindThumbnail(SettingsRow row, View view)
	{
		ImageView thumbnailView = (ImageView)view.findViewById(R.id.row_thumbnail);
		if(thumbnailView != null)
		{
			// Check for optimal source key
			String optimalKey = row.getOptimalKey(thumbnailView.getLayoutParams().width, 0);
			if(optimalKey != null)
			{
				// Get bitmap matching optimal key and set to thumbnail
				thumbnailView.setImageBitmap(LocalCache.getCachedBitmap(optimalKey, thumbnailView.getLayoutParams().width));
			}
			else
			{
				// We don't have an optimal source, so remove disclosure indicator
				view.findViewById(R.id.row_indicator).setVisibility(View.GONE);
			}
		}
	}
	
	private void bindToggle(SettingsRow row, View view)
	{
		if(row != null && row.setting instanceof BooleanSetting)
		{
			ViewGroup container = (ViewGroup)view.findViewById(R.id.setting_control_container);
			// The switch is built in code under an AppCompat light theme and given the
			// toggle_switch id, so setToggleChecked can find it later.
			ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this.getContext(), android.support.v7.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
			final SwitchCompat toggleSwitch = new SwitchCompat(contextThemeWrapper);

			if (container != null && toggleSwitch != null)
				container.addView(toggleSwitch);

			// A focusable child would take row clicks away from the list, so the switch is made
			// non-focusable.
			toggleSwitch.setFocusable(false);
			toggleSwitch.setId(R.id.toggle_switch);
			final BooleanSetting boolSetting = (BooleanSetting)row.setting;

			// Non-master switches can be clicked only while items are enabled, so turning the
			// master off stops them being flipped by touch.
			if (boolSetting.featureType != Setting.FeatureType.MASTER)
			{
				toggleSwitch.setClickable(this.settingsHandler.itemsEnabled);
				toggleSwitch.setFocusable(!this.settingsHandler.itemsEnabled);
			}
			
			// The checked state is set before the listener is attached, so the initial value does
			// not trigger a save.
			toggleSwitch.setChecked(boolSetting.getBooleanValue());
			toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
				{
					// Only save when the setting allows it
					if(boolSetting.canSaveValue())
					{
						boolSetting.setBooleanValue(isChecked);
						boolSetting.saveValue();
						// Flipping the master updates the shared flag, and notifyDataSetChanged
						// rebinds every row so alpha, names and clickability are reapplied.
						if(boolSetting.featureType == Setting.FeatureType.MASTER)
						{	
							settingsHandler.itemsEnabled = isChecked;
							notifyDataSetChanged();
						}
					}
				}
			});
		}
	}

	/**
	 * convertView is never reused. Each call inflates a new layout, so the switch that bindToggle
	 * adds is never stacked on a previous one.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Make sure we have some kind of settings row
		SettingsRow row = settingsHandler.tableRows.get(position);
		// A null entry is replaced by a blank SettingsRow, so the binders below get a non-null
		// row.
		if(row == null)
			row = new SettingsRow();
		
		// Make sure we have a view of the appropriate type to display the row
		View view = ViewUtils.inflate(getRowLayoutForRow(row), null, getContext());

        if (row.setting != null)
        {
            // Rows with a non-master setting fade to 25% opacity while items are disabled; the
            // master row gets its own background color instead.
            if (row.setting.featureType != Setting.FeatureType.MASTER)
                view.setAlpha(settingsHandler.itemsEnabled ? 1.0f : 0.25f);
            else
                view.setBackgroundColor(ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.settings_row_master_background));
        }

		// Text is bound first, then the thumbnail, then the switch.
		bindRow(row, view);
		bindThumbnail(row, view);
		bindToggle(row, view);

		return view;
	}

}
