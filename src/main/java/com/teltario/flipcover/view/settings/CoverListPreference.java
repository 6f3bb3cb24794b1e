/*
 * A ListPreference whose row title may wrap onto several lines; onBindView applies
 * CoverPreference's shared helper to the row before the standard binding fills in its text.
 */
package com.teltario.flipcover.view.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

public class CoverListPreference extends ListPreference {

	public CoverListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CoverListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CoverListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CoverListPreference(Context context) {
		super(context);
	}
	
	@Override
	protected void onBindView(View view) {
        // The helper swallows its own failures, so a row layout without a title view still binds
        // normally.
        CoverPreference.enableMultiLineTitle(view);

		super.onBindView(view);
	}
}
