/*
 * A cover preference that shows a badge drawable after its title until it is first clicked. The
 * shown state lives in Preferences under a fixed key and defaults to shown. onResume reads that
 * state and sets or clears the drawable; it runs at bind and when the settings fragment refreshes.
 * The first click while the badge is visible stores false and hides it.
 */
package com.teltario.flipcover.view.settings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.teltario.flipcover.mediator.Preferences;
import com.teltario.flipcover.util.Log;
import com.teltario.flipcover2.R;

public class CustomizedNotiPref extends CoverPreference{

	private static final String TAG = CustomizedNotiPref.class.getSimpleName();
	private TextView titleView = null;
	private Context mContext = null;
	private Resources mResources = null;
	private boolean badgeDismissed = false;

	public CustomizedNotiPref(Context context) {
		super(context);
		initResources(context);
	}

	public CustomizedNotiPref(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initResources(context);
	}

	public CustomizedNotiPref(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initResources(context);
	}

	public CustomizedNotiPref(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResources(context);
	}
	private void initResources(Context context) {
		// Preferences get the application context, which outlives the activity; resources come
		// from the preference's own context.
		mContext = context.getApplicationContext();
		mResources = getContext().getResources();
	}

	@Override
	protected void onBindView(View view) {
		Log.d(TAG, "onBindView");
		super.onBindView(view);
		// Cached after the standard bind; until a bind happens, onResume and onClick leave the
		// badge alone.
		titleView = view.findViewById(android.R.id.title);
		onResume();
	}

	public void onResume() {
		
		Log.d(TAG, "onResume");
		if (null != titleView) {
			// get the badge dismissal status from storage
			badgeDismissed = !Preferences.getBoolean(mContext, "KEY_SHOW_CUSTOMIZED_NOTIFICATION_NEW_BAGE", true);
			
			if (!badgeDismissed) {
				Log.d(TAG, "show badge icon");
				Drawable badge = mResources.getDrawable(R.drawable.asus_new_feature_icon);
				// The dimension is truncated to whole pixels for the drawable padding.
				int padding = (int) mResources.getDimension(R.dimen.setting_customized_notification_badge_padding_left);
				setTitleDrawable(badge, padding);
			}else{
				hideBadge();
			}
		}
	}

	private void setTitleDrawable(Drawable drawable, int padding) {
		// The badge goes to the right of the title text; passing null with padding 0 removes it.
		titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
		titleView.setCompoundDrawablePadding(padding);
	}

	private void hideBadge() {
		Log.d(TAG, "hide badge icon");
		setTitleDrawable(null, 0);
	}

	@Override
	protected void onClick() {	
		Log.d(TAG, "onClick");
		if (null != titleView && !badgeDismissed) {
			badgeDismissed = true;
			// every time when user click CustomizedNotiPref, hide the needed icon
			Preferences.putBoolean(mContext, "KEY_SHOW_CUSTOMIZED_NOTIFICATION_NEW_BAGE", false);
			hideBadge();
		}
		// The normal click handling runs whether or not the badge was dismissed.
		super.onClick();
	}
}
