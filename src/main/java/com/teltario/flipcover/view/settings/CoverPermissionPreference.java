/*
 * A Preference that relays calls to the SettingTurnOnPermissionLayout inside its bound row.
 * onBindView caches that layout, and setActivity and updateView then forward to it. Until a bind
 * has happened, or when the row has no such view, both calls do nothing, so callers such as the
 * permissions fragment see an effect only after the row is bound.
 */
package com.teltario.flipcover.view.settings;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.flipcover2.R;

public class CoverPermissionPreference extends Preference {

	public CoverPermissionPreference(Context context) {
		super(context);
	}

	public CoverPermissionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CoverPermissionPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CoverPermissionPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	

	private SettingTurnOnPermissionLayout permissionLayout = null;
	private Activity mActivity = null;
	@Override
	protected void onBindView(View view) {
		permissionLayout = view.findViewById(R.id.settings_turn_on_permission_root);

		super.onBindView(view);
	}
	public void setActivity(Activity oActivity){
		// A null activity is never forwarded.
		if((permissionLayout != null) && (oActivity != null)){
			permissionLayout.setActivity(oActivity);
			
		}
		
	}
	public void updateView(){
		if(permissionLayout != null){
			permissionLayout.updateView();
		}
		
	}
}
