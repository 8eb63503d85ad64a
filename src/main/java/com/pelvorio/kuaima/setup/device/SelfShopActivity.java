/*
 * Builds the management screen for one self-service shop display and sends device commands to it.
 * A shared SELF_SHOP_INFO object is the single source of state: refresh asks the application
 * singleton to fill it, each remote command merges the returned JSON into it through
 * updateScreenStatus, and showScreenStatus then redraws every group and rebinds the row listeners
 * from it. Shop settings are edited in a separate screen opened with request code 1005 or 1006,
 * and the result comes back to onActivityResult, which saves the setting and refreshes. Scanning a
 * code adds a display. The media pickers send picked files through onPickFile.
 */
package com.pelvorio.kuaima.setup.device;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.IResult;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.comm.utils.UriUtils;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.common.ImagePicker;
import com.pelvorio.kuaima.common.VideoPicker;
import com.pelvorio.kuaima.control.IPickerListener;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/**
 * Screen for viewing and driving a shop display: door lock, four switches, screen power, the
 * current order and display media.
 */
public class SelfShopActivity extends NavigateActivity {
    /**
     * Video slot, registered in onCreate under key 10, the same key used later to find the local
     * .dat media file.
     */
    VideoPicker vp = new VideoPicker();
    /**
     * Four picture slots, registered in onCreate under keys 1 to 4, which come back to the picker
     * listener as the key argument.
     */
    ImagePicker img1 = new ImagePicker();
    ImagePicker img2 = new ImagePicker();
    ImagePicker img3 = new ImagePicker();
    ImagePicker img4 = new ImagePicker();

    /**
     * Binds the pickers and button listeners and reads the account extra before onStart triggers
     * the first refresh, so the account is set before any request uses it.
     */
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_shop);

        // The shared picker listener is a field initialised before this constructor-time call, so
        // it is never null here.
        vp.setLayoutView(this, R.id.group_video, picker, true, 10);
        img1.setLayoutView(this, R.id.group_picture1, picker, 1);
        img2.setLayoutView(this, R.id.group_picture2, picker, 2);
        img3.setLayoutView(this, R.id.group_picture3, picker, 3);
        img4.setLayoutView(this, R.id.group_picture4, picker, 4);

        // The top btn1 toggles between deleting and adding a display, based on the last known
        // install state.
        findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // addScreen only starts a scan and always returns true, so refresh(0) runs at
                // once; the actual add finishes later in onScanned.
                if(screen_info.installed)
                    deleteScreen();
                else if(addScreen())
                    refresh(0);
            }
        });

        // A caller may pass the account to manage; without the extra the field keeps its default
        // "admin".
        Bundle args = getIntent().getExtras();

        if (null != args) {
            account = args.getString("account");
        }

        // Each id pair names a group and its btn1, so each listener belongs to that row's button
        // and not to the top btn1 set above.
        findViewByIds(new int[]{R.id.door_status_group, R.id.btn1}).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lock();
            }
        });
        findViewByIds(new int[]{R.id.mber_status_group, R.id.btn1}).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeBill();
            }
        });
        // Switch rows pass their zero-based index, 0 to 3, which turnSwitch uses both as the
        // command argument and to index screen_info.switches.
        findViewByIds(new int[]{R.id.switch1, R.id.btn}).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turnSwitch(0);
            }
        });
        findViewByIds(new int[]{R.id.switch2, R.id.btn}).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turnSwitch(1);
            }
        });
        findViewByIds(new int[]{R.id.switch3, R.id.btn}).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turnSwitch(2);
            }
        });
        findViewByIds(new int[]{R.id.switch4, R.id.btn}).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turnSwitch(3);
            }
        });

        setTitle("屏显");

        // Runtime read permission is only requested from API 23 on, where storage access must be
        // granted at run time.
        if (Build.VERSION.SDK_INT >= 23) {
            requestReadExternalPermission();
        }
    }

    /**
     * Asks the device to flip one switch: the value sent is the opposite of the cached state, e.g.
     * switches[2] == true sends value 0 for index 2.
     */
    void turnSwitch(int index) {
        // Every command reply here follows one shape: result[0] is a status code where 0 means
        // success, result[1] is the error text otherwise, and result[2] is the new state as a
        // JSONObject.
        rpc(83, index, new Object[][]{
                {"value", screen_info.switches[index] ? 0 : 1}
        }, new IResponse() {
            @Override
            public void onResponse(boolean ok, Object[] result) {
                if (ok && result != null) {
                    if ((Integer) result[0] == 0) {
                        updateScreenStatus((JSONObject) result[2]);
                    } else toast(result[1].toString());
                } else {
                    alert("请求失败！");
                }
            }
        });
    }

    /**
     * Uses the same command 83 as the switches but with argument 1000 in place of a switch index;
     * close sends 1 and open sends 0.
     */
    void closeScreen(boolean close) {
        rpc(83, 1000, new Object[][]{
                {"value", close ? 1 : 0}
        }, new IResponse() {
            @Override
            public void onResponse(boolean ok, Object[] result) {
                if (ok && result != null) {
                    if ((Integer) result[0] == 0) {
                        updateScreenStatus((JSONObject) result[2]);
                    } else toast(result[1].toString());
                } else {
                    alert("请求失败！");
                }
            }
        });
    }

    /**
     * Sends 1 when the cached state is locked and 0 when unlocked, so the device is told which
     * state to leave; the reply redraws the lock row.
     */
    void lock() {
        rpc(73, screen_info.is_locked ? 1 : 0, new IResponse() {
            @Override
            public void onResponse(boolean ok, Object[] result) {
                if (ok && result != null) {
                    if ((Integer) result[0] == 0) {
                        updateScreenStatus((JSONObject) result[2]);
                    } else toast(result[1].toString());
                } else {
                    alert("请求失败！");
                }
            }
        });
    }

    /**
     * Ends the member's current order on the device; the button calling this only gets a label
     * while screen_info.userOrder is non-null.
     */
    void closeBill() {
        rpc(86, 0, new IResponse() {
            @Override
            public void onResponse(boolean ok, Object[] result) {
                if (ok && result != null) {
                    if ((Integer) result[0] == 0) {
                        updateScreenStatus((JSONObject) result[2]);
                    } else toast(result[1].toString());
                } else {
                    alert("请求失败！");
                }
            }
        });
    }

    /**
     * The result comes through onScanned once the scanner returns with scan type 2.
     */
    boolean addScreen() {
        scan(2);
        return true;
    }

    /**
     * Removal runs only after the user confirms, and it sends the account so the server knows
     * which shop's display to remove.
     */
    void deleteScreen() {
        confirm("您确定要删除当前屏显吗？", new IOK() {
            @Override
            public void onOK() {
                rpc(74, 0, new Object[][]{
                        {"account", account}
                }, new IResponse() {
                    @Override
                    public void onResponse(boolean ok, Object[] result) {
                        if (ok && result != null) {
                            if ((Integer) result[0] == 0) {
                                updateScreenStatus((JSONObject) result[2]);
                            } else toast(result[1].toString());
                        } else {
                            // Unlike the other commands, a failed request here is shown as a
                            // toast, not an alert dialog.
                            toast("请求失败");
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDataChanged() {
        refresh(0);
    }

    /**
     * type 0 is a silent reload used on start, after data changes and after starting an add; type
     * 1 adds a "sync succeeded" toast and is used after user-driven changes.
     */
    void refresh(final int type) {
        // The application fills the passed screen_info in place, so ok() can redraw straight from
        // the field with no returned value.
        KuaimaBaseApplication.theOne.refreshScreenInfo(account, type, screen_info, new IOKFAILED() {
            @Override
            public void ok() {
                showScreenStatus();
                if (type == 1) {
                    toast("同步成功！");
                }
            }

            @Override
            public void failed(String message) {
                toast(message);
            }
        }, this);
    }

    /**
     * Merges a command reply into the cached state and redraws, so all command callbacks share one
     * render path.
     */
    void updateScreenStatus(JSONObject result) {
        screen_info.update(result);
        showScreenStatus();
    }

    /**
     * Handles the delete button of the video slot; its tag holds the Integer media key to remove.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_delete) {
            final Integer key = (Integer) v.getTag();
            confirm("您确定要删除该视频吗？", new IOK() {
                @Override
                public void onOK() {
                    // On success the preview is cleared and the cached .dat copy removed before
                    // the refresh, so the redraw does not show the deleted video again.
                    KuaimaBaseApplication.theOne.removeScreenMedia(key, new IOKFAILED() {
                        @Override
                        public void ok() {
                            toast("删除成功！");
                            vp.prepareVideo("", false);
                            // Key 10 with extension "dat" finds the local copy of the video slot's
                            // media; an empty result means no copy exists and nothing is deleted.
                            String data_file = KuaimaBaseApplication.theOne.findScreenMediaFile(10, new String[]{"dat"});
                            if (!Api.isNullOrEmpty(data_file))
                                new File(data_file).delete();
                            refresh(1);
                        }

                        @Override
                        public void failed(String message) {
                            toast(message);
                        }
                    }, SelfShopActivity.this);
                }
            });
        }
    }

    /**
     * Redraws every group from screen_info. It is called after each refresh and each command
     * reply, so the click listeners below are set again on each redraw, replacing the earlier
     * ones.
     */
    void showScreenStatus() {
        final String status = String.format("%s,%s",
                screen_info.installed ? "已安装" : "未安装",
                screen_info.online ? "已上线" : "未上线");
        final String action = screen_info.installed ? "删除" : "添加";

        // The item list is only shown for an installed display; otherwise only the status row and
        // its add button remain.
        findViewById(R.id.sv_items).setVisibility(screen_info.installed ? View.VISIBLE : View.GONE);
        set(new Object[]{
                R.id.tv_title, "屏显状态",
                R.id.tv_info, status,
                R.id.btn1, action,
                R.id.btn2, null
        }, R.id.access_group);

        // Local label arrays are filled by index 0 to 3 to match the four switch rows and the four
        // signals.
        final boolean switches[] = screen_info.switches;
        final String signal_names[] = new String[4];
        final String switch_names[] = new String[4];
        final String switch_actions[] = new String[4];
        final String door = screen_info.online ? String.format("%s,%s,%s",
                screen_info.is_locked ? "已上锁" : "已解锁",
                screen_info.is_opened ? "门已开" : "门已关",
                screen_info.has_person ? "有人" : "无人") : "未知";
        // The lock button label names the action, not the state: locked shows "unlock". It is null
        // while offline.
        final String lock_action = screen_info.online ? (screen_info.is_locked ? "解锁" : "上锁") : null;
        final String signaling;
        // Online state decides whether real values can be shown; e.g. switches[0] true gives label
        // "opened" and action "close".
        if (screen_info.online) {
            switch_names[0] = switches[0] ? "已打开" : "已关闭";
            switch_names[1] = switches[1] ? "已打开" : "已关闭";
            switch_names[2] = switches[2] ? "已打开" : "已关闭";
            switch_names[3] = switches[3] ? "已打开" : "已关闭";

            signal_names[0] = screen_info.signals[0] ? "开" : "关";
            signal_names[1] = screen_info.signals[1] ? "开" : "关";
            signal_names[2] = screen_info.signals[2] ? "开" : "关";
            signal_names[3] = screen_info.signals[3] ? "开" : "关";

            switch_actions[0] = switches[0] ? "关闭" : "打开";
            switch_actions[1] = switches[1] ? "关闭" : "打开";
            switch_actions[2] = switches[2] ? "关闭" : "打开";
            switch_actions[3] = switches[3] ? "关闭" : "打开";

            signaling = Api.join(signal_names, ",", 4);
        } else {
            switch_names[3] = "未知";
            switch_names[2] = "未知";
            switch_names[1] = "未知";
            switch_names[0] = "未知";

            switch_actions[3] = null;
            switch_actions[2] = null;
            switch_actions[1] = null;
            switch_actions[0] = null;

            signaling = "未知";
        }

        set(new Object[]{
                R.id.tv_title, "安全门",
                R.id.tv_info, ""
        }, R.id.door_group);

        // Settings come from the application's shop variables, with "scan" and "push" as defaults
        // for the entry and exit modes when unset.
        final String tip = KuaimaBaseApplication.theOne.getShopVar("shop_close_msg", "");

        final String in = KuaimaBaseApplication.theOne.getShopVar("shop_security_in", "scan");
        final String out = KuaimaBaseApplication.theOne.getShopVar("shop_security_out", "push");
        // Each option is a {stored value, label} pair; array2map turns them into a lookup so the
        // stored value can be shown by its label, e.g. "mber_scan" shows as "member scan".
        final String in_options[][] = {{"free", "自由"}, {"scan", "扫码"}, {"mber_scan", "会员扫码"}};
        final String out_options[][] = {{"free", "自由"}, {"push", "按开门键"}};
        final Map in_map = Api.array2map(in_options);
        final Map out_map = Api.array2map(out_options);

        set(new Object[]{R.id.tv_name, "进店方式", R.id.tv_value, in_map.get(in)},
                R.id.door_security_in);
        set(new Object[]{R.id.tv_name, "离店方式", R.id.tv_value, out_map.get(out)},
                R.id.door_security_out);
        set(new Object[]{R.id.tv_name, "门显通知", R.id.tv_value, tip},
                R.id.door_tip_group);

        // The tag holds a built "check" action URL with the current value and all options, which
        // the click listener hands to doAction; the chooser reports back with request code 1006.
        findViewById(R.id.door_security_in).setTag(Api.buildURL("check",
                new Object[]{
                        "name", "shop_security_in",
                        "title", "进店方式",
                        "value", in, "options", JSONHelper.toJsonArrays(in_options).toString(),
                        "request_code", 1006
                }));
        findViewById(R.id.door_security_out).setTag(Api.buildURL("check",
                new Object[]{
                        "name", "shop_security_out",
                        "title", "离店方式",
                        "value", out, "options", JSONHelper.toJsonArrays(out_options).toString(),
                        "request_code", 1006
                }));

        // Listeners read the URL from the tag at click time, so they always use the values from
        // the latest redraw.
        findViewById(R.id.door_security_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doAction(v.getTag().toString());
            }
        });
        findViewById(R.id.door_security_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doAction(v.getTag().toString());
            }
        });

        // The notice text opens a free text input that reports back under request code 1005, which
        // onActivityResult saves under the name "shop_close_msg".
        findViewById(R.id.door_tip_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String action = Api.buildURL("input",
                        new Object[]{
                                "name", "shop_close_msg",
                                "title", "门显通知",
                                "value", tip,
                                "hint", "",
                                "request_code", 1005
                        });
                doAction("%s", action);
            }
        });

        set(new Object[]{
                R.id.tv_title, "开关与信号",
                R.id.tv_info, ""
        }, R.id.switch_group_tip);
        set(new Object[]{
                R.id.tv_title, "开关1",
                R.id.tv_info, switch_names[0],
                R.id.btn, switch_actions[0]
        }, R.id.switch1);
        set(new Object[]{
                R.id.tv_title, "开关2",
                R.id.tv_info, switch_names[1],
                R.id.btn, switch_actions[1]
        }, R.id.switch2);
        set(new Object[]{
                R.id.tv_title, "开关3",
                R.id.tv_info, switch_names[2],
                R.id.btn, switch_actions[2]
        }, R.id.switch3);
        set(new Object[]{
                R.id.tv_title, "开关4",
                R.id.tv_info, switch_names[3],
                R.id.btn, switch_actions[3]
        }, R.id.switch4);
        set(new Object[]{
                R.id.tv_name, "信号1-4",
                R.id.tv_value, signaling,
        }, R.id.signals);

        set(new Object[]{
                R.id.tv_name, "日志",
                R.id.tv_value, "",
        }, R.id.door_logs);
        // The log row opens the "door_logs" action with no parameters.
        findViewById(R.id.door_logs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doAction("door_logs");
            }
        });

        // The current order row shows the member's wek_name when an order exists and "none"
        // otherwise; a missing wek_name key gives an empty string through optString.
        final String order = screen_info.userOrder == null ? "无" :
                screen_info.userOrder.mber_info.optString("wek_name");
        set(new Object[]{
                R.id.tv_title, "门锁状态",
                R.id.tv_info, door,
                R.id.btn1, lock_action,
                R.id.btn2, null
        }, R.id.door_status_group);

        set(new Object[]{
                R.id.tv_title, "关闭显示屏",
                R.id.tv_info, "关闭主屏和门禁屏幕",
                R.id.btn1, "关闭",
                R.id.btn2, "打开"
        }, R.id.screen_status_group);
        // The screen power row uses btn1 to turn the screens off and btn2 to turn them back on,
        // both through closeScreen.
        findViewById(R.id.screen_status_group).findViewById(R.id.btn1).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeScreen(true);
                    }
                }
        );
        findViewById(R.id.screen_status_group).findViewById(R.id.btn2).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeScreen(false);
                    }
                }
        );

        set(new Object[]{
                R.id.tv_title, "当前订单",
                R.id.tv_info, order,
                R.id.btn1, screen_info.userOrder == null ? null : "关闭",
                R.id.btn2, null
        }, R.id.mber_status_group);

        set(new Object[]{
                R.id.tv_title, "屏显内容",
                R.id.tv_info, "",
        }, R.id.show_content_group_tip);
        set(new Object[]{R.id.tv_name, "显示订单", R.id.tv_value, "否"}, R.id.show_order);
        set(new Object[]{R.id.tv_name, "播放视频", R.id.tv_value, "否"}, R.id.show_video);
        set(new Object[]{R.id.tv_name, "播放幻灯片", R.id.tv_value, "否"}, R.id.show_pictures);

        // Loads the cached video file into the video slot only when one is found for key 10.
        final String data_file = KuaimaBaseApplication.theOne.findScreenMediaFile(10, new String[]{"dat"});
        if (!Api.isNullOrEmpty(data_file))
            vp.setVideo(data_file);

        set(new Object[]{
                R.id.tv_title, "视频内容",
                R.id.tv_info, "",
        }, R.id.show_video_group_tip);

        set(new Object[]{
                R.id.tv_title, "幻灯片内容",
                R.id.tv_info, "",
        }, R.id.show_pictures_group_tip);
    }

    /**
     * Account sent with delete requests and refreshes; onCreate overrides it from the "account"
     * intent extra.
     */
    String account = "admin";
    /**
     * Cached display state shared by refresh, the command replies and showScreenStatus.
     */
    KuaimaBaseApplication.SELF_SHOP_INFO screen_info = new KuaimaBaseApplication.SELF_SHOP_INFO();

    /**
     * Reloads whenever the screen becomes visible, so returning from another screen shows current
     * state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        refresh(0);
    }


    /**
     * Receives the code scanned after addScreen; it always returns true, including for empty data,
     * where it stops without a request.
     */
    @Override
    public boolean onScanned(String data) {
        toast(data);
        if (Api.isNullOrEmpty(data)) return true;
        KuaimaBaseApplication.theOne.acceptScreen(data, 0, new IOKFAILED() {
            @Override
            public void ok() {
                toast("添加成功！");
                // A successful add closes this screen with result 1 instead of redrawing it.
                finishWithResult(1);
            }

            @Override
            public void failed(String message) {
                toast(message);
            }
        }, this);
        return true;
    }

    /**
     * The right header button is labelled "sync" and forces a refresh with the success toast.
     */
    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        return new HeaderView.MenuButtonInfo(R.raw.refresh, 22.0F, "同步");
    }

    @Override
    public boolean onRightMenuClick() {
        refresh(1);
        return true;
    }

    /**
     * Shared by all five pickers. startPicker records which slot is picking, and onResult receives
     * the slot key: 0 for video, 1 to 4 for pictures.
     */
    IPickerListener picker = new IPickerListener() {
        @Override
        public void onResult(Object key, Uri uri, String selected) {
            // The key is cast to Integer, so every registered key must be an Integer.
            int type = (Integer) key;

            if (type == 0) {
                toast("upload video");
            } else if (type == 1) {
                toast("upload image1");
            } else if (type == 2) {
                toast("upload image2");
            } else if (type == 3) {
                toast("upload image3");
            } else if (type == 4) {
                toast("upload image4");
            }
        }

        @Override
        public void startPicker(Object key) {
            // Remembered so that onPickFile, called after the system picker returns, can name the
            // upload after the slot that started it.
            picking_key = key;
        }
    };

    /**
     * Slot key of the picker in progress; it stays null until a picker starts.
     */
    Object picking_key = null;

    /**
     * picker_type 1 uploads the chosen file and picker_type 2 passes a picked image back to the
     * image slots.
     */
    protected void onPickFile(Uri uri, int picker_type) {
        final String path = UriUtils.getPath(this, uri);
        if (picker_type == 1) {
            // The upload name is picking_key formatted with %d, so a picker must have started and
            // stored an integer key before this runs.
            KuaimaBaseApplication.theOne.uploadPrivateFile(this, new File(path), String.format("%d", picking_key), new IResult<String>() {
                @Override
                public void ok(String target) {
                    refresh(1);
                }

                @Override
                public void failed(String error) {
                    toast(error);
                }
            });
        } else if (picker_type == 2) {
            // The same uri is given to all four image pickers.
            img1.onResult(uri);
            img2.onResult(uri);
            img3.onResult(uri);
            img4.onResult(uri);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results or results without data are ignored.
        if (resultCode != RESULT_OK || null == data) return;
        // 1005 is the text input and 1006 is the option chooser; both return the setting's name
        // and new value in the extras.
        if (requestCode == 1005 || requestCode == 1006) {
            Bundle args = data.getExtras();

            if (args.containsKey("name")) {
                final String name = args.getString("name");
                final String value = args.getString("value");

                // The setting is saved on the server under the returned name, then a type 1
                // refresh redraws with the new value and a success toast.
                KuaimaBaseApplication.theOne.setShopVar(name, value, new IOKFAILED() {
                    @Override
                    public void ok() {
                        refresh(1);
                    }

                    @Override
                    public void failed(String message) {
                        toast(message);
                    }
                });
            }
        }
    }
}
