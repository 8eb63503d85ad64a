/*
 * Cloud-side local server setup screen, working through remote_box_control and judging
 * connectivity by the cloud connection. onCreate wires a dialog that binds a server by device
 * number, plus a search button. Menu actions reboot the box, clear the app, or open the Wi-Fi and
 * Ethernet screens. findLocalServer connects over Bluetooth to the configured server's address,
 * loads its box info, then opens LocalServerBTSetupActivity. The inherited bt_connecting flag
 * keeps a second search from starting while one runs.
 */
package com.pelvorio.kuaima.setup.device.local_server;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.view.View;

import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.box.BoxControl;
import com.pelvorio.comm.box.LocalServer;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.window.BasePopupWindow;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

public class LocalServerRemoteSetupActivity extends LocalServerSetupActivity {
    @Override
    protected BoxControl getBoxControl() {
        return KuaimaShouyinApplication.theOne.getShouyinDevices().remote_box_control;
    }
    @Override
    boolean isControllerConnected(){
        return isCloudConnected();
    }


    /**
     * True only when a local server exists and carries device info. findLocalServer and the menu
     * rules depend on that device info.
     */
    @Override
    protected boolean hasLocalServer(){
        LocalServer localServer = KuaimaBaseApplication.theOne.getLocalServer();
        return localServer!=null && localServer.dvc_info != null;
    }
    /**
     * Returns -1 when no local server is set, so the run-mode check in willPopup fails.
     */
    protected int getRunMode(){
        LocalServer localServer = KuaimaBaseApplication.theOne.getLocalServer();
        if( localServer==null)
            return -1; // 未设置
        return localServer.app_run_mode;
    }

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the status group and btn2 open the same bind dialog.
        findViewByIds(new int[]{R.id.server_status_group, R.id.btn2}).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                input_or_cancel_text("添加本地服务器","", new MyDialog.IINPUTCANCEL() {
                    @Override
                    public boolean check(String text) {
                        // Returning false keeps the dialog open, so an empty device number is
                        // never sent to bindDevice.
                        if( Api.isNullOrEmpty(text) )
                        {
                            toast("请输入服务器设备编号。");
                            return false;
                        }
                        return true;
                    }

                    @Override
                    public void input(String text) {
                        KuaimaShouyinApplication.theOne.getShouyinDevices().remote_box_control.bindDevice(text, new IOKFAILED() {
                            @Override
                            public void ok() {
                                LocalServerRemoteSetupActivity.this.toast("添加成功");
                                // Box info is reloaded so the screen reflects the newly bound
                                // device. bindDevice answers on the session's thread, so this runs
                                // on the main thread.
                                MainThread.run(LocalServerRemoteSetupActivity.this, new Runnable() {
                                    @Override
                                    public void run() {
                                        LocalServerRemoteSetupActivity.this.refreshBoxInfo();
                                    }
                                });
                            }

                            @Override
                            public void failed(String errormsg) {
                                LocalServerRemoteSetupActivity.this.toast( errormsg );
                            }
                        });
                    }

                    @Override
                    public void cancel() {

                    }
                });
            }
        });
        findViewById(R.id.btn_find).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findLocalServer();
            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if( popup != null)
            popup.dismiss();
        // No "m=bt" is added, so the opened screens use the remote box control.
        if( view.getId() == R.id.btn_wifi_setup ){
            this.doAction("wifi_setup");
        }
        else
        if( view.getId() == R.id.btn_ethernet_setup ){
            this.doAction("ethernet_setup");
        }
        else
        if( view.getId() == R.id.btn_reboot ){
            this.confirm("确定要重启服务器吗？", new IOK() {
                @Override
                public void onOK() {
                    // Success only confirms the reboot request was sent.
                    LocalServerRemoteSetupActivity.this.box_control.reboot(new IOKFAILED() {
                        @Override
                        public void ok() {
                            LocalServerRemoteSetupActivity.this.toast("发送重启成功！");
                        }

                        @Override
                        public void failed(String errormsg) {
                            LocalServerRemoteSetupActivity.this.toast(errormsg);
                        }
                    },LocalServerRemoteSetupActivity.this);
                }
            });
        }
        else
        if( view.getId() == R.id.btn_unlink ){
            // On success the box info is reloaded so the screen drops the cleared server.
            this.confirm("解绑设备将清除设备内的所有数据，您确定要解绑吗？", new IOK() {
                @Override
                public void onOK() {
                    box_control.clearApp(new IOKFAILED() {
                        @Override
                        public void ok() {
                            toast("解绑成功!");
                            LocalServerRemoteSetupActivity.this.refreshBoxInfo();
                        }

                        @Override
                        public void failed(String errormsg) {
                            LocalServerRemoteSetupActivity.this.toast( errormsg );
                        }
                    },LocalServerRemoteSetupActivity.this);
                }
            });
        }else
        if( view.getId() == R.id.btn_search ){
            this.findLocalServer();
        }
    }
    @Override
    public HeaderView.MenuButtonInfo getRightMenu(){
        // With no local server or no cloud connection there is no right menu at all.
        if( hasLocalServer() &&
                this.isCloudConnected()){
            return new HeaderView.MenuButtonInfo(R.raw.menu, 26.0F);
        }
        else return null;
    }

    @Override
    public boolean onRightMenuClick(){
        popupWindow( R.layout.popup_net_setup_debug ,null );
        return true;
    }
    @Override
    protected boolean willPopup( BasePopupWindow cWindow ){
        View view = cWindow.getContentView();
        view = view.findViewById(R.id.btn_unlink);
        if( view != null ){
            // The unlink button shows only for a configured local server whose app_run_mode is 2.
            // Otherwise it is removed from the layout.
            view.setVisibility( hasLocalServer() && this.getRunMode() == 2? View.VISIBLE:View.GONE);
        }
        // Returning true lets the popup open in every case; only the button visibility changes.
        return true;
    }

    void findLocalServer(){
        // Each guard stops with a toast in this order: no adapter, Bluetooth off, a search already
        // running, then no configured server.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if( btAdapter == null )
        {
            toast("没有蓝牙设备");
            return;
        }
        if( !btAdapter.isEnabled() ) {
            toast("未开启蓝牙设备");
            return;
        }
        if( this.bt_connecting ){
            toast("设备搜寻中..");
            return;
        }

        LocalServer localServer = KuaimaBaseApplication.theOne.getLocalServer();
        if( localServer == null || localServer.dvc_info == null ){
            toast("未配置本地服务器");
            return;
        }
        // The Bluetooth address comes from the device info checked just above.
        String mac = localServer.dvc_info.dvc_bt_addr;


        // An existing connection skips connect and goes straight to loading box info.
        if(!KuaimaShouyinApplication.theOne.getShouyinDevices().bt_box_control.isConnected() )
        {
            setServerStatus("设备搜寻中..");
            // Set before connect and cleared in both callbacks, so a new search is allowed once
            // this one ends.
            bt_connecting=true;
            KuaimaShouyinApplication.theOne.getShouyinDevices().bt_box_control.connect(mac, true, new IOKFAILED() {
                @Override
                public void ok() {
                    toast("连接成功！");
                    // The flag is cleared before loadBoxInfo, so a failed load still leaves
                    // searching possible.
                    bt_connecting=false;
                    KuaimaShouyinApplication.theOne.getShouyinDevices().bt_box_control.loadBoxInfo(false, new IOKFAILED() {
                        @Override
                        public void ok() {
                            // The Bluetooth screen opens only after box info has loaded, because
                            // it reads its settings from that control.
                            LocalServerRemoteSetupActivity.this.Goto(LocalServerBTSetupActivity.class, false, null, 0);
                        }

                        @Override
                        public void failed(String errormsg) {
                            LocalServerRemoteSetupActivity.this.toast(errormsg);
                        }
                    },LocalServerRemoteSetupActivity.this);
                }

                @Override
                public void failed(String errormsg) {
                    bt_connecting=false;
                    // A connect failure uses alert rather than toast, so the message stays until
                    // dismissed.
                    alert(errormsg);
                }
            },this);
        }
        else {
            KuaimaShouyinApplication.theOne.getShouyinDevices().bt_box_control.loadBoxInfo(false, new IOKFAILED() {
                @Override
                public void ok() {
                    LocalServerRemoteSetupActivity.this.Goto(LocalServerBTSetupActivity.class, false, null, 0);
                }

                @Override
                public void failed(String errormsg) {
                    toast(errormsg);
                }
            },this);
        }
    }
}
