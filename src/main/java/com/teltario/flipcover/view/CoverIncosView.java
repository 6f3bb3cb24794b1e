/*
 * Draws a ring split into equal sectors, one per CoverInfo entry, with each entry's icon on the
 * middle of the ring, a highlighted arc over the current sector and cut lines between sectors. A
 * caller first passes the centre and outer radius to setConfigs, which builds the two scale
 * animators and the solid shaders, then passes the list to setAppInfos. doActionDown, doActionMove
 * and doActionUp then move the highlight, fade it, and run the scale-in or scale-out. Angles are
 * radians measured counterclockwise from the positive x-axis, which is why every y offset is
 * subtracted from the centre.
 */
package com.teltario.flipcover.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.teltario.flipcover.util.Log;
import com.teltario.flipcover.view.pager.CoverInfo;
import com.teltario.flipcover2.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class CoverIncosView extends View {

    static final String TAG = CoverIncosView.class.getName();

    private final Paint mPaint = new Paint();
    private final RectF mRectF = new RectF();
    /**
     * makeCircle draws the separator lines with this mode, so each line removes ring pixels where
     * it passes instead of painting over them.
     */
    private final PorterDuffXfermode mDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

    private Shader mBackShader, mColorShader, mSelectedShader;
    private List<CoverInfo> mCoverInfos;
    private int cx, cy;
    /**
     * Angle in radians where the icon at mActionDownIndex sits; every other icon is placed at a
     * whole number of mAppAngle steps from it.
     */
    private float mActionDownAngle;
    /**
     * mAppAngle is one sector, 2π divided by the entry count; mHalfAppAngle puts sector boundaries
     * halfway between icons.
     */
    private float mAppAngle, mHalfAppAngle;
    private int mActionDownIndex;
    private int mCurrentIndex;
    /**
     * Alpha from 0 to 255 for the highlight arc; it is full on down and lowered as the move offset
     * grows.
     */
    private int mSelectedAlpha;
    private int mOutRadius;
    private ValueAnimator mInAnimation, mOutAnimation;

    private final Rect mIncoRect = new Rect();
    private final RectF mIncoRectF = new RectF();
    /**
     * Keys are icon resource ids as strings. Because the references are weak, a bitmap may be gone
     * by the next draw, and drawInco then decodes it again.
     */
    private final HashMap<String, WeakReference<Bitmap>> mIcons = new HashMap<String, WeakReference<Bitmap>>();

    private int mCircleWidth, mImgPadding, mBackColor, mSelectedColor;
    private float mCircleSpace, mUnSelectedAlpha;

    public CoverIncosView(Context context) {
        this(context, null);
    }

    public CoverIncosView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CoverIncosView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are read by position, in order: circle width, circle spacing, image padding,
        // back colour, selected colour and the unselected alpha factor.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverIncosView, defStyle, 0);
        mCircleWidth = a.getDimensionPixelSize(0, 0);
        mCircleSpace = a.getDimensionPixelSize(1, 0);
        mImgPadding = a.getDimensionPixelSize(2, 0);
        mBackColor = a.getColor(3, 0);
        mSelectedColor = a.getColor(4, 0);
        mUnSelectedAlpha = a.getFloat(5, 0.f);
        a.recycle();

        // Drawing goes into this view's own software layer, so the DST_OUT lines in makeCircle
        // clear pixels of this view only and not what lies behind it.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A reattach does not run setConfigs again, so the animators and shaders detach dropped
        // are rebuilt from the kept configs.
        if (mInAnimation == null && mOutRadius > 0) setConfigs(cx, cy, mOutRadius);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Each cached bitmap that is still reachable is recycled before the map is cleared; a
        // reference that was already cleared yields null and is skipped.
        for(String key : mIcons.keySet()){
            Bitmap bmp = mIcons.get(key).get();
            if(bmp != null){
                bmp.recycle();
            }
        }
        mIcons.clear();
        mColorShader = null;
        mBackShader = null;
        // With no list, draw paints nothing. The animators and shaders are rebuilt on the next
        // attach.
        mCoverInfos = null;
        mInAnimation = null;
        mOutAnimation = null;

        super.onDetachedFromWindow();
    }

    public void setConfigs(int dcx, int dcy, int outR) {
        cx = dcx;
        cy = dcy;
        mOutRadius = outR;

        // The oval is inset by half the ring width, so the stroke centred on it spans from outR
        // minus the width to outR. Example: outR 200 and width 40 give an oval of radius 180 and a
        // band from 160 to 200, widened by the half pixel on each side.
        int halfCW = mCircleWidth >> 1;
        mRectF.left = dcx - mOutRadius + halfCW - 0.5f;
        mRectF.top = dcy - mOutRadius + halfCW - 0.5f;
        mRectF.right = dcx + mOutRadius - halfCW + 0.5f;
        mRectF.bottom = dcy + mOutRadius - halfCW + 0.5f;

        // With the pivot at the ring centre, the scale animators grow and shrink the ring about
        // its own middle.
        setPivotX(cx);
        setPivotY(cy);

        // Scale-in runs from 2 down to 1 and scale-out from 1 up to 2; the shared listener hides
        // the view only at the end of scale-out.
        mInAnimation = ValueAnimator.ofFloat(2.0f, 1.0f);
        initAnimation(mInAnimation, true);

        mOutAnimation = ValueAnimator.ofFloat(1.0f, 2.0f);
        initAnimation(mOutAnimation, false);

        // Both gradient stops use the same colour, so the shader is a solid fill. The selected
        // shader exists only for a nonzero selected colour, and doInvalidateBG then uses it for
        // every sector.
        mBackShader = new LinearGradient(dcx, dcy + mOutRadius, dcx, dcy - mOutRadius, new int[]{mBackColor, mBackColor}, null, Shader.TileMode.CLAMP);
        if(mSelectedColor != 0) {
            mSelectedShader = new LinearGradient(dcx, dcy + mOutRadius, dcx, dcy - mOutRadius, new int[]{mSelectedColor, mSelectedColor}, null, Shader.TileMode.CLAMP);
        }
    }

    /**
     * Scale-in decelerates and scale-out accelerates, each over 300 ms, and every update sets both
     * scale axes to the animated value.
     */
    void initAnimation(ValueAnimator anim, boolean anIn){
        anim.setInterpolator(anIn ? new DecelerateInterpolator() : new AccelerateInterpolator());
        anim.setDuration(300);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float value = (Float) animation.getAnimatedValue();
                setScaleX(value);
                setScaleY(value);
                // The check is for exactly 2.0, the out animator's end value, so the view becomes
                // GONE only when scale-out completes; a cancelled scale-out leaves it visible.
                if (animation == mOutAnimation && Float.compare(value, 2.0f) == 0) {
                    setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * A null or empty list is ignored and the previous one stays. Example: 6 entries give a sector
     * of π/3 (60°) and a half sector of 30°.
     */
    public void setAppInfos(List<CoverInfo> appInfos) {
        if (appInfos != null && appInfos.size() > 0) {
            mCoverInfos = appInfos;
            mAppAngle = CoverView.TWO_PI / appInfos.size();
            mHalfAppAngle = mAppAngle / 2f;

            postInvalidate();
        }
    }

    /**
     * setConfigs must have run first: the shader uses cx, cy and mOutRadius, and
     * doViewInOutAnimation needs the animators. The shader here always comes from the touched
     * entry's own colours, even when a selected shader exists.
     */
    public void doActionDown(final int index, float angle) {
        if (mCoverInfos != null && mCoverInfos.size() > 0) {
            Log.e(TAG, "index = " + index + ", angle = " + angle);
            mActionDownIndex = index;
            mCurrentIndex = mActionDownIndex;
            mActionDownAngle = angle;
            mSelectedAlpha = 255;

            mColorShader = new LinearGradient(cx, cy + mOutRadius, cx, cy - mOutRadius, mCoverInfos.get(mActionDownIndex).colors, null, Shader.TileMode.CLAMP);
            postInvalidate();
            doViewInOutAnimation(true);
        }
    }

    public void doActionMove(int index, float offset) {
        // Example: an offset of 0.5 with a factor of 0.6 gives 255 × (1 − 0.3) = 178; an offset of
        // 0 keeps the full 255.
        mSelectedAlpha = (int)(255 * (1 - Math.abs(offset) * mUnSelectedAlpha));

        // Only a change of sector rebuilds the colour shader; staying in the same sector just
        // redraws with the new alpha.
        if(mCurrentIndex != index){
            mCurrentIndex = index;
            doInvalidateBG(mCurrentIndex);
        }else{
            postInvalidate();
        }
    }

    public void doActionUp() {
        doViewInOutAnimation(false);
    }

    public void doInvalidateBG(int index){
        // The index must be within the list, because the entry's colours are read when no selected
        // shader is set.
        mColorShader = mSelectedShader != null ? mSelectedShader : new LinearGradient(cx, cy + mOutRadius, cx, cy - mOutRadius, mCoverInfos.get(index).colors, null, Shader.TileMode.CLAMP);
        postInvalidate();
    }

    /**
     * Draws the icon for resource id inco at offset (zx, zy) from the centre, with y pointing up.
     * It scales the icon into a square 2·halfDesW wide, whatever the bitmap's shape.
     */
    private final void drawInco(Canvas c, int inco, float zx, float zy, int halfDesW){
        Bitmap bmp = null;
        String key = String.valueOf(inco);
        if(mIcons.containsKey(key)){
            bmp = mIcons.get(key).get();
        }
        // The icon is decoded again when it is missing, cleared or recycled. A failed decode
        // stores null and draws nothing, so the next draw tries again.
        if(bmp == null || bmp.isRecycled()){
            bmp = BitmapFactory.decodeResource(getResources(), inco);
            mIcons.put(key, new WeakReference<Bitmap>(bmp));
        }

        if(bmp != null) {
            mIncoRect.left = 0;
            mIncoRect.top = 0;
            mIncoRect.right = bmp.getWidth();
            mIncoRect.bottom = bmp.getHeight();

            mIncoRectF.left = cx + zx - halfDesW;
            mIncoRectF.top = cy - zy - halfDesW;
            mIncoRectF.right = cx + zx + halfDesW;
            mIncoRectF.bottom = cy - zy + halfDesW;

            c.drawBitmap(bmp, mIncoRect, mIncoRectF, null);
        }
    }

    /**
     * Draws one line from the centre per entry, on the sector boundary half a sector past each
     * icon. The lines reach mCircleWidth beyond mOutRadius, so each one crosses the whole ring,
     * and mCircleSpace sets the gap width. The forward and backward loops together visit every
     * index once.
     */
    private void makeCircle(Canvas c, final Paint paint, int cex, int cey) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(mCircleSpace);

        int size = mCoverInfos.size();
        int outRadius = mOutRadius + mCircleWidth;
        float angleTotal, zx, zy;

        angleTotal = mActionDownAngle + mHalfAppAngle;

        int i = mActionDownIndex;
        for (; i < size; i++) {
            zx = (float) (outRadius * Math.cos(angleTotal));
            zy = (float) (outRadius * Math.sin(angleTotal));
            c.drawLine(cex, cey, cex + zx, cey - zy, paint);

            angleTotal += mAppAngle;
        }

        angleTotal = mActionDownAngle + mHalfAppAngle - mAppAngle;
        for (i = mActionDownIndex - 1; i >= 0; i--) {
            zx = (float) (outRadius * Math.cos(angleTotal));
            zy = (float) (outRadius * Math.sin(angleTotal));
            c.drawLine(cex, cey, cex + zx, cey - zy, paint);

            angleTotal -= mAppAngle;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void draw(Canvas canvas) {
        if (mCoverInfos != null && mCoverInfos.size() > 0) {
            canvas.drawARGB(0, 0, 0, 0);

            mPaint.reset();
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setAlpha(255);
            mPaint.setShader(mBackShader);
            // The stroke is one pixel wider than the ring.
            mPaint.setStrokeWidth(mCircleWidth + 1);
            mPaint.setAntiAlias(true);
            canvas.drawArc(mRectF, 0, 360.0f, false, mPaint);

            // drawArc takes degrees clockwise, so 2π minus the counterclockwise boundary angle is
            // converted. Sweeping one sector clockwise from it covers the current icon's sector.
            // Example: 4 entries, a down angle of 0 and no move give π/4, a start of 315° and a
            // sweep of 90°, which centres the arc on angle 0.
            float moveStartAngle = mActionDownAngle + mHalfAppAngle + (mCurrentIndex - mActionDownIndex) * mAppAngle;
            float moveSweepAngle = mAppAngle;
            float alphaSelectedStart = (float)Math.toDegrees(CoverView.TWO_PI - moveStartAngle);
            float alphaSelectedSweep = (float)Math.toDegrees(moveSweepAngle);

            mPaint.setAlpha(mSelectedAlpha);
            mPaint.setShader(mColorShader);
            canvas.drawArc(mRectF, alphaSelectedStart, alphaSelectedSweep, false, mPaint);

            int size = mCoverInfos.size();
            float angleTotal, zx, zy;
            // icons sit on the middle of the ring
            int radius = mOutRadius - (mCircleWidth >> 1);
            angleTotal = mActionDownAngle;

            // The icon size is the ring width less padding on both sides. Example: width 40 and
            // padding 6 give 28, so the half width is 14.
            int width = mCircleWidth - (mImgPadding << 1);
            final int halfWidth = width >> 1;
            // As in makeCircle, icon i ends up at mActionDownAngle + (i −
            // mActionDownIndex)·mAppAngle.
            int i = mActionDownIndex;
            for (; i < size; i++) {
                zx = (float) (radius * Math.cos(angleTotal));
                zy = (float) (radius * Math.sin(angleTotal));
                drawInco(canvas, mCoverInfos.get(i).inco, zx, zy, halfWidth);
                angleTotal += mAppAngle;
            }

            angleTotal = mActionDownAngle - mAppAngle;
            for (i = mActionDownIndex - 1; i >= 0; i--) {
                zx = (float) (radius * Math.cos(angleTotal));
                zy = (float) (radius * Math.sin(angleTotal));
                drawInco(canvas, mCoverInfos.get(i).inco, zx, zy, halfWidth);
                angleTotal -= mAppAngle;
            }

            // A single entry has no boundary to cut, so its ring stays whole.
            if(mCoverInfos.size() != 1){
                mPaint.reset();
                mPaint.setXfermode(mDuffXfermode);
                makeCircle(canvas, mPaint, cx, cy);
            }
        }
    }

    /**
     * The view is made visible first, so scale-in shows even after scale-out left it GONE.
     * Cancelling the opposite animator keeps it from changing the scale, or from hiding the view,
     * during this run.
     */
    void doViewInOutAnimation(boolean anIn){
        setVisibility(View.VISIBLE);
        if(anIn) {
            mOutAnimation.cancel();
            mInAnimation.start();
        }else{
            mInAnimation.cancel();
            mOutAnimation.start();
        }
    }

}
