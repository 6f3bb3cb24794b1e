/*
 * Horizontal gallery of the device's music albums, drawn with a depth effect. When attached,
 * initData queries the MediaStore album table into mList, and the inner Adapter turns each entry
 * into a square ImageView holding the album art or a default picture. While drawing, each child's
 * distance from the centered slot becomes a progress in [-1, 1], which a Camera uses to shift
 * off-center covers sideways, down and back. Detaching empties and drops the list and adapter, and
 * attaching rebuilds them before reloading.
 */
package com.teltario.flipcover.view.music;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.teltario.flipcover.util.BitmapOP;
import com.teltario.flipcover.util.Log;
import com.teltario.flipcover2.R;

import java.util.ArrayList;
import java.util.List;

public class AlbumGallery extends Gallery {

	static final String TAG =AlbumGallery.class.getName();
	
	public AlbumGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTransX = getResources().getDimensionPixelSize(R.dimen.album_trans_x);
		mTransY= getResources().getDimensionPixelSize(R.dimen.album_trans_y);
		mTransZ= getResources().getDimensionPixelSize(R.dimen.album_trans_z);
		Log.e(TAG, "mTransX = "+mTransX+", mTransY = "+mTransY+", mTransZ = "+mTransZ);
		
		// The adapter wraps mList directly, so initData refills the list in place and then only
		// needs notifyDataSetChanged.
		mAdapter = new Adapter(context,mList);
		setAdapter(mAdapter);
	}
	
	public AlbumGallery(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AlbumGallery(Context context) {
		this(context, null, 0);
	}

	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// mAdapter is null here only after a previous detach dropped it, so a fresh list and
		// adapter are built before initData writes into both.
		if (mAdapter == null) {
			mList = new ArrayList<AlbumMetadata>();
			mAdapter = new Adapter(getContext(), mList);
			setAdapter(mAdapter);
		}
		initData();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		mList.clear();
		mAdapter.notifyDataSetChanged();
		mList = null;
		mAdapter = null;
		super.onDetachedFromWindow();
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// When a drag is more vertical than horizontal, the gallery does not scroll and reports
		// the event as unhandled; for example, distanceX 3 with distanceY 10 returns false.
		if(Math.abs(distanceX)<Math.abs(distanceY))
			return false;
		return super.onScroll(e1, e2, distanceX, distanceY);
	}
	

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// mHeight sets both the side of every item view and the thumbnail size, and views made
		// before the first size change get 0.
		mHeight = h;
	}
	
	private static final Uri sArtworkUri = Uri
			.parse("content://media/external/audio/albumart");
	private static final String[] cols = new String[] { MediaStore.Audio.Albums._ID,
			MediaStore.Audio.AlbumColumns.ARTIST,
			MediaStore.Audio.Albums.ALBUM,
			MediaStore.Audio.AlbumColumns.ALBUM_ART,
	};
	
	private List<AlbumMetadata> mList = new ArrayList<AlbumMetadata>();
	private Adapter mAdapter;
	private int mHeight;

	void initData() {

		Cursor cur = null;
		try {
			// Rows come sorted by album key. If the provider rejects the query, the cursor stays
			// null and the list keeps whatever it held.
			cur =	getContext().getContentResolver().query(	MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
					cols, null, null, MediaStore.Audio.Albums.ALBUM_KEY);
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
		}

		if (cur != null) {
			// An empty result leaves the current list as it is rather than clearing it.
			if (cur.getCount() > 0) {
				mList.clear();
				// Notifying right after clearing stops the adapter from pointing at rows that are
				// gone while the list is refilled.
				mAdapter.notifyDataSetChanged();
				cur.moveToFirst();
				do {
					AlbumMetadata data = new AlbumMetadata();
					data.id = cur.getLong(cur
							.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));

					data.name = cur.getString(cur
							.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
					data.artist = cur
							.getString(cur
									.getColumnIndexOrThrow(MediaStore.Audio.AlbumColumns.ARTIST));

					// ALBUM_ART is later checked only for being non-empty; the picture itself is
					// read through the albumart URI with the album id.
					data.icon = cur
							.getString(cur
									.getColumnIndexOrThrow(MediaStore.Audio.AlbumColumns.ALBUM_ART));
					mList.add(data);
				} while (cur.moveToNext());
				cur.close();
				mAdapter.notifyDataSetChanged();
			} else {
				cur.close();
			}
		}
	}
	
	public static class AlbumMetadata {
		public long id;
		public String name;
		public String artist;
		public String icon;
	}
	
	
	class Adapter extends ArrayAdapter<AlbumMetadata> {

		
		private ContentResolver res;
		public Adapter(Context context, List<AlbumMetadata> object) {
			super(context, 0, object);
			res = context.getContentResolver();
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView img=null;
			
			if(convertView==null){
				img = new ImageView(getContext());
				img.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// Items are square, with mHeight on each side, matching the gallery's height.
				img.setLayoutParams(new Gallery.LayoutParams(mHeight,mHeight));
				convertView = img;
			}else{
				img = (ImageView) convertView;
			}
			
			setAlbumImg(position, img);
			
			return convertView;
		}
		
		void setAlbumImg(int position,ImageView img){
		
			if(position<0 || position>=getCount())
				return;
			
		
			
			AlbumMetadata data =getItem(position);			
			
			// AlbumView reads this tag when the item is selected, to fill its artist and name
			// labels.
			img.setTag(R.id.data,data);
			
			Bitmap bmp = null;
			if (data.icon != null && !data.icon.equals("")) {
				try {
					Uri uri = ContentUris.withAppendedId(sArtworkUri, data.id);
					ParcelFileDescriptor fd = res.openFileDescriptor(uri,
							"r");
					// Any failure opening or decoding the artwork leaves bmp null, so the default
					// album drawable is used instead.
					bmp = BitmapOP.createImageThumbnail(fd, mHeight);
				} catch (Exception ex) {

				}
			}
			
			if (bmp != null) {
				img.setImageBitmap(bmp);
			} else {
				img.setImageResource(R.drawable.music_default_album);
			}
		}
		
	}
	
	
	
	

	private int mChildSameOffset = -1;

	private int mChildSameWidth = -1;

	/**
	 * This is the left edge a child needs to sit centered: padding plus half the spare width. For
	 * example, width 720 with no padding and a child of 400 gives 160. It is computed on first use
	 * and kept afterwards.
	 */
	private int getChildSameOffset() {
		if (mChildSameOffset < 0) {
			mChildSameOffset = this.getPaddingLeft()
					+ ((this.getMeasuredWidth() - this.getPaddingLeft()
							- this.getPaddingRight() - getChildSameWidth()) >> 1);
		}
		return mChildSameOffset;
	}

	private int getChildSameWidth() {
		if (mChildSameWidth < 0) {
			// The first child's measured width serves as the width of every item, or the inner
			// width when there are no children yet.
			mChildSameWidth = this.getChildCount() > 0 ? this.getChildAt(0)
					.getMeasuredWidth() : this.getMeasuredWidth()
					- this.getPaddingLeft() - this.getPaddingRight();
		}
		return mChildSameWidth;
	}

	private float getChildScrollProgress(View child) {
		int overX = getScrollX();
		int distance = getChildSameWidth();

		// Progress is 0 when the child sits at the centered offset and reaches ±1 one item width
		// away. For example, offset 160, width 400 and child left 560 give -400/400 = -1; values
		// beyond that are clamped.
		int delta = overX - child.getLeft() + getChildSameOffset();
		float progress = (float) delta / (distance * 1.0f);

		return Math.max(Math.min(progress, 1.0f), -1.0f);
	}

	private final Camera mCamera = new Camera();

	private final Matrix mMatrix = new Matrix();

	private int mTransX = 0;

	private int mTransY = 0;

	private int mTransZ = 0;

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		final float offset = getChildScrollProgress(child);
		getTransformationMatrix(child, offset);
		// Saving and restoring around the concat limits the transform to this one child.
		final int saveCount = canvas.save();
		canvas.concat(mMatrix);
		final boolean ret = super.drawChild(canvas, child, drawingTime);
		canvas.restoreToCount(saveCount);
		return ret;
	}

	void getTransformationMatrix(View child, float offset) {

		final int cx = child.getLeft() + (child.getWidth() >> 1);
		final int cy = child.getHeight() >> 1;

		mCamera.save();

		// X follows the sign of offset while Y and Z use its magnitude, so neighbours on both
		// sides drop and recede equally. A centered child (offset 0) is not shifted.
		mCamera.translate(offset * mTransX, mTransY * Math.abs(offset), mTransZ
				* Math.abs(offset));
		mCamera.getMatrix(mMatrix);
		mCamera.restore();
		// Moving the origin to the child's center before projection, and back afterwards, keeps
		// the perspective centered on the child rather than on the gallery's corner.
		mMatrix.preTranslate(-cx, -cy);
		mMatrix.postTranslate(cx, cy);

	}
	
}
