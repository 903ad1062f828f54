/*
 * Plays one media location with LibVLC on a SurfaceView and keeps the view sized to the video's
 * aspect ratio. onResume builds a player for the location passed in the LOCATION extra, and
 * onPause and onDestroy release it, so a player exists only while the activity is in the
 * foreground. LibVLC reports video dimensions through setSurfaceSize, which posts them as a
 * VideoSizeChanged message to mHandler. setSize stores those dimensions and fits the surface to
 * them, and onConfigurationChanged reapplies the stored size after rotation. surfaceChanged
 * attaches the surface to the player whenever one exists.
 */
package com.dortenia.miracastplayer;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaList;

public class VLCPlayerActivity extends Activity implements SurfaceHolder.Callback, IVideoPlayer {
	public final static String TAG = "LibVLCAndroidSample/VideoActivity";
	public final static String LOCATION = "com.compdigitec.libvlcandroidsample.VideoActivity.location";
	/**
	 * Message code used by setSurfaceSize; the width travels in arg1 and the height in arg2.
	 */
	final static int VideoSizeChanged = -1;
	private SurfaceView mSurface;
	private SurfaceHolder holder;
	private LibVLC libvlc;
	private String mFilePath;

	private int mVideoHeight;
	private int mVideoWidth;

	/**
	 * The same instance is added to the LibVLC EventHandler in createPlayer, removed in
	 * releasePlayer, and is the target of size messages.
	 */
	private Handler mHandler = new VlcEventHandler(this);

	/**
	 * Calls releasePlayer first so only one player and one handler registration exist at a time.
	 * Any exception is logged and closes the activity, whose pause then releases the player.
	 */
	private void createPlayer(String media) {
		releasePlayer();
		try {
			// Create a new media player
			libvlc = LibVLC.getInstance();
			libvlc.setHardwareAcceleration(LibVLC.HW_ACCELERATION_DISABLED);
			libvlc.setSubtitlesEncoding("");
			libvlc.setAout(LibVLC.AOUT_OPENSLES);
			libvlc.setTimeStretching(true);
			libvlc.setChroma("RV32");
			libvlc.setVerboseMode(true);
			LibVLC.restart(this);
			EventHandler em = EventHandler.getInstance();
			em.addHandler(mHandler);
			// 32 bits per pixel, the same width as the RV32 chroma chosen above.
			holder.setFormat(PixelFormat.RGBX_8888);
			holder.setKeepScreenOn(true);
			MediaList list = libvlc.getMediaList();
			// Clearing first makes the new media index 0, which is what playIndex(0) starts.
			list.clear();
			list.add(new Media(libvlc, LibVLC.PathToURI(media)), false);
			libvlc.playIndex(0);
		} catch (Exception e) {
			Log.e(TAG, "Error creating player!", e);
			finish();
		}
	}

	/**
	 * Does nothing when no player exists, so the calls from onPause, onDestroy and createPlayer
	 * can overlap without double teardown.
	 */
	final void releasePlayer() {
		if (libvlc == null)
			return;
		EventHandler em = EventHandler.getInstance();
		// The handler is removed before stopping, so no player events reach it during teardown.
		em.removeHandler(mHandler);
		libvlc.stop();
		libvlc.detachSurface();
		libvlc.closeAout();
		libvlc.destroy();
		libvlc = null;

		// A zero size makes setSize return early until the new player reports real dimensions.
		mVideoWidth = 0;
		mVideoHeight = 0;
	}

	/**
	 * Example: video 1280x720 gives videoAR 1.778; a portrait screen of 1080x1920 gives screenAR
	 * 0.5625, which is smaller, so h becomes 1080 / 1.778 = 607 and the view is 1080x607.
	 */
	final void setSize(int width, int height) {
		mVideoWidth = width;
		mVideoHeight = height;
		// A product of 1 or less covers the 0x0 size left by releasePlayer, so no layout is done
		// without video.
		if (mVideoWidth * mVideoHeight <= 1)
			return;

		// get screen size
		int w = getWindow().getDecorView().getWidth();
		int h = getWindow().getDecorView().getHeight();

		// getWindow().getDecorView() doesn't always take orientation into
		// account, we have to correct the values
		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// Swaps the sides when the decor view's shape disagrees with the reported orientation, so
		// w is the width in the current orientation.
		if (w > h && isPortrait || w < h && !isPortrait) {
			int i = w;
			w = h;
			h = i;
		}

		float videoAR = (float) mVideoWidth / (float) mVideoHeight;
		float screenAR = (float) w / (float) h;

		if (screenAR < videoAR)
			h = (int) (w / videoAR);
		else
			w = (int) (h * videoAR);

		// force surface buffer size
		holder.setFixedSize(mVideoWidth, mVideoHeight);

		// set display size
		ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
		lp.width = w;
		lp.height = h;
		mSurface.setLayoutParams(lp);
		mSurface.invalidate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reuses the last reported video size, because the screen's sides change after rotation.
		setSize(mVideoWidth, mVideoHeight);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vlcplay);
		// The LOCATION extra is required; when the intent has no extras, getExtras returns null
		// and this line throws.
		mFilePath = getIntent().getExtras().getString(LOCATION);
		Log.d(TAG, "Playing back " + mFilePath);

		mSurface = findViewById(R.id.surface);
		holder = mSurface.getHolder();
		// Registers this activity so surfaceChanged can attach the surface to the player.
		holder.addCallback(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releasePlayer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		releasePlayer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		createPlayer(mFilePath);
	}

	@Override
	public void setSurfaceSize(int width, int height, int visible_width,
			int visible_height, int sar_num, int sar_den) {
		// Only the decoded width and height are forwarded; the visible size and sample aspect
		// ratio are dropped.
		Message msg = Message.obtain(mHandler, VideoSizeChanged, width, height);
		msg.sendToTarget();
	}

	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
		// When no player exists, the surface is not attached.
		if (libvlc != null)
			libvlc.attachSurface(holder.getSurface(), this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
