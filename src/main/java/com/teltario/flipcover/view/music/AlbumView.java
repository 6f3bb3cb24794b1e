/*
 * Album browser panel made of a gallery, artist and title labels, and a play button. Selecting an
 * item copies the AlbumMetadata tagged on its view into mAlbumMetadata and the labels. The play
 * button then broadcasts a media-play key press carrying that album's id to one music package and
 * moves the parent pager back to its first page. updateMediatorIndicator is an empty hook called
 * with each selected position.
 */
package com.teltario.flipcover.view.music;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.flipcover.ga.GA;
import com.teltario.flipcover.mediator.CoverMediator;
import com.teltario.flipcover.mediator.CoverMonitor;
import com.teltario.flipcover.util.Log;
import com.teltario.flipcover.view.CoverPagerFrame;
import com.teltario.flipcover.view.music.AlbumGallery.AlbumMetadata;
import com.teltario.flipcover.view.pager.PagerVertical;
import com.teltario.flipcover2.R;

public class AlbumView extends RelativeLayout implements View.OnClickListener{
	static final String TAG = AlbumView.class.getName();

	public AlbumView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AlbumView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AlbumView(Context context) {
		this(context, null, 0);
	}

	private TextView mAuthor;
	private TextView mName;
	private Gallery mGallery;
	private ImageView mMusicPlay;
	private AlbumMetadata mAlbumMetadata;	
	protected void updateMediatorIndicator(int position){}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mAuthor = findViewById(R.id.album_author);
		mName = findViewById(R.id.album_name);
		mGallery = findViewById(R.id.album_gallery);
		mGallery.setOnItemSelectedListener(listener);
		mMusicPlay = findViewById(R.id.album_play);
		// The button's tag is its own id, which onClick switches on.
		mMusicPlay.setTag(R.id.album_play);
		mMusicPlay.setOnClickListener(this);
	}

	AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// The tag is set when AlbumGallery's adapter binds the view. A view without it sets
			// mAlbumMetadata to null but leaves the labels unchanged.
			mAlbumMetadata = (AlbumMetadata) view.getTag(R.id.data);
			if(mAlbumMetadata!=null){
				mAuthor.setText(mAlbumMetadata.artist);
				mName.setText(mAlbumMetadata.name);
				updateMediatorIndicator(position);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			mAlbumMetadata = null;
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	public void onClick(View v) {
		int id = (Integer)v.getTag();
		switch (id) {
		case R.id.album_play:
			Log.e(TAG, "onClick R.id.album_play");
			albumPlay();
			break;
		default:
			break;
		}
	}

	void albumPlay() {
		// Nothing happens until an album has been selected.
		if (this.mAlbumMetadata != null) {
			CoverMediator.MediatorCallBack mc = CoverMonitor.instance(getContext()).getMediatorCallBack();
			if (mc != null) {
				mc.setOnClickTouchHandledTime();
			}
			try {
				GA.sendEvents(getContext(), "MusicAction", "com.teltario.music", "ALBUM", null);
				
				// A full key press is sent as a down broadcast followed by an up broadcast. Both
				// are restricted to the same package and carry the album id as a string.
				Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
				downIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
						KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
				downIntent.putExtra("album_id", String.valueOf(mAlbumMetadata.id));
				downIntent.setPackage("com.teltario.music");		
				getContext().sendBroadcast(downIntent);

				Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
				upIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
						KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
				upIntent.putExtra("album_id", String.valueOf(mAlbumMetadata.id));
				upIntent.setPackage("com.teltario.music");		
				getContext().sendBroadcast(upIntent);

				// Either pager type returns to page 0 with animation, and any other parent is left
				// alone.
				ViewParent vp = getParent();
				Log.e(TAG, "vp = "+vp);
				if(vp!=null){
					if(vp instanceof PagerVertical){
						((PagerVertical)vp).setCurrentItem(0, true);
					}else if(vp instanceof CoverPagerFrame){
						((CoverPagerFrame) vp).setCurrentItem(0, true);
					}
				}
			} catch (Exception ex) {
				// Exceptions are logged here, so if an earlier step throws, the steps after it are
				// skipped.
				Log.e(TAG, ex);
			}
		}
	}
}
