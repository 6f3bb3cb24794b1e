/*
 * Serves as a pager page that shows one MediaStore picture identified by its Uri. Each getAppView
 * call opens the Uri, decodes a thumbnail at the given width and rotates the view by degrees. The
 * inner PictureView recycles its bitmap when it is detached, so every new view decodes its own
 * copy.
 */
package com.teltario.flipcover.view.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;

import com.teltario.flipcover.util.BitmapOP;
import com.teltario.flipcover.view.pager.AppBase;

import java.io.FileNotFoundException;

public class ImageViewer extends AppBase {
	public Uri uri;
	public int width, degrees;

	public ImageViewer(Uri _uri, int _width, int _degrees) {
		// The page tag defaults to the Uri's string form.
		this(_uri.toString(), _uri, _width, _degrees);
	}

	public ImageViewer(String _tag, Uri _uri, int _width, int _degrees) {
		super(_tag);
		uri = _uri;
		width = _width;
		degrees = _degrees;
	}

	@Override
	protected View getAppView(Context context) {
		ImageView iv = new PictureView(context);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		try {
			ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
			// If the Uri cannot be opened, the exception is printed and the view is returned with
			// no image.
			iv.setImageBitmap(BitmapOP.createImageThumbnail(pfd, width));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// Only positive rotations are applied, so 0 and negative values leave the view unrotated.
		if (degrees > 0)
			iv.setRotation(degrees);
		return iv;
	}

	class PictureView extends ImageView {
		public PictureView(Context context) {
			super(context);
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();

			Drawable drawable = getDrawable();
			// The bitmap is recycled on detach, so it must not be shared with any other view.
			if (drawable instanceof BitmapDrawable) {
				Bitmap b = ((BitmapDrawable) drawable).getBitmap();
				if (b != null && !b.isRecycled())
					b.recycle();
			}
		}
	}
}
