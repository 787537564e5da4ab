package com.lanmetra.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that fades a change of its text: the old text fades out, then the new one fades in.
 * While the view is not in a window, or the text stays the same, it is set at once.
 */
public class FadingTextView extends TextView {
    private static final long FADE_DURATION = 200;

    public FadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(final CharSequence text, final BufferType type) {
        // Out of a window no animation would run, so the text is set at once. The same text
        // mid-fade still goes through the fade, so the view returns to full alpha.
        if (getWindowToken() == null || (TextUtils.equals(getText(), text) && getAlpha() == 1f)) {
            super.setText(text, type);
            return;
        }

        // Cancelling drops the end action of a fade under way, so only the latest text is set.
        animate().cancel();
        animate().alpha(0f).setDuration(FADE_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                // The superclass setter is called because this class's own setText would start
                // another fade.
                FadingTextView.super.setText(text, type);
                animate().alpha(1f).setDuration(FADE_DURATION);
            }
        });
    }
}
