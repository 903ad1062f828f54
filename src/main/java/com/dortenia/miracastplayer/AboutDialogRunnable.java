/*
 * Builds and shows the About dialog from the activity's string resources, rendering the info text
 * as HTML and making its links tappable.
 */
package com.dortenia.miracastplayer;

import android.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

class AboutDialogRunnable implements Runnable {
    final WfdP2PActivity activity;
    
    AboutDialogRunnable(WfdP2PActivity wfdP2PActivity) {
        activity = wfdP2PActivity;
    }
    
    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.aboutStr));
        builder.setMessage(Html.fromHtml(activity.getString(R.string.infoStr)));

        builder.setPositiveButton("Back",
                        new AboutDialogClickListener(this));

        AlertDialog dialog = builder.create();
        // The message TextView is looked up only after show(), once the dialog's views exist;
        // LinkMovementMethod lets links in the HTML message respond to taps.
        dialog.show();
        ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }
}
