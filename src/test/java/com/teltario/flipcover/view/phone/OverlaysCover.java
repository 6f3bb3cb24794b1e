package com.teltario.flipcover.view.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.flipcover2.CoverHarness;
import com.teltario.flipcover2.R;

import org.robolectric.Robolectric;

/**
 * Test helper of the overlay tests: the cover shown by CoverHarness; a provider (contacts,
 * calendar) whose tables the test fills.
 */
public class OverlaysCover {
    public static SQLiteDatabase db;
    public final CoverHarness system;
    public final Application app;
    public final View window;

    public static OverlaysCover show() throws Exception {
        return new OverlaysCover();
    }

    OverlaysCover() throws Exception {
        system = new CoverHarness().ready().show();
        app = system.app;
        window = system.window();
    }

    /** A provider under this authority; a query reads the table its path starts with. */
    public static void provide(String authority, String... sql) {
        Robolectric.setupContentProvider(Provider.class, authority);
        for (String s : sql) {
            db.execSQL(s);
        }
    }

    public static class Provider extends ContentProvider {
        public boolean onCreate() { db = SQLiteDatabase.create(null); return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, sort);
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    /** The broadcasts the app sent whose action matches, each by its last name part. */
    public String sent(String actions) {
        String s = "";
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            s += i.getAction().matches(actions) ? i.getAction().replaceAll(".*[.]", "") + " " : "";
        }
        return s.trim();
    }

    /** A hardware key pressed and let go on the cover. */
    public void key(int code) {
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    /** The views in front of the pager, top last. */
    public ViewGroup front() {
        return (ViewGroup) window.findViewById(R.id.mediator_root);
    }

    public View pager() {
        return window.findViewById(R.id.cover_pagers);
    }

    /** Drags a glow pad's handle from its centre by (dx, dy) and lets go; idle() runs what follows. */
    public static void drag(View pad, float dx, float dy) {
        float x = pad.getWidth() / 2f, y = pad.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
