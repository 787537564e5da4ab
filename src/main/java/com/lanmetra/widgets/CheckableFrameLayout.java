/*
 * Keeps a checked flag and adds state_checked to the drawable state while it is set, so state-list
 * drawables can show the selection. setChecked and toggle refresh the drawable state only when the
 * flag actually changes.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.widget.Checkable;
import android.widget.FrameLayout;

/**
 * FrameLayout with a checked state, which its drawables see as state_checked.
 */
public class CheckableFrameLayout extends FrameLayout implements Checkable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean checked = false;

    public CheckableFrameLayout(Context context) {
        super(context);
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so that mergeDrawableStates has room for the checked state.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
