package com.dortenia.miracastplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

/**
 * Watches the Wi-Fi Direct link while playing. A link reported down leaves the player with code
 * 0, as a closed sink does; other broadcasts are only logged.
 */
class PlayerReceiver extends BroadcastReceiver {
    private static final String TAG = "MiracastPlayer";

    final WfdPlayerActivity activity;

    PlayerReceiver(WfdPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
        Log.d(TAG, "Receive a P2P action " + intent.getAction() + ": networkInfo=" + networkInfo);
        if (networkInfo != null && !networkInfo.isConnected()) {
            Log.d(TAG, "The P2P link to the source is down, exit player activity");
            activity.exitPlayActivity(0);
        }
    }
}
