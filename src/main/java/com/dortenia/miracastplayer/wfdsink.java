/*
 * Java side of a native sink: its methods are implemented in the native wfd library, and the
 * static FLAG bit masks are combined with OR.
 */
package com.dortenia.miracastplayer;

public class wfdsink {

    public wfdsink() {
    }

    public native void startSink(String remoteIpAddr, int ctrlport);
    public native void waitSink();
    public native void stopSink(int stopUI);
    public native int  queryWfdType();

    public static native int queryUIBC();

    public static native void sendUIBC(byte[] hidReport, int eventType);

    public static int FLAG_NONE = ~(0x00);
    public static int FLAG_BUILTIN = (1 << 0);
    public static int FLAG_RTSP = (1 << 1);
    public static int FLAG_FOUR = (1 << 2);
    public static int FLAG_VLC = (1 << 3);
    /**
     * Bits 0, 1 and 3 give 1 | 2 | 8 = 11; FLAG_FOUR (4) is left out.
     */
    public static int FLAG_DEFAULT = wfdsink.FLAG_BUILTIN | wfdsink.FLAG_RTSP | wfdsink.FLAG_VLC;

    // load shared library for native code
    static {
        // Runs once at class initialization, before any native method here can be called.
        System.loadLibrary("wfd");
    };
}
