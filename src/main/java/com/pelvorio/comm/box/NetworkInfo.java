/*
 * Holds a box's network state: wlan mode, hotspot settings, the joined network, static and current
 * addresses, wifi state and the scanned network list. It moves to and from flat JSON, where the
 * list becomes a "networks" array of positional rows. Only the mode, hotspot and joined-network
 * values are kept in the "network" ini section. Lookups by BSSID walk the list and use the first
 * match.
 */
package com.pelvorio.comm.box;

import android.net.wifi.WifiManager;

import com.pelvorio.comm.utils.IniReaderWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkInfo {
    private static final String TAG = "[WifiAdmin]";
    /**
     * Encryption codes that getSecurity derives from a network's capabilities text.
     */
    public static int WIFI_CRYPT_TYPE_UNKNOWN = -1;
    public static int WIFI_CRYPT_TYPE_NOPASS = 0;
    public static int WIFI_CRYPT_TYPE_WEP = 1;
    public static int WIFI_CRYPT_TYPE_PSK = 3;
    public static int WIFI_CRYPT_TYPE_EAP = 2;
    public String wlan_mode = "hotspot";
    public String wlan_hotspot_name = "www.hotspot.example";
    public String wlan_hotspot_password = "11111111";
    public String wlan_join_bssid = "";  // 连接的bssid
    public String wlan_join_ssid = "";   // 连接的ssid
    public String wlan_static_ip = "";
    public String wlan_ip_address = "";
    public String etho_static_ip = "";
    public String etho_ip_address = "";
    public List<WifiNetwork> scan_result_list = new ArrayList<WifiNetwork>();
    /**
     * Holds one of WifiManager's WIFI_STATE_ constants; getWifiStateString turns it into a label.
     */
    public int wifi_state = WifiManager.WIFI_STATE_UNKNOWN;
    public boolean wifi_ap_enabled = false;
    public JSONObject dhcpWifi = null;

    public NetworkInfo(){
    }

    public NetworkInfo(NetworkInfo that){
        set(that);
    }

    public NetworkInfo(JSONObject joBoxInfo){
        loadByJson(joBoxInfo);
    }

    public void set(NetworkInfo that){
        // Copies each field except dhcpWifi.
        wlan_mode = that.wlan_mode;
        wlan_hotspot_name = that.wlan_hotspot_name;
        wlan_hotspot_password = that.wlan_hotspot_password;
        wlan_join_bssid = that.wlan_join_bssid;
        wlan_join_ssid = that.wlan_join_ssid;
        wlan_static_ip = that.wlan_static_ip;
        wlan_ip_address = that.wlan_ip_address;
        etho_static_ip = that.etho_static_ip;
        etho_ip_address = that.etho_ip_address;
        // The list is rebuilt from copied entries, so later changes to either object's list or its
        // entries do not reach the other object.
        scan_result_list =  new ArrayList<WifiNetwork>();
        for(WifiNetwork netw : that.scan_result_list){
            scan_result_list.add(new WifiNetwork(netw));
        }
        wifi_state = that.wifi_state;
        wifi_ap_enabled = that.wifi_ap_enabled;
    }

    @Override
    public boolean equals(Object obj) {
        NetworkInfo that = (NetworkInfo) obj;
        // Only the mode, hotspot name and password, joined BSSID and SSID, wifi state and ap flag
        // are compared. Addresses and the scan list are ignored.
        return  wlan_mode.equals(that.wlan_mode) &&
                wlan_hotspot_name.equals(that.wlan_hotspot_name) &&
                wlan_hotspot_password.equals(that.wlan_hotspot_password) &&
                wlan_join_bssid.equals(that.wlan_join_bssid) &&
                wlan_join_ssid.equals(that.wlan_join_ssid) &&
                wifi_state ==  that.wifi_state &&
                wifi_ap_enabled == that.wifi_ap_enabled;
    }

    public String getWifiStateString(){
        // The five WifiManager states map to fixed display labels; any other value yields an empty
        // string.
        if(wifi_state == WifiManager.WIFI_STATE_UNKNOWN) return "状态未知";
        else if(wifi_state == WifiManager.WIFI_STATE_ENABLED) return "已开启";
        else if(wifi_state == WifiManager.WIFI_STATE_DISABLED) return "已关闭";
        else if(wifi_state == WifiManager.WIFI_STATE_ENABLING) return "开启中...";
        else if(wifi_state == WifiManager.WIFI_STATE_DISABLING) return "关闭中...";
        return "";
    }

    public boolean toJSON(JSONObject jo){
        try {
            jo.put("wlan_mode",wlan_mode);
            jo.put("wlan_hotspot_name",wlan_hotspot_name);
            jo.put("wlan_hotspot_password",wlan_hotspot_password);
            jo.put("wlan_join_bssid",wlan_join_bssid);
            jo.put("wlan_join_ssid",wlan_join_ssid);
            jo.put("wlan_static_ip",wlan_static_ip);
            jo.put("wlan_ip_address",wlan_ip_address);
            jo.put("etho_static_ip",etho_static_ip);
            jo.put("etho_ip_address",etho_ip_address);
            jo.put("wifi_state",wifi_state);
            jo.put("wifi_ap_enabled",wifi_ap_enabled);
            JSONArray networkArray = new JSONArray();
            // The array is attached before it is filled. org.json keeps the reference, so rows
            // added below still appear in the output.
            jo.put("networks",networkArray);
            if(scan_result_list != null){
                for(int i = 0 ;i < scan_result_list.size();++i){
                    WifiNetwork netw = scan_result_list.get(i);
                    // Each row is positional: networkId, BSSID, SSID, capabilities, status,
                    // static_ip. loadByJson reads the same indexes 0 to 5, so the two methods must
                    // change together.
                    JSONArray networkItem = new JSONArray();
                    networkItem.put(netw.networkId);
                    networkItem.put(netw.BSSID);
                    networkItem.put(netw.SSID);
                    networkItem.put(netw.capabilities);
                    networkItem.put(netw.status);
                    networkItem.put(netw.static_ip);
                    networkArray.put(networkItem);
                }
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Missing string keys take the defaults given here. wifi_state falls back to WIFI_STATE_UNKNOWN.
     */
    public boolean loadByJson(JSONObject jo){
        // The fallback hotspot name used here differs from the field's initial value. An object
        // loaded without that key therefore does not equal a freshly built one.
        wlan_mode = jo.optString("wlan_mode","hotspot");
        wlan_hotspot_name = jo.optString("wlan_hotspot_name","示例热点");
        wlan_hotspot_password = jo.optString("wlan_hotspot_password","11111111");
        wlan_join_bssid = jo.optString("wlan_join_bssid","");
        wlan_join_ssid = jo.optString("wlan_join_ssid","");
        wlan_static_ip = jo.optString("wlan_static_ip","");
        wlan_ip_address = jo.optString("wlan_ip_address", "");
        etho_static_ip = jo.optString("etho_static_ip","");
        etho_ip_address = jo.optString("etho_ip_address","" );
        wifi_state = jo.optInt("wifi_state", WifiManager.WIFI_STATE_UNKNOWN);
        wifi_ap_enabled = jo.optBoolean("wifi_ap_enabled");
        try {
            // The list is cleared first, so a missing or bad "networks" entry leaves it empty or
            // partial. For rows [good, bad, good], the exception stops the loop after the first
            // row and one entry remains.
            scan_result_list.clear();
            JSONArray joNetworks = jo.getJSONArray("networks");
            for(int i = 0 ;i < joNetworks.length();++i){
                JSONArray joNetwork = joNetworks.getJSONArray(i);
                WifiNetwork netw = new WifiNetwork();
                netw.networkId = joNetwork.getInt(0);
                netw.BSSID = joNetwork.getString(1);
                netw.SSID = joNetwork.getString(2);
                netw.capabilities = joNetwork.getString(3);
                netw.status = joNetwork.getInt(4);
                netw.static_ip = joNetwork.getString(5);
                scan_result_list.add(netw);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns true even when the network rows failed to parse.
        return true;
    }


    public String getSSID_BY_BSSID(String BSSID){
        // Returns null, not an empty string, when no entry has this BSSID.
        if(scan_result_list == null) return null;
        for(int i = 0;i < scan_result_list.size();i ++){
            WifiNetwork netw = scan_result_list.get(i);
            if(netw.BSSID.equals(BSSID)){
                return netw.SSID;
            }
        }
        return null;
    }

    public int getSecurity(String BSSID) {
        String capabilities = null;
        // Takes the first entry with this BSSID; no match gives WIFI_CRYPT_TYPE_UNKNOWN.
        for(int i = 0 ;i < scan_result_list.size();++i){
            WifiNetwork netw = scan_result_list.get(i);
            if(netw.BSSID.equals(BSSID)){
                capabilities = netw.capabilities;
                break;
            }
        }
        if (capabilities == null) {
            return WIFI_CRYPT_TYPE_UNKNOWN;
        }
        // The checks run WEP, then PSK, then EAP, and the first hit wins. "[WPA2-PSK-CCMP][ESS]"
        // gives PSK, "[WPA2-EAP-CCMP]" gives EAP and "[ESS]" gives NOPASS.
        if (capabilities.contains("WEP")) {
            return WIFI_CRYPT_TYPE_WEP;
        } else if (capabilities.contains("PSK")) {
            return WIFI_CRYPT_TYPE_PSK;
        } else if (capabilities.contains("EAP")) {
            return WIFI_CRYPT_TYPE_EAP;
        }
        return WIFI_CRYPT_TYPE_NOPASS;
    }


    public void loadFromIniFile(IniReaderWriter iniReader){
        // Only these five values come from the ini file; the addresses, wifi state and scan list
        // keep their current values.
        wlan_mode = iniReader.getValue("network", "wlan_mode", "hotspot");
        wlan_hotspot_name = iniReader.getValue("network", "wlan_hotspot_name", "示例热点");
        wlan_hotspot_password = iniReader.getValue("network", "wlan_hotspot_password", "11111111");
        wlan_join_bssid = iniReader.getValue("network", "wlan_join_bssid", "");
        wlan_join_ssid = iniReader.getValue("network", "wlan_join_ssid", "");
    }

    public boolean saveToIniFile(IniReaderWriter iniReadWriter){
        iniReadWriter.setValue("network", "wlan_mode", wlan_mode);
        iniReadWriter.setValue("network", "wlan_hotspot_name", wlan_hotspot_name);
        iniReadWriter.setValue("network", "wlan_hotspot_password", wlan_hotspot_password);
        iniReadWriter.setValue("network", "wlan_join_bssid", wlan_join_bssid);
        iniReadWriter.setValue("network", "wlan_join_ssid", wlan_join_ssid);
        try {
            // An IOException from save shows up only as a false result.
            iniReadWriter.save();
        } catch (IOException e) {
            return false;
        }
        return true;
    }
}
