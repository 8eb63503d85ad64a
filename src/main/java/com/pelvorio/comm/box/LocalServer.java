/*
 * Parses a JSON record of a local server: shop fields plus an optional device entry whose nested
 * box_info becomes a BoxInfo. The box counts as online only when both the device entry and its box
 * info exist.
 */
package com.pelvorio.comm.box;

import com.pelvorio.comm.utils.Api;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalServer {
    public static class  DeviceInfo{
        public String dvc_no ;
        public String dvc_lip ;
        public String dvc_bt_addr ;
        public BoxInfo box_info ;
        DeviceInfo(JSONObject jo){
            // A null object leaves every field null.
            if(jo != null){
                dvc_no = jo.optString("dvc_no");
                dvc_lip = jo.optString("dvc_lip");
                dvc_bt_addr = jo.optString("dvc_bt_addr");
                // When Api.isNull accepts the nested value, box_info stays null and isBoxOnline
                // reports false.
                if (Api.isNull(jo.optJSONObject("box_info"))) {
                    box_info = null;
                } else {
                    box_info = new BoxInfo(jo.optJSONObject("box_info"));
                }
            }
        }
        public JSONObject toJSONObject(){
            JSONObject jo = new JSONObject();
            try {
                // org.json drops a key whose value is null, so unset fields are left out.
                jo.put("dvc_no" , dvc_no);
                jo.put("dvc_lip" , dvc_lip);
                jo.put("dvc_bt_addr",dvc_bt_addr);
                if(box_info != null){
                    jo.put("box_info",box_info.toJSON());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jo;
        }
    }

    public DeviceInfo dvc_info;
    public String shop_no;
    public String shop_name;
    public int app_run_mode ;

    public int getRunningStatus(){
        // -1 marks an offline box, so callers must check for it before comparing against the
        // APP_STATUS_ constants.
        if(!isBoxOnline()) return -1;
        return  dvc_info.box_info.appInfo.running_status;
    }
    public boolean isBoxOnline(){
        return dvc_info != null && dvc_info.box_info != null ;
    }
    public LocalServer(JSONObject jo){
        if(Api.isNull(jo.opt("dvc_info"))){
            dvc_info = null;
        }else{
            // If dvc_info holds a value that is not an object, optJSONObject yields null and
            // DeviceInfo keeps every field null, so the box still reads as offline.
            dvc_info = new DeviceInfo(jo.optJSONObject("dvc_info"));
        }
        shop_no  = jo.optString("shop_no");
        shop_name  = jo.optString("shop_name");
        app_run_mode = jo.optInt("app_run_mode");
    }

    /**
     * Only dvc_info is written. shop_no, shop_name and app_run_mode are not, so they are lost when
     * a record is rebuilt from this output.
     */
    public JSONObject toJSONObject(){
        JSONObject jo = new JSONObject();
        try {
            if(dvc_info != null){
                jo.put("dvc_info",dvc_info.toJSONObject());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }
}
