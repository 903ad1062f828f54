/*
 * On each timer run, logs the current time and asks the activity to start peer discovery again.
 */
package com.dortenia.miracastplayer;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimerTask;

//timer for refresh WFD sources 
class DiscoveryTimerTask extends TimerTask {
    final WfdP2PActivity activity;
    
    DiscoveryTimerTask(WfdP2PActivity wfdP2PActivity) {
        activity = wfdP2PActivity;
    }
    
    @Override
    public void run() {
        // Locale.US keeps the logged time in the same digit format whatever the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
        Log.d("MiracastPlayerP2P", "Discovering peers at " + sdf.format(new Date()));
        activity.discoverPeers();
    }
}
