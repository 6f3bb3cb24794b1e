/*
 * Provides a vertical pager that appends the newest picture this app has saved as a page. While
 * attached, it observes MediaStore images. Each change removes any pending message 0 and posts a
 * new one, so a burst of changes triggers a single update. The update queries the most recent row
 * whose description equals the package name, which ImageSaver.addImage writes. It wraps that row
 * in an ImageViewer sized to the smaller view side and adds it at position 1 unless an equal entry
 * already exists.
 */
package com.teltario.flipcover.view.camera;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.teltario.flipcover.util.Log;
import com.teltario.flipcover.util.ViewUtil;
import com.teltario.flipcover.view.pager.PagerVerticalMediator;
import com.teltario.flipcover2.R;

public class PagerMediator extends PagerVerticalMediator {
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onUpdateChanged();
		}
	};

	private final ContentObserver mObserver = new ContentObserver(getHandler()) {
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			Log.e(TAG, "selfChange = " + selfChange + ", uri = " + uri);
			// drop a pending update before posting a new one
			mHandler.removeMessages(0);
			mHandler.sendEmptyMessage(0);
		}
	};

	private String mPackage;
	private int mImgWidth;

	public PagerMediator(Context context) {
		this(context, null);
	}

	public PagerMediator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

	}

	public PagerMediator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPackage = context.getPackageName();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		ViewUtil.updateViewLayoutParams((ViewGroup) findViewById(R.id.vertical_layout),
				findViewById(R.id.vertical_meadiator), ViewUtil.exactHeight(getContext()));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registered with notifyForDescendants true, so changes to individual image rows also
		// trigger updates.
		getContext().getContentResolver().registerContentObserver(
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mObserver);
	}

	@Override
	protected void onDetachedFromWindow() {
		getContext().getContentResolver().unregisterContentObserver(mObserver);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Pictures are decoded at the smaller side of this view. Until the first layout this is 0.
		mImgWidth = (w <= h) ? w : h;
	}

	@Override
	protected void initData() {
		mSavedata.putString("SAVE_DATA_TAG", "CcameraCamera");
		super.initData();
	}

	void onUpdateChanged() {
		ImageViewer iv = latestImgInfo();
		// indexOf compares entries with equals, so repeated notifications for the same picture are
		// skipped only as far as AppBase's equality recognises them.
		if (iv != null && mCoverInfos.indexOf(iv) < 0)
			addData(iv, 1);
	}

	ImageViewer latestImgInfo() {
		ImageViewer iv = null;
		// LIMIT is appended to the sort order, so at most the single newest matching row comes
		// back.
		Cursor cur = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { "_id", "orientation", "_data" }, "description"
						+ "=?", new String[] { mPackage }, "datetaken"
						+ " DESC LIMIT 0,1");
		if (cur == null)
			return null;
		if (cur.moveToFirst()) {
			long id = cur.getLong(cur.getColumnIndexOrThrow("_id"));
			int degrees = cur.getInt(cur.getColumnIndexOrThrow("orientation"));
			String path = cur.getString(cur.getColumnIndexOrThrow("_data"));
			Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
			Log.e(TAG, "id:" + id + ", degrees:" + degrees + ", path:" + path + ", uri:" + uri);
			iv = new ImageViewer(uri, mImgWidth, degrees);
		}
		cur.close();
		return iv;
	}
}
