/*
 * Negative button of the exit dialog: clicking it runs no code, so the player activity keeps
 * running.
 */
package com.dortenia.miracastplayer;

import android.content.DialogInterface;

class ExitCancelListener implements android.content.DialogInterface.OnClickListener{
    final ExitDialogRunnable exitDialog;

    ExitCancelListener(ExitDialogRunnable exitDialog) {
        this.exitDialog = exitDialog;
    }

    @Override
    public void onClick(DialogInterface dialog,int id){
    }
}
