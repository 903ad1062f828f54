/*
 * Result callback for setting the P2P device name: a failure sets an error status, a success sets
 * the Ready status, each with its own message.
 */
package com.dortenia.miracastplayer;

import android.net.wifi.p2p.WifiP2pManager;

//This listener listens on the event: set device name callback
class SetDeviceNameListener implements WifiP2pManager.ActionListener {
    final WfdP2PActivity activity;
    
    SetDeviceNameListener(WfdP2PActivity wfdP2PActivity) {
        activity = wfdP2PActivity;
    }
    
    @Override
    public void onFailure(int reason)
    {
        activity.setStatus(true, activity.getString(R.string.errorStr), "Set  device name failed");
    }

    @Override
    public void onSuccess() {
        activity.setStatus(false, activity.getString(R.string.readyStr), "Set device name successfully");
    }
}
