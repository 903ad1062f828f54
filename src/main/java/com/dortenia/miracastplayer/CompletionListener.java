/*
 * Ends the player activity with exit code 0 when the MediaPlayer reports the end of playback, the
 * same code used when the sink thread closes.
 */
package com.dortenia.miracastplayer;

import android.media.MediaPlayer;
import android.util.Log;

class CompletionListener implements MediaPlayer.OnCompletionListener {
    private static final String TAG = "MiracastPlayer";

    final WfdPlayerActivity activity;

    CompletionListener(WfdPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion (MediaPlayer mp) {
        Log.d(TAG, "onCompletion");
        activity.exitPlayActivity(0);
    }

}
