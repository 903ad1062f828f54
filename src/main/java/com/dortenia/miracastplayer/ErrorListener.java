/*
 * A dead media server or an unsupported-media extra code marks the activity failed; once it is
 * failed, this error and any later one exit the player with code 1.
 */
package com.dortenia.miracastplayer;

import android.media.MediaPlayer;
import android.util.Log;

class ErrorListener implements MediaPlayer.OnErrorListener {
    private static final String TAG = "MiracastPlayer";

    final WfdPlayerActivity activity;

    ErrorListener(WfdPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onError (MediaPlayer mp, int what, int extra) {
        // handle interruption to mediaserver
        Log.e(TAG, "onError(" + what + ", " + extra + ")");
        if ((what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) ||
            (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED)) {
            activity.errorOccurred = true;
            Log.e(TAG, "Fatal error, need to stop the sink");
        }
        if (activity.errorOccurred == true) {
            activity.exitPlayActivity(1);
        }
        // Returning true marks the error handled, so MediaPlayer does not go on to call the
        // completion listener.
        return true;
    }
}
