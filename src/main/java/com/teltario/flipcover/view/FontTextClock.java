/*
 * TextClock that applies a typeface through TypefaceUtil from the XML attributes it is inflated
 * with; the context-only constructor has no attributes, so it keeps the default typeface.
 */
package com.teltario.flipcover.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextClock;

import com.teltario.flipcover.util.TypefaceUtil;

public final class FontTextClock extends TextClock {

	public FontTextClock(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		TypefaceUtil.setTypeface(context, attrs, this);
	}

	public FontTextClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypefaceUtil.setTypeface(context, attrs, this);
	}

	public FontTextClock(Context context) {
		super(context);
	}

}
