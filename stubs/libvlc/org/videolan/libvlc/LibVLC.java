/*
 * Stand-in for the old LibVLC player API, which no served artifact has. It renders nothing: it
 * keeps the media list, the index played and the attached surface and video player, so that
 * VLCPlayerActivity runs as it would on a device.
 */
package org.videolan.libvlc;

import android.content.Context;
import android.view.Surface;

public class LibVLC {
    public static final int HW_ACCELERATION_DISABLED = 0;
    public static final int AOUT_OPENSLES = 2;

    private static LibVLC instance;

    private final MediaList mediaList = new MediaList();
    /** index of the media playing, -1 when stopped */
    public int playing = -1;
    public Surface surface;
    public IVideoPlayer videoPlayer;

    public static synchronized LibVLC getInstance() {
        if (instance == null)
            instance = new LibVLC();
        return instance;
    }

    /** The options only matter to a renderer. */
    public static void restart(Context context) {
    }

    public static String PathToURI(String path) {
        return path.contains("://") ? path : "file://" + path;
    }

    public void setHardwareAcceleration(int mode) {
    }

    public void setSubtitlesEncoding(String encoding) {
    }

    public void setAout(int aout) {
    }

    public void setTimeStretching(boolean timeStretching) {
    }

    public void setChroma(String chroma) {
    }

    public void setVerboseMode(boolean verbose) {
    }

    public MediaList getMediaList() {
        return mediaList;
    }

    public void playIndex(int position) {
        playing = position;
    }

    public void stop() {
        playing = -1;
    }

    public void attachSurface(Surface surface, IVideoPlayer player) {
        this.surface = surface;
        videoPlayer = player;
    }

    public void detachSurface() {
        surface = null;
        videoPlayer = null;
    }

    public void closeAout() {
    }

    public void destroy() {
        synchronized (LibVLC.class) {
            if (instance == this)
                instance = null;
        }
    }
}
