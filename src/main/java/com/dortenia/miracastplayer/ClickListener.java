package com.dortenia.miracastplayer;

import android.view.View;

//This listener listens on the event: button clicked
class ClickListener implements View.OnClickListener {
    final WfdP2PActivity activity;
    
    ClickListener(WfdP2PActivity wfdP2PActivity) {
        activity = wfdP2PActivity;
    }
    
    /**
     * Any click shows the About dialog; the clicked view is ignored.
     */
    @Override
    public void onClick(View v)
    {
        activity.showAboutDialog();
    }
}
