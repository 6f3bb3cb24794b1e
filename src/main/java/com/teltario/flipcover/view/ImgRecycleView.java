/*
 * An ImageView that recycles the last bitmap passed to setImageBitmap when it leaves the window. A
 * detached flag is set on detach and cleared on attach, and both draw paths skip drawing while it
 * is set.
 */
package com.teltario.flipcover.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImgRecycleView extends ImageView {

    private boolean detached = false;
    private Bitmap mBitmap;

    public ImgRecycleView(Context context) {
        super(context);
    }

    public ImgRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImgRecycleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        // The flag is cleared before the super call so that drawing works again as soon as the
        // view is reattached.
        detached = false;
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        detached = true;
        super.onDetachedFromWindow();
        // The drawable is cleared before recycling, so the view no longer refers to the bitmap
        // that is about to be recycled.
        setImageDrawable(null);
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Only bitmaps set through this method are tracked, so images set from a resource or a
        // drawable are not recycled at detach.
        mBitmap = bm;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!detached) {
            super.onDraw(canvas);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (!detached) {
            super.draw(canvas);
        }
    }

}
