package com.lanmetra.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that reports the keys it gets while the soft keyboard is up (such as the back key that
 * closes the keyboard) to a listener.
 */
public class EditTextIme extends EditText {

    public interface OnImeListener {
        void onImeKey(int keyCode, KeyEvent event);
    }

    private OnImeListener onImeListener = null;

    public EditTextIme(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnImeListener(OnImeListener listener) {
        onImeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (onImeListener != null) {
            onImeListener.onImeKey(keyCode, event);
        }
        // The listener only observes the key; it still goes on to the default handling.
        return super.onKeyPreIme(keyCode, event);
    }
}
