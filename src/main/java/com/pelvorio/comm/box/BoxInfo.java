/*
 * Holds a box's state in two parts, app state in AppInfo and network state in NetworkInfo, and
 * moves it between memory, JSON and an ini file. Both parts read from and write into one flat JSON
 * object, so their key names must stay distinct. In the ini file they live in a "device" section
 * and a "network" section. REQUEST_TYPE collects integer codes for box requests.
 */
package com.pelvorio.comm.box;

import android.text.TextUtils;

import com.pelvorio.comm.utils.IniReaderWriter;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BoxInfo {
    public AppInfo appInfo;
    public NetworkInfo networkInfo;

    public static class AppInfo {
        public final static int APP_RUN_MODE_INTRA = 0;
        public final static int APP_RUN_MODE_INTRA_WITH_CLOUD = 1;
        public final static int APP_RUN_MODE_CLOUD = 2;
        public final static int APP_STATUS_SHUTDOWN = 0;
        public final static int APP_STATUS_LOADING = 1;
        public final static int APP_STATUS_RUNNING = 2;
        public final static int APP_STATUS_CHECK_IN_ING = 3;
        public final static int APP_STATUS_CHECK_OUT_ING = 4;
        public final static int APP_STATUS_UPGRADING = 5;
        public boolean joinImhere = false;
        public boolean autoUpgrade = false;
        public boolean entrustImhere = false;
        public boolean has_checked_out = false;
        public String dvc_barcode = "";
        /**
         * Starts at 1 (APP_RUN_MODE_INTRA_WITH_CLOUD). loadByJson sets 0 when runMode is absent,
         * while the ini reader falls back to 1.
         */
        public int app_run_mode = 1;
        public int running_status = APP_STATUS_SHUTDOWN;
        public String deviceBarcode = "";
        public String apk_version = "";
        public int apk_build = 0;
        public long rom_size = 0;
        public long rom_time = 0;
        public long so_size = 0;
        public long so_time = 0;
        public AppInfo(){}
        public AppInfo(AppInfo that){
            set(that);
        }
        public AppInfo(JSONObject jo){
            loadByJson(jo);
        }
        /**
         * Copies each field except dvc_barcode, which the JSON and ini code also never read or
         * write.
         */
        public void set(AppInfo that){
            app_run_mode = that.app_run_mode;
            joinImhere = that.joinImhere;
            autoUpgrade = that.autoUpgrade;
            entrustImhere = that.entrustImhere;
            deviceBarcode = that.deviceBarcode;
            running_status = that.running_status;
            has_checked_out = that.has_checked_out;
            apk_build = that.apk_build;
            apk_version = that.apk_version;
            rom_size = that.rom_size;
            rom_time = that.rom_time;
            so_size = that.so_size;
            so_time = that.so_time;
        }

        @Override
        public boolean equals(Object obj) {
            // Compares the same fields that set copies. apk_version ignores case, and
            // deviceBarcode goes through TextUtils.equals, which accepts null on either side.
            AppInfo that = (AppInfo)obj;
            return app_run_mode == that.app_run_mode
                    && joinImhere == that.joinImhere
                    && autoUpgrade == that.autoUpgrade
                    && entrustImhere == that.entrustImhere
                    && TextUtils.equals(deviceBarcode, that.deviceBarcode)
                    && running_status == that.running_status
                    && has_checked_out == that.has_checked_out
                    && apk_build == that.apk_build
                    && apk_version.equalsIgnoreCase(that.apk_version)
                    && rom_size == that.rom_size
                    && rom_time == that.rom_time
                    && so_size == that.so_size
                    && so_time == that.so_time;
        }
        public boolean toJSON(JSONObject jo){
            try {
                // runMode is the JSON key for app_run_mode; every other key matches its field
                // name.
                jo.put("runMode",app_run_mode);
                jo.put("joinImhere",joinImhere);
                jo.put("autoUpgrade",autoUpgrade);
                jo.put("entrustImhere",entrustImhere);
                jo.put("deviceBarcode",deviceBarcode);
                jo.put("running_status",running_status);
                jo.put("has_checked_out",has_checked_out);
                jo.put("apk_build", apk_build);
                jo.put("apk_version", apk_version);
                jo.put("rom_size", rom_size);
                jo.put("rom_time",rom_time);
                jo.put("so_size", so_size);
                jo.put("so_time",so_time);
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }
        public JSONObject toJSON(){
            JSONObject jo = new JSONObject();
            // A JSONException while filling makes this return null instead of a partial object.
            if(!toJSON(jo))return null;
            return jo;
        }
        public boolean loadByJson(JSONObject jo){
            // Missing keys fall back to the org.json opt defaults: 0 for numbers, false for flags
            // and an empty string for text. An empty object therefore resets every field read
            // here.
            app_run_mode = jo.optInt("runMode");
            joinImhere = jo.optBoolean("joinImhere");
            autoUpgrade = jo.optBoolean("autoUpgrade");
            entrustImhere = jo.optBoolean("entrustImhere");
            deviceBarcode = jo.optString("deviceBarcode");
            running_status = jo.optInt("running_status");
            has_checked_out = jo.optBoolean("has_checked_out" , false);
            apk_build = jo.optInt("apk_build");
            apk_version = jo.optString("apk_version");
            rom_size = jo.optLong("rom_size");
            rom_time = jo.optLong("rom_time");
            so_size = jo.optLong("so_size");
            so_time = jo.optLong("so_time");
            // Always true, so a caller cannot tell that a key was missing or had the wrong type.
            return true;
        }

        public void loadFromIniFile(IniReaderWriter iniReader){
            // The ini file holds only six values; the version and size fields keep their current
            // values. runMode must be an integer string, because Integer.parseInt throws on
            // anything else.
            app_run_mode = Integer.parseInt(iniReader.getValue("device","runMode","1"));
            // Any stored value other than "0" counts as true, so "1", "yes" and "" all enable the
            // flag.
            joinImhere = !iniReader.getValue("device","joinImhere","0").equals("0");
            autoUpgrade = !iniReader.getValue("device","autoUpgrade","0").equals("0");
            entrustImhere = !iniReader.getValue("device","entrustImhere","0").equals("0");
            deviceBarcode = iniReader.getValue("device", "deviceBarcode" , "");
            has_checked_out = !iniReader.getValue("device","has_checked_out","0").equals("0");
        }

        public boolean saveToIniFile(IniReaderWriter iniReadWriter){
            // Writes the same six values that loadFromIniFile reads, with flags as "1" or "0", so
            // a save followed by a load keeps them.
            iniReadWriter.setValue("device", "runMode", String.format("%d" , app_run_mode));
            iniReadWriter.setValue("device", "joinImhere", joinImhere ? "1" : "0");
            iniReadWriter.setValue("device", "autoUpgrade", autoUpgrade ? "1" : "0");
            iniReadWriter.setValue("device", "entrustImhere", entrustImhere ? "1" : "0");
            iniReadWriter.setValue("device", "has_checked_out", has_checked_out ? "1" : "0");
            iniReadWriter.setValue("device", "deviceBarcode", deviceBarcode );
            try {
                // An IOException from save shows up only as a false result.
                iniReadWriter.save();
            } catch (IOException e) {
                return false;
            }
            return true;
        }
    }


    /**
     * Numbers repeat across the GET_ and POST_ groups (GET_BOX_INFO and POST_JOIN_WIFI are both
     * 1), so a code is distinct only within its own group.
     */
    public class REQUEST_TYPE {
        public final static int GET_BOX_INFO = 1;
        public final static int GET_APP_INFO = 2;
        public final static int GET_APP_LOG = 3;
        public final static int POST_JOIN_WIFI = 1;
        public final static int POST_CONNECT_WIFI = 2;
        public final static int POST_REMOVE_WIFI = 3;
        public final static int POST_UPGRADE_APP = 4;
        public final static int POST_UPDATE_BOX_INFO = 5;
        public final static int POST_CONFIG_NETWORK = 6;
        public final static int POST_START_CHECKOUT = 7;
        public final static int POST_START_CHECKIN = 8;
        public final static int POST_CONFIG_WIFI_MODE = 9;
        public final static int POST_APP_CONTROL = 10;
        public final static int POST_START_UPLOAD_DATA = 11;

        /**
         * The nested classes hold further codes, grouped by name under POST_UPGRADE_APP,
         * POST_CONFIG_NETWORK and POST_APP_CONTROL.
         */
        public class POST_UPGRADE_APP_KEY{
            public final static int UPGRADE_ROM = 0;
            public final static int UPGRADE_SO = 1;
        }
        public class POST_CONFIG_NETWORK_KEY{
            public final static int CONFIG_HOTSPOT = 0;
            public final static int CONFIG_WIFI = 1;
            public final static int CONFIG_ETHNET = 2;
            public final static int ENABLE_WIFI = 3;
            public final static int DISABLE_WIFI = 4;
        }
        public class POST_APP_CONTROL_KEY{
            public final static int START_APP = 1;
            public final static int STOP_APP = 2;
            public final static int REBOOT_SERVER = 3;
        }
    }

    public BoxInfo(){
        appInfo = new AppInfo();
        networkInfo = new NetworkInfo();
    }
    public BoxInfo(BoxInfo that){
        // Deep copy: both parts are built through their copy constructors, which copy field by
        // field.
        networkInfo = new NetworkInfo(that.networkInfo);
        appInfo = new AppInfo(that.appInfo);
    }
    public BoxInfo(JSONObject joBoxInfo){
        // Both parts parse the same object, which matches the flat layout that toJSON writes.
        networkInfo = new NetworkInfo(joBoxInfo);
        appInfo = new AppInfo(joBoxInfo);
    }

    public void loadFromIniFile(IniReaderWriter iniReader){
        networkInfo.loadFromIniFile(iniReader);
        appInfo.loadFromIniFile(iniReader);
    }

    public boolean saveToIniFile(IniReaderWriter iniReadWriter){
        // Each part calls save on the shared writer, so the file is saved twice. If the network
        // save fails, the app values are never set or saved.
        if(!networkInfo.saveToIniFile(iniReadWriter)) return false;
        if(!appInfo.saveToIniFile(iniReadWriter)) return false;
        return true;
    }

    public void set(BoxInfo that){
        // Copies into the existing part objects instead of replacing them, so references already
        // held to appInfo or networkInfo see the new values.
        networkInfo.set(that.networkInfo);
        appInfo.set(that.appInfo);
    }

    public boolean loadByJson(JSONObject joBoxInfo){
        networkInfo.loadByJson(joBoxInfo);
        appInfo.loadByJson(joBoxInfo);
        return true;
    }

    public JSONObject toJSON(){
        // appInfo creates the object and networkInfo adds its keys to that same object, which
        // gives one flat JSON.
        JSONObject jo = appInfo.toJSON();
        networkInfo.toJSON(jo);
        return  jo;
    }

}
