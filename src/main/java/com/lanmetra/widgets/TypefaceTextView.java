/*
 * Extends TextView to load a font file from assets named by an XML attribute and to draw an
 * optional fading edge when the text overflows. Typefaces are cached by asset path in a static
 * table shared by every instance, and each view applies its font once: right after reading
 * attributes, or on the first text change that leaves text. The fading edge is a gradient shader
 * on the text paint, recomputed during layout whenever the bounds change.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.util.ColorUtils;

import java.util.Hashtable;

public class TypefaceTextView extends TextView {
	/**
	 * Static, so one Typeface per path serves all instances for the life of the process; Hashtable
	 * access is synchronized.
	 */
	private static Hashtable<String, Typeface> typefaceCache = new Hashtable<>(3);

	public enum FadingEdge {
		NONE, HORIZONTAL, VERTICAL
	}

	/**
	 * Holds the asset path until the font is applied, then returns to null so the font is set only
	 * once.
	 */
	private String pendingFontPath = null;
	private FadingEdge fadingEdge = FadingEdge.NONE;

	public TypefaceTextView(Context context) {
		super(context);
		readAttributes(context, null, 0);
	}

	public TypefaceTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	/**
	 * Get a Typeface from a custom font file under assets and load it into
	 * this font.  Support font caching.
	 */
	private void applyPendingFont() {
		if (pendingFontPath != null) {
			Typeface tf = typefaceCache.get(pendingFontPath);
			if (tf == null) {
				tf = Typeface.createFromAsset(getContext().getAssets(), pendingFontPath);
				TypefaceTextView.typefaceCache.put(pendingFontPath, tf);
			}

			setTypeface(tf);

			// don't keep a reference to the string...
			pendingFontPath = null;
		}
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		// Skipped in edit mode so the layout preview does not load assets; with no attributes
		// there is no font and no fading edge.
		if (!this.isInEditMode() && attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView, defStyle, 0);
			pendingFontPath = a.getString(R.styleable.TypefaceTextView_typeface);

			// if the text is already set, apply the font immediately
			if (getText() != null) {
				applyPendingFont();
			}

			String fadingEdgeName = a.getString(R.styleable.TypefaceTextView_fadingEdgeStyle);
			if (fadingEdgeName != null) {
				try {
					// The value is trimmed and upper-cased before lookup; an unknown name throws
					// and leaves fadingEdge unchanged.
					fadingEdge = FadingEdge.valueOf(fadingEdgeName.trim().toUpperCase());
				} catch (Exception e) {

				}
			}

			a.recycle();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Recomputed only when the bounds changed.
		if (fadingEdge != FadingEdge.NONE && changed) {
			LinearGradient fadeBg = null;
			int color = getCurrentTextColor();
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();
			if (fadingEdge == FadingEdge.HORIZONTAL && getLayout().getLineWidth(0) > width) {
				int[] colors;
				float[] stops;

				colors = new int[]{color, color, ColorUtils.withAlpha(color, 0f)};
				// The fade begins one view-height before the right edge. For example, width 300
				// and height 30 give (300 - 30) / 300 = 0.9.
				final float fadePoint = (float) (width - height) / (float) width;
				stops = new float[]{0f, fadePoint, 1f};
				fadeBg = new android.graphics.LinearGradient(0f, 0f, width, 0f, colors, stops, Shader.TileMode.CLAMP);
			} else if (fadingEdge == FadingEdge.VERTICAL) {
				int lineHeight = getLineHeight();
				// Counts the whole lines that fit. For example, 100 px of content height at a 20
				// px line height fits 5 lines, so a sixth line turns on the fade over the last
				// 12%.
				int numLines = (height - getPaddingTop() - getPaddingBottom()) / lineHeight;
				if (getLineCount() > numLines) {
					int[] colors;
					float[] stops;

					colors = new int[]{color, color, ColorUtils.withAlpha(color, 0f)};
					final float fadePoint = 0.88f;
					stops = new float[]{0f, fadePoint, 1f};
					fadeBg = new android.graphics.LinearGradient(0f, 0f, 0f, height, colors, stops, Shader.TileMode.CLAMP);
				}
			}

			// A null shader removes an earlier fade once the text no longer overflows.
			getPaint().setShader(fadeBg);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		// since the text has been loaded, apply the font now.
		if (lengthAfter > 0) {
			// Only a change that leaves text (lengthAfter > 0) applies the font.
			applyPendingFont();
		}
	}

	/**
	 * Takes effect at the next layout pass whose bounds change; this setter does not request a
	 * layout.
	 */
	public void setFadingEdge(FadingEdge fadingEdge) {
		this.fadingEdge = fadingEdge;
	}
}
