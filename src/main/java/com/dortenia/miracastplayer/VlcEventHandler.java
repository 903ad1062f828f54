package com.dortenia.miracastplayer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Holds the activity weakly, so a queued message does not keep it alive.
 */
class VlcEventHandler extends Handler {
    private WeakReference activityRef;

    public VlcEventHandler(VLCPlayerActivity activity) {
        activityRef = new WeakReference(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        VLCPlayerActivity activity = (VLCPlayerActivity) activityRef.get();
        if (activity == null)
            return;
        // VideoSizeChanged carries a size in arg1 and arg2. Other messages carry an "event" int in
        // their data bundle, and only 265 acts.
        if (VLCPlayerActivity.VideoSizeChanged == msg.what) {
            activity.setSize(msg.arg1, msg.arg2);
            return;
        }
        Bundle b = msg.getData();
        switch (b.getInt("event")) {
        case 265:
            activity.releasePlayer();
            break;
        default:
        }
    }
}
