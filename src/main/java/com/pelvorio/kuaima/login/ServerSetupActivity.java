/*
 * Screen for editing the address of the local server device. onCreate starts server_ip from the
 * LocalServer's dvc_lip. refresh shows it in a row whose tag is an input URL carrying request code
 * 1005, and the returned value replaces server_ip. refresh runs on start and on data changes. onOK
 * writes server_ip back to dvc_lip and finishes with result 1.
 */
package com.pelvorio.kuaima.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelvorio.comm.box.LocalServer;
import com.pelvorio.comm.ui.activity.BannerView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

public class ServerSetupActivity extends NavigateActivity {
    @Override
    public boolean isNeedSession() {
        return false;
    }

    @Override
    protected boolean shouldShowBanner(BannerView.BANNER_TYPE type) {
        return false;
    }

    /**
     * The address being edited; it stays null when no local server exists, and is shown as-is.
     */
    String server_ip = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_setup);
        LocalServer server = KuaimaBaseApplication.theOne.getLocalServer();
        if (server_ip == null && server != null)
            server_ip = server.dvc_info.dvc_lip;
        setTitle("服务器设置");
    }

    @Override
    protected void onDataChanged() {
        super.onDataChanged();
        refresh();
    }

    void refresh() {
        set(new Object[] {
            R.id.tv_name, "服务器地址:",
            R.id.tv_value, server_ip,
            }, R.id.eth_ip_address_group);
        View view = findViewById(R.id.eth_ip_address_group);

        // The name server_address and request code 1005 in this tag are what onActivityResult
        // matches when the input returns.
        if (view != null)
            view.setTag(Api.buildURL("input", new Object[] {
                "name", "server_address",
                "title", "服务器地址",
                "value", server_ip,
                "request_code", 1005
            }));
    }

    @Override
    protected void onStart() {
        super.onStart();
        refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 6 is accepted as well. Only a result named server_address changes
        // server_ip, but any named result triggers refresh.
        if ((requestCode == 1005 || requestCode == 6) && resultCode == RESULT_OK) {
            Bundle b = data.getExtras();
            if (b.containsKey("name")) {
                String name  = b.getString("name");
                String value = b.getString("value");
                if (name.equalsIgnoreCase("server_address"))
                    server_ip = value;
                refresh();
            }
        }
    }

    /**
     * Nothing is saved until OK. Without a local server the edit is dropped, yet the activity
     * still finishes with result 1.
     */
    public void onOK(View view) {
        LocalServer server = KuaimaBaseApplication.theOne.getLocalServer();
        if (server != null) {
            server.dvc_info.dvc_lip = server_ip;
        }
        finishWithResult(1);
    }
}
