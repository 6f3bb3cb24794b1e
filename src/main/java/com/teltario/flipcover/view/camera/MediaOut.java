/*
 * Provides static helpers for camera output. They build timestamped file names in the public
 * DCIM/Camera folder, write raw bytes or a JPEG-compressed bitmap to such a file, and crop a
 * bitmap to a rotated circle. Both save methods delete the file and return null when writing does
 * not complete. createCircleBitmap takes ownership of its input and recycles it.
 */
package com.teltario.flipcover.view.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;

import com.teltario.flipcover.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class MediaOut {
	final static String TAG = MediaOut.class.getName();

	/**
	 * Type 1 gives P_<time>_CV.jpg, type 2 gives P_<time>_CV.tmp and type 3 gives V_<time>_CV.mp4.
	 * Any other type returns null. Returns null as well if the folder is missing and cannot be
	 * created.
	 */
	public static File getOutputMediaFile(int type) {
		File mediaStorageDir = new File(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				"Camera");
		if (!mediaStorageDir.exists() || mediaStorageDir.isFile()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d(TAG, "failed to create directory");
				return null;
			}
		}

		// The timestamp has one-second resolution, so two saves of the same type in the same
		// second get the same name, and the later one overwrites the earlier file.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
				.format(Long.valueOf(System.currentTimeMillis()));
		File mediaFile;
		if (type == 1)
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "P_" + timeStamp
					+ "_CV" + ".jpg");
		else if (type == 2)
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "P_" + timeStamp
					+ "_CV" + ".tmp");
		else if (type == 3)
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "V_" + timeStamp
					+ "_CV" + ".mp4");
		else
			return null;
		return mediaFile;
	}

	public static final File saveBmp2JPG(Bitmap bmp) {
		File f;
		boolean isSaved = false;
		if ((f = getOutputMediaFile(1)) == null)
			return null;
		try (FileOutputStream fos = new FileOutputStream(f)) {
			// Compresses at JPEG quality 80. isSaved becomes true only when compress reports
			// success.
			if (bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos)) {
				fos.flush();
				fos.close();
				isSaved = true;
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}
		// On failure the partly written file is removed, and callers receive null instead of a
		// file.
		if (!isSaved) {
			f.delete();
			f = null;
		}
		return f;
	}

	public static File savePicture(byte[] data, int type) {
		File pictureFile = getOutputMediaFile(type);
		if (pictureFile == null)
			return null;

		boolean isSaved = false;
		try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
			fos.write(data);
			fos.flush();
			fos.close();
			isSaved = true;
		} catch (FileNotFoundException e) {
			Log.d(TAG, "File not found: " + e.getMessage());
		} catch (IOException e) {
			Log.d(TAG, "Error accessing file: " + e.getMessage());
		}
		if (!isSaved) {
			pictureFile.delete();
			pictureFile = null;
		}
		return pictureFile;
	}

	public static Bitmap createCircleBitmap(Bitmap bitmap, int rotate) {
		if (bitmap == null)
			return null;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// The square side is the shorter dimension, and the crop takes the bottom part of a tall
		// picture or the right part of a wide one. 1080x1920 gives rect (0,840,1080,1920), and
		// 1920x1080 gives (840,0,1920,1080).
		int size = (width < height) ? width : height;
		int halfSize = size >> 1;
		RectF rectF = new RectF(0, 0, size, size);
		Rect rect;
		rect = new Rect();
		if (width < height) {
			rect.left = 0;
			rect.top = height - size;
			rect.right = size;
			rect.bottom = height;
		} else {
			rect.left = width - size;
			rect.top = 0;
			rect.right = width;
			rect.bottom = size;
		}

		Log.e(TAG, "(width:height=" + width + ":" + height + "), rect:" + rect.toString()
				+ ", rectf:" + rectF.toString() + ", rotate = " + rotate);

		Bitmap circle = null;
		try {
			circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(circle);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setDither(true);
			canvas.drawARGB(0, 0, 0, 0);
			int saveCount = canvas.save();
			// The rotation pivots on the centre, so it applies to both the circle mask and the
			// bitmap drawn into it.
			canvas.rotate(rotate, halfSize, halfSize);
			canvas.drawCircle(halfSize, halfSize, halfSize, paint);
			// SRC_IN keeps the bitmap's pixels only where the opaque circle was drawn, which
			// leaves the corners transparent.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rectF, paint);
			canvas.restoreToCount(saveCount);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The input is recycled on every path, so callers must not use it after this call.
		bitmap.recycle();
		return circle;
	}

	public static int clamp(int x, int min, int max) {
		// The max test comes first, so when min exceeds max any x above max returns max. For
		// example, clamp(5, 0, 3) returns 3.
		if (x > max)
			return max;
		if (x < min)
			return min;
		return x;
	}

}
