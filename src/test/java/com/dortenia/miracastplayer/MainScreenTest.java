/*
 * Drives the main sink screen, WfdP2PActivity, under Robolectric and checks how it picks its
 * playback mode from the wfd.type system property and the CPU ABI, advertises itself through
 * ShadowWifiDirectService, filters discovered peers, reacts to Wi-Fi Direct connection broadcasts
 * and hands a connected source to the player activity. Each test first sets shared state (the
 * property, Build.CPU_ABI, the service's nearby list), then calls launch(), then feeds the
 * activity broadcasts, peers or injected service failures and inspects its views and fields. The
 * property and CPU_ABI are process-wide, so tearDown restores both. setUp empties the service's
 * static peer list and advertised info, so earlier tests leave nothing behind.
 */
package com.dortenia.miracastplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;

import wifidirect.ShadowWifiDirectService;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Captured once when the class loads, so tearDown can put the real ABI back after setMode has
     * overwritten it.
     */
    private static final String ABI = Build.CPU_ABI;
    private ActivityController<WfdP2PActivity> controller;
    private WfdP2PActivity activity;

    @Before
    public void setUp() {
        // ShadowWifiDirectService keeps its peers and advertised info in static fields, so a
        // previous test's peers would otherwise turn up in discovery here.
        ShadowWifiDirectService.nearby.clear();
        ShadowWifiDirectService.wfdInfo = null;
    }

    @After
    public void tearDown() {
        // A wfdMode of 0 is the no-sink case from modeAddsVlcOnArmAndMasksUnknownFlags. In every
        // other case the group timer is stopped so it cannot fire into a later test, and the
        // activity is paused unless a test already finished it.
        if (activity != null && WfdP2PActivity.wfdMode != 0) {
            activity.stopGroupTimer();
            if (!activity.isFinishing())
                controller.pause();
        }
        System.clearProperty("wfd.type");
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", ABI);
    }

    /**
     * Runs create, start and resume, then drains the main looper so posted work such as the first
     * status update is done before the test reads any views. Each call replaces controller and
     * activity, so tests that relaunch pause the previous instance first.
     */
    private WfdP2PActivity launch() {
        controller = Robolectric.buildActivity(WfdP2PActivity.class).create().start().resume();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * A null type leaves the property as tearDown left it, cleared, so the activity falls back to
     * its default. The ABI is always replaced, through reflection, because CPU_ABI is a static
     * final field.
     */
    private static void setMode(String wfdType, String abi) {
        if (wfdType != null)
            System.setProperty("wfd.type", wfdType);
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    private CheckBox box(int id) {
        return activity.findViewById(id);
    }

    private ShadowWifiP2pManager service() {
        return shadowOf((WifiP2pManager) activity.getSystemService(Context.WIFI_P2P_SERVICE));
    }

    /**
     * Discovery starts asynchronously after resume. This polls the discovering flag every 10 ms
     * for up to 500 rounds, about 5 seconds, and fails the test if it never turns on.
     */
    private void waitForDiscovery() throws InterruptedException {
        for (int i = 0; i < 500 && !activity.discovering; i++)
            Thread.sleep(10);
        assertTrue(activity.discovering);
    }

    /**
     * With a null state no network-info extra is attached, which is how the peers-changed
     * broadcasts are sent. Otherwise the detailed state takes the same name as the coarse one, so
     * CONNECTED gives DetailedState.CONNECTED. PlaybackTest uses this too.
     */
    static Intent p2pIntent(String action, NetworkInfo.State state) {
        Intent intent = new Intent(action);
        if (state != null)
            intent.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.valueOf(state.name()), 13, 0, true, state));
        return intent;
    }

    private void broadcast(String action, NetworkInfo.State state) {
        activity.sendBroadcast(p2pIntent(action, state));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Without wfd the device carries no WifiP2pWfdInfo at all, which is the plain, non-Miracast
     * peer. With wfd, the info is enabled and carries the given session flag and control port.
     */
    static WifiP2pDevice peer(String mac, boolean wfd, boolean sessionAvailable, int port, int status) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = mac;
        device.status = status;
        if (wfd) {
            WifiP2pWfdInfo info = new WifiP2pWfdInfo();
            info.setEnabled(true);
            info.setSessionAvailable(sessionAvailable);
            info.setControlPort(port);
            device.wfdInfo = info;
        }
        return device;
    }

    /**
     * Makes WifiManager report this MAC as its connection info; passing null covers the case where
     * no MAC is known.
     */
    private void setMac(String mac) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    @Test
    public void startShowsTheSinkNameAndItsMode() {
        setMode(null, "x86_64");
        launch();
        // With the property unset and an x86_64 ABI, only the RTSP flag is set.
        assertEquals(wfdsink.FLAG_RTSP, WfdP2PActivity.wfdMode);
        assertTrue(text(R.id.device_name).getText().toString().startsWith(activity.getString(R.string.deviceNameStr)));
        controller.pause();
        // The advertised name is checked after a resume, so the activity is paused before the MAC
        // changes. AA:BB:CC:DD:EE:FF yields Sink-DDEEFF, which is the last three octets without
        // colons.
        setMac("AA:BB:CC:DD:EE:FF");
        controller.resume();
        assertEquals("Sink-DDEEFF", ShadowWifiDirectService.deviceName);
        controller.pause();
        // A null MAC still produces a name, Sink-FFFF, instead of failing.
        setMac(null);
        controller.resume();
        assertEquals("Sink-FFFF", ShadowWifiDirectService.deviceName);
    }

    @Test
    public void modeAddsVlcOnArmAndMasksUnknownFlags() {
        // Type 2 on an ARM ABI adds the VLC flag on top of RTSP. Type 4 on x86_64 ends with mode
        // 0.
        setMode("2", "armeabi-v7a");
        launch();
        assertEquals(wfdsink.FLAG_RTSP | wfdsink.FLAG_VLC, WfdP2PActivity.wfdMode);
        controller.pause();
        // Cleared so the assertNull below proves the second launch advertised nothing; otherwise
        // it could still see the first launch's info.
        ShadowWifiDirectService.wfdInfo = null;

        setMode("4", "x86_64");
        launch();
        assertEquals(0, WfdP2PActivity.wfdMode);
        // In mode 0 the screen shows the no-WFD name and a red warning instead of the ready
        // status.
        assertEquals(activity.getString(R.string.noWfdStr), text(R.id.device_name).getText().toString());
        assertEquals(activity.getString(R.string.noMP2Str), text(R.id.status_msg).getText().toString());
        assertEquals(Color.RED, text(R.id.status_msg).getCurrentTextColor());
        assertNull(ShadowWifiDirectService.wfdInfo);
    }

    @Test
    public void advertisesAsSinkAndShowsServiceAnswers() {
        launch();
        assertTrue(ShadowWifiDirectService.wfdInfo.isEnabled());
        assertTrue(ShadowWifiDirectService.wfdInfo.isSessionAvailable());
        assertTrue(ShadowWifiDirectService.deviceName.startsWith("Sink-"));
        assertEquals(activity.getString(R.string.readyStr), text(R.id.status_msg).getText().toString());
        assertEquals(Color.WHITE, text(R.id.status_msg).getCurrentTextColor());

        controller.pause();
        // Clearing statusText lets the loop below tell when the resumed activity has fetched its
        // status view again.
        activity.statusText = null;
        controller.resume();
        while (activity.statusText == null) // until the WFD info is taken
            shadowOf(activity.getMainLooper()).runOneTask();
        // The BUSY failure is armed only after that point, so it lands on the next service request
        // and not on one that has already run. The screen must then show the red error status.
        service().setNextActionFailure(WifiP2pManager.BUSY);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.errorStr), text(R.id.status_msg).getText().toString());
        assertEquals(Color.RED, text(R.id.status_msg).getCurrentTextColor());
    }

    @Test
    public void discoveryKeepsOnlyWfdSourcesWithASession() throws Exception {
        // Of these four peers, the assertion below expects only the ones on ports 7236 and 7250 to
        // become sources. The WFD peer on port 554 and the peer without WFD info are dropped.
        ShadowWifiDirectService.nearby.add(peer("02:00:00:00:01:01", true, true, 7250, WifiP2pDevice.AVAILABLE));
        ShadowWifiDirectService.nearby.add(peer("02:00:00:00:01:02", true, true, 554, WifiP2pDevice.AVAILABLE));
        ShadowWifiDirectService.nearby.add(peer("02:00:00:00:01:03", true, false, 7236, WifiP2pDevice.AVAILABLE));
        ShadowWifiDirectService.nearby.add(peer("02:00:00:00:01:04", false, false, 0, WifiP2pDevice.AVAILABLE));
        launch();
        waitForDiscovery();
        // This broadcast carries no network info; it only prompts the activity to read the peer
        // list.
        broadcast(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION, null);
        List<Integer> ports = new ArrayList<>();
        for (Object source : activity.peers)
            ports.add(((WfdSourceDevice) source).getCtrlPort());
        // Sorted because the test does not fix the order in which sources land in activity.peers.
        ports.sort(null);
        assertEquals(List.of(7236, 7250), ports);

        // The ERROR failure is armed for the discovery request made by the timer task, which is
        // run directly instead of waiting for its schedule.
        service().setNextActionFailure(WifiP2pManager.ERROR);
        new DiscoveryTimerTask(activity).run();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.errorStr), text(R.id.status_msg).getText().toString());
    }

    @Test
    public void wfdDeviceInfoNeedsTheSessionBits() {
        // With the info enabled and a session available, the parser returns the raw device info
        // unchanged. Each later case expects 0: the first turns the session off and sets the type
        // to primary sink, the second disables the info.
        WifiP2pDevice device = peer("02:00:00:00:01:01", true, true, 0, WifiP2pDevice.AVAILABLE);
        assertEquals(device.wfdInfo.getDeviceInfo(), WfdSourceDevice.parseWfdDeviceInfo(device));
        device.wfdInfo.setDeviceType(WifiP2pWfdInfo.DEVICE_TYPE_PRIMARY_SINK);
        device.wfdInfo.setSessionAvailable(false);
        assertEquals(0, WfdSourceDevice.parseWfdDeviceInfo(device));
        device.wfdInfo.setEnabled(false);
        device.wfdInfo.setSessionAvailable(true);
        assertEquals(0, WfdSourceDevice.parseWfdDeviceInfo(device));
    }

    /**
     * The peer's status is CONNECTED, which is the kind of peer the connection handling looks for;
     * incompleteConnectionsLeaveTheScreen shows the outcome when there is none. Its control port,
     * 7250, becomes the player's port extra.
     */
    private WfdSourceDevice connectedSource() {
        WfdSourceDevice source = new WfdSourceDevice(
                peer("02:00:00:00:02:01", true, true, 7250, WifiP2pDevice.AVAILABLE), 0x10);
        source.device.status = WifiP2pDevice.CONNECTED;
        return source;
    }

    /**
     * A null owner gives an unformed group with no address. The info is bound to the activity's
     * private p2pChannel, fetched by reflection, so the service answers the activity's
     * connection-info request with it. The CONNECTED broadcast then prompts the activity to handle
     * the connection.
     */
    private void connect(String groupOwner) throws Exception {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = groupOwner != null;
        info.groupOwnerAddress = groupOwner == null ? null : InetAddress.getByName(groupOwner);
        service().setConnectionInfo(ReflectionHelpers.getField(activity, "p2pChannel"), info);
        broadcast(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void acceptsTheConnectedSource() throws Exception {
        launch();
        waitForDiscovery();
        // A connecting link must show the connecting status and arm groupTimer.
        broadcast(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION, NetworkInfo.State.CONNECTING);
        assertEquals(activity.getString(R.string.connectingStr), text(R.id.status_msg).getText().toString());
        assertNotNull(ReflectionHelpers.getField(activity, "groupTimer"));

        activity.peers.add(connectedSource());
        connect("127.0.0.1");
        // The player must be started for a result, with the group owner's address as srip and the
        // source's control port as port.
        Intent player = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(WfdPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("127.0.0.1", player.getStringExtra("srip"));
        assertEquals(7250, player.getIntExtra("port", 0));
        // Once playback is handed off, the timer is cleared and discovery stops, so the peer that
        // appears below must not be added.
        assertNull(ReflectionHelpers.getField(activity, "groupTimer"));
        assertFalse(activity.discovering);
        assertEquals(activity.getString(R.string.playStr), text(R.id.status_msg).getText().toString());
        ShadowWifiDirectService.nearby.add(peer("02:00:00:00:01:01", true, true, 7250, WifiP2pDevice.AVAILABLE));
        broadcast(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION, null);
        assertEquals(1, activity.peers.size()); // dropped once discovery has stopped
    }

    @Test
    public void incompleteConnectionsLeaveTheScreen() throws Exception {
        launch();
        waitForDiscovery();
        broadcast(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION, NetworkInfo.State.CONNECTING);
        // Runs the timeout task directly; the screen must fall back to ready and drop the timer.
        new ConnectTimeoutTask(activity).run();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.readyStr), text(R.id.status_msg).getText().toString());
        assertNull(ReflectionHelpers.getField(activity, "groupTimer"));

        // Without a formed group nothing is removed. With a group but no CONNECTED peer, the
        // activity marks a group removal pending, starts no player and keeps discovering.
        connect(null);
        assertFalse(activity.removeGroupPending);
        connect("127.0.0.1"); // no connected source among the peers
        assertTrue(activity.removeGroupPending);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(activity.discovering);
    }

    @Test
    public void boxesFollowTheMode() {
        // Type 0 on ARM locks VLC on and hides the WFD box. Type 1 on x86_64 locks the WFD box on
        // and leaves VLC off. Type 3 with the model set below hides VLC and checks WFD.
        setMode("0", "armeabi-v7a");
        launch();
        assertTrue(box(R.id.use_vlc).isChecked());
        assertFalse(box(R.id.use_vlc).isEnabled());
        assertEquals(View.INVISIBLE, box(R.id.use_wfd).getVisibility());
        controller.pause();

        setMode("1", "x86_64");
        launch();
        assertTrue(box(R.id.use_wfd).isChecked());
        assertFalse(box(R.id.use_wfd).isEnabled());
        assertFalse(box(R.id.use_vlc).isChecked());
        controller.pause();

        setMode("3", "x86_64");
        ShadowBuild.setModel("GT-I9300");
        launch();
        assertEquals(View.INVISIBLE, box(R.id.use_vlc).getVisibility());
        assertTrue(box(R.id.use_wfd).isChecked());
    }

    @Test
    public void choicesAreSavedAndPickThePlaybackPath() {
        setMode("3", "armeabi-v7a");
        launch();
        CheckBox wfd = box(R.id.use_wfd), vlc = box(R.id.use_vlc);
        // Checking WFD after VLC clears and disables the VLC box. Both choices are then stored in
        // the activity's preferences.
        vlc.setChecked(true);
        wfd.setChecked(true);
        assertFalse(vlc.isChecked());
        assertFalse(vlc.isEnabled());
        SharedPreferences preferences = activity.getPreferences(Activity.MODE_PRIVATE);
        assertTrue(preferences.getBoolean("forcewfd", false));
        assertFalse(preferences.getBoolean("forcevlc", true));
        // startPlayback writes the path it chose into the static wfdMode, here built-in WFD.
        activity.startPlayback("127.0.0.1", 7236);
        assertEquals(wfdsink.FLAG_BUILTIN, WfdP2PActivity.wfdMode);

        // Put back to FLAG_DEFAULT because the previous call left FLAG_BUILTIN in the static
        // field.
        WfdP2PActivity.wfdMode = wfdsink.FLAG_DEFAULT;
        wfd.setChecked(false);
        vlc.setChecked(true);
        assertTrue(preferences.getBoolean("forcevlc", false));
        // With only VLC forced the path is VLC; with neither box checked it falls back to RTSP.
        activity.startPlayback("127.0.0.1", 7236);
        assertEquals(wfdsink.FLAG_VLC, WfdP2PActivity.wfdMode);
        vlc.setChecked(false);
        activity.startPlayback("127.0.0.1", 7236);
        assertEquals(wfdsink.FLAG_RTSP, WfdP2PActivity.wfdMode);
        controller.pause();

        launch(); // the stored choice comes back
        assertFalse(box(R.id.use_wfd).isChecked());
        // Writing forcevlc straight into the preferences and relaunching shows that the box state
        // is read from them at launch.
        preferences.edit().putBoolean("forcevlc", true).commit();
        controller.pause();
        launch();
        assertTrue(box(R.id.use_vlc).isChecked());
    }

    @Test
    public void tapShowsAbout() {
        launch();
        // The message is compared after HTML rendering, because the dialog shows infoStr as
        // rendered HTML.
        activity.findViewById(R.id.p2pLayout).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.aboutStr), about.getTitle().toString());
        assertEquals(Html.fromHtml(activity.getString(R.string.infoStr)).toString(), about.getMessage().toString());
    }

    @Test
    public void nextSessionRemovesTheGroupAndWaitsBeforeDiscovery() throws Exception {
        launch();
        waitForDiscovery();
        activity.peers.add(connectedSource());
        connect("127.0.0.1");
        // A pause and resume after a session starts the next one. The pending group removal must
        // have finished, as the log line shows, and one second later discovery must still be off.
        controller.pause();
        controller.resume();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.removeGroupPending);
        assertTrue(ShadowLog.getLogsForTag("MiracastPlayerP2P").stream()
                .anyMatch(log -> log.msg.equals("Remove group successfully")));
        Thread.sleep(1000);
        assertFalse(activity.discovering);
    }
}
