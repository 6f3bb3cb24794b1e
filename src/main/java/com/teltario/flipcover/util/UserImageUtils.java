package com.teltario.flipcover.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Image helpers for the caller's photo.
 */
public class UserImageUtils {

	// the photo is drawn this many times smaller, then scaled back up with filtering
	private static final int BLUR_SCALE = 16;

	/**
	 * A blurred copy of the drawable, width by height.
	 */
	public static Drawable imageBlurFilter(Resources res, Drawable src, int width, int height) {
		Bitmap small = Bitmap.createBitmap(Math.max(1, width / BLUR_SCALE),
				Math.max(1, height / BLUR_SCALE), Bitmap.Config.ARGB_8888);
		Rect oldBounds = src.copyBounds();
		src.setBounds(0, 0, small.getWidth(), small.getHeight());
		src.draw(new Canvas(small));
		src.setBounds(oldBounds);

		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(out).drawBitmap(small, null, new Rect(0, 0, width, height),
				new Paint(Paint.FILTER_BITMAP_FLAG));
		small.recycle();
		return new BitmapDrawable(res, out);
	}
}
