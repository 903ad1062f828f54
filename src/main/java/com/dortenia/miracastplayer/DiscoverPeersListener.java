package com.dortenia.miracastplayer;

import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

//This listener listens on the event: discover peers callback
class DiscoverPeersListener implements WifiP2pManager.ActionListener {
    final WfdP2PActivity activity;
    
    DiscoverPeersListener(WfdP2PActivity wfdP2PActivity) {
        activity = wfdP2PActivity;
    }
    
    @Override
    public void onFailure(int reason) {
        //This callback is called only when peer discovery failed.
        activity.setStatus(true, activity.getString(R.string.errorStr),  "Discover peers failed, reason " + reason);
    }

    /**
     * Success only means discovery started. Peers arrive later through the peer list callback.
     */
    @Override
    public void onSuccess() {
        Log.d("MiracastPlayerP2P", "Discover peers successfully");
    }
}
