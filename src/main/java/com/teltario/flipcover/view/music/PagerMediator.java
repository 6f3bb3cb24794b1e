/*
 * Vertical pager whose background setup adds a full-size MusicBgImg with background alpha 26, but
 * only for a page whose tag, after PagerAd.toRealTag, is "Music". Other tags get no background
 * view.
 */
package com.teltario.flipcover.view.music;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.teltario.flipcover.util.Log;
import com.teltario.flipcover.view.pager.PagerAd;
import com.teltario.flipcover.view.pager.PagerVerticalMediator;

public class PagerMediator extends PagerVerticalMediator {
    public PagerMediator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PagerMediator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerMediator(Context context) {
        super(context);
    }

    @Override
    protected void initBackground() {
        String tag = PagerAd.toRealTag((String) getTag());
        Log.e(TAG, "tag = " + tag);
        if ("Music".equals(tag)) {
            MusicBgImg mi = new MusicBgImg(getContext());
            mi.setBgAlpha(26);
            // Index 0 places the background below every other child, so it is drawn first.
            addView(mi, 0, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }
}
