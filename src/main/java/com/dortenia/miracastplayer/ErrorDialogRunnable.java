/*
 * Builds and shows a warning dialog with the playback error message and a Back button, all taken
 * from the activity's string resources.
 */
package com.dortenia.miracastplayer;

import android.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

class ErrorDialogRunnable implements Runnable {
    final WfdP2PActivity activity;
    
    ErrorDialogRunnable(WfdP2PActivity wfdP2PActivity) {
        activity = wfdP2PActivity;
    }
    
    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.warnStr));
        builder.setMessage(activity.getString(R.string.playErrorStr));
        builder.setPositiveButton(activity.getString(R.string.backStr), new ErrorDialogClickListener(this));
        
        AlertDialog dialog = builder.create();
        // The message view exists only once the dialog is shown, so the movement method is set
        // after show().
        dialog.show();
        ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }
}
