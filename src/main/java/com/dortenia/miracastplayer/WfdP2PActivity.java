/*
 * Sets up this device as a Wi-Fi Display sink over Wi-Fi P2P, chooses a playback path and launches
 * WfdPlayerActivity. onCreate creates the shared static sink, and detectWfdCapabilities combines
 * the sink's reported modes with the CPU ABI into wfdMode, then sets the WFD and VLC check boxes
 * from that value and from saved preferences. When wfdMode is 0, no handler, listener or P2P setup
 * is done. While the activity is resumed, it may remove a pending group, publishes WFD info and a
 * device name, schedules repeated peer discovery and registers the P2P receiver; onPause
 * unregisters the receiver and stops the discovery timer. startPlayback narrows the static wfdMode
 * to one flag for WfdPlayerActivity to read, and onActivityResult shows an error dialog when
 * playback reports one.
 */
package com.dortenia.miracastplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;

public class WfdP2PActivity extends Activity
{
  private BroadcastReceiver p2pReceiver;
  private IntentFilter p2pIntentFilter;
  private WifiManager wifiManager;
  private String deviceName = null;
  boolean p2pEnabled;
  boolean discovering = false;
  /**
   * Set elsewhere and consumed by onResume, which removes the group once and delays discovery.
   */
  boolean removeGroupPending = false;
  boolean statusError;
  /**
   * Static so WfdPlayerActivity can reach it to stop the sink.
   */
  public static wfdsink sink;
  /**
   * Holds a set of mode flags after detection and a single flag after startPlayback;
   * WfdPlayerActivity reads it.
   */
  public static int wfdMode;
  /**
   * Written by setStatus and shown by the UI handler when it receives message 1.
   */
  String statusText;
  Collection peers = new ArrayList<>();
  private WifiP2pManager p2pManager;
  private WifiP2pManager.Channel p2pChannel;
  private Timer discoverTimer = null;
  private Timer groupTimer = null;
  private CheckBox useVlcBox;
  private CheckBox useWfdBox;
  private Handler uiHandler;
  private View.OnClickListener layoutClickListener;
  private TextView deviceNameView;
  TextView statusMsgView;
  /**
   * Build.MODEL is compared with these names ignoring case; a match makes the WFD box checked by
   * default.
   */
  private static String[] samsungModels = { "GT-I9300",  "GT-I9305", "GT-I9500", "GT-I9502", "SM-G900H",
	"SM-N900", "SM-N9000Q", "SM-N9000",	"SM-N910C", "SM-N910H", "SM-N910K", "SM-N910L", "SM-N910S",
	"SM-N910U", "GT-N5100", "GT-N5100", "GT-N5120" };
  
  private void detectWfdCapabilities()
  {
	  Log.d("MiracastPlayerP2P", "Device Manufacture:"+Build.MANUFACTURER
			+", Model:"+Build.MODEL+", SDK:"+Build.VERSION.SDK_INT+",Version:"+Build.VERSION.RELEASE+",CPU ABI:"+Build.CPU_ABI);
	  // The sink must already exist; onCreate creates it just before calling this method.
	  wfdMode = sink.queryWfdType();
	  // Only armeabi-v7a devices get FLAG_VLC, the mode that plays through VLCPlayerActivity.
	  if (Build.CPU_ABI.contains("armeabi-v7a")) {wfdMode = wfdMode | wfdsink.FLAG_VLC;}
	  // The mask keeps only the bits in FLAG_DEFAULT, so FLAG_VLC set above survives only if
	  // FLAG_DEFAULT includes it.
	  wfdMode = wfdMode & wfdsink.FLAG_DEFAULT;
	  
	  // With no mode left, both texts turn red, and onCreate skips all P2P setup.
	  if (wfdMode == 0) {
		  deviceNameView.setText(getString(R.string.noWfdStr));
		  statusMsgView.setText(getString(R.string.noMP2Str));
		  deviceNameView.setTextColor(Color.RED);  
		  statusMsgView.setTextColor(Color.RED);  
	  } 
	  
	  // When only one mode is available, the choice is locked. FLAG_VLC alone forces VLC and
	  // hides the WFD box. FLAG_BUILTIN alone forces the built-in path.
	  if (wfdMode == wfdsink.FLAG_VLC) {
			useVlcBox.setEnabled(false);
			useVlcBox.setChecked(true);
			useWfdBox.setVisibility(CheckBox.INVISIBLE);
			useWfdBox.setChecked(false); 
		
	  } else
		  if (wfdMode == wfdsink.FLAG_BUILTIN) {
			useVlcBox.setEnabled(false);
			useVlcBox.setChecked(false);
			useWfdBox.setEnabled(false);
			useWfdBox.setChecked(true); 
		  } else {
			// Several modes are available here, so each box is shown or hidden according to its
			// own bit.
			if ((wfdMode & wfdsink.FLAG_VLC) == 0 ) { 
				useVlcBox.setVisibility(CheckBox.INVISIBLE);
				useVlcBox.setChecked(false);
			}
			
			if ((wfdMode & wfdsink.FLAG_VLC) != 0) {			
				boolean forceVlc = loadVlcPreference(false);
				useVlcBox.setChecked(forceVlc);
			}
			
			if ((wfdMode & wfdsink.FLAG_BUILTIN) != 0) {
				Log.d("MiracastPlayerP2P", "Detect built-in WFD protocol implementation");	
				boolean samsungWfdExist = false;
				String model = Build.MODEL;
				for (int i=0; i <samsungModels.length; i++) {
				   if (samsungModels[i].compareToIgnoreCase(model) == 0) {
					   samsungWfdExist = true;
					   Log.d("MiracastPlayerP2P", "Detected Samsung model with Exynos SOC, recommend to use Samsung built-in WFD implementation");
					   break;
				   }
				}
				// A saved choice wins; without one, the default is true only for a listed model.
				boolean forceWfd = loadWfdPreference(samsungWfdExist);
				useWfdBox.setVisibility(CheckBox.VISIBLE);
				useWfdBox.setChecked(forceWfd); 
				// Applies the WFD choice to the VLC box and saves both preferences.
				onWfdCheckedChanged(forceWfd);
			} else {
				useWfdBox.setVisibility(CheckBox.INVISIBLE);	
			    useWfdBox.setChecked(false);
			}
		}	  
  }

  /**
   * Reuses the current Timer or makes a new one; DiscoveryTimerTask runs after delayMs and then
   * every 30 seconds until stopDiscoveryTimer cancels it.
   */
  private void scheduleDiscovery(int delayMs) {
	  if (discoverTimer == null) {
			discoverTimer = new Timer();
		}
	  discoverTimer.schedule(new DiscoveryTimerTask(this), delayMs,
				30000L);
  }
  
  final void startPlayback(String sourceIp, int port) {
		Intent intent = new Intent(this, WfdPlayerActivity.class);
		intent.putExtra("srip", sourceIp);
		intent.putExtra("port", port);
		// The status is set before wfdMode is overwritten below.
		setStatus(false, getString(R.string.playStr), "Playing video...");
		// Overwrites wfdMode with a single mode before launching, because WfdPlayerActivity reads
		// this static. The WFD box wins over the VLC box. If neither is checked, FLAG_RTSP is used.
		if (useWfdBox.isChecked()) {
			wfdMode = wfdsink.FLAG_BUILTIN;
		} else if (useVlcBox.isChecked()) {
				wfdMode = wfdsink.FLAG_VLC;
		} else
				wfdMode = wfdsink.FLAG_RTSP;
		startActivityForResult(intent, 0);
	}
  
  /**
   * Checking WFD forces VLC off and locks it. Unchecking WFD unlocks VLC only when wfdMode has the
   * VLC bit; otherwise VLC is unchecked and stays locked.
   */
  final void onWfdCheckedChanged(boolean isWfdChecked) {
		if (isWfdChecked) {
			useVlcBox.setChecked(false);
			useVlcBox.setEnabled(false);
		} else {
			if ((wfdMode & wfdsink.FLAG_VLC) != 0) {
				useVlcBox.setEnabled(true);
			} else {
				useVlcBox.setEnabled(false);
				useVlcBox.setChecked(false);
			}
		}
		// Both preferences are saved because this method may have changed the VLC box too.
		saveWfdPreference();
		saveVlcPreference();
	}

  /**
   * The text goes to the UI handler through the statusText field and message 1. A null text only
   * logs and leaves statusError unchanged.
   */
  final void setStatus(boolean isError, String newStatusText, String debugText) {		
		if (newStatusText != null) {
			statusText = newStatusText;
			uiHandler.obtainMessage(1).sendToTarget();
			if (isError) {
				statusError = true;
			} else {
				statusError = false;
			}
		}
		Log.d("MiracastPlayerP2P", debugText);
	}
	  
	  /**
	   * Saved only while the box is visible, so a hidden box leaves the stored choice untouched.
	   */
	  private void saveWfdPreference() {
		if (useWfdBox.getVisibility() == CheckBox.VISIBLE) {
			boolean wfdChecked = useWfdBox.isChecked();	
			SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
			editor.putBoolean("forcewfd", wfdChecked);
			editor.commit();
		}
	}

	final void onVlcCheckedChanged(boolean isVlcChecked) {
		saveVlcPreference();
	}
	  
  private void saveVlcPreference() {
	boolean vlcChecked = useVlcBox.isChecked();
	SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
    editor.putBoolean("forcevlc", vlcChecked);
    editor.commit();
	}
  
  private boolean loadWfdPreference(boolean defWfd) {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		defWfd = preferences.getBoolean("forcewfd", defWfd);
		return defWfd;
	}
  
  private void initWifiP2p() {
		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		if (wifiManager != null) {
			Log.d("MiracastPlayerP2P", "Get WifiP2pManager instance successfully");
		}
		p2pManager = (WifiP2pManager) getSystemService(WIFI_P2P_SERVICE);
		if (p2pManager != null) {
			Log.d("MiracastPlayerP2P", "Get WifiP2pManager instance successfully");
		}
		// Callbacks arrive on the main looper, so listeners can touch views. The receiver built
		// next is registered in onResume, not here.
		p2pChannel = p2pManager.initialize(this, getMainLooper(), null);
		Log.d("MiracastPlayerP2P", "WifiP2pManager initialization started");		
		p2pReceiver = new P2pReceiver(this, p2pManager,
				p2pChannel, this);

		p2pIntentFilter = new IntentFilter();
		p2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		p2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		p2pIntentFilter
				.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		p2pIntentFilter
				.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

	}
  
  private boolean loadVlcPreference(boolean defVlc) {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		defVlc = preferences.getBoolean("forcevlc", defVlc);
		return defVlc;
	}
	  
  /**
   * Advertises this device as an available primary sink and renames it. updateDeviceName runs
   * first because setDeviceName sends the deviceName it builds.
   */
  private void applyWfdInfo() {
		updateDeviceName();
		WifiP2pWfdInfo wfdInfo = new WifiP2pWfdInfo();
		wfdInfo.setEnabled(true);
		wfdInfo.setDeviceType(WifiP2pWfdInfo.DEVICE_TYPE_PRIMARY_SINK);
		wfdInfo.setSessionAvailable(true);
		wfdInfo.setControlPort(554);
		wfdInfo.setMaxThroughput(50);
		p2pManager.setWFDInfo(p2pChannel, wfdInfo, new SetWfdInfoListener(this));
		p2pManager.setDeviceName(p2pChannel, deviceName,
				new SetDeviceNameListener(this));
	}
  
  private void updateDeviceName() {
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String macAddr = wifiInfo.getMacAddress();
		deviceName = "Sink-";
		// A full MAC string has 17 characters. Characters 9 to 16 are the last three octets; with
		// the colons removed and the text upper-cased, the name becomes Sink- plus six hex digits.
		// A null or shorter string gives Sink-FFFF.
		if (macAddr == null || macAddr.length() < 17) {
			deviceName += "FFFF";
		} else {
			deviceName += macAddr.substring(9, 17).replaceAll(":", "")
					.toUpperCase();
		}
		deviceNameView.setText(getString(R.string.deviceNameStr) + "  "
				+ deviceName);
	}
  
  final void stopDiscoveryTimer() {
		if (discoverTimer != null) {
			// A cancelled Timer cannot take new tasks, so it is dropped and scheduleDiscovery
			// makes a new one. discovering is cleared only when a timer existed.
			discoverTimer.cancel();
			discoverTimer = null;
			discovering = false;
		}
	}
	
  final void startGroupTimer() {
		if (groupTimer == null) {
			groupTimer = new Timer();
		}
		// The first ConnectTimeoutTask run comes after 60 seconds.
		groupTimer.schedule(new ConnectTimeoutTask(this), 60000L, 1410065408L);
	}
	
  final void stopGroupTimer() {
		if (groupTimer != null) {
			groupTimer.cancel();
			groupTimer = null;
		}
	}
	
	private void initHandler() {
		uiHandler = new StatusHandler(this);
	}
	
	final void discoverPeers() {
		// Set before the asynchronous request, so the flag is already true when the listener runs.
		discovering = true;
		p2pManager.discoverPeers(p2pChannel, new DiscoverPeersListener(this));
	}
	
	final void requestPeers() {
		Log.d("MiracastPlayerP2P", "Request peers now");
		p2pManager.requestPeers(p2pChannel, new PeersAvailableListener(this));
	}
	
	final void showAboutDialog() {
		runOnUiThread(new AboutDialogRunnable(this));
	}
	
	private void showError() {
		runOnUiThread(new ErrorDialogRunnable(this));	
	}
	
	@Override
	protected void onActivityResult(int request, int result,
			Intent intent) {
		// exitPlayActivity always returns RESULT_CANCELED with an "error" extra.
		if (request == 0 && result == RESULT_CANCELED) {
			// Relies on the result intent that exitPlayActivity sets, which carries the error
			// extra.
			boolean error = intent.getExtras().getBoolean("error");
			if (error) {
				Log.d("MiracastPlayerP2P", "Get an error in video playback");
				showError();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_p2p);
		
		RelativeLayout layout = findViewById(R.id.p2pLayout);
		layoutClickListener = new ClickListener(this);
		layout.setOnClickListener(layoutClickListener);
		statusMsgView = findViewById(R.id.status_msg);
    	deviceNameView = findViewById(R.id.device_name);
    	
		useWfdBox = findViewById(R.id.use_wfd);
		useVlcBox = findViewById(R.id.use_vlc); 
		
		// Created before detectWfdCapabilities, which queries it.
		sink = new wfdsink();
		detectWfdCapabilities();
		// onPause and onResume test the same condition, so receiver registration and
		// unregistration stay paired.
		if (wfdMode != 0)
		{
			useWfdBox.setOnCheckedChangeListener(new WfdCheckedChangeListener(this));
		    useVlcBox.setOnCheckedChangeListener(new ToggleCheckListener(this));	    
		    initHandler();
		    initWifiP2p();
		}
	}
	 
	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d("MiracastPlayerP2P", "P2PActivity onPause");
		if (wfdMode != 0)
		{
			unregisterReceiver(p2pReceiver);
			stopDiscoveryTimer();
		}
	}

	@Override
	protected void onResume()
	{
		Log.d("MiracastPlayerP2P", "P2PActivity onResume");
		super.onResume();
		if (wfdMode != 0)
		{
			int delay = 0;
		    // After a group removal, the first discovery waits 20 seconds instead of starting at
		    // once.
		    if (removeGroupPending) {
				p2pManager.removeGroup(p2pChannel,	new RemoveGroupListener(this));
				delay = 20000;
				removeGroupPending = false;
			}
		    applyWfdInfo();
		    scheduleDiscovery(delay);
		    // Registered last, after WFD info and discovery are started.
		    registerReceiver(p2pReceiver, p2pIntentFilter);   	
		}	   	
	}
}
