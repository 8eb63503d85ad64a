/*
 * Screen shown while the server is disconnected, for setups that use a local server. The action
 * button's label chooses a command. Start, stop and check-out go through a confirm dialog, and
 * find-server starts a Bluetooth search. startApp, stopApp, checkInApp and checkOutApp each send
 * one box_call code on a worker thread and read the reply as a JSON array of error id then
 * description. On success they post onDataChanged to the main thread, which clears the info text
 * and, while connected, reloads the server info on another thread and shows it. The header menu
 * opens an exit popup or a server config popup, and clicks on those popups' buttons come back
 * through onClick.
 */
package com.pelvorio.kuaima.login;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelvorio.comm.box.LocalServer;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.activity.login.ServerOfflineActivity;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;
import com.pelvorio.kuaima.setup.device.local_server.LocalServerBTSetupActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//断开状态页面
public class LocalServerOfflineActivity extends ServerOfflineActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A click is routed by comparing the button's current text with the inherited label
        // strings, so the text written by setButtonStatus must equal one of those fields. A label
        // that matches none of them shows "invalid status".
        findViewById(R.id.btn_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button btn = (Button) view;
                if (btn.getText().equals(strStartApp))
                    confirm("确定要启动吗？", new IOK() {
                        @Override
                        public void onOK() {
                            startApp();
                        }
                    });
                else if (btn.getText().equals(strStopApp))
                    confirm("确定要停止吗？", new IOK() {
                        @Override
                        public void onOK() {
                            stopApp();
                        }
                    });
                else if (btn.getText().equals(strCheckOut))
                    confirm("确定要签出吗？", new IOK() {
                        @Override
                        public void onOK() {
                            checkOutApp();
                        }
                    });
                else if (btn.getText().equals(strFindServer)) {
                    searchLocalServer();
                } else
                    toast("invalid status");
            }
        });
        // strRetryLogin and strLogin both lead to onRetry, and strRefresh re-runs onDataChanged.
        // Any other label does nothing.
        findViewById(R.id.btn_try_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button btn = (Button) view;
                if (btn.getText().equals(strRetryLogin))
                    onRetry();
                else if (btn.getText().equals(strRefresh))
                    onDataChanged();
                else if (btn.getText().equals(strLogin))
                    onRetry();
            }
        });
    }


    /**
     * Sends call code "3" from a new thread, so box_call never runs on the UI thread.
     */
    void startApp() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A null reply stops here with a toast, and nothing is refreshed.
                String data = KuaimaShouyinApplication.theOne.box_call("3", "0", "");
                if (data == null) {
                    toast("启动请求失败！");
                    return;
                }

                try {
                    JSONArray array = new JSONArray(data);
                    // optInt gives 0 when index 0 is missing or not a number, so a reply of "[]"
                    // counts as success and triggers a refresh.
                    int error_id = array.optInt(0);
                    String error_desc = array.optString(1);
                    if (error_id != 0) {
                        toast(error_desc);
                        return;
                    }

                    // onDataChanged touches views, so it is handed back to the main thread instead
                    // of being called from this worker.
                    MainThread.run(LocalServerOfflineActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            onDataChanged();
                        }
                    });
                } catch (JSONException e) {
                    // A reply that is not a JSON array is only logged. The user sees no toast and
                    // the screen is not refreshed.
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }


    /**
     * Same flow as startApp, using call code "4".
     */
    void stopApp() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String data = KuaimaShouyinApplication.theOne.box_call("4", "0", "");
                if (data == null) {
                    toast("启动请求失败！");
                    return;
                }

                try {
                    JSONArray array = new JSONArray(data);
                    int error_id = array.optInt(0);
                    String error_desc = array.optString((1));
                    if (error_id != 0) {
                        toast(error_desc);
                        return;
                    }

                    MainThread.run(LocalServerOfflineActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            onDataChanged();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }


    /**
     * Same flow using call code "7". It is reached only from the check-in button in the server
     * config popup, after confirmation.
     */
    void checkInApp() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String data = KuaimaShouyinApplication.theOne.box_call("7", "0", "");
                if (data == null) {
                    toast("启动请求失败！");
                    return;
                }
                try {
                    JSONArray array = new JSONArray(data);
                    int error_id = array.optInt(0);
                    String error_desc = array.optString(1);
                    if (error_id != 0) {
                        toast(error_desc);
                        return;
                    }

                    MainThread.run(LocalServerOfflineActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            onDataChanged();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }


    /**
     * Same flow using call code "8". It is reached from the action button when it shows the
     * check-out label.
     */
    void checkOutApp() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String data = KuaimaShouyinApplication.theOne.box_call("8", "0", "");
                if (data == null) {
                    toast("启动请求失败！");
                    return;
                }
                try {
                    JSONArray array = new JSONArray(data);
                    int error_id = array.optInt(0);
                    String error_desc = array.optString(1);
                    if (error_id != 0) {
                        toast(error_desc);
                        return;
                    }

                    MainThread.run(LocalServerOfflineActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            onDataChanged();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }


    /**
     * Runs the base refresh first and then blanks tv_info. Server info is reloaded only when
     * isServerConnected is true, so while disconnected the info stays empty.
     */
    @Override
    protected void onDataChanged() {
        super.onDataChanged();
        set(R.id.tv_info, "");
        if (isServerConnected()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    reloadServerInfo();
                }
            }).start();
        }
    }


    /**
     * Runs on a worker thread and sends call code "2". On success, index 1 of the reply carries
     * the server data rather than a description. For example, a reply of [0, {...}] gives error_id
     * 0, and the object is passed to setLocalServer.
     */
    void reloadServerInfo() {
        String data = KuaimaShouyinApplication.theOne.box_call("2", "0", "");
        if (data == null) {
            toast("请求失败！");
            return;
        }
        try {
            JSONArray array = new JSONArray(data);
            int error_id = array.optInt(0);
            String error_desc = array.optString(1);
            if (error_id != 0) {
                toast(error_desc);
                return;
            }

            // The data is stored on the application before showServerInfo is posted to the UI
            // thread.
            KuaimaShouyinApplication.theOne.setLocalServer(array.opt(1));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showServerInfo();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        return new HeaderView.MenuButtonInfo(R.raw.menu, 26);
    }


    /**
     * With no known local server, only the exit popup is offered. Otherwise the server config
     * popup opens. The method returns true in both cases.
     */
    @Override
    public boolean onRightMenuClick() {
        if (Api.isNull(KuaimaBaseApplication.theOne.getLocalServer()))
            popupWindow(R.layout.popup_exit, null);
        else
            popupWindow(R.layout.popup_server_config, null);
        return true;
    }

    @Override
    public void onClick(View v) {
        // The open popup is dismissed and its field cleared before any action runs, whichever
        // button was clicked.
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }

        int vid = v.getId();
        if (vid == R.id.btn_search) {
            searchLocalServer();
        } else if (vid == R.id.btn_check_in) {
            confirm("您确定要将数据和服务迁入到云服务器中吗？", new IOK() {
                @Override
                public void onOK() {
                    checkInApp();
                }
            });
        } else if (vid == R.id.btn_exit) {
            confirm("您确定要退出吗？", new IOK() {
                @Override
                public void onOK() {
                    // The token is cleared before the activity finishes and the application exits.
                    KuaimaBaseApplication.theOne.clearToken();
                    finish();
                    KuaimaBaseApplication.theOne.exit();
                }
            });
        }
    }


    /**
     * Four checks run in order, and each stops with a toast: a Bluetooth adapter exists, it is
     * enabled, a local server is known, and the server has a non-empty Bluetooth address.
     */
    void searchLocalServer() {
        //搜索并连接localServer
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            toast("没有蓝牙设备");
            return;
        }

        if (!adapter.isEnabled()) {
            toast("未开启蓝牙设备");
            return;
        }

        LocalServer server = KuaimaBaseApplication.theOne.getLocalServer();
        if (server == null) {
            toast("服务器未知");
            return;
        }

        String addr = server.dvc_info.dvc_bt_addr;
        if (Api.isNullOrEmpty(addr)) {
            toast("设备未知");
            return;
        }

        // Any pending retry is cancelled before the search tip replaces the current tip.
        cancelRetry();
        setTip("服务器搜寻中...");

        // Two steps: connect to the address, then on success load the box info, then on success
        // open LocalServerBTSetupActivity. A connect failure is shown as the tip, while a load
        // failure is shown as a toast.
        KuaimaShouyinApplication.theOne.getShouyinDevices().bt_box_control.connect(addr, true, new IOKFAILED() {
            @Override
            public void ok() {
                KuaimaShouyinApplication.theOne.getShouyinDevices().bt_box_control.loadBoxInfo(false, new IOKFAILED() {
                    @Override
                    public void ok() {
                        Goto(LocalServerBTSetupActivity.class, false, null, 0);
                    }

                    @Override
                    public void failed(String msg) {
                        toast(msg);
                    }
                }, LocalServerOfflineActivity.this);
            }

            @Override
            public void failed(String msg) {
                setTip(msg);
            }
        }, this);
    }


    /**
     * A null or empty status hides the button instead of showing it blank. For example, null gives
     * the text "" with GONE, and "x" gives the text "x" with VISIBLE.
     */
    @Override
    protected void setButtonStatus(Button button, String status) {
        button.setText(Api.ifNull(status, ""));
        button.setVisibility(Api.isNullOrEmpty(status) ? View.GONE : View.VISIBLE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results for request codes 1005 or 6 are handled, and only when their extras
        // contain "name".
        if ((requestCode == 1005 || requestCode == 6) && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle.containsKey("name")) {
                String name = bundle.getString("name");
                String value = bundle.getString("value");
                // The name "server_address" is matched ignoring case. Its value goes to server_ip
                // and to the local server's dvc_lip.
                if (name.equalsIgnoreCase("server_address")) {
                    server_ip = value;
                    LocalServer server = KuaimaShouyinApplication.theOne.getLocalServer();
                    // When no local server exists yet, one is built from an empty JSONObject and
                    // assigned to local_server before the address is written.
                    if (server == null) {
                        server = new LocalServer(new JSONObject());
                        KuaimaShouyinApplication.theOne.local_server = server;
                    }
                    server.dvc_info.dvc_lip = value;
                }
            }
        }
    }
}
