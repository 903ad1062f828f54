package com.dortenia.miracastplayer;

import android.util.Log;

class SinkThread extends Thread {
    final WfdPlayerActivity activity;
    
    SinkThread(WfdPlayerActivity wfdPlayerActivity) {
        activity = wfdPlayerActivity;
    }
    
    /**
     * Blocks in startSink and then waitSink until disconnect. It then posts PLAY_MSG_EXITPLAY to
     * uiHandler, so exiting happens on the UI thread.
     */
    @Override
    public void run() {
        Log.d("MiracastPlayer", "Sink thread started, connect " + activity.sourceIp + ":" + activity.sourcePort);
        WfdP2PActivity.sink.startSink(activity.sourceIp, activity.sourcePort);
        Log.d("MiracastPlayer", "Sink thread waiting");
        WfdP2PActivity.sink.waitSink();
        Log.d("MiracastPlayer", "Sink thread disconnected, try to exit PlayActivity");
        activity.uiHandler.obtainMessage(PlayerHandler.PLAY_MSG_EXITPLAY).sendToTarget();
        Log.d("MiracastPlayer", "Sink thread finished");
    }
}
