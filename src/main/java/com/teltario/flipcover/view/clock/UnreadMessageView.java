package com.teltario.flipcover.view.clock;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.teltario.flipcover.mediator.Preferences;
import com.teltario.flipcover.view.clock.notification.AppIconResolver;

import java.util.HashMap;

/**
 * Row of the three apps chosen for unread messages. Child i shows the icon of the package stored
 * under slot key i, or of the slot's default app.
 */
public class UnreadMessageView extends LinearLayout {

    private static final String[] KEYS = {
            "CUSTOMIZE_IMAGE_ONE", "CUSTOMIZE_IMAGE_TWO", "CUSTOMIZE_IMAGE_THREE" };

    public UnreadMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        notifyUreadChildChanged();
    }

    /** Re-reads the slot keys and redraws the icons. */
    public void notifyUreadChildChanged() {
        final Context context = getContext();
        final HashMap<String, Integer> icons = AppIconResolver.loadIconResIds(context);
        for (int i = 0; i < KEYS.length && i < getChildCount(); i++) {
            // The defaults follow the catalogue order: contacts, messages, email.
            final String def = AppIconResolver.findPackageName(context,
                    context.getString(AppIconResolver.labelResIds[i]));
            final Integer resId = icons.get(Preferences.getString(context, KEYS[i], def));
            if (resId != null) {
                getChildAt(i).setBackgroundResource(resId);
            }
        }
    }
}
