/*
 * Wraps a Wi-Fi P2P peer that advertises Wi-Fi Display and finds the control port and IP address
 * needed to reach it. parseWfdDeviceInfo screens peers by reading WFD fields out of the peer's
 * toString text. The constructor pulls the control port from that same text and, for a peer that
 * is already connected, resolves its IP at once. findWfdSource then picks a connected device and
 * fills in its IP, either forced or looked up in the kernel ARP table. resolveIpAddress caches the
 * result in ipAddress.
 */
package com.dortenia.miracastplayer;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WfdSourceDevice {
    WifiP2pDevice device;
    /**
     * Device-info bitfield as passed in; the peer listener only passes non-zero values from
     * parseWfdDeviceInfo.
     */
    int deviceInfo;
    /**
     * Once set, resolveIpAddress returns it without scanning again; while null, each call scans
     * the ARP table.
     */
    String ipAddress;
    /**
     * Never below 1024 after construction.
     */
    int ctrlPort;
    
    public WfdSourceDevice(WifiP2pDevice peer, int info) {
        String peerInfo = peer.toString();
        String ctrlPortString = "WFD CtrlPort: ";
        // Reads the port from the peer's toString text: for "WFD CtrlPort: 7236" the digits after
        // the label give 7236.
        Pattern p = Pattern.compile(ctrlPortString + "[0-9]+");
        Matcher m = p.matcher(peerInfo);
        ctrlPort = 0;
        if (m.find()) {
            String portString = peerInfo.substring(m.start() + ctrlPortString.length(), m.end());
            Log.d("MiracastPlayerP2P", "Find " + ctrlPortString + portString);
            ctrlPort = Integer.valueOf(portString).intValue();
        }
        // Covers both a missing field, where the port stays 0, and a low port; e.g. a parsed 554
        // is replaced by 7236.
        if (ctrlPort < 1024) {
            Log.e("MiracastPlayerP2P", "Ctrlport is " + ctrlPort + ", is it right? Force to 7236");
            ctrlPort = 7236;
        }
        device = peer;
        deviceInfo = info;
        // Only logs the state; nothing below depends on it.
        switch (device.status) {
        case WifiP2pDevice.CONNECTED:
            Log.d("MiracastPlayerP2P", "Connect status: Connected");
            break;
        case WifiP2pDevice.INVITED:
            Log.d("MiracastPlayerP2P", "Connect status: Invited");
            break;
        case WifiP2pDevice.FAILED:
            Log.d("MiracastPlayerP2P", "Connect status: Failed");
            break;
        case WifiP2pDevice.AVAILABLE:
            Log.d("MiracastPlayerP2P", "Connect status: Available");
            break;
        case WifiP2pDevice.UNAVAILABLE:
            Log.d("MiracastPlayerP2P", "Connect status: Unavailable");
            break;
        default:
            Log.d("MiracastPlayerP2P", "Connect status: Unknown");
            break;
        }
        
        // A null argument accepts a near-MAC ARP entry on any subnet; this can block for several
        // seconds while the ARP table is polled.
        if (device.status == WifiP2pDevice.CONNECTED) {
            //if device is connected, try to resolve its ip address
            resolveIpAddress(null);//ip address will be a nearest address in the ARP table
        }
    }
    
    /**
     * Returns the full device-info integer, or 0 when the peer is not WFD-enabled, has no
     * DeviceInfo field, or has none of the session-available bits set.
     */
    public static int parseWfdDeviceInfo(WifiP2pDevice peer) {
        int wfdDeviceInfo = 0;
        String peerInfo = peer.toString();
        
        //whether the device is a miracast peer
        if (!peerInfo.contains("WFD enabled: true")) {
            return wfdDeviceInfo;
        }
        
        Pattern p = Pattern.compile("WFD DeviceInfo: [0-9]+");
        Matcher m = p.matcher(peerInfo);
        if(false == m.find()){
            return wfdDeviceInfo;
        }
        
        String deviceInfoString = peerInfo.substring(m.start() + "WFD DeviceInfo: ".length(), m.end());
        int  iDeviceInfo = Integer.valueOf(deviceInfoString).intValue();
        // A value with every session-available bit clear yields 0, so the peer is dropped even
        // though WFD is enabled.
        int sessionAvailible = (iDeviceInfo & WifiP2pWfdInfo.DEVICE_INFO_SESSION_AVAILABLE_MASK);
        
        //only report devices whose session availability bits are set
        if (sessionAvailible != 0) {
            wfdDeviceInfo = iDeviceInfo;
        }
        return wfdDeviceInfo;
    }
    
    /**
     * Each connected device is processed and overwrites source, so with two connected devices the
     * later one in iteration order is returned; null comes back when none is connected. forcedIp
     * replaces any cached address, otherwise the address is resolved preferring sourceIp's subnet.
     * The count only chooses the log line.
     */
    public static WfdSourceDevice findWfdSource(Collection<WfdSourceDevice> devices, String sourceIp, String forcedIp) {
        int connectedSources = 0;
        WfdSourceDevice source = null;
        
        Iterator<WfdSourceDevice> i = devices.iterator();
        while (i.hasNext()) {
            WfdSourceDevice candidate = i.next();
            if (candidate.getStatus() == WifiP2pDevice.CONNECTED) {
                connectedSources ++;
                if (null != forcedIp) { 
                    candidate.setIpAddress(forcedIp);//force it to use the given ip address
                    source = candidate;
                } else {
                    candidate.resolveIpAddress(sourceIp);
                    source = candidate;
                }
            }
        }
        //Here only reports result
        if (0 == connectedSources) {
            Log.e("MiracastPlayerP2P", "Not found WFD source");
        } else if (1 == connectedSources)  {
            Log.e("MiracastPlayerP2P", "Found  WFD source");
        } else if (connectedSources > 1){
            Log.e("MiracastPlayerP2P", "Found multiple connected WFD source");
        }
        return source;
    }
    
    /**
     * An interrupt ends the pause early and is dropped, so the caller's retry loop carries on.
     */
    private static void sleepQuietly(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }
    
    public int getCtrlPort() {
        return ctrlPort;
    }
    
    public void setIpAddress(String ip) {
        ipAddress = ip;
    }
    
    public int getStatus() {
            return device.status;
    }
    
    /**
     * Returns the cached address when set. Otherwise it reads /proc/net/arp up to 50 times,
     * pausing 100 ms after each miss (about 5 s at worst), and returns null if nothing matched.
     */
    public String resolveIpAddress(String sourceIp) {
        if (null != ipAddress) 
            return ipAddress;
        
        String[] ipParts = (null == sourceIp)? null : sourceIp.split("\\.");
        // For a sourceIp of the form a.b.c.d this gives "a.b.c", which is matched as a text prefix
        // of ARP addresses.
        String sourceIpSubet = (null == sourceIp) ? null : (ipParts[0] + "." + ipParts[1] + "." + ipParts[2]); //only use first 3 stage of sourceIp
        
        String deviceMac = device.deviceAddress;
        String[] macParts = deviceMac.split(":"); //get mac's prefix
        // The first four colon-separated groups of the MAC; entries sharing them count as near
        // matches.
        String macPrefix = macParts[0] + ":" + macParts[1] + ":" + macParts[2] + ":" + macParts[3];
        
        int i = 50;
        while (null == ipAddress && (i-- > 0)) {
            try {
                BufferedReader br = new BufferedReader(new FileReader("/proc/net/arp"));
                br.readLine(); //skip the first title line
                String line = null;
                
                while ((line = br.readLine()) != null) {   
                    // Columns are separated by runs of spaces; column 0 is the IP and column 3 the
                    // hardware address in the ARP table layout.
                    String[] split = line.split(" +");
                    if (split == null || split.length < 4)
                        continue;
                    //compare ip and mac
                    String ip = split[0]; 
                    String mac = split[3];
                    // An exact MAC match wins and stops the scan of this read.
                    if (0 == deviceMac.compareTo(mac)) { //fully equal
                        ipAddress = ip;
                        break;
                    } else if (mac.startsWith(macPrefix)) { //mac is nearest to device mac in ARP table
                        if (null != sourceIpSubet) { //try to use the sourceIp's subnet
                            if (ip.startsWith(sourceIpSubet)) {
                                Log.d("MiracastPlayerP2P", "Get a nearest IP from /proc/net/arp for " + deviceMac);
                                Log.d("MiracastPlayerP2P", line);
                                ipAddress = ip;
                            }
                        } else { //use a new nearest ip address if sourceIp is not specified
                            Log.d("MiracastPlayerP2P", "Get a nearest IP from /proc/net/arp for " + deviceMac);
                            Log.d("MiracastPlayerP2P", line);
                            ipAddress = ip;
                        }
                    }
                }
                br.close();
            } catch (Exception e) {
            // A read or parse error is printed and counts as a miss, so the loop waits and
            // retries.
            e.printStackTrace();
            }
            if ( null == ipAddress)
                sleepQuietly(100);
        }        
        return ipAddress;
    }
}
