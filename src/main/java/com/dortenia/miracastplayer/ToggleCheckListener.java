/*
 * Forwards each change of the VLC toggle's checked state to the activity's onVlcCheckedChanged.
 */
package com.dortenia.miracastplayer;

import android.widget.CompoundButton;

class ToggleCheckListener implements CompoundButton.OnCheckedChangeListener
{
    final WfdP2PActivity activity;
    
    ToggleCheckListener(WfdP2PActivity wfdP2PActivity) {
        activity = wfdP2PActivity;
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.onVlcCheckedChanged(isChecked);
    }
}
