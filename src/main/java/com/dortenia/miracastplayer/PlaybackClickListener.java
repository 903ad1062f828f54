/*
 * A tap on the playback view hides the system UI again, as the handler's hide-UI message also
 * does.
 */
package com.dortenia.miracastplayer;

import android.view.View;

class PlaybackClickListener implements View.OnClickListener {
    final WfdPlayerActivity activity;

    PlaybackClickListener(WfdPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.hideSystemUi();
    }
}
