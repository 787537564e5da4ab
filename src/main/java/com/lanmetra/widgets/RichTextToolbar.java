/*
 * Lays out a horizontal row of four checkable formatting buttons (bold, italic, numbered list and
 * bulleted list), built in code when the view is constructed. A click forwards the button's view
 * id to the delegate. setButtonChecked switches a button's checked state, which changes its tint
 * between the accent color and black.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.ColorUtils;

public class RichTextToolbar extends LinearLayout implements View.OnClickListener {
    /**
     * Receives the clicked button's id, one of R.id.button_bold, button_italic,
     * button_numberedlist or button_bulletedlist.
     */
    public interface ToolbarDelegate {
        void onButtonClick(int id);
    }

    /**
     * WHITE serves as the "not yet resolved" value. The first styleButton call replaces it, so the
     * brand color is looked up once and shared by all four buttons.
     */
    private int tintColor = Color.WHITE;
    private ToolbarDelegate delegate = null;

    public RichTextToolbar(Context context) {
        super(context);
        initButtons();
    }

    public RichTextToolbar(Context context, AttributeSet attrs){
        super(context,attrs);
        initButtons();
    }

    private void initButtons() {
        int toolbarButtonSize = (int) getResources().getDimension(R.dimen.toolbar_item_size );
        int toolbarButtonMargin = (int) getResources().getDimension(R.dimen.toolbar_item_margin);
        // One params object is shared by all buttons, giving each the same square size and equal
        // left and right margins.
        LinearLayout.LayoutParams params = new LayoutParams(toolbarButtonSize, toolbarButtonSize);
        params.gravity = Gravity.CENTER;
        params.rightMargin = toolbarButtonMargin;
        params.leftMargin = toolbarButtonMargin;

        CheckableFrameLayout buttonBold = new CheckableFrameLayout(getContext());
        // The background is cleared here and then replaced by the selector drawable in
        // styleButton.
        buttonBold.setBackgroundResource(0);
        buttonBold.setId(R.id.button_bold);
        buttonBold.setOnClickListener(this);
        styleButton(buttonBold, R.drawable.button_bold_selector);
        addView(buttonBold, params);

        CheckableFrameLayout buttonItalic = new CheckableFrameLayout(getContext());
        buttonItalic.setLayoutParams(params);
        buttonItalic.setBackgroundResource(0);
        buttonItalic.setId(R.id.button_italic);
        buttonItalic.setOnClickListener(this);
        styleButton(buttonItalic, R.drawable.button_italic_selector);
        addView(buttonItalic, params);

        CheckableFrameLayout buttonNumberedList = new CheckableFrameLayout(getContext());
        buttonNumberedList.setLayoutParams(params);
        buttonNumberedList.setBackgroundResource(0);
        buttonNumberedList.setId(R.id.button_numberedlist);
        buttonNumberedList.setOnClickListener(this);
        styleButton(buttonNumberedList, R.drawable.button_numberedlist_selector);
        addView(buttonNumberedList, params);

        CheckableFrameLayout buttonBulletedList = new CheckableFrameLayout(getContext());
        buttonBulletedList.setLayoutParams(params);
        buttonBulletedList.setBackgroundResource(0);
        buttonBulletedList.setId(R.id.button_bulletedlist);
        buttonBulletedList.setOnClickListener(this);
        styleButton(buttonBulletedList, R.drawable.button_bulletedlist_selector);
        addView(buttonBulletedList, params);
    }

    private void setViewChecked(View view, boolean on){
        // A missing id (null view) or a view of another type is ignored, since instanceof is false
        // for both.
        if (view instanceof CheckableFrameLayout){
            ((CheckableFrameLayout)view).setChecked(on);
        }
    }

    private void styleButton(CheckableFrameLayout button, int resource) {
        button.setBackgroundResource(resource);

        if (tintColor == Color.WHITE) {
            tintColor = AppInstance.getCurrent().getBrandColor();
            // Black replaces a brand color that is transparent or lacks contrast with white, so a
            // checked button stays visible.
            if (tintColor == Color.TRANSPARENT || !ColorUtils.hasContrast(tintColor, Color.WHITE)) {
                tintColor = Color.BLACK;
            }
        }

        // A checked button is tinted with the accent color; an unchecked one is black.
        ColorStateList tintList = new ColorStateList(new int[][]{
                new int[] {android.R.attr.state_checked},
                new int[] {-android.R.attr.state_checked}
        }, new int[] {tintColor, Color.BLACK});

        // The drawable is wrapped so the tint list also applies before API 21.
        Drawable newDrawable = DrawableCompat.wrap(button.getBackground());
        DrawableCompat.setTintList(newDrawable, tintList);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(newDrawable);
        } else {
            button.setBackgroundDrawable(newDrawable);
        }
    }

    public void setButtonChecked(int buttonId, boolean isChecked) {
        View button = findViewById(buttonId);
        setViewChecked(button, isChecked);
    }

    @Override
    public void onClick(View view) {
        if (delegate != null){
            // The delegate gets the id assigned in initButtons; clicks are dropped while no
            // delegate is set.
            delegate.onButtonClick(view.getId());
        }
    }

    public void setDelegate(ToolbarDelegate delegate) {
        this.delegate = delegate;
    }
}
