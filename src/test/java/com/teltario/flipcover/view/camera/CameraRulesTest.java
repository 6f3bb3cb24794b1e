/*
 * Checks the rules the camera page follows, using Robolectric with the CameraDevices helpers and
 * its shadow camera class. The first three tests open and release the camera asynchronously
 * through the shared CameraManager. A listener records what the manager hands back, and the tests
 * poll with until() for the resulting state. The later tests cover the focus area on a front
 * camera, the picture file names from MediaOut, and real JPEG output. The last test makes pictures
 * fail to write by pointing their expected paths at /dev/full, then counts this process's open
 * file descriptors to that device.
 */
package com.teltario.flipcover.view.camera;

import static com.teltario.flipcover.view.camera.CameraDevices.*;
import static com.teltario.flipcover2.CoverHarness.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

/**
 * The rules the camera page rests on, on the host example's screen: one camera operation at a
 * time, focus areas, picture names, formats and turns, and a picture the storage cannot take.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraDevices.Cam.class, qualifiers = "w360dp-h640dp-xhdpi")
public class CameraRulesTest {

    /** Listens to the manager; the camera it hands on opening lands in the array. */
    static Camera[] handed(CameraManager cm) {
        // A one-slot array lets the anonymous listener write the handed camera while the caller
        // keeps a reference to read it; it stays null if the manager never reports an open.
        Camera[] handed = new Camera[1];
        // Setting a listener replaces any earlier one on the shared CameraManager instance, so
        // each test installs its own after device() is set up.
        cm.setAsyncCameraListener(new CameraManager.AsyncCameraListener() {
            @Override public void onCameraAsyncOpened(Camera camera) { handed[0] = camera; }
            @Override public void onCameraAsyncReleased() { }
        });
        return handed;
    }

    @Test
    public void aReleaseAskedWhileTheCameraOpensWinsOverTheOpen() throws Exception {
        device(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        CameraManager cm = CameraManager.instance();
        Camera[] handed = handed(cm);
        // The release is asked for straight after the open, with no wait in between, so it races
        // the pending open.
        cm.openAsync(0);
        cm.releaseAsync();
        // Polls until the shadow reports the device released; the null check below then shows the
        // open was never handed to the listener.
        until(CameraDevices::released);
        assertNull(handed[0]);
    }

    @Test
    public void aReleaseFallingDueWhileTheCameraOpensStillReleasesIt() throws Exception {
        device(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        CameraManager cm = CameraManager.instance();
        Camera[] handed = handed(cm);
        // The latch on Cam.gate is counted down only after the 30 s release delay has been idled
        // through, so the release falls due before the open is let go.
        Cam.gate = new CountDownLatch(1);
        cm.openAsync(0);
        cm.releaseDelay(30000);
        // Advances the looper by exactly the release delay given just above, making the delayed
        // release due.
        CoverHarness.idle(30000);
        Cam.gate.countDown();
        until(CameraDevices::released);
        assertNull(handed[0]);
    }

    @Test
    public void aCameraThatFailsToStopIsStillReleased() throws Exception {
        device(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        boolean[] releasedCalled = new boolean[1];
        CameraManager cm = CameraManager.instance();
        cm.setAsyncCameraListener(new CameraManager.AsyncCameraListener() {
            // The opened camera is stored in Cam.broken rather than kept locally, and the wait
            // below uses it as the signal that the open finished.
            @Override public void onCameraAsyncOpened(Camera camera) { Cam.broken = camera; }
            @Override public void onCameraAsyncReleased() { releasedCalled[0] = true; }
        });
        cm.openAsync(0);
        until(() -> Cam.broken != null);
        // The release is only asked for once the camera has been handed out, so the test exercises
        // releasing an opened camera.
        cm.releaseAsync();
        // Waiting for onCameraAsyncReleased first means released() is checked only after the
        // manager has reported it is done.
        until(() -> releasedCalled[0]);
        assertTrue(released());
    }

    @Test
    public void aFrontCameraMirrorsTheFocusAreaAndItsPictureIsStoredTurnedBack() throws Exception {
        // A front-facing sensor mounted at 270 degrees; the display orientation asserted below is
        // 90 for this setup.
        device(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        CameraView cv = find(coverOnCameraPage(), null, CameraView.class);
        slideOn(cv);
        until(CameraDevices::previewing);
        assertEquals(90, ((Cam) Shadow.extract(Cam.last)).getDisplayOrientation());

        // Near the right edge, a third of the way down a 468x624 preview (at (880, -358) of the
        // -1000..1000 space): turned back by 90 degrees, mirrored, and kept inside that space.
        SurfaceFrame frame = find(cv, null, SurfaceFrame.class);
        // The 468 width fixes the tap coordinates below to the preview's size in pixels, the frame
        // being 468x624.
        assertEquals(468, frame.getWidth());
        tap(frame, 440, 200);
        // The expected rect is 400 wide and 400 tall, with its top clamped to -1000, the edge of
        // the camera's area space.
        assertEquals(new Rect(158, -1000, 558, -600), Cam.last.getParameters().getFocusAreas().get(0).rect);

        CoverHarness.tap(cv.findViewById(R.id.btn_camera_main));
        // Polls until the picture's row appears in the rows read through CameraDevices, then
        // checks its stored orientation is the sensor's 270.
        until(() -> rows("_id").size() == 1);
        assertEquals(Arrays.asList("270"), rows("orientation"));
    }

    @Test
    public void picturesAreNamedInDcimCameraByTypeAndSecond() throws Exception {
        // The stamp has second resolution and is taken once before the four calls, so the
        // equalities hold only when every call lands in that same second.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(System.currentTimeMillis());
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // Type 1 gives a P_ name with .jpg, type 2 the same name with .tmp, type 3 a V_ name with
        // .mp4; any other type, such as 4, gives null.
        assertEquals(new File(dir, "P_" + stamp + "_CV.jpg"), MediaOut.getOutputMediaFile(1));
        assertEquals(new File(dir, "P_" + stamp + "_CV.tmp"), MediaOut.getOutputMediaFile(2));
        assertEquals(new File(dir, "V_" + stamp + "_CV.mp4"), MediaOut.getOutputMediaFile(3));
        assertNull(MediaOut.getOutputMediaFile(4));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBitmapSavedAsAJpgIsAJpeg() throws Exception {
        File f = MediaOut.saveBmp2JPG(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        byte[] head = Arrays.copyOf(Files.readAllBytes(f.toPath()), 2);
        // A JPEG stream starts with the start-of-image marker FF D8, so checking the first two
        // bytes is enough to tell the format.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, head);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureThatCannotBeWrittenOnAFullStorageIsDroppedAndItsFileClosed() throws Exception {
        // full() is called before each save so the links cover the current second and the next
        // four when that save runs.
        full();
        assertNull(MediaOut.savePicture(new byte[] {1, 2, 3}, 1));
        // Zero open descriptors to /dev/full shows the failed save closed its stream as well as
        // returning null.
        assertEquals(0, openOnFullStorage());
        full();
        assertNull(MediaOut.saveBmp2JPG(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
        assertEquals(0, openOnFullStorage());
    }

    /** The pictures of this second and the next few go to a storage that is full. */
    static void full() throws Exception {
        // The parent of the type 1 output file is DCIM/Camera; mkdirs makes sure the links can be
        // created there.
        File dir = MediaOut.getOutputMediaFile(1).getParentFile();
        dir.mkdirs();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        long now = System.currentTimeMillis();
        // Five consecutive seconds are covered so a save that starts slightly later still hits a
        // link; for example, now+3000 ms names the picture three seconds ahead.
        for (int s = 0; s < 5; s++) {
            Path link = new File(dir, "P_" + format.format(now + s * 1000L) + "_CV.jpg").toPath();
            // Removing an existing entry first lets full() run more than once; createSymbolicLink
            // would otherwise throw because the file already exists.
            Files.deleteIfExists(link);
            // On Linux, writes to /dev/full fail with "no space left", so a picture saved under
            // this name cannot be written.
            Files.createSymbolicLink(link, Paths.get("/dev/full"));
        }
    }

    /** Files this process holds open on the full storage. */
    static long openOnFullStorage() throws Exception {
        // /proc/self/fd holds one symbolic link per descriptor this process has open, pointing at
        // its target; this is Linux-only.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    // Entries that cannot be read count as not pointing to /dev/full; this covers
                    // descriptors closed between listing and reading, such as the one the listing
                    // itself used.
                    return Files.readSymbolicLink(fd).equals(Paths.get("/dev/full"));
                } catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }
}
