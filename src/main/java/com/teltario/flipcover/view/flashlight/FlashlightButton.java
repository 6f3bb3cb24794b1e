/*
 * An ImageButton subclass that adds no behavior; both constructors pass the attribute set and
 * style straight to ImageButton for layout inflation.
 */
package com.teltario.flipcover.view.flashlight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FlashlightButton extends ImageButton {
	final static String TAG = FlashlightButton.class.getName();
	
	public FlashlightButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FlashlightButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
