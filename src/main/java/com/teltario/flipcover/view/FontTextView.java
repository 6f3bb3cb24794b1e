package com.teltario.flipcover.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.teltario.flipcover.util.TypefaceUtil;

/**
 * A TextView with the app font, applied from its attributes as FontTextClock does.
 */
public class FontTextView extends TextView {

	public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		TypefaceUtil.setTypeface(context, attrs, this);
	}

}
