/*
 * Bluetooth variant of the local server setup screen, driving bt_box_control for the whole life of
 * the activity. It registers itself as that control's connection delegate in onCreate. On a remote
 * close it toasts and finishes, and onDestroy detaches the delegate and closes the connection.
 * Menu actions open the Wi-Fi and Ethernet screens tagged "m=bt", so those screens use the same
 * Bluetooth control.
 */
package com.pelvorio.kuaima.setup.device.local_server;

import android.os.Bundle;
import android.view.View;

import com.pelvorio.comm.box.BoxControl;
import com.pelvorio.comm.session.connection.IConnectionDelegate;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

public class LocalServerBTSetupActivity extends LocalServerSetupActivity implements IConnectionDelegate {
    @Override
    protected BoxControl getBoxControl(){
        return KuaimaShouyinApplication.theOne.getShouyinDevices().bt_box_control;
    }
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered after super.onCreate and cleared in onDestroy, so onRemoteClose reaches only
        // a live screen.
        KuaimaShouyinApplication.theOne.getShouyinDevices().bt_box_control.setConnectionDelegate(this);
        this.setTitle("本地服务器（蓝牙）");
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The popup is dismissed first, so any menu choice closes it.
        if( popup != null)
            popup.dismiss();
        if( view.getId() == R.id.btn_wifi_setup ){
            this.doAction("wifi_setup?m=bt");
        }
        else
        if( view.getId() == R.id.btn_ethernet_setup ){
            this.doAction("ethernet_setup?m=bt");
        }
        else
        if( view.getId() == R.id.btn_reboot ){
            this.confirm("确定要重启服务器吗？", new IOK() {
                @Override
                public void onOK() {
                    // Null callbacks mean reboot success or failure is not reported here.
                    box_control.reboot(null,null);
                }
            });
        }
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu(){
        return new HeaderView.MenuButtonInfo(R.raw.menu, 26.0F );
    }

    @Override
    public boolean onRightMenuClick(){
        popupWindow( R.layout.popup_net_setup ,null );
        return true;
    }

    @Override
    protected void onDataChanged(){
        super.onDataChanged();
    }
    @Override
    protected String getLogLabel(){
        return "日志";
    }
    @Override
    public void onReady() {

    }

    @Override
    public void onRemoteClose() {
        this.toast("连接中断!");
        finish();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The delegate is detached before close so the close does not call back into the destroyed
        // activity.
        KuaimaShouyinApplication.theOne.getShouyinDevices().bt_box_control.setConnectionDelegate(null);
        KuaimaShouyinApplication.theOne.getShouyinDevices().bt_box_control.close();
    }
    /**
     * Reaching this screen implies a connected server, so both checks answer true.
     */
    @Override
    boolean hasLocalServer() {
        return true;
    }
    @Override
    protected boolean isControllerConnected(){
        return true;
    }

}
