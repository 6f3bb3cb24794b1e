/*
 * A tips area backed by a single page, SwipeUnlock with the cover_tips_set_lock layout. The page
 * is placed in a CoverAd adapter built once in the constructor. On each attach the view finds its
 * pager and PagerTabStrip children, gives the pager the adapter, and binds the strip to the pager
 * with a TipsTabListener holding this view.
 */
package com.teltario.flipcover.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.teltario.flipcover.view.pager.CoverAd;
import com.teltario.flipcover.view.pager.PagerTabStrip;
import com.teltario.flipcover2.R;

import java.util.ArrayList;
import java.util.List;

public class TipsMediatorView extends RelativeLayout
{
    public static final String TAG = TipsMediatorView.class.getName();
    private ViewPager mPager;
    private TabListener tabListener = new TipsTabListener(this);
    View.OnClickListener mOnClickListener=new TipsClickListener(this);
    final List<TipsItem> items ;
    private final CoverAd mAdapter;

    public TipsMediatorView(Context context)
    {
        this(context, null);
    }

    public TipsMediatorView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public TipsMediatorView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        items = new ArrayList<TipsItem>();
        // The item keeps a reference to this view along with its name.
        TipsItem item = new TipsItem(this, "SwipeUnlock");
        item.layout = R.layout.cover_tips_set_lock;
        items.add(item);
        mAdapter = new CoverAd(getContext(), items);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Both children must exist by attach time, since they are used without a null check. Each
        // attach sets the same adapter instance again.
        mPager = findViewById(R.id.tips_mediator_pager);
        mPager.setAdapter(mAdapter);
        PagerTabStrip indicator = findViewById(R.id.tips_mediator_pager_strip);
        indicator.setViewPager(mPager);
        indicator.setTabListener(tabListener);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
    }
}
