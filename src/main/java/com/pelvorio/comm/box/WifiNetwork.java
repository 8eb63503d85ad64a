/*
 * One wifi network entry as stored in NetworkInfo's scan list. status takes the WIFI_STATUS_
 * values and starts at -1.
 */
package com.pelvorio.comm.box;

import android.net.wifi.ScanResult;

public class WifiNetwork {
    public static int WIFI_STATUS_SCANNED = 0;
    public static int WIFI_STATUS_CONFIGED = 1;
    public static int WIFI_STATUS_CONNECTED = 2;
    public int networkId = -1;
    public String BSSID = "";
    public String SSID = "";
    public String capabilities = "";
    public int status = -1;
    public String static_ip = "";

    public WifiNetwork(){
    }

    public WifiNetwork(WifiNetwork config){
        networkId = config.networkId;
        BSSID = config.BSSID;
        SSID = config.SSID;
        capabilities = config.capabilities;
        static_ip = config.static_ip;
        status = config.status;
    }

    /**
     * For an entry built from a scan result, status stays -1 and static_ip stays empty.
     */
    public WifiNetwork(int netId,ScanResult result){
        this.networkId = netId;
        this.BSSID = result.BSSID;
        this.SSID = result.SSID;
        this.capabilities = result.capabilities;
    }
}
