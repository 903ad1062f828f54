/*
 * Result callback for setting the WFD info: a failure sets an error status, a success sets the
 * Ready status.
 */
package com.dortenia.miracastplayer;

import android.net.wifi.p2p.WifiP2pManager;

class SetWfdInfoListener implements WifiP2pManager.ActionListener {
    final WfdP2PActivity activity;
    
    SetWfdInfoListener(WfdP2PActivity wfdP2PActivity) {
        activity = wfdP2PActivity;
    }
    
    @Override
    public void onFailure(int reason) {
        activity.setStatus(true, activity.getString(R.string.errorStr), "Set WFD Info failed");
    }

    @Override
    public void onSuccess() {
        activity.setStatus(false, activity.getString(R.string.readyStr), "Set WFD Info successfully");
    }
}
