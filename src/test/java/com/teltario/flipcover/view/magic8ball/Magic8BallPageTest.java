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
import android.widget.TextView;

import com.teltario.flipcover.R;
import com.teltario.flipcover.view.CoverPages;
import com.teltario.flipcover.view.settings.SettingCommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The magic 8-ball page: a tap or a shake gives an answer. */
@RunWith(RobolectricTestRunner.class)
public class Magic8BallPageTest {

    private static void assertAnswered(CoverPages c, Magic8BallView ball) {
        assertTrue(((TextView) ball.findViewById(R.id.ball_text)).getText().length() > 0);
        assertEquals(300, shadowOf((Vibrator) c.app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    /** The 8-ball is off the ring until the user picks it in the settings. */
    private static CoverPages userPicksBall() throws Exception {
        CoverPages c = new CoverPages();
        SettingCommonUtil.getInstance(c.app);
        Settings.System.putInt(c.app.getContentResolver(), "asus_transcover2_magic8ball_status", 1);
        return c;
    }

    @Test
    public void tapOnBallShowsAnAnswer() throws Exception {
        CoverPages c = userPicksBall();
        Magic8BallView ball = c.start().page("Magic8Ball", Magic8BallView.class);
        c.tap(ball.findViewById(R.id.ball));
        CoverPages.idleFor(5000);
        assertAnswered(c, ball);
    }

    @Test
    public void shakeShowsAnAnswerAndStopsListeningWhenPageGoes() throws Exception {
        CoverPages c = userPicksBall();
        SensorManager sm = (SensorManager) c.app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(sm);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accel);
        Magic8BallView ball = c.start().page("Magic8Ball", Magic8BallView.class);
        assertFalse(sensors.getListeners().isEmpty());

        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {0, 0, 9.8f}).build());
        Thread.sleep(150); // the detector reads the wall clock and takes one sample per 100 ms
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {300, 200, -200}).build());
        CoverPages.idleFor(5000);
        assertAnswered(c, ball);

        c.system.service.hideFlipCover(null);
        CoverPages.idleFor(1000);
        assertTrue(sensors.getListeners().isEmpty());
    }
}
