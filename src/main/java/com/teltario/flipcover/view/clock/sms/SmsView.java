/*
 * Shows SMS notifications inside a MessageLinearLayout. After inflation it finds the paging
 * message list and a position label, tells the list to show type 1, and has the list report page
 * changes to the label. Content change notifications from the parent layout are passed on to the
 * list, so onFinishInflate must run before onChange.
 */
package com.teltario.flipcover.view.clock.sms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.teltario.flipcover.R;
import com.teltario.flipcover.util.Log;
import com.teltario.flipcover.view.clock.MessageLinearLayout;
import com.teltario.flipcover.view.clock.MessageProgressView;

public class SmsView extends MessageLinearLayout {

    public MessageProgressView mContent;

    private TextView mPos;

    /**
     * Shows the page position text sent by the list. An empty string hides the label with
     * INVISIBLE, so the label keeps its space in the layout and the row does not shift.
     */
    public final MessageProgressView.OnChangePosCallBack mOnChangePosCallBack = new MessageProgressView.OnChangePosCallBack() {
        @Override
        public void onPageSelected(String position) {
            if (!"".equals(position)) {
                mPos.setText(position);
                mPos.setVisibility(View.VISIBLE);
            } else {
                mPos.setVisibility(View.INVISIBLE);
            }

        }
    };

    public SmsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SmsView(Context context) {
        this(context, null, 0);
    }

    @Override
    protected void onFinishInflate() {
        Log.d("mail", "onFinishInflate");
        super.onFinishInflate();
        mPos = findViewById(R.id.message_more_pos);
        mContent = findViewById(R.id.message_notification_list);
        mContent.setOnPagerChanged(mOnChangePosCallBack);
        // 1 selects the SMS message type
        mContent.setType(1);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onChange(boolean selfChange) {
        super.onChange(selfChange);
        mContent.onChange();

    }
}
