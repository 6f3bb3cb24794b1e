package com.teltario.flipcover.view.phone;

import android.animation.TimeInterpolator;

/**
 * Easing curves for animations; t runs 0 to 1 and the constants c=1, b=0, d=1 reduce each formula
 * to the plain curve.
 */
class Ease {

    static class Cubic {
        public static final TimeInterpolator easeIn = new TimeInterpolator() {
            /** cubic ease in - accelerating from zero velocity
           Modeled after the equation: f(x) = x^3
             */
            @Override
            public float getInterpolation(float t) {
                float c = 1.0f;
                float b = 0.0f;
                float d = 1.0f;
                return c*(t/=d)*t*t + b;
            }
        };

        public static final TimeInterpolator easeOut = new TimeInterpolator() {
            /** cubic ease out - decelerating to zero velocity
           Modeled after the equation: f(x) = (x-1)^3 + 1
             */
            @Override
            public float getInterpolation(float v) {
                float t = v;
                float c = 1.0f;
                float b = 0.0f;
                float d = 1.0f;
                // t becomes v-1, in the range -1 to 0, so the result runs from 0 to 1. For
                // example, v=0.5 gives 0.875.
                return c*((t=t/d-1)*t*t + 1) + b;
            }
        };

        public static final TimeInterpolator easeInOut = new TimeInterpolator() {
            /** cubic ease in/out - acceleration until halfway, then deceleration.
           Modeled after the equation f(x) = { 
                 1/2 * ((2x)^3)   ; [0, 0.5) 
                 1/2 * ((2x-2)^3 + 2)  ; [0.5, 1] }
             */
            @Override
            public float getInterpolation(float v) {

                float t = v;
                float c = 1.0f;
                float b = 0.0f;
                float d = 1.0f;
                // t is rescaled to the range 0 to 2, and below 1 is the accelerating half. For
                // example, v=0.25 gives t=0.5 and a result of 0.5*0.125=0.0625.
                if ((t/=d/2) < 1) return c/2*t*t*t + b;
                return c/2*((t-=2)*t*t + 2) + b;
            }
        };
    }

}
