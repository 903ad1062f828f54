/*
 * Rebuilds the activity's shared peers list each time the Wi-Fi P2P framework reports peers. The
 * list is cleared first, then each peer whose WFD info passes WfdSourceDevice.parseWfdDeviceInfo
 * is wrapped and added. Peers that are not WFD-enabled or lack session availability are skipped.
 */
package com.dortenia.miracastplayer;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import java.util.Collection;
import java.util.Iterator;

//This listener handle the peer list change
class PeersAvailableListener implements WifiP2pManager.PeerListListener {
    final WfdP2PActivity activity;
    
    PeersAvailableListener(WfdP2PActivity  wfdP2PActivity) {
        activity = wfdP2PActivity;
    }
    
    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
        Log.d("MiracastPlayerP2P", "Peers are available");
        // Cleared before the empty check, so a report with no peers also drops every previously
        // listed source.
        activity.peers.clear();
        Collection<WifiP2pDevice> peerList = peers.getDeviceList();
        if (peerList.size() == 0) {
            Log.d("MiracastPlayerP2P", "No WFD Source peer found");
            return;
        }
        Iterator<WifiP2pDevice>  i = peerList.iterator();
        
        while (i.hasNext()) {
            WifiP2pDevice device = i.next();
            Log.d("MiracastPlayerP2P", device.toString());
            int wfdDeviceInfo = WfdSourceDevice.parseWfdDeviceInfo(device);
            // 0 is the "not a usable source" result, so only WFD-enabled peers with a
            // session-available bit set get through.
            if (0 != wfdDeviceInfo) {
                //a miracast device is detected, add it to peer list
                Log.d("MiracastPlayerP2P", "Detect a nearby miracast device");
                // For a peer that is already connected, this constructor also resolves its IP from
                // the ARP table and can pause for several seconds.
                WfdSourceDevice wfdDevice = new WfdSourceDevice(device, wfdDeviceInfo);
                activity.peers.add(wfdDevice);
                if (device.status == WifiP2pDevice.CONNECTED) {
                    Log.d("MiracastPlayerP2P", "It looks a WFD source is connected");
                }
            } 
        }
    }
}
