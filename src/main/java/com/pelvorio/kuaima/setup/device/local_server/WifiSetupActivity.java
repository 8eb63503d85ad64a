/*
 * Edits the box's Wi-Fi settings and sends them back to the box when the user presses OK. The
 * extra "m" equal to "bt" selects the Bluetooth box control, and any other case selects the remote
 * one; getBoxControl() is used both to read the settings and to save them. refresh() renders a
 * table of setting rows and tags each one with a URL built by Api.buildURL that names its editor:
 * "input" with request code 1005, or "check" with an options list and code 1006. The edited value
 * comes back in onActivityResult, is written into editingParms or wlan_join_password, and
 * refresh() runs again. onOK calls configHotspot or configWifi depending on wlan_mode, and the
 * activity finishes once the box reports success.
 */
package com.pelvorio.kuaima.setup.device.local_server;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelvorio.comm.box.BoxControl;
import com.pelvorio.comm.box.LocalServer;
import com.pelvorio.comm.box.NetworkInfo;
import com.pelvorio.comm.box.WifiNetwork;
import com.pelvorio.comm.ui.activity.BannerView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class WifiSetupActivity extends NavigateActivity {
    /**
     * Working settings built from the box's NetworkInfo. Edits are stored here and reach the box
     * only in onOK, apart from wifi_state.
     */
    NetworkInfo editingParms;
    /**
     * Maps each BSSID to the name shown in the Wifi name picker. It also holds an entry under the
     * empty key whose label depends on whether a network was already joined.
     */
    Map<String,String> available_ssids = null;
    /**
     * The BSSID joined when the activity opened. refresh() checks whether it is empty to decide
     * between showing the password row and showing the IP rows.
     */
    String current_wlan_ssid = null;
    /**
     * Kept outside editingParms and starts empty, so the password row is never prefilled. onOK
     * passes it to configWifi.
     */
    String wlan_join_password ="";
    /**
     * Set from the extras before getBoxControl() is first called in onCreate, so the same control
     * is used for the whole life of the activity.
     */
    boolean by_bt = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_setup);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null)
        {
            if(bundle.containsKey("m"))
            {
                // No extras, or no "m" key, leaves by_bt false, which selects remote_box_control.
                by_bt = bundle.getString("m").equalsIgnoreCase("bt");
            }
        }

        editingParms = new NetworkInfo(getBoxControl().getBoxInfo().networkInfo);

        available_ssids = new HashMap<>();
        // With no joined network, the picker offers every scanned network plus the empty choice;
        // scanned entries with the same BSSID collapse to the last SSID seen. With a network
        // already joined, the picker offers only that network plus the empty choice, labelled as
        // removal.
        if(Api.isNullOrEmpty(editingParms.wlan_join_bssid)){
            available_ssids.put("","<空>");
            for(WifiNetwork network : editingParms.scan_result_list)
            {
                available_ssids.put(network.BSSID,network.SSID);
            }
        }
        else{
            available_ssids.put("","<删除>");
            available_ssids.put(editingParms.wlan_join_bssid,editingParms.wlan_join_ssid);
        }
        current_wlan_ssid = editingParms.wlan_join_bssid;

        setTitle("Wifi设置");
    }

    BoxControl getBoxControl(){
        return by_bt ? KuaimaShouyinApplication.theOne.getShouyinDevices().bt_box_control :KuaimaShouyinApplication.theOne.getShouyinDevices().remote_box_control;
    }

    @Override
    protected void onDataChanged() {
        super.onDataChanged();
        refresh();
    }

    void refresh(){
        // Over Bluetooth the group is always shown. Otherwise the method returns without touching
        // the views when no local server exists, and it hides the whole Wi-Fi group while the box
        // is offline.
        if(!by_bt) {
            LocalServer mServer = KuaimaBaseApplication.theOne.getLocalServer();
            if(mServer == null)return;

            boolean mOnline = mServer != null && mServer.isBoxOnline();
            if(!mOnline)
            {
                findViewById(R.id.wlan_group).setVisibility(View.GONE);
                return;
            }
        }

        findViewById(R.id.wlan_group).setVisibility(View.VISIBLE);

        // Compared case-insensitively. Any mode other than hotspot, including join, is handled as
        // client mode.
        boolean hotspot_enabled = editingParms.wlan_mode.equalsIgnoreCase("hotspot");

        Object[][] rows = new Object[][]{
                {R.id.wlan_mode_group,"wlan_mode","Wifi模式","",editingParms.wlan_mode},
                {R.id.wifi_ap_enabled_group,"wifi_ap_enabled","Wifi热点状态","",editingParms.wifi_ap_enabled},
                {R.id.wlan_hotspot_name_group,"wlan_hotspot_name","热点名称","",editingParms.wlan_hotspot_name},
                {R.id.wlan_hotspot_password_group,"wlan_hotspot_password","热点密码","",editingParms.wlan_hotspot_password},
                {R.id.wlan_join_name_group,"wlan_join_bssid","Wifi名称","",editingParms.wlan_join_bssid},
                {R.id.wlan_join_password_group,"wlan_join_password","Wifi密码","",wlan_join_password},
                {R.id.wlan_ip_mode_group,"wlan_ip_mode","IP模式","",Api.isNullOrEmpty(editingParms.wlan_static_ip)?"dhcp":"static"},
                {R.id.wlan_ip_address_group,"wlan_ip_address","Wifi IP","",hotspot_enabled ? "192.168.43.1":editingParms.wlan_ip_address},
        };
        // Hotspot rows show only in hotspot mode, and the join rows also need wifi_state equal to
        // 3, the value onActivityResult treats as enabled. The password, IP mode and IP address
        // branches below set visibility again for their own rows, and their setting wins.
        findViewById(R.id.wifi_ap_enabled_group).setVisibility(hotspot_enabled?View.VISIBLE:View.GONE);
        findViewById(R.id.wlan_hotspot_name_group).setVisibility(hotspot_enabled?View.VISIBLE:View.GONE);
        findViewById(R.id.wlan_hotspot_password_group).setVisibility(hotspot_enabled?View.VISIBLE:View.GONE);
        findViewById(R.id.wlan_join_name_group).setVisibility(!hotspot_enabled && editingParms.wifi_state==3 ? View.VISIBLE : View.GONE);
        findViewById(R.id.wlan_join_password_group).setVisibility(!hotspot_enabled && editingParms.wifi_state==3 ? View.VISIBLE : View.GONE);
        findViewById(R.id.wlan_ip_mode_group).setVisibility(!hotspot_enabled && editingParms.wifi_state==3? View.VISIBLE : View.GONE);


        for(Object[] row : rows) {
            View view = findViewById((int)row[0]);
            // Rows whose view is missing from the layout are skipped.
            if(view == null)continue;

            String name = row[1].toString();
            // Raw setting value. Each branch embeds the raw form in the tag first and then
            // replaces value with the text to display.
            String value = row[4].toString();
            String tag = null;

            if(name.equalsIgnoreCase("wlan_mode"))
            {
                // Check rows carry their options as JSON pairs of stored value and label. An empty
                // mode is displayed with the hotspot label.
                tag = Api.buildURL("check",new Object[]{"name",name,"title", row[2].toString(), "value",value,"options", JSONHelper.toJsonArraysByPairs("hotspot","热点","join","终端").toString(),"request_code",1006});
                value = Api.isNullOrEmpty(value) ? "热点":value.equalsIgnoreCase("hotspot")?"热点":"终端";
            }
            else if(name.equalsIgnoreCase("wifi_ap_enabled"))
            {
                JSONArray options = JSONHelper.toJsonArraysByPairs(true,"开启",false,"关闭");
                tag = Api.buildURL("check",new Object[]{"name",name,"title", row[2].toString(), "value",value,"options",options.toString(),"request_code",1006});
                value = Api.isTrue(value) ? "开启":"关闭";
            }
            else if(name.equalsIgnoreCase("wifi_state"))
            {
                JSONArray options = JSONHelper.toJsonArraysByPairs("true","开启","false","关闭");
                tag = Api.buildURL("check",new Object[]{"name",name,"title", row[2].toString(), "value",value,"options",options.toString(),"request_code",1006});
                value = value.equalsIgnoreCase("true") ? "开启":"关闭";
            }
            else if(name.equalsIgnoreCase("wlan_join_bssid"))
            {
                JSONArray options = JSONHelper.mapToArrays(available_ssids);
                tag = Api.buildURL("check",new Object[]{"name",name,"title", row[2].toString(), "value",editingParms.wlan_join_bssid,"options",options.toString(),"request_code",1006});
                // The picker's value is the BSSID, while the row displays the SSID that
                // available_ssids maps it to.
                value = available_ssids.get(editingParms.wlan_join_bssid);
            }
            else if(name.equalsIgnoreCase("wlan_join_password"))
            {
                //directly editing
                boolean enabled = !hotspot_enabled && !Api.isNullOrEmpty(editingParms.wlan_join_bssid) && Api.isNullOrEmpty(current_wlan_ssid);
                // The password row shows only in client mode when a network is selected now but
                // none was joined at the start, i.e. when joining a new network. Its tag is set
                // here and tag is then cleared, so the shared setTag below is skipped while set()
                // still fills in the label and value.
                tag = Api.buildURL("input",new Object[]{"name",row[1].toString(),"title", row[2].toString(), "value",value,"hint",row[3].toString(),"request_code",1005});
                view.setTag(tag);
                view.setVisibility(enabled?View.VISIBLE:View.GONE);

                tag = null;
            }
            else if(name.equalsIgnoreCase("wlan_ip_mode"))
            {
                //directly editing
                boolean enabled = !hotspot_enabled && !Api.isNullOrEmpty(editingParms.wlan_join_bssid) && !Api.isNullOrEmpty(current_wlan_ssid);
                // The IP mode and IP address rows need the opposite condition: a network that was
                // already joined at the start.
                JSONArray options = JSONHelper.toJsonArraysByPairs(new String[]{"dhcp", "DHCP动态","static","静态"}, 2);
                tag = Api.buildURL("check", new Object[]{"name", name, "title", row[2].toString(), "value", value, "options", options.toString(), "request_code", 1006});
                value = Api.isNullOrEmpty(value) ? "DHCP动态":value.equalsIgnoreCase("dhcp")?"DHCP动态":"静态";
                view.setVisibility(enabled?View.VISIBLE:View.GONE);
            }
            else if(name.equalsIgnoreCase("wlan_ip_address"))
            {
                //directly editing
                boolean enabled = !hotspot_enabled && !Api.isNullOrEmpty(editingParms.wlan_join_bssid) && !Api.isNullOrEmpty(current_wlan_ssid);
                // Under DHCP the row carries no tag and becomes read-only with its arrow hidden,
                // so it only displays wlan_ip_address. With a static IP the row shows and edits
                // wlan_static_ip instead.
                boolean isDHCP = Api.isNullOrEmpty(editingParms.wlan_static_ip);
                if(isDHCP)
                {
                    view.setTag(null);
                }
                else{
                    value = editingParms.wlan_static_ip;
                    tag = Api.buildURL("input",new Object[]{"name",row[1].toString(),"title", row[2].toString(), "value",value,"hint",row[3].toString(),"request_code",1005});
                    view.setTag(tag);
                }

                view.findViewById(R.id.svg_jiantou).setVisibility(isDHCP?View.INVISIBLE:View.VISIBLE);
                setReadOnly(view.findViewById(R.id.tv_value),isDHCP);
                view.setVisibility(enabled?View.VISIBLE:View.GONE);
            }
            else{
                // The remaining rows, hotspot name and password, are plain text inputs using
                // request code 1005.
                tag = Api.buildURL("input",new Object[]{"name",row[1].toString(),"title", row[2].toString(), "value",value,"hint",row[3].toString(),"request_code",1005});
            }

            if(tag!= null)view.setTag(tag);
            set(new Object[]{R.id.tv_name,row[2].toString(), R.id.tv_value, value},(int)row[0]);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes are handled the same way: the editor returns the setting name and its
        // new value as extras. A name not handled below returns without redrawing.
        if((requestCode==1005 || requestCode ==1006) && resultCode == RESULT_OK)
        {
            Bundle v = data.getExtras();
            if(!v.containsKey("name"))return;

            String name = v.getString("name");
            String value = v.getString("value");
            if(name.equalsIgnoreCase("wlan_mode")) {
                editingParms.wlan_mode = value.toString();
            }
            else if(name.equalsIgnoreCase("wlan_join_bssid")) {
                editingParms.wlan_join_bssid = value.toString();
            }
            else if(name.equalsIgnoreCase("wlan_join_password")) {
                wlan_join_password = value.toString();
            }
            else if(name.equalsIgnoreCase("wlan_ip_mode")) {
                if(value.equals("static")){
                    editingParms.wlan_static_ip=editingParms.wlan_ip_address;
                }
                else{
                    editingParms.wlan_static_ip="";
                }
            }
            else if(name.equalsIgnoreCase("wlan_ip_address")) {
                editingParms.wlan_static_ip = value.toString();
            }
            else if(name.equalsIgnoreCase("wifi_state")) {
                // Unlike the other settings, this change goes to the box immediately. If the
                // choice matches the current state, nothing is sent.
                boolean new_wifi_enabled = value.equalsIgnoreCase("true");
                boolean old_wifi_enabled = editingParms.wifi_state == 3;
                if(new_wifi_enabled == old_wifi_enabled)return;
                getBoxControl().setWifiEnabled(new_wifi_enabled, new IOKFAILED() {
                    @Override
                    public void ok() {
                        refresh();
                    }

                    @Override
                    public void failed(String message) {
                        toast(message);
                    }
                }, this);
            }
            else if(name.equalsIgnoreCase("wlan_hotspot_name")) {
                editingParms.wlan_hotspot_name = value.toString();
            }
            else if(name.equalsIgnoreCase("wlan_hotspot_password")) {
                editingParms.wlan_hotspot_password = value.toString();
            }
            else {
                return;
            }

            refresh();
        }

    }

    public void onOK(View view){
        // Only the fields for the current mode are sent. For hotspot that is the hotspot name and
        // password. For join it is the selected BSSID, the separately held password and
        // wlan_static_ip, which is empty when dhcp was chosen. On failure the activity stays open
        // and shows the message as a toast.
        if(editingParms.wlan_mode.equalsIgnoreCase("hotspot"))
        {
            getBoxControl().configHotspot(editingParms.wlan_hotspot_name, editingParms.wlan_hotspot_password, new IOKFAILED() {
                @Override
                public void ok() {
                    finish();
                }

                @Override
                public void failed(String message) {
                    toast(message);
                }
            }, this);
        }
        else //join
        {
            getBoxControl().configWifi(editingParms.wlan_join_bssid, wlan_join_password, editingParms.wlan_static_ip, new IOKFAILED() {
                @Override
                public void ok() {
                    finish();
                }

                @Override
                public void failed(String message) {
                    toast(message);
                }
            }, this);
        }
    }

    @Override
    public boolean isNeedSession() {
        // The screen opens without requiring a session, and the override below suppresses every
        // banner type.
        return false;
    }

    @Override
    protected boolean shouldShowBanner(BannerView.BANNER_TYPE type) {
        return false;
    }
}
