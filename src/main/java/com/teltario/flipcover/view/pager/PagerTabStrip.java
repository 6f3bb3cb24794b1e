/*
 * Draws the page dots and title of the cover's pager. setPagerContent attaches the strip to a
 * pager and listens for page selection, and each selection triggers a redraw. onDraw reads the dot
 * count and the current index from the pager's PagerAd adapter, and the attributes supply the
 * colours, text size, dot size, gap and faded opacity.
 */
package com.teltario.flipcover.view.pager;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.flipcover.view.CoverView;
import com.teltario.flipcover2.R;

/**
 * Page indicator under the app pager: one dot per app, the current one full, the others faded,
 * and the current page's title above the dots when it has one.
 */
public class PagerTabStrip extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mIndicatorColor;
    private final int mTextColor;
    private final float mDotRadius;
    private final float mDotGap;
    private final float mUnselectedAlpha;
    private Pager mPager;

    private final ViewPager.SimpleOnPageChangeListener mListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            invalidate();
        }
    };

    public PagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerTabStrip);
        mIndicatorColor = a.getColor(0, 0xFFFFFFFF);
        mTextColor = a.getColor(1, 0xFFFFFFFF);
        mPaint.setTextSize(a.getDimension(2, 24));
        mDotRadius = a.getDimension(4, 4);
        mDotGap = a.getDimension(5, 12);
        mUnselectedAlpha = a.getFloat(6, 0.4f);
        a.recycle();
    }

    public void setPagerContent(Pager pager) {
        if (mPager != null) {
            // Detaching from the previous pager first keeps one listener per strip, so an old
            // pager no longer triggers redraws.
            mPager.removeOnPageChangeListener(mListener);
        }
        mPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(mListener);
        }
        invalidate();
    }

    /** The pager itself reports page changes to the ring; the strip only redraws on them. */
    public void setOnPageChangeCallback(CoverView.CircleUpdateCallback callback) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        PagerAd ad = mPager == null ? null : (PagerAd) mPager.getAdapter();
        int count = ad == null ? 0 : ad.getRawCount();
        // With no pager, no adapter or fewer than two pages, nothing is drawn, not even the title.
        if (count < 2) return;
        // The current item is converted with the adapter's getRawPosition so it can be compared
        // with the dot indexes 0 to count-1.
        int current = ad.getRawPosition(mPager.getCurrentItem());
        float step = mDotRadius * 2 + mDotGap;
        // The dots are centred. For example, radius 4 and gap 12 give a step of 20, so three dots
        // on a 360 px strip start at (360 - 40) / 2 = 160 and sit at 160, 180 and 200, 8 px above
        // the bottom.
        float x = (getWidth() - step * (count - 1)) / 2;
        float y = getHeight() - mDotRadius * 2;
        mPaint.setColor(mIndicatorColor);
        for (int i = 0; i < count; i++) {
            // With the default opacity of 0.4, the other dots get alpha 102.
            mPaint.setAlpha(i == current ? 255 : (int) (255 * mUnselectedAlpha));
            canvas.drawCircle(x + i * step, y, mDotRadius, mPaint);
        }
        CharSequence title = ad.getPageTitle(current);
        if (title != null) {
            mPaint.setColor(mTextColor);
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(title.toString(), getWidth() / 2f, y - mDotRadius * 2, mPaint);
        }
    }
}
