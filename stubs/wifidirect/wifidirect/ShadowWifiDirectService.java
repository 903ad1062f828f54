/*
 * Stand-in for the device's Wi-Fi Direct service, registered for every Robolectric run in
 * robolectric.properties. Robolectric's own shadow answers initialize, requestConnectionInfo and
 * removeGroup; this one adds the calls the sink makes to advertise itself and find sources. As the
 * service would, it calls the listeners back on the channel's looper, with success or the failure
 * that setNextActionFailure set, and requestPeers hands over the peers put nearby.
 */
package wifidirect;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(WifiP2pManager.class)
public class ShadowWifiDirectService extends ShadowWifiP2pManager {
    /** the devices in range, as the last discovery found them */
    public static final List<WifiP2pDevice> nearby = new ArrayList<>();
    public static String deviceName;
    public static WifiP2pWfdInfo wfdInfo;

    @Implementation
    protected void discoverPeers(Channel channel, ActionListener listener) {
        answer(listener);
    }

    @Implementation
    protected void requestPeers(Channel channel, WifiP2pManager.PeerListListener listener) {
        WifiP2pDeviceList peers = new WifiP2pDeviceList(new ArrayList<>(nearby));
        ((Handler) ReflectionHelpers.getStaticField(ShadowWifiP2pManager.class, "handler"))
                .post(() -> listener.onPeersAvailable(peers));
    }

    @Implementation
    protected void setDeviceName(Channel channel, String name, ActionListener listener) {
        deviceName = name;
        answer(listener);
    }

    @Implementation
    protected void setWFDInfo(Channel channel, WifiP2pWfdInfo info, ActionListener listener) {
        wfdInfo = info;
        answer(listener);
    }

    private void answer(ActionListener listener) {
        ReflectionHelpers.callInstanceMethod(ShadowWifiP2pManager.class, this, "postActionListener",
                ClassParameter.from(ActionListener.class, listener));
    }
}
