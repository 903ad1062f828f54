/*
 * Media player prepared callback for the player activity; it only logs that preparation finished
 * and starts nothing itself.
 */
package com.dortenia.miracastplayer;

import android.media.MediaPlayer;
import android.util.Log;

//This listener listens on the event: on Prepared
class PreparedListener implements MediaPlayer.OnPreparedListener {
    final WfdPlayerActivity activity;
    
    PreparedListener(WfdPlayerActivity wfdPlayerActivity) {
        activity = wfdPlayerActivity;
    }
    
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.i("MiracastPlayer","onPrepared");
    }
}
