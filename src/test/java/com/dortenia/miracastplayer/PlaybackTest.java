/*
 * Runs the player end to end against a loopback server socket that plays the part of the Miracast
 * source. The main screen starts playback, its intent is replayed into WfdPlayerActivity, and the
 * sink connects back to the socket. Tests check which URI the video view plays in each mode, every
 * way the player leaves, the VLC activity's lifecycle and surface sizing, and the byte layout of
 * touch events sent back over the control connection. A stopped sink shows up as end of stream on
 * the accepted socket.
 */
package com.dortenia.miracastplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;
import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.LibVLC;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The address the video view or VLC is expected to play whenever the sink runs; it does not
     * depend on the source's port.
     */
    private static final String LOCAL_STREAM = "rtsp://127.0.0.1:9237/dortenia";
    private ServerSocket source;
    private Socket control;
    private ActivityController<WfdP2PActivity> main;
    private Intent request;
    private ActivityController<WfdPlayerActivity> playerController;
    private WfdPlayerActivity player;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is then passed to startPlayback. The 5 s
        // timeout makes accept throw instead of hanging when no sink connects.
        source = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        source.setSoTimeout(5000);
    }

    @After
    public void tearDown() throws Exception {
        // WfdP2PActivity.sink is static, so it is stopped here and each SinkThread is given up to
        // 5 s to end. The looper is then drained so anything those threads posted runs now and not
        // in a later test.
        WfdP2PActivity.sink.stopSink(0);
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof SinkThread)
                thread.join(5000);
        ShadowLooper.idleMainLooper();
        if (control != null)
            control.close();
        source.close();
        System.clearProperty("wfd.type");
    }

    /** The main screen starts playback with the box checked, as when a source connects. */
    private WfdPlayerActivity play(String wfdType, int box) throws Exception {
        // The property must be set before setup, because that is when the main screen picks its
        // mode. A nonzero box id is checked first, the main screen is paused as it would be when
        // leaving, and the request is kept so a test can deliver the player's result back.
        System.setProperty("wfd.type", wfdType);
        main = Robolectric.buildActivity(WfdP2PActivity.class).setup();
        if (box != 0)
            ((CheckBox) main.get().findViewById(box)).setChecked(true);
        main.get().startPlayback("127.0.0.1", source.getLocalPort());
        request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        main.pause();
        playerController = Robolectric.buildActivity(WfdPlayerActivity.class, request).setup();
        player = playerController.get();
        return player;
    }

    private ShadowVideoView video() {
        return shadowOf((WfdVideoView) player.findViewById(R.id.videoView1));
    }

    /**
     * After the sink connects, this polls until queryUIBC() returns something other than -1, or
     * until 5 s pass; on timeout it returns quietly.
     */
    private void acceptSink() throws Exception {
        control = source.accept();
        control.setSoTimeout(5000);
        long end = SystemClock.uptimeMillis() + 5000;
        while (wfdsink.queryUIBC() == -1 && SystemClock.uptimeMillis() < end)
            Thread.sleep(10);
    }

    /**
     * The player finishes through messages posted to the main looper, so each 10 ms sleep is
     * followed by draining it. 500 rounds give about 5 s.
     */
    private void waitForExit() throws InterruptedException {
        for (int i = 0; i < 500 && !player.isFinishing(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(player.isFinishing());
    }

    private boolean resultError() {
        return shadowOf(player).getResultIntent().getBooleanExtra("error", false);
    }

    /**
     * read() returning -1 means the sink closed its end of the control connection. The 5 s socket
     * timeout turns a sink that stays open into a failure.
     */
    private void assertSinkStopped() throws Exception {
        assertEquals(-1, control.getInputStream().read());
    }

    @Test
    public void ownSinkPlaysTheLocalStreamUntilTheSourceCloses() throws Exception {
        // Type 2 with no box runs the app's own sink. When the source side closes, the player must
        // leave with code 0, no error flag and a stopped video.
        play("2", 0);
        acceptSink();
        assertEquals(LOCAL_STREAM, video().getVideoURIString());
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
        control.close();
        waitForExit();
        assertEquals(0, shadowOf(player).getResultCode());
        assertFalse(resultError());
        assertEquals(ShadowVideoView.STOP, video().getCurrentVideoState());
    }

    @Test
    public void endOfStreamLeavesAndStopsTheSink() throws Exception {
        play("2", 0);
        acceptSink();
        // Calls the completion listener directly with a null player, as at the end of the stream.
        // The player must finish at once and stop the sink.
        video().getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
        assertFalse(resultError());
        assertSinkStopped();
    }

    @Test
    public void builtInWfdPlaysTheSourceWithoutTheSink() throws Exception {
        play("3", R.id.use_wfd);
        assertEquals("wfd://127.0.0.1:" + source.getLocalPort(), video().getVideoURIString());
        source.setSoTimeout(500);
        try {
            source.accept();
            fail("no sink may connect in built-in mode");
        } catch (SocketTimeoutException expected) {
        }
        player.exitPlayActivity(0);
        assertEquals(ShadowVideoView.STOP, video().getCurrentVideoState());
    }

    @Test
    public void vlcPlaysTheLocalStreamInItsOwnActivity() throws Exception {
        // The player hands the local stream to VLCPlayerActivity as LOCATION and leaves its own
        // video view without a URI. Pausing for that activity must not finish the player.
        play("2", R.id.use_vlc);
        acceptSink();
        Intent vlcIntent = shadowOf(player).getNextStartedActivity();
        assertEquals(VLCPlayerActivity.class.getName(), vlcIntent.getComponent().getClassName());
        assertEquals(LOCAL_STREAM, vlcIntent.getStringExtra(VLCPlayerActivity.LOCATION));
        assertNull(video().getVideoURIString());
        playerController.pause();
        assertFalse(player.isFinishing());

        ActivityController<VLCPlayerActivity> vlcController = Robolectric.buildActivity(VLCPlayerActivity.class, vlcIntent).setup();
        VLCPlayerActivity vlc = vlcController.get();
        LibVLC libvlc = LibVLC.getInstance();
        assertEquals(0, libvlc.playing);
        assertEquals(LOCAL_STREAM, libvlc.getMediaList().media.get(0).location);
        vlc.surfaceChanged(null, 0, 0, 0);
        assertSame(vlc, libvlc.videoPlayer);

        // The surface keeps a 16:9 frame inside the window. On a 480x800 window, min(480, 800*16/9
        // = 1422) gives 480 wide and 480*9/16 = 270 high; the delta of 1 allows for rounding.
        vlc.setSurfaceSize(1280, 720, 1280, 720, 1, 1);
        ShadowLooper.idleMainLooper();
        View screen = vlc.getWindow().getDecorView();
        ViewGroup.LayoutParams size = vlc.findViewById(R.id.surface).getLayoutParams();
        assertEquals(Math.min(screen.getWidth(), screen.getHeight() * 16 / 9), size.width, 1);
        assertEquals(size.width * 9 / 16, size.height, 1);

        // Sends event number 265 through the first registered handler. Afterwards playback must be
        // stopped (playing is -1), the surface released and the handler unregistered.
        Handler events = EventHandler.getInstance().handlers.get(0);
        Message end = events.obtainMessage();
        Bundle data = new Bundle();
        data.putInt("event", 265);
        end.setData(data);
        end.sendToTarget();
        ShadowLooper.idleMainLooper();
        assertEquals(-1, libvlc.playing);
        assertNull(libvlc.surface);
        assertTrue(EventHandler.getInstance().handlers.isEmpty());

        // A pause and resume starts playing again (0), and the next pause stops it and leaves no
        // handler registered.
        vlcController.pause().resume();
        assertEquals(0, LibVLC.getInstance().playing);
        vlcController.pause();
        assertEquals(-1, LibVLC.getInstance().playing);
        assertTrue(EventHandler.getInstance().handlers.isEmpty());
    }

    @Test
    public void backAsksBeforeLeavingAndTapHidesTheBars() throws Exception {
        play("2", 0);
        acceptSink();
        View root = player.getWindow().getDecorView().findViewById(android.R.id.content);
        View rootView = ((ViewGroup) root).getChildAt(0);
        // The flags are cleared first, so only the click can have hidden the status and navigation
        // bars.
        rootView.setSystemUiVisibility(0);
        rootView.performClick();
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                rootView.getSystemUiVisibility() & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));

        // Back asks for confirmation. The negative button keeps playing; the positive one leaves
        // without an error and stops the sink.
        player.onBackPressed();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(player.getString(R.string.exitPlayStr), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(player.isFinishing());

        player.onBackPressed();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(player.isFinishing());
        assertFalse(resultError());
        assertSinkStopped();
    }

    @Test
    public void fatalPlayerErrorsLeaveAndTheMainScreenWarns() throws Exception {
        play("2", 0);
        acceptSink();
        MediaPlayer.OnErrorListener errors = video().getOnErrorListener();
        // An unknown error with extra 0 is tolerated. With MEDIA_ERROR_UNSUPPORTED as the extra it
        // is fatal: the player finishes and flags an error in its result.
        errors.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(player.isFinishing());
        errors.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        assertTrue(player.isFinishing());
        assertTrue(resultError());

        // The player's result is delivered to the resumed main screen by hand, which must then
        // warn with playErrorStr.
        main.resume();
        shadowOf(main.get()).receiveResult(request, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.get().getString(R.string.playErrorStr), shadowOf(dialog).getMessage().toString());
        main.pause();
    }

    /**
     * Builds a finger event from x,y pairs, one pointer per pair with ids counting from 0. For
     * example, (100, 50, 100, 350) gives two pointers, both at x 100.
     */
    private MotionEvent touch(long time, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Reads exactly length bytes from the control socket and checks the first two shorts: 0, then
     * the length itself, so a 22-byte packet starts 00 00 00 16. The returned buffer is positioned
     * after those 4 bytes.
     */
    private ByteBuffer packet(int length) throws Exception {
        byte[] bytes = new byte[length];
        new DataInputStream(control.getInputStream()).readFully(bytes);
        ByteBuffer packet = ByteBuffer.wrap(bytes);
        assertEquals(0, packet.getShort());
        assertEquals(length, packet.getShort());
        return packet;
    }

    /**
     * Checks one 9-byte touch entry: the type byte, four fixed bytes, then x and y as big-endian
     * shorts.
     */
    private static void assertTouch(ByteBuffer packet, int type, int x, int y) {
        assertArrayEquals(new byte[] {(byte) type, 0, 6, 1, 1}, new byte[] {packet.get(), packet.get(), packet.get(), packet.get(), packet.get()});
        assertEquals(x, packet.getShort());
        assertEquals(y, packet.getShort());
    }

    @Test
    public void touchesGoBackToTheSource() throws Exception {
        play("2", 0);
        acceptSink();
        WfdVideoView view = player.findViewById(R.id.videoView1);
        // Coordinates are scaled from view pixels to 1920x1080. On a 480-wide view, x 40 becomes
        // 40*1920/480 = 160.
        int w = view.getWidth(), h = view.getHeight();
        assertFalse(view.onTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 10, 10))); // queries UIBC

        view.onTouchEvent(touch(100, MotionEvent.ACTION_DOWN, 40, 60));
        view.onTouchEvent(touch(150, MotionEvent.ACTION_UP, 40, 60));
        // A tap arrives as one 22-byte packet: 4 header bytes, a down entry of type 0 and an up
        // entry of type 1 at the same point.
        ByteBuffer tap = packet(22);
        assertTouch(tap, 0, 40 * 1920 / w, 60 * 1080 / h);
        assertTouch(tap, 1, 40 * 1920 / w, 60 * 1080 / h);

        view.onTouchEvent(touch(1000, MotionEvent.ACTION_DOWN, 10, 100));
        view.onTouchEvent(touch(1010, MotionEvent.ACTION_MOVE, 60, 105));
        view.onTouchEvent(touch(1020, MotionEvent.ACTION_UP, 110, 110));
        // A horizontal drag from x 10 to 110, 100 px, arrives as 18 bytes: the down entry, then a
        // 5-byte entry of type 7, a 2, and the distance scaled to 1920.
        ByteBuffer fling = packet(18);
        assertTouch(fling, 0, 10 * 1920 / w, 100 * 1080 / h);
        assertEquals(7, fling.get());
        assertEquals(2, fling.getShort());
        assertEquals((short) (1920f * 100 / w), fling.getShort()); // leftward: no 0x2000 flag

        view.onTouchEvent(touch(2000, MotionEvent.ACTION_DOWN, 100, 80));
        view.onTouchEvent(touch(2010, MotionEvent.ACTION_MOVE, 100, 50));
        view.onTouchEvent(touch(2020, MotionEvent.ACTION_UP, 100, 20));
        // A vertical drag from y 80 to 20 covers 60 px. Its entry at offset 13 has type 6 and the
        // scaled distance ORed with 0x2000.
        ByteBuffer down = packet(18);
        down.position(13);
        assertEquals(6, down.get());
        assertEquals(2, down.getShort());
        assertEquals(0x2000 | (short) (1080f * 60 / h), down.getShort()); // upward: flagged

        // Marks a second finger landing at pointer index 1.
        int pointer = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        view.onTouchEvent(touch(3000, MotionEvent.ACTION_DOWN, 100, 100));
        view.onTouchEvent(touch(3010, pointer, 100, 50, 100, 350));
        view.onTouchEvent(touch(3020, MotionEvent.ACTION_MOVE, 100, -100, 100, 500));
        view.onTouchEvent(touch(3030, MotionEvent.ACTION_MOVE, 100, -550, 100, 950));
        // The fingers land at y 50 and 350, so the zoom center is y 200, sent scaled. They then
        // spread to 600 and 1500 apart, and 1500/600 = 2.5 is sent as an integer byte of 2 and a
        // fraction byte of 128, since 128/256 = 0.5.
        ByteBuffer zoom = packet(22);
        zoom.position(13);
        assertArrayEquals(new byte[] {5, 0, 6}, new byte[] {zoom.get(), zoom.get(), zoom.get()});
        assertEquals((short) (1920 * 100 / w), zoom.getShort());
        assertEquals((short) (1080 * 200 / h), zoom.getShort());
        assertEquals(2, zoom.get()); // factor 2.5
        assertEquals((byte) 128, zoom.get());
    }

    @Test
    public void lostP2pLinkLeavesThePlayer() throws Exception {
        play("2", 0);
        acceptSink();
        // A peers-changed broadcast without network info is only logged. A DISCONNECTED connection
        // change leaves the player and stops the sink.
        player.sendBroadcast(MainScreenTest.p2pIntent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION, null));
        ShadowLooper.idleMainLooper();
        assertFalse(player.isFinishing());
        player.sendBroadcast(MainScreenTest.p2pIntent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION, NetworkInfo.State.DISCONNECTED));
        ShadowLooper.idleMainLooper();
        assertTrue(player.isFinishing());
        assertSinkStopped();
    }
}
