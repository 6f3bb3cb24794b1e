/*
 * Holds one media client's playback state and metadata as plain public fields, plus a helper that
 * renders milliseconds as minutes and seconds.
 */
package com.teltario.flipcover.mediator;

import android.annotation.SuppressLint;
import android.media.RemoteController;

public class MediaClient {
	public String pkg;
	public int state;
	public long stateChangeTimeMs;
	public long currentPosMs;
	public float speed;
	public long metadataUpdateTimeMs;
	public int transportControlFlags;
	public RemoteController.MetadataEditor metadataEditor;
	public boolean clearing;
	
	/**
	 * Hours are dropped. For example, 3725000 ms is 3725 s and 62 minutes, which prints as
	 * "02:05".
	 */
	@SuppressLint("DefaultLocale")
	public static final String formatMillis(long msec) {
        long sec = msec / 1000;
        int min = (int) (sec / 60);
        return String.format("%02d:%02d", min%60, sec%60);
    }
}
