/*
 * Forwards each change of the WFD switch's checked state to the activity's onWfdCheckedChanged.
 */
package com.dortenia.miracastplayer;

import android.widget.CompoundButton;

class WfdCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    final WfdP2PActivity activity;
    
    WfdCheckedChangeListener(WfdP2PActivity wfdP2PActivity) {
        activity = wfdP2PActivity;
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
        activity.onWfdCheckedChanged(isChecked);     
    }
}
