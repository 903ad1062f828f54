/*
 * Stand-in for the old LibVLC API's event hub: it keeps the handlers that player events go to.
 */
package org.videolan.libvlc;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class EventHandler {
    private static final EventHandler instance = new EventHandler();

    public final List<Handler> handlers = new ArrayList<>();

    public static EventHandler getInstance() {
        return instance;
    }

    public void addHandler(Handler handler) {
        if (!handlers.contains(handler))
            handlers.add(handler);
    }

    public void removeHandler(Handler handler) {
        handlers.remove(handler);
    }
}
