/*
 * Routes Wi-Fi P2P broadcasts to the P2P activity while it is discovering. State changes update
 * whether P2P is enabled, and peer changes trigger a peer request. Connection changes drive the
 * status text and the group timer and, once connected, an asynchronous connection-info request
 * that ConnectionInfoHandler answers.
 */
package com.dortenia.miracastplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

public class P2pReceiver extends BroadcastReceiver {
    private static final String TAG = "MiracastPlayerP2P";

    final WfdP2PActivity activity;
    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel channel;
    ConnectionInfoHandler connectionInfoListener;

    public P2pReceiver(WfdP2PActivity activity, WifiP2pManager manager, WifiP2pManager.Channel channel, WfdP2PActivity activity1)
    {
        super();

        this.activity = activity;
        // One handler is kept for the receiver's lifetime and reused for every connection-info
        // request.
        connectionInfoListener = new ConnectionInfoHandler(this);
        this.wifiP2pManager = manager;
        this.channel = channel;
    }
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        Log.d(TAG, "Receive a P2P action " + action);

        // The check runs before the action is read, so while discovering is false even P2P enabled
        // or disabled changes are ignored and p2pEnabled keeps its last value.
        if (!activity.discovering) {
            Log.d(TAG, "In the processing of closing last P2P session, skip it");
            return;
        }

        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action))
        {
            // Check whether Wi-Fi P2P is enabled and store it in the activity
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            boolean enabled = (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
            activity.p2pEnabled = enabled;

            Log.d(TAG, "Received WIFI_P2P_STATE_CHANGED_ACTION: enabled = " + enabled);
        }
        else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action))
        {
            // Ask the activity to request the available peers
            Log.d(TAG, "Received WIFI_P2P_PEERS_CHANGED_ACTION.");
            activity.requestPeers();
        }
        else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action))
        {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            Log.d(TAG, "Received WIFI_P2P_CONNECTION_CHANGED_ACTION: networkInfo=" + networkInfo);

            if (networkInfo != null)
            {
                if (networkInfo.getState() == NetworkInfo.State.CONNECTING) {
                    activity.setStatus(false, activity.getString(R.string.connectingStr), "Connecting...");
                    activity.startGroupTimer();
                } else {
                    Log.d(TAG, "A peer connection is changed");
                }
            }
            // The info request is only made once the link is reported connected; a CONNECTING
            // state just shows the status and starts the group timer.
            if (networkInfo != null && networkInfo.isConnected())
                    wifiP2pManager.requestConnectionInfo(channel, connectionInfoListener);
        }
        else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            // Changes of this device are ignored
        }
    }

}
