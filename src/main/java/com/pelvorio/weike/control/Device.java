/*
 * Builds a JSON description of this device (identifier, local IP, app, role and Bluetooth address)
 * and sends it to the server through the shared session rpc. requestEnroll uses rpc 2 and hands
 * the raw reply to the caller's handler. loginDevice uses rpc 1 and parses the reply as {code,
 * payload}. On code 0 it repoints the session's server info, stores the device barcode and then
 * calls ok.
 */
package com.pelvorio.weike.control;

import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.app.ServerInfo;
import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IHandler;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.Param;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device {
    /**
     * Set only from a loginDevice reply that contains dvc_barcode; otherwise it stays empty or
     * keeps an earlier value.
     */
    public static String dvc_barcode="";

    public static void requestEnroll(String app,String role,IHandler handler) {

        JSONObject jso = new JSONObject();
        Param not_wifi = new Param<Boolean>(false);
        String ip = Api.getLocalIpAddress(not_wifi, null);
        try {
            jso.put("dvc_no", Api.getDeviceIdentify(NetApp.theOne));
            // The IP is sent only when not_wifi holds true after getLocalIpAddress; otherwise an
            // empty string is sent.
            jso.put("dvc_lip", ((Boolean) not_wifi.get()) ? ip : "");
            jso.put("app", app);
            jso.put("role", role);
            jso.put("dvc_bt_addr", Api.getBluetoothAddress());
        } catch (JSONException e) {
            // On a JSON error the request is dropped and the handler is never called, unlike
            // loginDevice, which reports failed.
            return;
        }

        ShopApplication.theOne.session.rpc(2, 0, jso.toString(), handler, null);

    }

    public static void loginDevice(String app,String role,IOKFAILED callback) {

        JSONObject jso = new JSONObject();
        Param not_wifi = new Param<Boolean>(false);
        String ip = Api.getLocalIpAddress(not_wifi, null);
        try {
            jso.put("dvc_no", Api.getDeviceIdentify(NetApp.theOne));
            jso.put("dvc_lip", ((Boolean) not_wifi.get()) ? ip : "");
            jso.put("app", app);
            jso.put("role", role);
            jso.put("dvc_bt_addr", Api.getBluetoothAddress());
        } catch (JSONException e) {
            callback.failed(e.toString());
            return;
        }

        ShopApplication.theOne.session.rpc(1, 0, jso.toString(), new IHandler() {

            @Override
            public void onResult(String result) {
                try {
                    JSONArray jsa = new JSONArray(result);
                    // A nonzero first element is a failure, and element 1 is passed to failed as
                    // its message.
                    if (jsa.getInt(0) != 0) callback.failed(jsa.getString(1));
                    else {
                        ServerInfo server = new ServerInfo();
                        JSONObject jso = jsa.getJSONObject(1);
                        if (jso.has("url")){
                            String url = jso.getString("url");
                            // The text FROM.COM in the returned url is replaced with the session's
                            // current server value before the url is parsed.
                            url = url.replace("FROM.COM",ShopApplication.theOne.session.getServerInfo().server);
                            URI uri = new URI(url);
                            // The session id is taken only together with a url; a reply that has a
                            // session but no url leaves the server info unchanged.
                            ShopApplication.theOne.session.getServerInfo().loadByUri(uri);
                            if (jso.has("session")) ShopApplication.theOne.session.getServerInfo().session_id = jso.getString("session");
                        }
                        if (jso.has("dvc_barcode")) Device.dvc_barcode=jso.getString("dvc_barcode");

                        callback.ok();
                    }
                } catch (JSONException | URISyntaxException e) {
                    // A malformed reply or url reports the whole raw reply text as the failure
                    // message.
                    callback.failed(result);
                }
            }

            @Override
            public void onFailed(String result) {
                callback.failed(result);
            }
        }, null);
    }
}
