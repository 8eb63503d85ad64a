/*
 * Edits the local server's Ethernet addressing, either DHCP or one static IP, and sends it to the
 * box through either the Bluetooth or the remote box control. The choice of control comes from the
 * "m" extra. onCreate builds editingParms from that control's box info. refresh draws two rows
 * from it, and each editable row's tag carries an action URL. onActivityResult writes the chosen
 * values back into editingParms and redraws. onOK sends the result.
 */
package com.pelvorio.kuaima.setup.device.local_server;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelvorio.comm.box.BoxControl;
import com.pelvorio.comm.box.LocalServer;
import com.pelvorio.comm.box.NetworkInfo;
import com.pelvorio.comm.ui.activity.BannerView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

public class EthernetSetupActivity extends NavigateActivity {
    /**
     * Working settings: an empty etho_static_ip stands for DHCP and a non-empty one is the static
     * address. Nothing reaches the box until onOK sends it.
     */
    NetworkInfo editingParms;
    boolean by_bt = false;
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ethernet_setup);
        Bundle extra = this.getIntent().getExtras();
        // Only an "m" value of "bt", in any case, selects Bluetooth. A missing extra or any other
        // value keeps the remote control.
        if( extra != null && extra.containsKey("m") && extra.getString("m").equalsIgnoreCase("bt")){
            by_bt = true;
        }
        // Must come after by_bt is set, because getBoxControl chooses the control from it.
        this.editingParms = new NetworkInfo(getBoxControl().getBoxInfo().networkInfo);
        this.setTitle("网口设置");
    }
    BoxControl getBoxControl(){
        return by_bt? KuaimaShouyinApplication.theOne.getShouyinDevices().bt_box_control: KuaimaShouyinApplication.theOne.getShouyinDevices().remote_box_control;
    }
    @Override
    protected void onDataChanged(){
        super.onDataChanged();
        refresh();
    }
    /**
     * Runs on start, on data change and after each edit returns, so the rows always reflect
     * editingParms.
     */
    void refresh(){
        boolean isShown;
        LocalServer localServer = KuaimaBaseApplication.theOne.getLocalServer();
        // Over Bluetooth the group is always shown. Over the remote path it is hidden while the
        // box is offline, and left as it is when no local server is configured.
        if( !this.by_bt )
        {
            isShown = localServer != null && localServer.isBoxOnline();
            if( localServer == null )
                return;
            if( !isShown ){
                findViewById(R.id.ethernet_group).setVisibility(View.GONE);
                return; // no interface, return.
            }
        }
        findViewById(R.id.ethernet_group).setVisibility(View.VISIBLE);

        Object [][] datas = {
                //itemid,                  propname,       display_name,   hint,       value
                { R.id.etho_ip_mode_group, "etho_ip_mode", "IP模式",       "etho_ip_mode",     Api.isNullOrEmpty(editingParms.etho_static_ip)? "dhcp": "static" },
                { R.id.etho_ip_address_group, "etho_ip_address", "网口IP",     "",     editingParms.etho_ip_address },

        };
        for(Object[] data: datas ){
            View v = findViewById((Integer)data[0]);
            if( v == null ) { continue; }
            String name = data[1].toString();
            String disp_name = data[2].toString();
            String hint = data[3].toString();
            String value = data[4].toString();
            String param=null;
            if( name.equalsIgnoreCase("etho_ip_mode")){
                value = data[4].toString();
                // The tag holds a "check" action offering both modes, answered in onActivityResult
                // under request code 1006.
                param = Api.buildURL("check", new Object[]{"name",name
                        ,"title",disp_name
                        ,"value",value
                        ,"options", JSONHelper.toJsonArraysByPairs( "dhcp","DHCP动态","static","静态" ).toString()
                        ,"request_code",1006});
                v.setTag(param);
                value = Api.isNullOrEmpty(value) || value.equalsIgnoreCase("dhcp")  ? "DHCP动态":"静态";
            }
            else
            if( name.equalsIgnoreCase("etho_ip_address")){
                // isShown is reused here and is true in DHCP mode. The row then shows
                // etho_ip_address read-only, with no arrow and a null tag. In static mode it shows
                // the static IP and opens an input action answered under 1005.
                isShown = Api.isNullOrEmpty(editingParms.etho_static_ip);
                if( !isShown ){
                    value = editingParms.etho_static_ip;
                    param = Api.buildURL("input", new Object[]{"name",data[1].toString()
                            ,"title",disp_name
                            ,"value",value
                            ,"hint",hint
                            ,"request_code",1005});
                    v.setTag(param);
                }else
                {
                    v.setTag( null);
                }
                View jt= v.findViewById(R.id.svg_jiantou);
                jt.setVisibility(isShown?View.INVISIBLE:View.VISIBLE);
                setReadOnly(v.findViewById( R.id.tv_value ), isShown);
            }
            Object[] params = new Object[]{
                    R.id.tv_name, disp_name,
                    R.id.tv_value, value
            };
            this.set( params, (Integer) data[0] );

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

        switch (requestCode) {
            case 1006:
            case 1005:
            {
                // A cancelled edit leaves editingParms unchanged and skips the redraw.
                if( resultCode == Activity.RESULT_OK)
                {
                    Bundle extra = data.getExtras();
                    if( extra.containsKey("name")){
                        String name = extra.getString( "name");
                        String value = extra.getString( "value");
                        if( name.equalsIgnoreCase("etho_ip_mode")){
                            if( value.equals("dhcp")){
                                editingParms.etho_static_ip = "";
                            }
                            else   editingParms.etho_static_ip = editingParms.etho_ip_address;
                        }
                        else if( name.equalsIgnoreCase("etho_ip_address")){
                            editingParms.etho_static_ip = value;
                        }
                        refresh();
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean isNeedSession() {
        return false;
    }

    public void onOK(View view) {
        // Only etho_static_ip is sent, so DHCP goes out as an empty string. The screen closes on
        // success and stays open with a toast on failure.
        getBoxControl().configEthernet(editingParms.etho_static_ip, new IOKFAILED() {
            @Override
            public void ok() {
                EthernetSetupActivity.this.finish();
            }

            @Override
            public void failed(String errormsg) {
                EthernetSetupActivity.this.toast(errormsg);
            }
        },this);
    }

    @Override
    protected boolean shouldShowBanner(BannerView.BANNER_TYPE bean){
        return false;
    }
}
