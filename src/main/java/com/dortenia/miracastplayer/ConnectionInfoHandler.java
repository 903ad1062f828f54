/*
 * Turns the Wi-Fi P2P connection info, requested by the receiver once a link is up, into a
 * playback session. It works out which side owns the group, finds the matching WFD source among
 * the activity's peers, and resolves its IP and control port. It then stops the discovery and
 * group timers and starts playback. A missing piece at any step ends the attempt with only a log
 * line.
 */
package com.dortenia.miracastplayer;

import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

class ConnectionInfoHandler implements WifiP2pManager.ConnectionInfoListener {
    private static final String TAG = "MiracastPlayerP2P";

    final P2pReceiver receiver;

    ConnectionInfoHandler(P2pReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        String peerip, goip, remoteip;

        Log.d(TAG, info.toString());
        if (info.groupOwnerAddress == null) {
            Log.d(TAG, "The peer has no connection inforamtion");
            return;
        }

        // Set before the source lookup, so the group is flagged for removal even when the setup
        // below gives up.
        receiver.activity.removeGroupPending = true;

        goip = info.groupOwnerAddress.getHostAddress();

        // When this sink owns the group no peer IP is known yet, so the lookup gets null;
        // otherwise the owner address is the source's.
        if (info.isGroupOwner == true) {
            Log.d(TAG, "Sink is the P2P GO with IP " + goip);
            peerip = null;
        }
        else {
            // The sink is a P2P client, so the group owner is the source
            peerip = goip;
            Log.d(TAG, "Sink is the P2P client, source IP=" + goip);
        }

        // find the connected WFD source among the known peers
        WfdSourceDevice remoteDev = WfdSourceDevice.findWfdSource(receiver.activity.peers, goip, peerip);

        if (remoteDev == null) {
            Log.e(TAG, "Can not get connected WFD source, fail to setup");
            return;
        }

        // resolve the IP address of the remote WFD device
        remoteip = remoteDev.resolveIpAddress(goip);
        if (remoteip == null) {
            Log.e(TAG, "Can not get connected WFD source IP, fail to setup");
            return;
        }
        receiver.activity.stopDiscoveryTimer();
        int ctrlPort = remoteDev.getCtrlPort();
        receiver.activity.setStatus(false, receiver.activity.getString(R.string.connectStr),
                                     "Connected from " + remoteip + ":" + ctrlPort);
        receiver.activity.stopGroupTimer();
        receiver.activity.startPlayback(remoteip, ctrlPort);
    }
}
