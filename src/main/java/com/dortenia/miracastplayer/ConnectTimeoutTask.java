/*
 * When the timer fires, sets a non-error Ready status saying the connection was aborted, then
 * stops the activity's group timer.
 */
package com.dortenia.miracastplayer;

import java.util.TimerTask;

class ConnectTimeoutTask extends TimerTask {
    final WfdP2PActivity activity;
    
    ConnectTimeoutTask(WfdP2PActivity wfdP2PActivity) {
        activity = wfdP2PActivity;
    }
    
    @Override
    public void run() {
        activity.setStatus(false, activity.getString(R.string.readyStr), "Connection is aborted");
        activity.stopGroupTimer();
    }
}
