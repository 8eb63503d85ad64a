/*
 * Drives a remote box by sending numbered operations over the application's shared session, always
 * under service code 110, and reports each outcome through IOKFAILED callbacks. Each public
 * operation builds an optional JSON payload and hands it to rpc or, for server-info loading,
 * directly to doPost. doPost turns the raw reply into an ok flag plus an Object array whose first
 * element is a status code and whose second is a message or data. rpc then maps status 0 to
 * onRefresh followed by ok, and maps any other status or a transport failure to failed with a
 * message.
 */
package com.pelvorio.kuaima.control.box;

import android.content.Context;

import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.box.BoxControl;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IHandler;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.comm.utils.Logger;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RemoteBoxControl extends BoxControl {
    /**
     * Kept only for bindDevice, which has no context parameter; every other request uses the
     * context passed to it.
     */
    Context context;
    public RemoteBoxControl(Context context){
        this.context = context;
    }
    /**
     * Returns true as soon as the request is handed to the session; the real outcome arrives later
     * through response. A transport failure yields ok false with null values, so callers must
     * check ok before touching values.
     */
    boolean doPost(int op, String data, final IResponse response, Context context){
        ShopApplication.theOne.session.rpc(110, op, data, new IHandler() {
            @Override
            public void onFailed(String s) {
                Logger.app_log("%s", s);
                response.onResponse(false, null);

            }
            @Override
            public void onResult(String s) {
                try {
                    // The reply is expected to be a JSON array such as [0,"done"] with the status
                    // at index 0; a non-zero status is logged here but still passed on with ok
                    // true, so the caller decides how to treat it.
                    JSONArray a = new JSONArray(s);
                    if (0!=a.getInt(0)){
                        Logger.app_log("%s", a.getString(1));
                    }
                    response.onResponse(true, JSONHelper.array(a).toObjects());
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unparseable replies are reported as a completed call with status -1, so rpc
                    // turns them into failed("INVALID RESPONSE") rather than the transport-failure
                    // message.
                    response.onResponse(true, new Object[]{-1, "INVALID RESPONSE"});
                }
            }
        }, context);
        return true;
    }
    /**
     * Example: reply [3,"busy"] logs "busy" here as well as in doPost and calls failed("busy"),
     * while a reply starting with 0 calls onRefresh and then ok. A null callback is allowed and
     * simply gets no notification.
     */
    public boolean rpc(int op, String data, final IOKFAILED callback, Context context){
        return this.doPost(op, data, new IResponse() {
            @Override
            public void onResponse(boolean ok, Object[] values) {
                if (!ok){
                    if (callback != null) callback.failed("请求失败！");
                    return;
                }
                if (((Integer)values[0]).intValue()!=0){
                    Logger.app_log("%s", values[1]);
                    if (callback != null) callback.failed(values[1].toString());
                } else {
                    // Called on every successful operation, before the callback's ok.
                    RemoteBoxControl.this.onRefresh();
                    if (callback != null) callback.ok();
                }
            }
        }, context);
    }

    /**
     * Operation 0 with payload {"rescan_wifi":rescan}. Unlike rpc it skips onRefresh and instead
     * stores element 1 of a status-0 reply as the application's local server info.
     */
    public boolean reloadLocalServerInfo(boolean rescan, final IOKFAILED callback, Context context){
        JSONObject a = new JSONObject();
        try {
            a.put("rescan_wifi", rescan);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.doPost(0, a.toString(), new IResponse() {
            @Override
            public void onResponse(boolean ok, Object[] values) {
                if (!ok){
                    if (callback != null) callback.failed("请求失败！");
                    return;
                }
                if (((Integer)values[0]).intValue()!=0){
                    Logger.app_log("%s", values[1]);
                    if (callback != null) callback.failed(values[1].toString());
                } else {
                    KuaimaShouyinApplication.theOne.setLocalServer(values[1]);
                    if (callback != null) callback.ok();
                }
            }
        }, context);
    }
    @Override
    public boolean loadBoxInfo(boolean force, IOKFAILED callback, Context context) {
        // force is passed through as the rescan flag.
        return reloadLocalServerInfo(force, callback, context);
    }

    @Override
    public boolean startApp(IOKFAILED callback, Context context) {
        return this.rpc(1, "", callback, context);
    }

    @Override
    public boolean stopApp(IOKFAILED callback, Context context) {
        return this.rpc(2, "", callback, context);
    }

    @Override
    public boolean startUpgradeRom(IOKFAILED callback, Context context) {
        return this.rpc(3, "", callback, context);
    }

    @Override
    public boolean startUpgradeApk(int build, String url, IOKFAILED callback, Context context) {
        // The payload is built from alternating key/value pairs, so build 42 with url u gives
        // {"apk_build":42,"apk_url":u}.
        return this.rpc(17,
                JSONHelper.toJsonObject(new Object[]{"apk_build",
                        Integer.valueOf(build), "apk_url", url}).toString(),
                callback,
                context);
    }

    @Override
    public boolean configHotspot(String name, String password, IOKFAILED callback, Context context) {
        JSONObject a = new JSONObject();
        try {
            a.put("wlan_hotspot_name", name);
            a.put("wlan_hotspot_password", password);
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSON error the method returns false before any request is sent, and the
            // callback is never called.
            return false;
        }
        return this.rpc(5, a.toString(), callback, context);
    }

    @Override
    public boolean setWifiEnabled(boolean setting, IOKFAILED callback, Context context) {
        JSONObject a = new JSONObject();
        try {
            a.put("enabled", setting);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return this.rpc(19, a.toString(), callback, context);
    }
    @Override
    public boolean configWifi(String ssid, String password, String static_ip, IOKFAILED callback, Context context){
        JSONObject a = new JSONObject();
        try {
            // A null or empty static_ip selects "dhcp" and any other value selects "static"; the
            // address field is sent in both cases.
            String wlan_ip_mode = Api.isNullOrEmpty(static_ip)?"dhcp":"static";
            a.put("wlan_join_bssid", ssid);
            a.put("wlan_join_pswd", password);
            a.put("wlan_ip_mode", wlan_ip_mode);
            a.put("wlan_ip_address", static_ip);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return this.rpc(6, a.toString(), callback, context);
    }

    @Override
    public boolean configEthernet(String static_ip, IOKFAILED callback, Context context) {
        JSONObject a = new JSONObject();
        try {
            a.put("etho_static_ip", static_ip);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return this.rpc(7, a.toString(), callback, context);
    }

    @Override
    public boolean startCheckInApp(IOKFAILED callback, Context context) {
        return this.rpc(11, "", callback, context);
    }

    @Override
    public boolean startCheckInData(IOKFAILED callback, Context context) {
        return this.rpc(18, "", callback, context);
    }

    @Override
    public boolean startCheckOut(IOKFAILED callback, Context context) {
        return this.rpc(12, "", callback, context);
    }

    @Override
    public boolean clearApp(IOKFAILED callback, Context context) {
        return this.rpc(14, "", callback, context);
    }

    public boolean bindDevice(String deviceNo, IOKFAILED callback){
        JSONObject a = new JSONObject();
        try {
            a.put("dvc_no", deviceNo);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        // Uses the context field captured in the constructor.
        return this.rpc(15, a.toString(), callback, context);
    }

    @Override
    public boolean doUpgradeRom(String url) {
        // Issues no request and reports false.
        return false;
    }

    @Override
    public boolean reboot(IOKFAILED callback, Context context) {
        return this.rpc(16, "", callback, context);
    }

    @Override
    public void viewLog(IOKFAILED callback, Context context) {

    }
}
