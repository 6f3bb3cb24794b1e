package com.teltario.flipcover.view.camera;

import static com.teltario.flipcover.view.camera.CameraDevices.*;
import static com.teltario.flipcover2.CoverHarness.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;

import com.teltario.flipcover.R;
import com.teltario.flipcover2.CoverHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * The rules the camera page rests on, on the host example's screen: one camera operation at a
 * time, focus areas, picture names and turns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraDevices.Cam.class, qualifiers = "w360dp-h640dp-xhdpi")
public class CameraRulesTest {

    @Test
    public void aReleaseAskedWhileTheCameraOpensWinsOverTheOpen() throws Exception {
        device(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        Camera[] handed = new Camera[1];
        CameraManager cm = CameraManager.instance();
        cm.setAsyncCameraListener(new CameraManager.AsyncCameraListener() {
            @Override public void onCameraAsyncOpened(Camera camera) { handed[0] = camera; }
            @Override public void onCameraAsyncReleased() { }
        });
        cm.openAsync(0);
        cm.releaseAsync();
        until(CameraDevices::released);
        assertNull(handed[0]);
    }

    @Test
    public void aFrontCameraMirrorsTheFocusAreaAndItsPictureIsStoredTurnedBack() throws Exception {
        device(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        CameraView cv = find(coverOnCameraPage(), null, CameraView.class);
        slideOn(cv);
        until(CameraDevices::previewing);
        assertEquals(90, ((Cam) Shadow.extract(Cam.last)).getDisplayOrientation());

        // Near the right edge, a third of the way down a 468x624 preview (at (880, -358) of the
        // -1000..1000 space): turned back by 90 degrees, mirrored, and kept inside that space.
        SurfaceFrame frame = find(cv, null, SurfaceFrame.class);
        assertEquals(468, frame.getWidth());
        tap(frame, 440, 200);
        assertEquals(new Rect(158, -1000, 558, -600), Cam.last.getParameters().getFocusAreas().get(0).rect);

        CoverHarness.tap(cv.findViewById(R.id.btn_camera_main));
        until(() -> rows("_id").size() == 1);
        assertEquals(Arrays.asList("270"), rows("orientation"));
    }

    @Test
    public void picturesAreNamedInDcimCameraByTypeAndSecond() throws Exception {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(System.currentTimeMillis());
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        assertEquals(new File(dir, "P_" + stamp + "_CV.jpg"), MediaOut.getOutputMediaFile(1));
        assertEquals(new File(dir, "P_" + stamp + "_CV.tmp"), MediaOut.getOutputMediaFile(2));
        assertEquals(new File(dir, "V_" + stamp + "_CV.mp4"), MediaOut.getOutputMediaFile(3));
        assertNull(MediaOut.getOutputMediaFile(4));
    }
}
