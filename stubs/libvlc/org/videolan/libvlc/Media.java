/*
 * Stand-in for the old LibVLC API: one media location.
 */
package org.videolan.libvlc;

public class Media {
    public final String location;

    public Media(LibVLC libvlc, String location) {
        this.location = location;
    }
}
