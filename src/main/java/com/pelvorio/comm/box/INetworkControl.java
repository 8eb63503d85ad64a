/*
 * Declares the network side of a box controller: reading its IP, configuring ethernet, wifi and
 * hotspot, switching wifi, and querying wifi networks. BoxControl answers the queries from its
 * BoxInfo and calls onRefresh after each JSON load.
 */
package com.pelvorio.comm.box;

import android.content.Context;

import com.pelvorio.comm.utils.IOKFAILED;

import java.util.List;

public interface INetworkControl{
    public void onRefresh();
    public String getIPAddress();
    public boolean configEthernet(String ip_addr,IOKFAILED callback , Context context);
    public boolean configWifi(String ssid , String password, String ip_addr,IOKFAILED callback , Context context);
    public boolean configHotspot(String ssid, String password, IOKFAILED callback , Context context);
    public boolean setWifiEnabled(boolean enable, IOKFAILED callback , Context context);
    public List<WifiNetwork> getWifiList(boolean just_cur);
    public boolean isWifiConnected(String ssid);
    public String getWifiStaticIPAddress(String bssid);
    public void close();
}
