/*
 * Tests the magic 8-ball page, which only appears once a system setting enables it. An answer is
 * recognised by non-empty ball text together with a 300 ms vibration. Shakes are simulated through
 * a shadow accelerometer, and the listener registration is checked again after the cover is
 * hidden.
 */
package com.teltario.flipcover.view.magic8ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.teltario.flipcover.R;
import com.teltario.flipcover.view.CoverPages;
import com.teltario.flipcover.view.settings.SettingCommonUtil;
import com.teltario.flipcover2.CoverHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/** The magic 8-ball page: a tap or a shake gives an answer. */
@RunWith(RobolectricTestRunner.class)
public class Magic8BallPageTest {

    private static void assertAnswered(CoverPages c, Magic8BallView ball) {
        assertTrue(((TextView) ball.findViewById(R.id.ball_text)).getText().length() > 0);
        // 300 ms is the vibration length the shadow vibrator must report after an answer.
        assertEquals(300, shadowOf((Vibrator) c.app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    /** The 8-ball is off the ring until the user picks it in the settings. */
    private static CoverPages userPicksBall() throws Exception {
        CoverPages c = new CoverPages();
        // The settings helper is created for the app before the flag is written.
        SettingCommonUtil.getInstance(c.app);
        // Value 1 under this Settings.System key puts the ball on the ring when start() runs.
        Settings.System.putInt(c.app.getContentResolver(), "asus_transcover2_magic8ball_status", 1);
        return c;
    }

    @Test
    public void tapOnBallShowsAnAnswer() throws Exception {
        CoverPages c = userPicksBall();
        Magic8BallView ball = c.start().page("Magic8Ball", Magic8BallView.class);
        c.tap(ball.findViewById(R.id.ball));
        // Five seconds of looper time covers the answer's delay and animation.
        CoverPages.idleFor(5000);
        assertAnswered(c, ball);
    }

    /** Two taps that reach the window before it draws the next frame: one ring animation runs. */
    @Test
    public void quickSecondTapRunsOneRingAnimation() throws Exception {
        CoverPages c = userPicksBall();
        Magic8BallView ball = c.start().page("Magic8Ball", Magic8BallView.class);
        UserCircleView ring = ball.findViewById(R.id.ball_around_circle);
        View face = ball.findViewById(R.id.ball);
        // Taps at the centre of the ball face, as a user would.
        float x = face.getWidth() / 2f, y = face.getHeight() / 2f;
        CoverHarness.touch(face, MotionEvent.ACTION_DOWN, x, y);
        CoverHarness.touch(face, MotionEvent.ACTION_UP, x, y);
        // The first tap's animation thread is read right after it, before the second tap can
        // replace it.
        Thread first = ReflectionHelpers.getField(ring, "mTimeThread");
        CoverHarness.touch(face, MotionEvent.ACTION_DOWN, x, y);
        CoverHarness.touch(face, MotionEvent.ACTION_UP, x, y);

        // join waits at most 500 ms; if the thread still runs, the second tap started a second
        // animation alongside it.
        first.join(500);
        assertFalse(first.isAlive());
    }

    @Test
    public void shakeShowsAnAnswerAndStopsListeningWhenPageGoes() throws Exception {
        CoverPages c = userPicksBall();
        SensorManager sm = (SensorManager) c.app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(sm);
        // Robolectric has no accelerometer by default, so one is added before the page registers.
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accel);
        Magic8BallView ball = c.start().page("Magic8Ball", Magic8BallView.class);
        // The page registers a listener as soon as it is shown.
        assertFalse(sensors.getListeners().isEmpty());

        // A resting sample (gravity on z only) gives the detector a baseline.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {0, 0, 9.8f}).build());
        Thread.sleep(150); // the detector reads the wall clock and takes one sample per 100 ms
        // A reading far above gravity on every axis counts as a shake against the earlier sample.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {300, 200, -200}).build());
        CoverPages.idleFor(5000);
        assertAnswered(c, ball);

        // Hiding the cover takes the page away; a second of idle time lets it unregister.
        c.system.service.hideFlipCover(null);
        CoverPages.idleFor(1000);
        assertTrue(sensors.getListeners().isEmpty());
    }
}
