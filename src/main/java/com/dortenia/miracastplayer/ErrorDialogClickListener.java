/*
 * Handles the error dialog's Back button by doing nothing in onClick, so pressing it simply closes
 * the dialog as AlertDialog buttons do.
 */
package com.dortenia.miracastplayer;

import android.content.DialogInterface;

class ErrorDialogClickListener implements DialogInterface.OnClickListener {
    final ErrorDialogRunnable owner;
    
    ErrorDialogClickListener(ErrorDialogRunnable errorDialogRunnable) {
        owner = errorDialogRunnable;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        return;
    }
}
