/*
 * Cubic easing curves for animations. Each maps input progress from 0 to 1 onto output from 0 to
 * 1, written in the usual t, b, c, d easing form with start value 0, change 1 and duration 1.
 */
package com.teltario.flipcover.view.alarmcalendar;

import android.animation.TimeInterpolator;

class Ease {
   //---------------------------
   // CUBIC
   //---------------------------
   static class Cubic {
       public static final TimeInterpolator easeIn = new TimeInterpolator() {
           @Override
           public float getInterpolation(float input) {
               float t = input / 1.0f;
               float b = 0.0f; // beginning value;
               float c = 1.0f;
               float d = 1.0f;
               // Output is t cubed, so an input of 0.5 gives 0.125: a slow start.
               return c*(t/=d)*t*t + b;
           }
       };

       public static final   TimeInterpolator easeOut = new TimeInterpolator() {
           @Override
           public float getInterpolation(float input) {
               float t = input / 1.0f;
               float b = 0.0f; // beginning value;
               float c = 1.0f;
               float d = 1.0f;
               // Output is (t-1)^3 + 1, so an input of 0.5 gives 0.875: a fast start.
               return c*((t=t/d-1)*t*t + 1) + b;
           }
       };

       public static final   TimeInterpolator easeInOut = new TimeInterpolator() {
           @Override
           public float getInterpolation(float input) {
               // Input is doubled so each half of the curve runs over t from 0 to 2. The first
               // half gives 0.5·t³, and the second 0.5·((t-2)³+2). For example, 0.25 gives 0.0625,
               // 0.5 gives 0.5 and 0.75 gives 0.9375.
               float t = input / 0.5f;
               float b = 0.0f; // beginning value;
               float c = 1.0f;
               if (t < 1) return c*0.5f*t*t*t + b;
               return c/2.0f*((t-=2)*t*t + 2) + b;
           }
       };
   }
}
