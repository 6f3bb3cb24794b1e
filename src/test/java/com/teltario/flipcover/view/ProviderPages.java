package com.teltario.flipcover.view;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.teltario.flipcover.mediator.Preferences;
import com.teltario.flipcover2.CoverHarness;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper for the music, calendar and weather pages: closes the cover on one app's page and
 * stands in for the providers those pages read (media store albums, calendar instances), whose
 * rows the tests fill.
 */
public final class ProviderPages {

    /**
     * The system closes the cover; the app whose page was last shown comes back in front. The user
     * has seen the first-use hint.
     */
    public static CoverHarness open(String tag) throws Exception {
        CoverHarness h = new CoverHarness();
        CoverHarness.setting("asus_transcover_auto_show_clock", 0);
        Preferences.putString(h.app, "KEY_CURRENT_TAG", tag);
        Preferences.putBoolean(h.app, "KEY_SHOW_HINT", false);
        return h.ready().show();
    }

    /** The text of the TextView with the id under v (v itself for NO_ID). */
    public static String text(View v, int id) {
        return ((TextView) (id == View.NO_ID ? v : v.findViewById(id))).getText().toString();
    }

    public static Bitmap art(CircleImgView v) {
        return v.bmp;
    }

    /** Registers a provider of the given columns for the authority; the test adds its rows. */
    public static Table table(String authority, String... columns) {
        Table t = Robolectric.buildContentProvider(Table.class).create(authority).get();
        t.columns = columns;
        return t;
    }

    /**
     * Rows of one table; an instances query (".../when/begin/end") gets the rows overlapping it,
     * with begin and end in the second and third columns. It keeps the cursors it gives out.
     */
    public static class Table extends ContentProvider {
        String[] columns;
        public final List<Object[]> rows = new ArrayList<>();
        public final List<Cursor> given = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(columns);
            List<String> path = uri.getPathSegments();
            int when = path.indexOf("when");
            for (Object[] row : rows) {
                if (when < 0 || ((Long) row[1] <= Long.parseLong(path.get(when + 2))
                        && (Long) row[2] >= Long.parseLong(path.get(when + 1)))) {
                    c.addRow(row);
                }
            }
            given.add(c);
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
