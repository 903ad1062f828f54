package com.dortenia.miracastplayer;

import android.view.ScaleGestureDetector;

class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final WfdVideoView view;

    ScaleListener(WfdVideoView wfdVideoView) {
        view = wfdVideoView;
    }

    /**
     * scaleFactor is stored before the checks. Returning true even when skipping makes the
     * detector measure from this event, so small steps never add up to a zoom.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        view.scaleFactor = detector.getScaleFactor();
        // ignore factors outside 5% ~ 1000% and changes smaller than 5%
        if (view.scaleFactor < 0.05f || view.scaleFactor > 10)
            return true;
        if (view.scaleFactor > 0.95 && view.scaleFactor < 1.05)
            return true;

        // 5 is the zoom event type
        view.sendUibcEvent(5, null, null,
                detector.getFocusX(), detector.getFocusY(), view.scaleFactor, true);
        return true;
    }
}
