/*
 * Decodes images from a file descriptor or a byte array, optionally downscaled. A positive size
 * first runs a bounds-only decode to read the image dimensions, turns the longer side into a
 * sample size, then decodes for real with those options. Any other size decodes at full
 * resolution. Every failure, including running out of memory, yields null rather than an
 * exception.
 */
package com.teltario.flipcover.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;

public final class BitmapOP {
	public static final Bitmap createImageThumbnail(ParcelFileDescriptor pfd, int resizeSize){
		BitmapFactory.Options options = null;
		if(resizeSize > 0){
			options = initThumbnailOptions(pfd, resizeSize);
		}
		return createImage(pfd, options);
	}
	
    // options may be null
	private static final Bitmap createImage(ParcelFileDescriptor pfd, BitmapFactory.Options options) {
		Bitmap bitmap = null;
		try {
			if (options == null) {
				options = new BitmapFactory.Options();
			}
	        // Sets the target density to the baseline density on every decode, whether or not
	        // thumbnail options were passed.
	        options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
			bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, options);
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
		return bitmap;
	}

	private static final BitmapFactory.Options initThumbnailOptions(ParcelFileDescriptor pfd, int resizeMax) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		// Get the dimensions of the bitmap
		op.inJustDecodeBounds = true;
		try{
			// Only fills outWidth and outHeight, with no pixel memory allocated.
			BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, op);
		}catch(Exception e){
		}
		return initThumbnailOptions(op, resizeMax);
	}
	
	public static final Bitmap createImageThumbnail(byte[] photoData, int resizeSize){
		BitmapFactory.Options options = null;
		if(resizeSize > 0){
			options = initThumbnailOptions(photoData, resizeSize);
		}
		return createImage(photoData, options);
	}

	// options may be null
	private static final Bitmap createImage(byte[] photoData, BitmapFactory.Options options) {
		Bitmap bitmap = null;
		try {
			if (options == null) {
				options = new BitmapFactory.Options();
			}
	        options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
			bitmap = BitmapFactory.decodeByteArray(photoData,0,photoData.length,options);
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
		return bitmap;
	}

	private static final BitmapFactory.Options initThumbnailOptions(byte[] photoData, int resizeMax) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		// Get the dimensions of the bitmap
		op.inJustDecodeBounds = true;
		try{
			BitmapFactory.decodeByteArray(photoData,0,photoData.length,op);
		}catch(Exception e){
		}
		return initThumbnailOptions(op, resizeMax);
	}
	
	/**
	 * The sample size is the longer side divided by resizeMax, rounded to nearest. A 1000x600
	 * image with resizeMax 300 gives 1000/300 + 0.5 = 3.83, truncated to 3. The decoder rounds
	 * that down to a power of two, and values below 1 act as 1.
	 */
	private static final BitmapFactory.Options initThumbnailOptions(BitmapFactory.Options op, int resizeMax){
		if(op.outWidth >= op.outHeight){
			op.inSampleSize = (int)((float)op.outWidth / (float)resizeMax + 0.5f);
		}else{
			op.inSampleSize = (int)((float)op.outHeight / (float)resizeMax + 0.5f);
		}
		Log.e(BitmapOP.class.getName(), "initThumbnailOptions inSampleSize = " + op.inSampleSize + ", outSize = " + resizeMax);
		// Cleared so the same options drive the real decode that returns pixels.
		op.inJustDecodeBounds = false;
		return op;
	}
}
