/*
 * Runs player actions on the thread whose Looper it was created on. Message 1 exits the player
 * activity with code 0 after the sink thread closes, and message 2 hides the system UI.
 */
package com.dortenia.miracastplayer;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class PlayerHandler extends Handler {
    private static final String TAG = "MiracastPlayer";
    static final int PLAY_MSG_EXITPLAY = 1;
    private static final int PLAY_MSG_HIDEUI = 2;

    final WfdPlayerActivity activity;

    PlayerHandler(WfdPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Other message codes fall through the switch and are ignored.
        switch (msg.what) {

            case PLAY_MSG_EXITPLAY:
                Log.d(TAG, "Sink thread closed, exit player activity");
                activity.exitPlayActivity(0);
                break;

            case PLAY_MSG_HIDEUI:
                activity.hideSystemUi();
                break;
        }
    }
};
