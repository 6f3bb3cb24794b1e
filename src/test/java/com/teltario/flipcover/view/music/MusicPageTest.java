/*
 * Tests the Music provider pages against Robolectric media sessions and a content table. playing()
 * registers a controller with fixed track metadata and playback state, and it clears the shared
 * key log. The Player shadow lets the page's transport buttons be seen as key events in that log.
 * The album test installs the music app, fills the albums table, selects an item and checks the
 * media-button broadcast it sends.
 */
package com.teltario.flipcover.view.music;

import static com.teltario.flipcover2.CoverHarness.find;
import static com.teltario.flipcover.view.ProviderPages.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.flipcover.view.ProviderPages;
import com.teltario.flipcover.view.pager.PagerVertical;
import com.teltario.flipcover2.CoverHarness;
import com.teltario.flipcover2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaController;

import java.util.ArrayList;
import java.util.List;

/** The Music page: the player on the media app's session, and the album page of the music app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicPageTest.Player.class)
public class MusicPageTest {
    /**
     * Shared between the Player shadow and the tests; only playing() clears it, so it holds the
     * keys sent since the last setup.
     */
    static final List<String> keys = new ArrayList<>();

    /** The playing app's session as its controller reaches it: takes transport keys. */
    @Implements(MediaController.class)
    public static class Player extends ShadowMediaController {
        @Implementation
        protected long getFlags() {
            // Reporting FLAG_HANDLES_TRANSPORT_CONTROLS makes the session look able to take
            // transport keys.
            return MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS;
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent k) {
            // Logs each key as code plus " down" or " up"; for example, a play/pause press gives
            // "85 down" then "85 up".
            keys.add(k.getKeyCode() + (k.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up"));
            // Returning true reports every key as handled.
            return true;
        }
    }

    /** A media app that plays "Song" by Ann (3:20 long, at 0:30) with its cover art. */
    static void playing(String pkg) {
        playing(pkg, MediaMetadata.METADATA_KEY_ALBUM_ARTIST);
    }

    /** As playing(pkg), with Ann under the given artist key. */
    static void playing(String pkg, String artistKey) {
        Context app = RuntimeEnvironment.getApplication();
        // A real session token, with the controller's package, metadata and state set through its
        // shadow.
        MediaController c = new MediaController(app, new MediaSession(app, "player").getSessionToken());
        shadowOf(c).setPackageName(pkg);
        shadowOf(c).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
                .putString(artistKey, "Ann")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 200000)
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
                .build());
        shadowOf(c).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 30000, 1f, SystemClock.elapsedRealtime())
                .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS).build());
        // Adding the controller to the session manager is what lets the page find it as the active
        // player.
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(c);
        keys.clear();
    }

    @Test
    public void playerShowsTheTrackAndSendsMediaKeys() throws Exception {
        playing("com.example.player");
        View w = ProviderPages.open("Music").window();
        MusicView music = find(w, "MusicMusic", MusicView.class);

        assertEquals("Song", text(music, R.id.music_name));
        assertEquals("Ann", text(music, R.id.music_autor));
        assertEquals("03:20", text(music, R.id.music_time_all));
        assertEquals("00:30", text(music, R.id.music_time_play));
        ImageView play = music.findViewById(R.id.music_play);
        // While playing, the play button shows the pause drawable.
        assertEquals(R.drawable.sel_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertNotNull(ProviderPages.art(find(w, null, MusicBgImg.class)));

        play.performClick();
        music.findViewById(R.id.play_back).performClick();
        music.findViewById(R.id.play_next).performClick();
        // Standard Android key codes: 85 is play/pause, 88 previous and 87 next, each sent as a
        // down then an up in click order.
        assertEquals(List.of("85 down", "85 up", "88 down", "88 up", "87 down", "87 up"), keys);
    }

    /** A player that names the track's artist but no album artist. */
    @Test
    public void playerShowsTheTrackArtist() throws Exception {
        // Only METADATA_KEY_ARTIST is set here, and the author line must still read "Ann".
        playing("com.example.player", MediaMetadata.METADATA_KEY_ARTIST);
        MusicView music = find(ProviderPages.open("Music").window(), "MusicMusic", MusicView.class);

        assertEquals("Ann", text(music, R.id.music_autor));
    }

    /** The FM radio with no headset plugged in, then the user starts a player. */
    @Test
    public void playerAfterTheRadioShowsWithoutTheHeadsetNotice() throws Exception {
        // With the radio's package as the player and no headset, the page shows the no-headset
        // text.
        playing("com.teltario.fmservice");
        CoverHarness h = ProviderPages.open("Music");
        MusicView music = find(h.window(), "MusicMusic", MusicView.class);
        assertNotNull(headsetNotice(music));

        // All controllers are dropped before the new player is added, so only the new player
        // remains.
        shadowOf(h.app.getSystemService(MediaSessionManager.class)).clearControllers();
        playing("com.example.player");
        // Runs pending looper tasks without advancing the clock, letting the page react to the
        // controller change.
        CoverHarness.idle(0);

        assertEquals("Song", text(music, R.id.music_name));
        assertNull(headsetNotice(music));
    }

    /** The radio's no-headset notice among the player's views, or null. */
    private static View headsetNotice(MusicView music) {
        String notice = music.getContext().getString(R.string.fm_no_headset);
        for (int i = 0; i < music.getChildCount(); i++) {
            View v = music.getChildAt(i);
            // contentEquals compares the text's characters, whatever CharSequence type the
            // TextView holds.
            if (v instanceof TextView && notice.contentEquals(((TextView) v).getText())) return v;
        }
        return null;
    }

    @Test
    public void albumPageListsTheAlbumsAndPlaysTheChosenOne() throws Exception {
        PackageInfo music = new PackageInfo();
        music.packageName = "com.teltario.music";
        music.versionCode = 14112800;
        // The music app with this package name and version code is installed before the page
        // opens.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(music);
        ProviderPages.Table albums = ProviderPages.table(MediaStore.AUTHORITY, MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ALBUM_ART);
        // Columns are id, artist, album and art; the art path is left empty in both rows.
        albums.rows.add(new Object[] {7L, "Nina", "Blue", ""});
        albums.rows.add(new Object[] {9L, "Otis", "Soul", ""});
        playing("com.teltario.music");
        CoverHarness h = ProviderPages.open("Music");
        AlbumView page = find(h.window(), "MusicAlbum", AlbumView.class);
        Gallery gallery = page.findViewById(R.id.album_gallery);
        // The album page sits two levels below its vertical pager; item 1 brings it into view.
        PagerVertical pager = (PagerVertical) page.getParent().getParent();
        pager.setCurrentItem(1, false);

        assertEquals(2, gallery.getAdapter().getCount());
        assertNotNull(((ImageView) gallery.getSelectedView()).getDrawable());
        // The gallery reports the cover scrolled to the middle.
        gallery.getOnItemSelectedListener().onItemSelected(gallery, gallery.getAdapter().getView(1, null, gallery), 1, 9);
        assertEquals("Otis", text(page, R.id.album_author));
        assertEquals("Soul", text(page, R.id.album_name));

        page.findViewById(R.id.album_play).performClick();
        List<Intent> sent = shadowOf(h.app).getBroadcastIntents();
        Intent up = sent.get(sent.size() - 1);
        // The last broadcast must be a media-button intent for the music app, carrying the chosen
        // album's id, 9, as a string extra.
        assertEquals(Intent.ACTION_MEDIA_BUTTON + " com.teltario.music 9", up.getAction() + " " + up.getPackage() + " " + up.getStringExtra("album_id"));
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, ((KeyEvent) up.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
        // Pressing play takes the pager back to item 0.
        assertEquals(0, pager.getCurrentItem());
    }
}
