/*
 * Stand-in for the old LibVLC API: the list of media that playIndex plays from.
 */
package org.videolan.libvlc;

import java.util.ArrayList;
import java.util.List;

public class MediaList {
    public final List<Media> media = new ArrayList<>();

    public void clear() {
        media.clear();
    }

    public void add(Media item, boolean noVideo) {
        media.add(item);
    }
}
