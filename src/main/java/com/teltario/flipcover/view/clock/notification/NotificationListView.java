/*
 * A pager showing one page per notification from a single package, with a title set to the app
 * name and arrows to step between pages. The package is read from the view tag R.id.object at each
 * attach. loadNotifications then fills the page list from the NotificationMonitor, and a
 * NotificationCallback registered until detach can feed it new lists. onFinishInflate must run
 * before attach, because the pager, arrows and text views it finds are used without checks. Detach
 * drops the list and adapter, and the next attach builds new ones.
 */
package com.teltario.flipcover.view.clock.notification;

import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.flipcover.monitor.NotificationChangeListener;
import com.teltario.flipcover.monitor.NotificationMonitor;
import com.teltario.flipcover.view.clock.MessageLinearLayout;
import com.teltario.flipcover.view.clock.calls.TimeFormatter;
import com.teltario.flipcover.view.pager.CoverAd;
import com.teltario.flipcover.view.pager.PagerItem;
import com.teltario.flipcover2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class NotificationListView extends MessageLinearLayout
{
    private ViewPager mViewPager;
    private ImageView mNext;
    private ImageView mPrevious;
    private TextView mPos;
    private TextView titleView;
    private List<PagerItem> apps = new ArrayList<>();
    /**
     * The notification count from the last load. It sets the indicator text and keeps the next
     * arrow from moving past the last page.
     */
    private int mSize;
    /**
     * Field initializers run after the superclass constructor, so getContext() already returns the
     * view's context here.
     */
    private CoverAd mAdapter = new CoverAd(getContext(), apps);
    String mPackage;
    private static final String TAG = NotificationListView.class.getName();
    private final ViewPager.OnPageChangeListener mPageChangeListener = new
            NotificationPageListener(this);
    Handler handler = new NotificationHandler(this);
    private final NotificationChangeListener listener = new NotificationCallback(this);

    public NotificationListView(Context context)
    {
        this(context, null);
    }

    public NotificationListView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public NotificationListView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        mViewPager = findViewById(R.id.customize_notification_listview_vpager);
        mViewPager.setAdapter(mAdapter);
        // The page listener and handler each hold this view; the page listener is set on the pager
        // here.
        mViewPager.setOnPageChangeListener(mPageChangeListener);
        titleView = findViewById(R.id.customize_notification_listview_title);
        mPos = findViewById(R.id.customize_notification_listview_pos);
        mPrevious = findViewById(R.id.customize_notification_listview_pro);
        mNext = findViewById(R.id.customize_notification_listview_next);
        mPrevious.setOnClickListener(this);
        mNext.setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // A detach drops the list and adapter, so a view attached again sets new ones on the pager.
        if (mAdapter == null) {
            apps = new ArrayList<>();
            mAdapter = new CoverAd(getContext(), apps);
            mViewPager.setAdapter(mAdapter);
        }
        // The tag must be set before attach. A null package is passed as-is to AppNames and to the
        // monitor query.
        mPackage = (String) getTag(R.id.object);
        String text = AppNames.getAppName(getContext(), mPackage);
        titleView.setText(text);
        // Passing null makes loadNotifications ask the monitor for the current list.
        loadNotifications(null);
        NotificationMonitor.getInstance(getContext()).registerListener(listener);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        apps = null;
        mAdapter = null;
        super.onDetachedFromWindow();
        // The listener is removed only after the list and adapter are dropped. A change arriving
        // in between finds apps null and is skipped.
        NotificationMonitor.getInstance(getContext()).unregisterListener(listener);
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        int pos = mViewPager.getCurrentItem();
        if (v.getId() == R.id.customize_notification_listview_pro) {
            // With 3 pages, a click on the previous arrow on page 0 is ignored, and a click on the
            // next arrow on page 2 is ignored because pos is not below 2.
            if (pos > 0) {
                mViewPager.setCurrentItem(pos - 1, true);
            }
        } else if (v.getId() == R.id.customize_notification_listview_next) {
            if (pos < mSize - 1) {
                mViewPager.setCurrentItem(pos + 1, true);
            }
        }
    }

    final void loadNotifications(List<StatusBarNotification> list)
    {
        // If the monitor also returns null, the current pages are kept unchanged. A callback that
        // arrives after detach finds no list and is left to the reload on the next attach.
        if (list == null) {
            list = NotificationMonitor.getInstance(getContext()).getNotifications(mPackage);
        }
        if (list != null && apps != null) {
            apps.clear();
            mSize = list.size();
            // The indicator is reset to the first page for the new count before the pages are
            // rebuilt.
            updateIndicator(0);
            for (StatusBarNotification item : list) {
                NotificationItem notificationItem = new NotificationItem();
                // Objects.toString with a null default gives a null title when the extra is
                // missing, rather than the text "null".
                notificationItem.title = Objects.toString(item.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE), null);
                notificationItem.time = TimeFormatter.formatTime(getContext(), item.getPostTime());
                notificationItem.text = Objects.toString(item.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT), null);
                apps.add(notificationItem);
            }
            // The adapter is notified only after the whole list has been rebuilt, so the pager
            // never sees a partly filled list.
            mAdapter.notifyDataSetChanged();
        }
    }

    final void updateIndicator(int pos)
    {
        // With 3 items on page 0 this shows "1/3", hides the previous arrow and shows the next
        // arrow. With one item or none both arrows are hidden, and none shows "0/0".
        mPos.setText((mSize == 0 ? 0 : pos + 1) + "/" + mSize);
        mPrevious.setVisibility(invisibleIf(mSize <= 1 || pos == 0)); // 设置向左的翻页指示标志
        mNext.setVisibility(invisibleIf(mSize <= 1 || pos == mSize - 1)); // 设置向右的翻页指示标志
    }

    /**
     * INVISIBLE keeps each arrow's space, so the position text does not shift when an arrow hides.
     */
    private int invisibleIf(boolean flag)
    {
        return flag ? INVISIBLE : VISIBLE;
    }
}
