/*
 * Abstract base for controlling a box. It keeps one BoxInfo snapshot and answers IP and wifi
 * queries from it, while subclasses supply loading, upgrades and the IAppControl and
 * INetworkControl actions. JSON text goes through loadByJson into boxInfo, and then onRefresh lets
 * the subclass react to the new state.
 */
package com.pelvorio.comm.box;

import android.content.Context;

import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BoxControl implements IAppControl , INetworkControl {
    private static final String TAG = "[WifiAdmin]";
    public BoxInfo boxInfo = new BoxInfo();
    public abstract boolean loadBoxInfo(boolean get_list, IOKFAILED callback , Context context);
    public abstract boolean doUpgradeRom(String rom_filepath);

    @Override
    public String getIPAddress(){
        // The etho address is passed first and the wlan address second, so Api.ifNullOrEmpty
        // decides which of the two the box reports.
        return Api.ifNullOrEmpty(boxInfo.networkInfo.etho_ip_address , boxInfo.networkInfo.wlan_ip_address);
    }

    public String toJSONString(){
        return boxInfo.toJSON().toString();
    }

    public BoxInfo getBoxInfo() {
        return boxInfo;
    }

    public void setBoxInfo(BoxInfo boxInfo) {
        this.boxInfo = boxInfo;
    }

    public boolean loadByJson(String strJSON){
        // Null or empty text and malformed JSON both return false before boxInfo is touched.
        if(Api.isNullOrEmpty(strJSON)) return false;
        try {
            if(!loadByJson(new JSONObject(strJSON))) return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean loadByJson(JSONObject jo){
        // boxInfo is updated in place before onRefresh runs, so the subclass sees the new values.
        // BoxInfo.loadByJson as shown returns true, so onRefresh follows every load.
        if(!boxInfo.loadByJson( jo)) return false;
        onRefresh();
        return true;
    }

    @Override
    public List<WifiNetwork> getWifiList(boolean just_cur){
        // just_cur is not consulted, and the caller gets boxInfo's own list object.
        return boxInfo.networkInfo.scan_result_list;
    }

    @Override
    public boolean isWifiConnected(String ssid){
        List<WifiNetwork> scan_list = getWifiList(false);
        for(int i = 0 ;i < scan_list.size();++i){
            WifiNetwork nwtk = scan_list.get(i);
            // The first entry with this SSID decides. Status 2 matches
            // WifiNetwork.WIFI_STATUS_CONNECTED, and an SSID that is not in the list counts as not
            // connected.
            if(nwtk.SSID.equals(ssid)){
                return nwtk.status == 2;
            }
        }
        return false;
    }

    @Override
    public String getWifiStaticIPAddress(String bssid){
        List<WifiNetwork> scan_list = getWifiList(false);
        for(int i = 0 ;i < scan_list.size();++i){
            WifiNetwork nwtk = scan_list.get(i);
            if(nwtk.BSSID.equals(bssid)){
                return nwtk.static_ip;
            }
        }
        return "";
    }
}
