/*
 * Holds the static device setup that the camera page tests share. device() resets every switch of
 * the shadow camera and registers one camera of the given facing and orientation plus a fresh
 * in-memory media provider; it runs before the cover is opened. The shadow's static fields let a
 * test make the next open fail or block, make one camera's stopPreview throw, or make the next
 * autoFocus throw. last records the camera the page opened, which the preview and release checks
 * read. The other helpers drive touches on the switch and preview, poll until background work is
 * done, and read saved pictures back from the media store.
 */
package com.teltario.flipcover.view.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.flipcover.R;
import com.teltario.flipcover.view.ProviderPages;
import com.teltario.flipcover.view.SwitchView;
import com.teltario.flipcover2.CoverHarness;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Test set-up of the device the camera page needs: a camera (Robolectric's shadow camera that
 * can fail to open, hands a real JPEG to takePicture and offers touch focus), the media store
 * (an SQLite table behind the "media" authority), and the cover on its camera page.
 */
public class CameraDevices {

    @Implements(Camera.class)
    public static class Cam extends ShadowCamera {
        /**
         * When set, open throws before any camera is made, as if the connection failed.
         */
        static boolean fail;
        /**
         * The camera most recently opened; previewing() and released() read its shadow, and
         * takePicture hands it to the callback.
         */
        static Camera last;
        /** Holds each open until counted down, if set. */
        static CountDownLatch gate;
        /** A camera whose stopPreview fails. */
        static Camera broken;
        /** The next autoFocus fails. */
        static boolean focusFails;

        @Implementation
        protected static Camera open(int id) {
            try {
                // Blocks the calling thread, which lets a test hold the page's open in progress;
                // an interrupt becomes an IllegalStateException.
                if (gate != null) gate.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            if (fail) throw new RuntimeException("Fail to connect to camera service");
            last = ShadowCamera.open(id);
            // Gives the opened camera the focus modes and the single focus area that touch focus
            // needs, written back with setParameters.
            Camera.Parameters p = last.getParameters();
            ShadowCamera.ShadowParameters sp = Shadow.extract(p);
            sp.setSupportedFocusModes("auto", "continuous-picture");
            sp.setMaxNumFocusAreas(1);
            last.setParameters(p);
            return last;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // A blank 64x48 RGB image encoded as JPEG by ImageIO, so the page saves real,
                // decodable bytes; the shutter and raw callbacks are not called, and the JPEG
                // callback runs at once on the calling thread.
                ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            jpeg.onPictureTaken(out.toByteArray(), last);
        }

        @Implementation
        protected void stopPreview() {
            // Only the shadow of the camera stored in broken throws; other cameras stop as usual.
            if (broken != null && Shadow.extract(broken) == this) throw new RuntimeException("stopPreview failed");
            super.stopPreview();
        }

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            if (focusFails) {
                // Cleared before throwing, so exactly one autoFocus fails.
                focusFails = false;
                throw new RuntimeException("autoFocus failed");
            }
            super.autoFocus(callback);
        }
    }

    /** MediaStore images table of the "media" provider. */
    public static class Media extends ContentProvider {
        /**
         * In-memory database made in onCreate, so each provider instance starts empty.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, title, _display_name, datetaken, mime_type,"
                    + " orientation, _data, _size, description, width, height, latitude, longitude)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
            // The URI is ignored; every query goes to the images table.
            return db.query("images", proj, sel, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri row = ContentUris.withAppendedId(uri, db.insert("images", null, values));
            // Notifies on the new row's URI, so content observers on the media store learn of the
            // picture.
            getContext().getContentResolver().notifyChange(row, null);
            return row;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file is found through the row's _data path; an unknown id gives
            // FileNotFoundException, and the file opens read-only.
            try (Cursor c = db.query("images", new String[] {"_data"}, "_id=?", new String[] {String.valueOf(ContentUris.parseId(uri))}, null, null, null)) {
                if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
                return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }

        /**
         * No MIME type is reported, and delete and update change nothing and return 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
    }

    /** A device with one camera of the given facing and orientation, and an empty media store. */
    static void device(int facing, int orientation) throws Exception {
        // set(null, null) writes null into CameraManager's static field mCM, dropping what it held
        // from an earlier test.
        java.lang.reflect.Field cm = CameraManager.class.getDeclaredField("mCM");
        cm.setAccessible(true);
        cm.set(null, null);
        // The shadow's switches are static and outlive a test, so each one is reset here.
        Cam.fail = false;
        Cam.last = null;
        Cam.gate = null;
        Cam.broken = null;
        Cam.focusFails = false;
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        // One camera, id 0, replaces whatever cameras an earlier test registered.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.camera", true);
        // Registers a new Media provider under the media authority, so every device() starts with
        // an empty store.
        Robolectric.setupContentProvider(Media.class, "media");
    }

    /** The system binds CoverService, boots and closes the cover; the user last left it on the camera page. */
    static View coverOnCameraPage() throws Exception {
        // Returns the cover window's root view, with the pager left on the Camera page.
        return ProviderPages.open("Camera").window();
    }

    /** Slides the switch from off to on, and lets it settle as the display draws it. */
    static void slideOn(CameraView cv) {
        SwitchView sw = cv.findViewById(R.id.switchView);
        // The drag runs at half the switch's height, and x moves in eighths of the width; e.g. a
        // 160 px switch gets moves at 2, 22, 42 and so on up to 142, and the finger lifts 2 px
        // short of the right edge.
        int w = sw.getWidth(), h = sw.getHeight() / 2;
        CoverHarness.touch(sw, MotionEvent.ACTION_DOWN, 2, h);
        for (int x = 2; x < w; x += w / 8) CoverHarness.touch(sw, MotionEvent.ACTION_MOVE, x, h);
        CoverHarness.touch(sw, MotionEvent.ACTION_UP, w - 2, h);
        Canvas c = new Canvas(Bitmap.createBitmap(w, sw.getHeight(), Bitmap.Config.ARGB_8888));
        // Thirty draws into an off-screen bitmap carry the switch's slide through to the on
        // position.
        for (int i = 0; i < 30; i++) sw.draw(c);
        // Runs what the switch's change posted on the main looper.
        CoverHarness.idle(0);
    }

    static void tap(View v, float x, float y) {
        CoverHarness.touch(v, MotionEvent.ACTION_DOWN, x, y);
        CoverHarness.touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /** Waits for the camera and saver threads, running the main looper in between if asked. */
    static void until(BooleanSupplier done, boolean loop) throws InterruptedException {
        // Polls at most 1000 times at 10 ms each, about ten seconds, before the final assert
        // fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Without the loop, the caller runs the main-looper tasks itself inside done.
            if (loop) CoverHarness.idle(0);
        }
        assertTrue(done.getAsBoolean());
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        until(done, true);
    }

    /** One column of the media store's pictures, oldest first. */
    static List<String> rows(String column) {
        List<String> values = new ArrayList<>();
        // Sorting by _id gives insertion order; every value is read as a string, so orientation
        // comes back as the text 90.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {column}, null, null, "_id")) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    static boolean previewing() {
        // False until some camera has been opened.
        return Cam.last != null && ((ShadowCamera) Shadow.extract(Cam.last)).isPreviewing();
    }

    static boolean released() {
        return Cam.last != null && ((ShadowCamera) Shadow.extract(Cam.last)).isReleased();
    }
}
