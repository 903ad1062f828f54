package com.dortenia.miracastplayer;

import android.view.ScaleGestureDetector;

class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final WfdVideoView view;

    ScaleListener(WfdVideoView wfdVideoView) {
        view = wfdVideoView;
    }

    /**
     * scaleFactor is stored before the checks. A change under 5% returns false, so the detector
     * keeps measuring from the last sent zoom and small steps add up.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        view.scaleFactor = detector.getScaleFactor();
        // ignore factors outside 5% ~ 1000% and changes smaller than 5%
        if (view.scaleFactor < 0.05f || view.scaleFactor > 10)
            return true;
        if (view.scaleFactor > 0.95 && view.scaleFactor < 1.05)
            return false;

        view.sendUibcEvent(view.typeZoom, null, null,
                detector.getFocusX(), detector.getFocusY(), view.scaleFactor, true);
        return true;
    }
}
