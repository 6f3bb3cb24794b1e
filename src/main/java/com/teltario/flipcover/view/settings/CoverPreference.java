/*
 * A Preference whose row title wraps instead of staying on one line: onBindView runs the static
 * helper on the row, then the standard binding. CoverListPreference calls the same helper, and
 * CustomizedNotiPref extends this class.
 */
package com.teltario.flipcover.view.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class CoverPreference extends Preference {

	public CoverPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CoverPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CoverPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CoverPreference(Context context) {
		super(context);
	}

	@Override
	protected void onBindView(View view) {
        enableMultiLineTitle(view);
		
		super.onBindView(view);
	}
	
	public static final void enableMultiLineTitle(View view) {
		// If the title id belongs to a view that is not a TextView, the cast throws and the empty
		// catch leaves the row as it was.
		try {
			TextView title = view.findViewById(android.R.id.title);
			if (title == null) {
				title = view.findViewById(android.R.id.title);
			}

			if (title != null) {
				title.setSingleLine(false);
			}
		} catch (Exception e) {
			
		}
	}

}
