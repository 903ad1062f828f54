package com.dortenia.miracastplayer;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

class StatusHandler extends Handler {
    final WfdP2PActivity activity;
    
    StatusHandler(WfdP2PActivity wfdP2PActivity) {
        activity = wfdP2PActivity;
    }
    
    /**
     * Message content is ignored. Text and colour come from activity fields: red on an error, white
     * otherwise. Null text keeps the previous text.
     */
    @Override
    public void handleMessage (Message msg) {
        if (null != activity.statusText) {
            activity.statusMsgView.setText(activity.statusText);
        }
        if (activity.statusError == true) {
            activity.statusMsgView.setTextColor(Color.RED);
        } else {
            activity.statusMsgView.setTextColor(Color.WHITE);
        }
    }
}
