/*
 * Handles the About dialog's Back button by doing nothing in onClick, so pressing it simply closes
 * the dialog as AlertDialog buttons do.
 */
package com.dortenia.miracastplayer;

import android.content.DialogInterface;

class AboutDialogClickListener implements DialogInterface.OnClickListener {
    final AboutDialogRunnable owner;
    
    AboutDialogClickListener(AboutDialogRunnable aboutDialogRunnable) {
        owner = aboutDialogRunnable;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        return;
    }
}
