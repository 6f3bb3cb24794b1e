/*
 * Circular image that mirrors the current media client's artwork. It registers a CoverMonitor
 * callback while attached and removes it on detach, so updates stop once the view leaves the
 * window.
 */
package com.teltario.flipcover.view.music;

import android.content.Context;
import android.util.AttributeSet;

import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.mediator.MediaClient;
import com.teltario.flipcover.mediator.MonitorCallback;
import com.teltario.flipcover.view.CircleImgView;

public class MusicBgImg extends CircleImgView {


	public MusicBgImg(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MusicBgImg(Context context) {
		this(context, null, 0);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		CoverMonitor.instance(getContext()).registerCallback(mMonitorCallback);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		CoverMonitor.instance(getContext()).removeCallback(mMonitorCallback);
		super.onDetachedFromWindow();
	}
	
	private final MonitorCallback mMonitorCallback = new MonitorCallback() {
		@Override
		public void onMediaClientUpdate(int msgAction,MediaClient client) {
			switch (msgAction) {
			// These four action codes are ignored. Every other update replaces the bitmap when the
			// client has a metadata editor.
			case 4128:
			case 4130:
			case 4131:
			case 4132:
				break;
			default:
				if(client.metadataEditor!=null){
					setBitmap(client.metadataEditor.getBitmap(100, bmp));					
				}
				break;
			}
		}
	};
}
