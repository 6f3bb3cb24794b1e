/*
 * Tests the camera page of the closed cover against the shadow camera and media store of
 * CameraDevices. setUp prepares a back camera turned 90 degrees, then opens the cover on that
 * page. Each test slides the switch and waits for the preview, then checks one path: release when
 * the pager moves away, the error panel when open fails, pictures from the shutter and a volume
 * key, touch focus areas, or the new picture's child page with its delayed release. Because
 * opening, saving and releasing run away from the test's flow, checks go through until(), which
 * polls and idles the looper in turn.
 */
package com.teltario.flipcover.view.camera;

import static com.teltario.flipcover.view.camera.CameraDevices.*;
import static com.teltario.flipcover2.CoverHarness.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.teltario.flipcover.R;
import com.teltario.flipcover.view.pager.Pager;
import com.teltario.flipcover.view.pager.PagerVertical;
import com.teltario.flipcover2.CoverHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.util.Arrays;

/** The camera page as the closed cover shows it, on the host example's screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraDevices.Cam.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraPageTest {
    /**
     * The cover window's root view and its camera page, found again in each setUp.
     */
    View cover;
    CameraView cv;

    @Before
    public void setUp() throws Exception {
        // A back camera with sensor orientation 90, which the rotation and focus asserts depend
        // on.
        device(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        cover = coverOnCameraPage();
        cv = find(cover, null, CameraView.class);
    }

    void open() throws Exception {
        slideOn(cv);
        // Polls with the looper idling until the opened camera's shadow reports a preview.
        until(CameraDevices::previewing);
    }

    @Test
    public void slidingTheSwitchOpensThePreviewAndLeavingThePageReleasesTheCamera() throws Exception {
        // No preview view exists until the switch is slid on.
        assertNull(find(cv, null, CirclePreview.class));
        open();
        assertNotNull(find(cv, null, CirclePreview.class));
        assertEquals(View.VISIBLE, cv.findViewById(R.id.btn_camera_main).getVisibility());
        assertEquals(View.GONE, cv.findViewById(R.id.switch_pt).getVisibility());

        Pager pager = find(cover, null, Pager.class);
        // Moving one page away without animation must release the camera and take down the
        // preview.
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        until(CameraDevices::released);
        assertNull(find(cv, null, CirclePreview.class));
        assertEquals(View.VISIBLE, cv.findViewById(R.id.switch_pt).getVisibility());

        // A jump of two pages takes the camera page out of the pager at once.
        pager.setCurrentItem(pager.getCurrentItem() - 1, false);
        open();
        // From the camera page, +2 skips its neighbour, and release is still expected.
        pager.setCurrentItem(pager.getCurrentItem() + 2, false);
        until(CameraDevices::released);
    }

    @Test
    public void anErrorOpeningTheCameraShowsTheErrorPanel() throws Exception {
        // The next open throws, so the page must show its error panel and hide the shutter.
        Cam.fail = true;
        slideOn(cv);
        until(() -> cv.findViewById(R.id.ll_open_error).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, cv.findViewById(R.id.btn_camera_main).getVisibility());
    }

    @Test
    public void theShutterAndAVolumeKeyTakePicturesSavedToDcimAndTheMediaStore() throws Exception {
        open();
        View gallery = cv.findViewById(R.id.btn_gallery);
        CoverHarness.press(cv.findViewById(R.id.btn_camera_main));
        ImageView thumb = cv.findViewById(R.id.vCameraAnima);
        // Task by task, so that the thumbnail is caught in flight, once laid out.
        until(() -> {
            // One task at a time, so the loop stops while the thumbnail is still visible in
            // flight; this is why loop is false.
            shadowOf(Looper.getMainLooper()).runOneTask();
            return thumb.getVisibility() == View.VISIBLE && thumb.getWidth() > 0;
        }, false);
        assertNotNull(thumb.getDrawable());
        // The thumbnail is turned by the sensor orientation, 90.
        assertEquals(90f, thumb.getRotation(), 0f);
        // The thumbnail flies onto the gallery button.
        Animation fly = thumb.getAnimation();
        // The animation is evaluated at its own end time from a start of 0, which gives its end
        // matrix without the scheduler.
        fly.initialize(thumb.getWidth(), thumb.getHeight(), ((View) thumb.getParent()).getWidth(), ((View) thumb.getParent()).getHeight());
        fly.setStartTime(0);
        Transformation end = new Transformation();
        fly.getTransformation(fly.getDuration(), end);
        // The thumbnail's centre, moved by that matrix and offset by the thumbnail's position,
        // must fall inside the gallery button's bounds.
        float[] centre = {thumb.getWidth() / 2f, thumb.getHeight() / 2f};
        end.getMatrix().mapPoints(centre);
        assertTrue(new Rect(gallery.getLeft(), gallery.getTop(), gallery.getRight(), gallery.getBottom())
                .contains(thumb.getLeft() + (int) centre[0], thumb.getTop() + (int) centre[1]));
        // One second later the flight is over and the thumbnail is hidden.
        CoverHarness.idle(1000);
        assertEquals(View.GONE, thumb.getVisibility());

        // A volume-down press on the window takes a second picture.
        cover.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        cover.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Two rows mean both pictures were stored.
        until(() -> rows("_id").size() == 2);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        for (String path : rows("_data")) {
            assertEquals(dir, new File(path).getParentFile());
            assertTrue(new File(path).length() > 0);
        }
        // Each row records the orientation 90 and the app's package name as its description.
        assertEquals(Arrays.asList("90", "90"), rows("orientation"));
        assertEquals(Arrays.asList("com.teltario.flipcover2", "com.teltario.flipcover2"), rows("description"));
    }

    @Test
    public void tappingThePreviewSetsTheFocusAreaThere() throws Exception {
        open();
        SurfaceFrame frame = find(cv, null, SurfaceFrame.class);
        // A quarter in from the top left; the back camera's sensor is turned 90 degrees to the display.
        tap(frame, frame.getWidth() / 4f, frame.getHeight() / 4f);
        // Camera focus coordinates run from -1000 to 1000. A tap a quarter in is (-500,-500) on
        // the display, which the 90 degree turn brings to (-500, 500) on the sensor, and the
        // expected rect is a 400-unit square around that point.
        assertEquals(new Rect(-700, 300, -300, 700), Cam.last.getParameters().getFocusAreas().get(0).rect);
        // The shadow records that autoFocus was requested after the area was set.
        assertTrue(((Cam) Shadow.extract(Cam.last)).hasRequestedAutoFocus());
        assertEquals(View.VISIBLE, find(frame, null, FocusArea.class).getVisibility());
    }

    @Test
    public void aTouchFocusTheCameraRefusesLeavesTheNextTouchFocusing() throws Exception {
        open();
        SurfaceFrame frame = find(cv, null, SurfaceFrame.class);
        // Only the first tap's autoFocus throws.
        Cam.focusFails = true;
        tap(frame, frame.getWidth() / 4f, frame.getHeight() / 4f);
        // Three quarters in, towards the bottom right.
        tap(frame, frame.getWidth() * 3 / 4f, frame.getHeight() * 3 / 4f);
        // The second tap, at (500, 500) on the display scale, still sets its area, (500, -500) on
        // the sensor, so touch focus stays usable after the failure.
        assertEquals(new Rect(300, -700, 700, -300), Cam.last.getParameters().getFocusAreas().get(0).rect);
        assertTrue(((Cam) Shadow.extract(Cam.last)).hasRequestedAutoFocus());
    }

    @Test
    public void aNewPictureBecomesAChildPageAndTheGalleryButtonJumpsToIt() throws Exception {
        open();
        // The saved picture adds a page to the vertical pager that holds the camera page.
        CoverHarness.tap(cv.findViewById(R.id.btn_camera_main));
        PagerVertical pages = (PagerVertical) cv.getParent();
        until(() -> pages.getAdapter().getCount() == 2);

        CoverHarness.tap(cv.findViewById(R.id.btn_gallery));
        CoverHarness.idle(1000);
        // The gallery button moves the pager to the new picture on page 1, whose view holds an
        // image.
        assertEquals(1, pages.getCurrentItem());
        assertNotNull(find(pages, null, ImageViewer.PictureView.class).getDrawable());

        // Away from the camera window the camera is kept for 30 s, then released.
        CoverHarness.idle(20000);
        assertFalse(released());
        CoverHarness.idle(11000);
        until(CameraDevices::released);
    }
}
