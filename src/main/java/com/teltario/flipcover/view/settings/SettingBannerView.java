/*
 * FrameLayout banner that fills its title text from a string resource once inflation is done. All
 * four constructors only pass their arguments to FrameLayout.
 */
package com.teltario.flipcover.view.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.teltario.flipcover2.R;

public class SettingBannerView extends FrameLayout {

    public SettingBannerView(
            final Context context,
            final AttributeSet attrs,
            final int defStyle,
            final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public SettingBannerView(
            final Context context,
            final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
    }

    public SettingBannerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingBannerView(final Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children can only be found once inflation is complete, hence onFinishInflate. The
        // inflated layout must contain R.id.banner_title, or setText is called on null.
        final TextView textView = findViewById(R.id.banner_title);

        textView.setText(getContext().getString(R.string.require_asus_view_flip_cover));
    }

}
