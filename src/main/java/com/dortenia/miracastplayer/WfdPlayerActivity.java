/*
 * Plays one Wi-Fi Display session from a source whose IP and port come from the launching intent,
 * using the path chosen by the static WfdP2PActivity.wfdMode. Outside built-in mode, a SinkThread
 * is started and playback uses a local RTSP address, either in the VideoView or by launching
 * VLCPlayerActivity. Built-in mode gives the VideoView a wfd URI for the source directly.
 * exitPlayActivity stops the pieces the current mode uses, returns RESULT_CANCELED with an error
 * flag to WfdP2PActivity and finishes. A receiver for P2P peer and connection changes is
 * registered only while the activity is resumed.
 */
package com.dortenia.miracastplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

public class WfdPlayerActivity extends Activity
{
	private View rootView;
	private WfdVideoView videoView;
	private Bundle extras;
	/**
	 * Reset in startPlayer and sent back to the caller as the "error" extra.
	 */
	boolean errorOccurred;
	String sourceIp;
	int sourcePort;
	public Handler uiHandler = new PlayerHandler(this);
	private View.OnClickListener clickListener = new PlaybackClickListener(this);
	private BroadcastReceiver wifiReceiver = new PlayerReceiver(this);
	
	final void hideSystemUi()
	{
		rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	final void exitPlayActivity(int code) {
		Log.d("MiracastPlayer", "PlayerActivity exitPlayActivity");
		// Mirrors startSinkThread: the sink is stopped only in modes that started it.
		if (WfdP2PActivity.wfdMode != wfdsink.FLAG_BUILTIN) {
			WfdP2PActivity.sink.stopSink(code);
			Log.d("MiracastPlayer", "Sink is stopped");
		}
		// The VideoView is used only outside VLC mode.
		if (WfdP2PActivity.wfdMode != wfdsink.FLAG_VLC) {
		    videoView.stopPlayback();
		    Log.d("MiracastPlayer", "VideoView Playback is stoped, exit activity");
		} else Log.d("MiracastPlayer", "VLC Playback is stoped, exit activity");
		Intent intent = getIntent();
		Bundle bundle = new Bundle();
		bundle.putBoolean("error", errorOccurred);
		intent.putExtras(bundle);
		// RESULT_CANCELED is the result in every case; the caller tells errors apart by the extra.
		setResult(RESULT_CANCELED, intent);
		finish();
	}
	
	private void startPlayer() {	
		// The sink thread is started before the player is pointed at the local RTSP address.
		startSinkThread();
		try {
			errorOccurred = false;
			if (WfdP2PActivity.wfdMode == wfdsink.FLAG_VLC) {
				Log.d("MiracastPlayer", "Use VLC player to play");
				Intent vlcPlayIntent = new Intent(WfdPlayerActivity.this, VLCPlayerActivity.class);
				vlcPlayIntent.putExtra(VLCPlayerActivity.LOCATION, "rtsp://127.0.0.1:9237/dortenia");
				// VLC playback runs in a separate activity placed over this one.
				startActivity(vlcPlayIntent);
			} else {
				if (WfdP2PActivity.wfdMode == wfdsink.FLAG_BUILTIN) {
					Log.d("MiracastPlayer", "Use built-in wfd protocol to play");
					videoView.setVideoURI(Uri.parse("wfd://"+sourceIp+":"+sourcePort));
				} else {
					Log.d("MiracastPlayer", "Use rtsp protocol to play");					
					videoView.setVideoURI(Uri.parse("rtsp://127.0.0.1:9237/dortenia"));
				}
	    // Listeners are set before start so that completion, error and prepared events are not
	    // missed.
	    videoView.setOnCompletionListener(new CompletionListener(this));
		videoView.setOnErrorListener(new ErrorListener(this));
		videoView.setOnPreparedListener(new PreparedListener(this));
		videoView.start(); 
			}
		} catch (Exception ex){
			// Only logged; errorOccurred stays false, so the caller shows no error dialog for
			// this.
			Log.e("MiracastPlayer", "error: " + ex.getMessage(), ex);
		}
	}
	
	private void startSinkThread() {
		if (WfdP2PActivity.wfdMode != wfdsink.FLAG_BUILTIN) { //Non built-in Wfd mode
			SinkThread sinkThread = new SinkThread(this);
			sinkThread.start();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back opens an exit dialog instead of finishing at once.
		runOnUiThread(new ExitDialogRunnable(this));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.i("MiracastPlayer", "PlayerActivity onCreate");
		super.onCreate(savedInstanceState);
		rootView = LayoutInflater.from(this).inflate(R.layout.activity_play, null);
		hideSystemUi();
		rootView.setOnClickListener(clickListener);
		setContentView(rootView);	
		videoView = findViewById(R.id.videoView1);
		extras = getIntent().getExtras();
		sourceIp = extras.getString("srip");
		sourcePort = extras.getInt("port");
		Log.d("MiracastPlayer", "Source IP is "+sourceIp+":"+sourcePort);
		startPlayer();
	}

	@Override
	protected void onPause() {
		Log.i("MiracastPlayer", "PlayerActivity onPause");
		super.onPause();
		// Pairs with the registration in onResume.
		unregisterReceiver(wifiReceiver);
		// In VLC mode this activity pauses when VLCPlayerActivity opens over it, so it must not
		// exit then. In the other modes, leaving the foreground ends the session.
		if (WfdP2PActivity.wfdMode != wfdsink.FLAG_VLC) { //No VLC mode
		    exitPlayActivity(0);
		}
	}
	
	@Override
	protected void onResume()
	{
		Log.i("MiracastPlayer", "PlayerActivity onResume");
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		registerReceiver(wifiReceiver, filter);
	}
}
