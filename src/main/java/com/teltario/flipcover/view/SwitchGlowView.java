/*
 * A switch with a glow effect: one background drawable taken from attribute index 3 of
 * SWITCH_VIEW, with a GlowView of expanding rings under a SwitchView that draws no background of
 * its own. The container listens to the inner switch, rotates the glow 180 degrees when on, shows
 * it while a switch is in progress and hides it at the stop. It forwards both events to its own
 * listener with itself as the source. GlowView stacks two to five ring images and runs an endless
 * one-second animator that scales and fades them. The animator starts and stops through visibility
 * changes, and a monitor callback is registered while the view is attached.
 */
package com.teltario.flipcover.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltario.flipcover.monitor.MonitorCallback;
import com.teltario.flipcover.monitor.NotificationMonitor;
import com.teltario.flipcover.util.Logger;
import com.teltario.flipcover2.R;
import com.teltario.flipcover2.Styleables;

public class SwitchGlowView extends RelativeLayout implements SwitchListener
{
    private SwitchListener listener;
    private GlowView glowView;
    private SwitchView switchView;

    public SwitchGlowView(Context context)
    {
        this(context, null);
    }

    public SwitchGlowView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SwitchGlowView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, Styleables.SWITCH_VIEW, defStyleAttr, 0);
        // This attribute must be set, because both the background and the glow size come from this
        // drawable's intrinsic size.
        int background = array.getResourceId(3, 0);
        Drawable drawable = getResources().getDrawable(background);
        array.recycle();
        setMeasuredDimension(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        setBackgroundDrawable(drawable);
        glowView = new GlowView(context, attrs, defStyleAttr);
        // The glow is sized to the background drawable, so the rings line up with the switch
        // track.
        addView(glowView, new LayoutParams(drawable.getIntrinsicWidth(), drawable
                .getIntrinsicHeight()));
        switchView = new SwitchView(context, attrs, defStyleAttr);
        // The container already draws the shared background, so the inner switch skips its own to
        // avoid drawing it twice.
        switchView.setDrawBackground(false);
        switchView.setListener(this);
        addView(switchView);
    }

    public void setListener(SwitchListener l)
    {
        listener = l;
    }

    public void setChecked(boolean isOn)
    {
        // Rotates the glow to match the new state and sets the inner switch directly. Setting the
        // state this way does not show the glow.
        glowView.setRotation(isOn ? 180 : 0);
        switchView.setSwitchOn(isOn);
    }

    @Override
    public void onSwitchStart(View v, boolean isOn)
    {
        glowView.setRotation(isOn ? 180 : 0);
        // Making the glow visible triggers its onVisibilityChanged, which restarts the ring
        // animation.
        glowView.setVisibility(VISIBLE);
        if (listener != null) {
            listener.onSwitchStart(this, isOn);
        }
    }

    @Override
    public void onSwitchStop(View v)
    {
        // GONE reaches GlowView.onVisibilityChanged, which cancels the animator.
        glowView.setVisibility(GONE);
        if (listener != null) {
            listener.onSwitchStop(this);
        }
    }

    /**
     * Orientation 1 stacks the rings at the bottom centre and rotates each one 270 degrees. Any
     * other value stacks them at the left, centred vertically.
     */
    public static class GlowView extends RelativeLayout
    {
        private int mOrientation;
        RelativeLayout.LayoutParams itemParams;
        private int glowCount;
        private ValueAnimator animator;
        private final MonitorCallback mMonitorCallback=new GlowMonitorCallback(this);

        public GlowView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public GlowView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);

            TypedArray array = context.obtainStyledAttributes(
                    attrs, Styleables.SWITCH_VIEW, defStyleAttr, 0);
            mOrientation = array.getInt(0, 0);
            array.recycle();
            array = context.obtainStyledAttributes(
                    attrs, Styleables.GLOW_VIEW, defStyleAttr, 0);
            // The ring count defaults to 5 and is clamped to the range 2 to 5, so 7 becomes 5 and
            // 0 becomes 2.
            glowCount = array.getInt(0, 5);
            array.recycle();
            glowCount = Math.max(2, Math.min(5, glowCount));
            itemParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            if(1 == mOrientation){
                itemParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                itemParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }else{
                itemParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                itemParams.addRule(RelativeLayout.CENTER_VERTICAL);
            }

            ImageView view;
            for(int i = 0 ; i < glowCount; i++){
                view = addGlowImage();
                if(1 == mOrientation){
                    view.setRotation(270);
                }
            }

            // The animated value runs from 1 to 2 and is used as the base scale and the fade
            // amount in updateScale.
            animator = ValueAnimator.ofFloat(1, 2);
            setupAnimator(animator);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // The animator released at detach is made again before the attach reports visibility.
            if (animator == null) {
                animator = ValueAnimator.ofFloat(1, 2);
                setupAnimator(animator);
            }
            // The callback is registered only while attached and is removed again in
            // onDetachedFromWindow.
            NotificationMonitor.getInstance(getContext()).registerCallback(mMonitorCallback);
        }

        @Override
        protected void onDetachedFromWindow() {
            // The animator is cancelled before the reference is dropped, so no listener keeps
            // updating a detached view.
            stopAnimation();
            animator=null;
            NotificationMonitor.getInstance(getContext()).unregisterCallback(mMonitorCallback);
            super.onDetachedFromWindow();
        }

        /**
         * Requires a non-null animator. The field is null between a detach and the next attach.
         */
        void stopAnimation(){
            Logger.e(SwitchGlowView.class.getName(),"anima.cancel();");
            animator.cancel();
        }

        void startAnimation(){
            // Cancelling first makes every start begin again from value 1, even when a cycle is
            // already running.
            animator.cancel();
            animator.start();
        }

        ImageView addGlowImage(){
            ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(R.drawable.asus_transcover_alarm_bar_small_circle7);
            // Every ring shares the same itemParams, so they all sit on the same anchor and differ
            // only in scale.
            addView(imageView, itemParams);
            return imageView;
        }

        void setupAnimator(ValueAnimator anima){
            anima.setInterpolator(new DecelerateInterpolator());
            anima.setDuration(1000);
            anima.setRepeatCount(ValueAnimator.INFINITE);
            // Each animation frame goes to a GlowUpdateListener that holds this view.
            anima.addUpdateListener(new GlowUpdateListener(this));
        }

        /**
         * Child i is scaled to i + value, so at 1.5 the children scale to 1.5, 2.5, 3.5 and so on.
         * Alpha fades from 1 at value 1 to 0 at value 2. A cycle that starts while the glow is not
         * shown stops the animation.
         */
        void updateScale(float value){
            int count = getChildCount();
            int i = 0;
            float temp = 0;
            View child=null;
            for( ; i < count; i ++){
                temp = i * 1.0f + value;
                child=getChildAt(i);
                child.setScaleX(temp);
                child.setScaleY(temp);
                // At value 1.25 every ring's alpha is 0.75, and at value 2 every ring is fully
                // transparent.
                child.setAlpha(1 - (value - 1f));
            }
            if(0 == Float.compare(1, value) && !isShown()){
                stopAnimation();
            }
        }


        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            // The visibility passed in belongs to changedView, which can be an ancestor. Hiding a
            // parent therefore also stops the animation, and showing it restarts the animation.
            if(visibility == VISIBLE){
                startAnimation();
            }else{
                stopAnimation();
            }
        }
    }
}
