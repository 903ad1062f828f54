/*
 * Result callback for removing the Wi-Fi P2P group: a failure logs the framework's reason code as
 * an error, a success logs a debug line.
 */
package com.dortenia.miracastplayer;

import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

//This listener listens on the event: remove group callback
class RemoveGroupListener implements WifiP2pManager.ActionListener {
    final WfdP2PActivity activity;
    
    RemoveGroupListener(WfdP2PActivity wfdP2PActivity) {
        activity = wfdP2PActivity;
    }
    @Override
    public void onFailure(int reason) {
        Log.e("MiracastPlayerP2P", "Remove group failed, reason "+reason);
    }

    @Override
    public void onSuccess() {
        Log.d("MiracastPlayerP2P", "Remove group successfully");
    }
}
