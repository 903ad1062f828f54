/*
 * Builds and shows a yes/no warning asking whether to stop playback. Yes exits the player through
 * ExitConfirmListener, and no does nothing. It must run on a thread with a Looper, such as the UI
 * thread, because AlertDialog needs one.
 */
package com.dortenia.miracastplayer;

import android.app.AlertDialog;

class ExitDialogRunnable implements Runnable {
    final WfdPlayerActivity activity;

    ExitDialogRunnable(WfdPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run () {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.warnStr));
        builder.setMessage(activity.getString(R.string.exitPlayStr));
        builder.setPositiveButton(activity.getString(R.string.yesStr), new ExitConfirmListener(this)).
                setNegativeButton(activity.getString(R.string.noStr), new ExitCancelListener(this));
        AlertDialog ad=builder.create();
        ad.show();
    }
}
