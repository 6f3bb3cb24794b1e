/*
 * Handles taps on its child with id back by passing this layout to CoverMonitor's
 * removeViewToFront.
 */
package com.teltario.flipcover.view.clock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.teltario.flipcover.mediator.CoverMediator;
import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.util.Log;
import com.teltario.flipcover2.R;

public class BackLinearLayout extends LinearLayout implements View.OnClickListener {

	public BackLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BackLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BackLinearLayout(Context context) {
		super(context);
	}

	@Override
	public void onClick(View v) {
		// When a mediator callback is registered, the touch time is recorded through it before
		// anything else happens.
		CoverMediator.MediatorCallBack mc = CoverMonitor.instance(getContext()).getMediatorCallBack();
		if (mc != null) {
			mc.setOnClickTouchHandledTime();
		}
		Log.e(BackLinearLayout.class.getName(), "onClick v = " + v);
		switch (v.getId()) {
		case R.id.back:
			CoverMonitor.instance(getContext()).removeViewToFront(this);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// If no child has id back, no click listener is set here.
		View backView = findViewById(R.id.back);
		if (backView != null) {
			backView.setOnClickListener(this);
		}
	}
}
