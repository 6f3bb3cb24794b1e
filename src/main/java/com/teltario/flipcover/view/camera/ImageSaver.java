/*
 * Runs on a background thread to save one captured picture and report progress through a Handler.
 * run chooses a path by the camera facing value. Facing 1 decodes the bytes, crops them to a
 * rotated circle and re-encodes them as JPEG. Any other value writes the original bytes unchanged.
 * Both paths first send MSG_CIRCLE_BMP with a preview bitmap, then write the file and register it
 * with addImage. They finish by sending MSG_PICTURE_SAVED with the resulting Uri, which is null
 * when writing or registering fails. The circle path overwrites the request's width and height.
 */
package com.teltario.flipcover.view.camera;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.teltario.flipcover.util.BitmapOP;
import com.teltario.flipcover.util.Log;
import com.teltario.flipcover.util.ViewUtil;

import java.io.File;
import java.util.HashMap;

public class ImageSaver extends Thread {
	final static String TAG = ImageSaver.class.getName();
	private final static HashMap<String, Integer> EXIF_MAP = new HashMap<String, Integer>();
	static {
		EXIF_MAP.put("FNumber", 0);
		EXIF_MAP.put("DateTime", 0);
		EXIF_MAP.put("ExposureTime", 0);
		EXIF_MAP.put("Flash", 1);
		EXIF_MAP.put("FocalLength", 2);
		EXIF_MAP.put("GPSAltitude", 2);
		EXIF_MAP.put("GPSAltitudeRef", 2);
		EXIF_MAP.put("GPSDateStamp", 0);
		EXIF_MAP.put("GPSLatitude", 0);
		EXIF_MAP.put("GPSLatitudeRef", 0);
		EXIF_MAP.put("GPSLongitude", 0);
		EXIF_MAP.put("GPSLongitudeRef", 0);
		EXIF_MAP.put("GPSProcessingMethod", 0);
		EXIF_MAP.put("GPSTimeStamp", 0);
		EXIF_MAP.put("ImageLength", 1);
		EXIF_MAP.put("ImageWidth", 1);
		EXIF_MAP.put("ISOSpeedRatings", 0);
		EXIF_MAP.put("Make", 0);
		EXIF_MAP.put("Model", 0);
		EXIF_MAP.put("Orientation", 1);
		EXIF_MAP.put("WhiteBalance", 1);
	}

	/**
	 * Describes one capture. data is the encoded picture, degrees is the rotation that is passed
	 * on, facing selects the save path in run, and loc may be null.
	 */
	public static final class SaveRequest {
		public int width, height, degrees, facing;
		public long dateTaken;
		public byte[] data;
		public Location loc;
	}

	private final Handler mHandler;
	private final Context mContext;
	private final SaveRequest mRequest;

	public ImageSaver(Context c, Handler h, SaveRequest r) {
		mContext = c;
		mHandler = h;
		mRequest = r;
	}

	@Override
	public void run() {
		Log.e(TAG, "ImageSaver run");
		if (1 == mRequest.facing)
			saveCirclePic(mRequest);
		else
			saveNormalPic(mRequest);
	}

	void saveNormalPic(SaveRequest r) {
		int exactHeight = ViewUtil.exactHeight(mContext);
		Log.e(TAG, "saveNormalPic exactHeight = " + exactHeight);
		// The preview is scaled to half the exact screen height, so 1920 gives 960. The bytes are
		// not rotated here, so degrees travels in arg1 of the message.
		Bitmap bmp = BitmapOP.createImageThumbnail(mRequest.data, (int) (exactHeight * 0.5));
		Log.e(TAG, "obtainMessage CameraView.MSG_CIRCLE_BMP");
		mHandler.obtainMessage(CameraView.MSG_CIRCLE_BMP, mRequest.degrees, 0, bmp).sendToTarget();

		Log.e(TAG, "saveBmp2JPG");
		// Type 1 produces a .jpg file in DCIM/Camera. If the file cannot be created or written, f
		// is null and addImage returns a null Uri.
		File f = MediaOut.savePicture(mRequest.data, 1);
		Log.e(TAG, "addImage");
		Uri uri = addImage(mContext, f, mRequest.loc, mRequest.width, mRequest.height,
				mRequest.degrees);
		Log.e(TAG, "obtainMessage CameraView.MSG_PICTURE_SAVED");
		mHandler.obtainMessage(CameraView.MSG_PICTURE_SAVED, uri).sendToTarget();
	}

	void saveCirclePic(SaveRequest r) {
		Bitmap b = BitmapFactory.decodeByteArray(mRequest.data, 0, mRequest.data.length);
		Bitmap bmp = MediaOut.createCircleBitmap(b, mRequest.degrees);
		// The request now records the square circle bitmap's size, so MediaStore gets the
		// dimensions of the file actually written rather than those of the camera picture.
		mRequest.width = bmp.getWidth();
		mRequest.height = bmp.getHeight();
		Log.e(TAG, "obtainMessage CameraView.MSG_CIRCLE_BMP");
		// arg1 is 0 here because createCircleBitmap has already applied the rotation to the
		// pixels.
		mHandler.obtainMessage(CameraView.MSG_CIRCLE_BMP, 0, 0, bmp).sendToTarget();

		Log.e(TAG, "saveBmp2JPG");
		File f = MediaOut.saveBmp2JPG(bmp);
		Log.e(TAG, "addImage");
		Uri uri = addImage(mContext, f, mRequest.loc, mRequest.width, mRequest.height);
		Log.e(TAG, "obtainMessage CameraView.MSG_PICTURE_SAVED");
		mHandler.obtainMessage(CameraView.MSG_PICTURE_SAVED, 0, 0, uri).sendToTarget();
	}

	/**
	 * Registers the file with orientation 0, which suits bitmaps whose pixels are already rotated.
	 */
	public static Uri addImage(Context context, File f, Location l, int w, int h) {
		return addImage(context, f, l, w, h, 0);
	}

	/**
	 * Builds a MediaStore row from the file itself. The time taken comes from the file's
	 * last-modified time, and the description is the app's package name, which PagerMediator
	 * filters on to find this app's pictures. Returns null for a null file. It also returns null
	 * when the insert throws, because the throwable is caught and logged.
	 */
	public static Uri addImage(Context context, File f, Location l, int w, int h, int degrees) {
		if (f == null)
			return null;
		String pathSlash = f.getAbsolutePath();
		String filename = pathSlash.substring(pathSlash.lastIndexOf(File.separator) + 1,
				pathSlash.length());
		// This requires a dot in the file name. Every name built by MediaOut.getOutputMediaFile
		// has one, so a name like P_ts_CV.jpg gives the title P_ts_CV.
		String title = filename.substring(0, filename.lastIndexOf("."));
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("_display_name", filename);
		values.put("datetaken", Long.valueOf(f.lastModified()));
		values.put("mime_type", "image/jpeg");
		values.put("orientation", degrees);
		values.put("_data", pathSlash);
		values.put("_size", f.length());
		values.put("description", context.getPackageName());// package

		values.put("width", w);
		values.put("height", h);
		// Location columns are written only when a location is present; otherwise they stay unset.
		if (l != null) {
			values.put("latitude", Double.valueOf(l.getLatitude()));
			values.put("longitude", Double.valueOf(l.getLongitude()));
		}
		Uri uri = null;

		try {
			uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Throwable th) {
			Log.e(TAG, "Failed to write MediaStore" + th);
		}
		return uri;
	}
}
