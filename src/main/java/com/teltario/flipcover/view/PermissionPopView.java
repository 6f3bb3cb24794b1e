/*
 * A popup layout showing an icon and a message, which callers change with update or setIconAndText
 * once inflation has found the child views. Tapping the imageBack child adds a second msg_pop
 * layout over the whole view with the permission tips text and hides the original message
 * container. It then checks the basic or extended permission set, depending on the SettingsStore
 * setting. If any permission is missing it opens CoverSettingsActivity; otherwise it calls
 * PermissionHelper.onGranted.
 */
package com.teltario.flipcover.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.flipcover.view.settings.CoverSettingsActivity;
import com.teltario.flipcover.view.settings.SettingsStore;
import com.teltario.flipcover2.R;
import com.teltario.flipcover2.permission.PermissionHelper;

public class PermissionPopView extends RelativeLayout implements View.OnClickListener{

	private ImageView popImage;
    private TextView text;
    ViewGroup msgParent;
    public static final String TAG=PermissionPopView.class.getName();
	public PermissionPopView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		
	}

	public PermissionPopView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
	}

	public PermissionPopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public PermissionPopView(Context context) {
		super(context);
		
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The children are looked up here, after inflation. Until this runs, popImage and text are
		// null, and the null checks in update and setIconAndText skip them.
		msgParent=findViewById(R.id.msg_parent);
		popImage= findViewById(R.id.img_pop);
        text = findViewById(R.id.msg_pop);
		findViewById(R.id.imageBack).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The overlay is inflated with no parent, so the layout params it gets come from the
		// MATCH_PARENT params given to addView below.
		final View closeView = LayoutInflater.from(getContext()).inflate
                (R.layout.msg_pop, null);
        closeView.setTag(TAG);
        // The overlay's own back button gets a PopCloseListener that holds both this view and the
        // overlay. The overlay carries the class name as its tag.
        closeView.findViewById(R.id.imageBack).setOnClickListener(new PopCloseListener
                (this, closeView));
        TextView txtView=closeView.findViewById(R.id.msg_pop);
        txtView.setText(R.string.permission_tips);
        // INVISIBLE rather than GONE keeps the original message's space in the layout while the
        // overlay covers it.
        msgParent.setVisibility(View.INVISIBLE);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams
                .MATCH_PARENT);
        addView(closeView, params);
        SettingsStore settingsStore=SettingsStore.getInstance(getContext());
        boolean extended=settingsStore.isExtendedEnabled();
        // With extended mode on, the extended permission set is checked. Otherwise only the basic
        // set is checked.
        if(!PermissionHelper.hasPermissions(getContext(),(extended)?PermissionHelper.EXTENDED_PERMISSIONS:PermissionHelper.BASIC_PERMISSIONS)) {
        	Intent intent=new Intent(getContext(),CoverSettingsActivity.class);
        	// Starting an activity from a context that is not an Activity requires
        	// FLAG_ACTIVITY_NEW_TASK. CLEAR_TOP brings an existing settings instance forward and
        	// clears the activities above it.
        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	getContext().startActivity(intent);
        }else{
            PermissionHelper.onGranted(getContext(),null);
        }
	}

   /**
    * Takes a string resource id, whereas setIconAndText takes literal text. Either view is left
    * alone if inflation has not yet found it.
    */
   public void update(int imageId,int strId)
   {
       if (popImage != null) {
           popImage.setImageResource(imageId);
       }
       if (text != null) {
           text.setText(strId);
       }
   }

    public void setIconAndText(int imageId, String string) {
        if (popImage != null) {
            popImage.setImageResource(imageId);
        }
        if (text != null) {
            text.setText(string);
        }
    }
}
