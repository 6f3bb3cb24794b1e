/*
 * Shows the current remote media client's artist, title and playback progress, and sends transport
 * button taps on as media key clicks. While attached to a window it listens to CoverMonitor
 * callbacks and to headset plug broadcasts, and onMediaClientUpdate routes each message action to
 * handlers that update the shared Metadata and the MusicStatesView. updateCurrent inflates one of
 * two layouts and must run before the metadata and transport handlers, because they use the views
 * it assigns without null checks. On the FM layout with no wired headset, a message view takes the
 * player's place.
 */
package com.teltario.flipcover.view.music;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.flipcover.R;
import com.teltario.flipcover.ga.GA;
import com.teltario.flipcover.mediator.CoverMediator;
import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.mediator.MediaClient;
import com.teltario.flipcover.mediator.MonitorCallback;
import com.teltario.flipcover.util.Log;

/**
 * Shows track info and transport buttons for the current media client. The layout is swapped for
 * the FM variant when the client package is "com.teltario.fmservice".
 */
public class MusicView extends RelativeLayout implements View.OnClickListener {

    static final String TAG = MusicView.class.getName();

    /**
     * Unit text from resources, upper-cased once here so updateMusicPlayViews only has to
     * upper-case the title when matching it.
     */
    private final String mFMMHZ;

    /**
     * True while the FM layout is inflated; updateCurrent compares against it to decide whether to
     * re-inflate, and the headset receiver passes it to checkHeadSet.
     */
    private boolean mASUSFM;

    /**
     * Inflated layout child; null until the first updateCurrent and replaced whenever the layout
     * kind changes.
     */
    private View mView;
    private TextView mMusicAutor;
    private TextView mMusicName;
    private MusicStatesView mMusicStates;
    private ImageView mPlayBack;
    private ImageView mPlayNext;
    /**
     * Non-null only while the no-headset message is added as a child.
     */
    private View mHeadSetMsg;

    /**
     * Last client package seen; onClick uses it as the analytics action and skips reporting when
     * it is null or empty.
     */
    private String mPkg;

    @SuppressLint("DefaultLocale")
    public MusicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mFMMHZ = context.getString(R.string.fm_mhz).toUpperCase();
    }

    public MusicView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicView(Context context) {
        this(context, null, 0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.e(TAG, "onAttachedToWindow " + this);
        // Paired with the unregistration in onDetachedFromWindow; passing the view's handler makes
        // the headset receiver run on the UI thread alongside the other view updates.
        CoverMonitor.instance(getContext()).registerCallback(mMonitorCallback);
        getContext().registerReceiver(mReceiver,
                new IntentFilter(Intent.ACTION_HEADSET_PLUG), null, getHandler());
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.e(TAG, "onDetachedFromWindow " + this);
        // Clearing drops the stored track fields and recycles any held bitmap, so a later attach
        // starts without stale metadata.
        mMetadata.clear();
        getContext().unregisterReceiver(mReceiver);
        CoverMonitor.instance(getContext()).removeCallback(mMonitorCallback);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void onClick(View view) {
        // Dimmed buttons are disabled
        if(view.getAlpha() <= 0.9f) return;
        // The mediator callback, when one is set, is told about the handled click before any key
        // is sent.
        CoverMediator.MediatorCallBack callBack = CoverMonitor.instance(getContext()).getMediatorCallBack();
        if (callBack != null) callBack.setOnClickTouchHandledTime();

        // -1 marks an id that matches none of the three buttons; such clicks send no key and no
        // analytics event.
        int keyCode = -1;
        String label = "";

        switch (view.getId()) {
            case R.id.music_play: {
                keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                label = "PLAY";
                break;
            }
            case R.id.play_back: {
                keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                label = "PREVIOUS";
                break;
            }
            case R.id.play_next: {
                keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
                label = "NEXT";
                break;
            }
        }
        if (keyCode != -1) {
            if (mPkg != null && !"".equals(mPkg))
                GA.sendEvents(getContext(), "MusicAction", mPkg, label, null);
            CoverMonitor.instance(getContext()).sendMediaButtonClick(keyCode);
        }
    }

    /**
     * Re-inflates only when the FM flag changes or nothing is inflated yet; for example, a switch
     * from a music player to the FM package removes cover_music and adds cover_music2. Click
     * listeners are attached again to the new buttons, and the current wired-headset state from
     * AudioManager is applied at the end.
     */
    void updateCurrent(boolean asusFM) {
        if (mASUSFM != asusFM || mView == null) {
            mASUSFM = asusFM;
            if (mView != null) {
                removeView(mView);
                mView = null;
            }
            if(asusFM) {
                mView = LayoutInflater.from(getContext())
                        .inflate(R.layout.cover_music2, this, false);
            } else {
                mView = LayoutInflater.from(getContext())
                        .inflate(R.layout.cover_music, this, false);
            }
            mMusicAutor = mView.findViewById(R.id.music_autor);
            mMusicName = mView.findViewById(R.id.music_name);
            mPlayBack = mView.findViewById(R.id.play_back);
            mPlayNext = mView.findViewById(R.id.play_next);
            mPlayBack.setOnClickListener(this);
            mPlayNext.setOnClickListener(this);

            mMusicStates = mView.findViewById(R.id.music_states);
            mMusicStates.setOnPlayClickedListener(this);
            mMusicStates.updateView(asusFM);
            if(mView != null) {
                addView(mView);
            }
            // A missing AudioManager counts as unplugged, which on the FM layout shows the
            // no-headset message.
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            checkHeadSet(asusFM, am != null && am.isWiredHeadsetOn());
        }
    }

    /**
     * Resets the progress with the stored duration and the reported position and rate, then starts
     * or stops it by state.
     */
    private void updatePlayPauseState(int state, long pos, float rate) {
        if (mMusicStates != null) {
            mMusicStates.reset(mMetadata.duration, pos, rate);
            updatePlayPauseState(state);
        }
    }

    private void updatePlayPauseState(int state) {
        if (mMusicStates != null) {
            // Any state other than playing, such as paused or buffering, stops the progress
            // display.
            if (state == RemoteControlClient.PLAYSTATE_PLAYING) {
                mMusicStates.start();
            } else {
                mMusicStates.stop();
            }
        }
    }

    /**
     * Picks the layout by whether the package is the FM service; a null package gives the regular
     * layout. With clearing set, the metadata is wiped and progress reset to zero at rate 1.
     */
    void handleClientChange(String pkg, boolean clearing) {
        mPkg = pkg;
        updateCurrent("com.teltario.fmservice".equals(pkg));
        if (clearing && mMusicStates != null) {
            mMetadata.clear();
            mMusicStates.stop();
            mMusicStates.reset(0, 0, 1.f);
        }
    }

    /**
     * A null or empty package shows the default text on several lines with the artist hidden.
     * Otherwise each field keeps its previous value when the editor lacks that key, so partial
     * updates accumulate; a null editor changes nothing.
     */
    void handleSetMetadata(String pkg, RemoteController.MetadataEditor metadata) {
        Log.e(TAG, "handleSetMetadata pkg = " + pkg);
        mPkg = pkg;
        if (pkg == null || "".equals(pkg)) {
            mMusicAutor.setVisibility(View.GONE);
            mMusicName.setSingleLine(false);
            mMusicName.setText(R.string.cover_music_default_str);
            return;
        }
        if (metadata != null) {
            // Album artist is preferred, then track artist, then the previously stored artist.
            mMetadata.artist = metadata.getString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, metadata.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, mMetadata.artist));
            mMetadata.trackTitle = metadata.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, mMetadata.trackTitle);
            mMetadata.albumTitle = metadata.getString(MediaMetadataRetriever.METADATA_KEY_ALBUM, mMetadata.albumTitle);
            mMetadata.duration = metadata.getLong(MediaMetadataRetriever.METADATA_KEY_DURATION, mMetadata.duration);
            Log.e(TAG, "metadata = " + mMetadata.toString());
            updateMusicPlayViews();
        }
    }

    @SuppressLint("DefaultLocale")
    void updateMusicPlayViews() {
        if (mASUSFM) {
            if (mMetadata.albumTitle == null) {
                mView.findViewById(R.id.sub_autor).setVisibility(View.GONE);
            } else {
                // Strip the trailing frequency unit from the FM station title
                String title = mMetadata.albumTitle;
                int index = title.toUpperCase().lastIndexOf(mFMMHZ);
                if (index >= 0) {
                    title = title.substring(0, index);
                    mView.findViewById(R.id.sub_autor).setVisibility(View.VISIBLE);
                } else {
                    mView.findViewById(R.id.sub_autor).setVisibility(View.GONE);
                }
                mMusicAutor.setText(title);
            }
        } else {
            mMusicAutor.setText(mMetadata.artist == null || mMetadata.artist.equals("") ? mMetadata.albumTitle : mMetadata.artist);
        }
        mMusicAutor.setVisibility(View.VISIBLE);
        mMusicStates.reset(mMetadata.duration);
        // Track titles use a single line, unlike the multi-line default text set in
        // handleSetMetadata.
        mMusicName.setSingleLine();
        mMusicName.setText(mMetadata.trackTitle);
    }

    /**
     * A button gets full alpha only when its flag is set and 0.3 otherwise, which onClick treats
     * as disabled; play is enabled by any of play, play/pause, pause or stop. Example: flags
     * holding only FLAG_KEY_MEDIA_NEXT give previous 0.3, next 1.0 and play 0.3.
     */
    void handleTransportControls(int tranFlags) {
        mPlayBack.setAlpha((RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS & tranFlags) == 0 ? 0.3f : 1.0f);
        mPlayNext.setAlpha((RemoteControlClient.FLAG_KEY_MEDIA_NEXT & tranFlags) == 0 ? 0.3f : 1.0f);
        mMusicStates.setPlayAlpha(((RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_STOP) &
                tranFlags) == 0 ? 0.3f : 1.0f);

    }

    void checkHeadSet(boolean asusFM, boolean isPlug) {
        // Plugged in, or not the FM layout: remove the message and show the player. Unplugged on
        // the FM layout: add the message once and hide the player, which keeps its space.
        if (isPlug || !asusFM) {
            if (mHeadSetMsg != null) {
                removeView(mHeadSetMsg);
                mHeadSetMsg = null;
            }
            if (mView != null) {
                mView.setVisibility(View.VISIBLE);
            }
        } else {
            if (mHeadSetMsg == null) {
                mHeadSetMsg = LayoutInflater.from(getContext())
                        .inflate(R.layout.fm_no_headset, this, false);
                addView(mHeadSetMsg);
            }
            if (mView != null) {
                mView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Action codes are matched as raw numbers; any code outside 4128 to 4132 triggers a full
     * refresh of layout, metadata, buttons and position.
     */
    private final MonitorCallback mMonitorCallback = new MonitorCallback() {
        @Override
        public void onMediaClientUpdate(int msgAction, MediaClient client) {
            switch (msgAction) {
                case 4129: // metadata updated
                    handleSetMetadata(client.pkg, client.metadataEditor);
                    break;
                case 4130: // playback state updated
                    updatePlayPauseState(client.state);
                    break;
                case 4131: // playback position updated
                    updatePlayPauseState(client.state, client.currentPosMs, client.speed);
                    break;
                case 4132: // transport controls updated
                    // Without a client package all buttons are dimmed by passing no flags.
                    handleTransportControls(client.pkg == null || "".equals(client.pkg) ? 0 : client.transportControlFlags);
                    break;
                case 4128: // client changed
                    handleClientChange(client.pkg, client.clearing);
                    break;
                default: {
                    // The client change comes first so that the views are inflated before the
                    // metadata and transport handlers use them.
                    handleClientChange(client.pkg, client.clearing);
                    handleSetMetadata(client.pkg, client.metadataEditor);
                    handleTransportControls(client.pkg == null || "".equals(client.pkg) ? 0 : client.transportControlFlags);
                    // Once a duration is known, the position is measured from the later of the
                    // state change and the metadata update.
                    long stateChangeTimeMs = mMetadata.duration > 0 ? Math.max(client.stateChangeTimeMs, client.metadataUpdateTimeMs) : client.stateChangeTimeMs;
                    // Extrapolates the position to now; for example, 10000 ms at speed 1.0 with
                    // 3000 ms elapsed since the reference time gives 13000 ms.
                    long currentPosMs = client.currentPosMs + (long)(client.speed * (SystemClock.elapsedRealtime() - stateChangeTimeMs));
                    Log.e(TAG, "RemoteController client.currentPosMs:" + MediaClient.formatMillis(client.currentPosMs)
                            + ", elapsedRealtime:" + MediaClient.formatMillis(SystemClock.elapsedRealtime())
                            + ", stateChangeTimeMs:" + MediaClient.formatMillis(client.stateChangeTimeMs)
                            + ", metadataUpdateTimeMs:" + MediaClient.formatMillis(client.metadataUpdateTimeMs)
                            + ", currentPosMs:" + MediaClient.formatMillis(currentPosMs));
                    updatePlayPauseState(client.state,
                            currentPosMs,
                            client.speed);
                    break;
                }
            }
        }
    };

    /**
     * The headset plug "state" extra is 1 when plugged; a missing extra defaults to 0 and counts
     * as unplugged.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "state = " + intent.getIntExtra("state", 0));
            checkHeadSet(mASUSFM, intent.getIntExtra("state", 0) == 1);
        }
    };

    /**
     * Holds the last known track fields so that partial metadata updates can fall back to earlier
     * values.
     */
    class Metadata {
        String artist;
        String trackTitle;
        String albumTitle;
        long duration;
        Bitmap bmp;

        public void clear() {
            artist = null;
            trackTitle = null;
            albumTitle = null;
            duration = 0;
            if (bmp != null) {
                bmp.recycle();
            }
            bmp = null;
        }

        @Override
        public String toString() {
            return "Metadata[artist=" + artist + " trackTitle=" + trackTitle
                + " albumTitle=" + albumTitle + "; duration:" + duration + "]";
        }
    }

    /**
     * One instance shared by all handlers; cleared on detach and when a client change is flagged
     * as clearing.
     */
    private final Metadata mMetadata = new Metadata();
}
