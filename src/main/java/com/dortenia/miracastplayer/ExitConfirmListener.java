/*
 * Positive button of the exit dialog: it reaches the activity through the dialog runnable and
 * exits the player with code 1.
 */
package com.dortenia.miracastplayer;

import android.content.DialogInterface;

class ExitConfirmListener implements android.content.DialogInterface.OnClickListener{
    final ExitDialogRunnable exitDialog;

    ExitConfirmListener(ExitDialogRunnable exitDialog) {
        this.exitDialog = exitDialog;
    }

    @Override
    public void onClick(DialogInterface dialog,int id){
        exitDialog.activity.exitPlayActivity(1);
    }
}
