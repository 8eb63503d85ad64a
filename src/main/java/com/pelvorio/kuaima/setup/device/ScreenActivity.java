/*
 * Shows and edits the settings of one cash-register screen: screen type, orientation, on-screen
 * text and QR code, plus a Bluetooth speaker, scanner, keyboard and printer with their low-power
 * and auto-print options. getRows defines a fixed table in which each row holds its layout and its
 * kind. The adapter's renderView reads the current values for screen_id from
 * KuaimaBaseApplication.theOne, draws the row, and wires its buttons to connect, disconnect,
 * install, delete, scan or input actions. Pairing and connection state come from screen RPCs
 * through KuaimaShouyinApplication.theOne: refresh loads the bonded device list into
 * bonded_devices, which findBondedDevice searches while rows render. Values chosen in picker or
 * input screens come back through onActivityResult, are saved with the matching set...VarOfScreen
 * call, and end in a refresh.
 */
package com.pelvorio.kuaima.setup.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the inherited listView, toast, alert, confirm, Goto, scan and doAction helpers. All reads
 * and writes are scoped to screen_id.
 */
public class ScreenActivity extends BaseListActivity {
    /**
     * Created in onCreate only when the intent carries extras. refresh attaches it to listView,
     * and setScreenQrcode redraws through it.
     */
    BaseAdapter adapter;
    /**
     * Set by the QR code row's scan button so that onScanned knows which setting a scanned text
     * belongs to. It stays null until that button is pressed.
     */
    String scan_for_key;
    /**
     * Key for every get/set...VarOfScreen and screen_rpc call in this class. It is replaced in
     * onCreate by the "id" extra.
     */
    int screen_id = 0;
    /**
     * Default title, overwritten by the "name" extra before setTitle uses it.
     */
    String screen_name = "自助收银机";
    /**
     * Starts empty, so until the first successful refresh response every stored device renders as
     * unpaired. A refresh replaces it wholesale with the "bonded_devices" array returned by screen
     * RPC 2.
     */
    JSONArray bonded_devices = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle b = getIntent().getExtras();
        if(b != null){
            // The "id" extra must be a decimal string, because Integer.parseInt throws on anything
            // else.
            screen_id = Integer.parseInt(b.getString("id"));
            screen_name = b.getString("name");
            // These four layouts are the only ones getRows refers to; getLayoutOfRows tells the
            // adapter which one each position uses.
            adapter = new MultiCellAdapter<Object[]>(getLayoutInflater(),R.layout.cell_title_info_two_buttons,R.layout.cell_sep_title_sub,R.layout.cell_label_value_access,R.layout.cell_title_info_value_access){
                @Override
                protected void renderView(int position, Object[] item, View view) {
                    // A row shorter than two elements has no kind and is left as inflated.
                    if(item.length < 2) return;
                    // item[1] is the kind from getRows and selects the branch that fills the view.
                    // Separator rows also carry their heading in item[2].
                    String kind = (String) item[1];
                    if(kind.equals("speaker")){
                        set(R.id.tv_title,"蓝牙音箱",view);
                        // The stored address is the key matched against bonded_devices, while the
                        // stored name alone decides whether a speaker counts as installed.
                        final String speaker_address = Api.ifNull(KuaimaBaseApplication.theOne.getSpeakerVarOfScreen(screen_id,"speaker_address",""),"");
                        String speaker_name = Api.ifNull(KuaimaBaseApplication.theOne.getSpeakerVarOfScreen(screen_id,"speaker_name",""),"");
                        // Null when no bonded entry has this address, which includes every case
                        // before refresh has loaded the list.
                        final JSONObject device = findBondedDevice(speaker_address);
                        // Row states: no stored name shows 未安装 with only an install button; a name
                        // with no bonded match shows 未配对 with delete; a bonded device shows
                        // connected or not from its is_connected flag, with 断开 or 连接 on btn1.
                        if(Api.isNullOrEmpty(speaker_name)){
                            set(R.id.tv_info,"未安装",view);
                            set(R.id.btn1,"",view);
                            set(R.id.btn2,"安装",view);
                        }else{
                            if(device == null){
                                set(R.id.tv_info,speaker_name + " (未配对)",view);
                                set(R.id.btn1,"",view);
                                set(R.id.btn2,"删除",view);
                            }else{
                                // optBoolean yields false when the flag is absent, so such a
                                // device shows as not connected and offers 连接.
                                boolean bb = device.optBoolean("is_connected");
                                if(bb){
                                    set(R.id.tv_info,speaker_name + " (已连接)",view);
                                    set(R.id.btn1,"断开",view);
                                    set(R.id.btn2,"删除",view);
                                }else{
                                    set(R.id.tv_info,speaker_name + " (未连接)",view);
                                    set(R.id.btn1,"连接",view);
                                    set(R.id.btn2,"删除",view);
                                }
                            }
                        }
                        // Listeners are set again on every render, so each click acts on the
                        // device captured for this render of the row.
                        view.findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Button bb = (Button)v;
                                // The label chosen during rendering decides the action: 连接
                                // connects at once, and any other label asks for confirmation and
                                // then disconnects.
                                if(bb.getText().equals("连接")){
                                    // Profile 2 is what this class sends for the speaker. It sends
                                    // 4 for the scanner and keyboard and 7 for the printer.
                                    startConnect(device,2,true);
                                }else{
                                    confirm("您确定要断开此蓝牙音箱吗？",new IOK() {
                                        @Override
                                        public void onOK() {
                                            startConnect(device,2,false);
                                        }
                                    });
                                }
                            }
                        });
                        view.findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Button bb = (Button)v;
                                // 安装 opens the device picker with request code 1006. The "name"
                                // extra is what onActivityResult expects back to route the chosen
                                // device to setSpeaker.
                                if(bb.getText().equals("安装")){
                                    Bundle b = new Bundle();
                                    b.putInt("screen_id",screen_id);
                                    b.putString("name","speaker");
                                    // Only the speaker and printer pickers get a
                                    // major_device_class extra; the scanner and keyboard pickers
                                    // get none.
                                    b.putInt("major_device_class",0x400);
                                    Goto(SelectRemoteBluetoothDeviceActivity.class,false,b,1006);
                                }else{
                                    confirm("您确定要删除此蓝牙音箱吗？",new IOK() {
                                        @Override
                                        public void onOK() {
                                            // The address is read again at confirm time instead of
                                            // reusing the value captured when the row rendered.
                                            String speaker_address = KuaimaBaseApplication.theOne.getSpeakerVarOfScreen(screen_id,"speaker_address","");
                                            // The screen removes the bond first. The local record
                                            // is cleared only if that RPC reports state 0.
                                            unbondRemoteDevice(screen_id, speaker_address, new IOK() {
                                                @Override
                                                public void onOK() {
                                                    // Empty strings clear both the address and the name,
                                                    // so after the refresh the row falls back to 未安装.
                                                    setSpeaker("","");
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    }else if(kind.equals("sep")){
                        set(R.id.tv_title,item[2],view);
                    }else if(kind.equals("scanner_support_ble") || kind.equals("keyboard_support_ble")){
                        // gd is true only when the stored value is exactly "yes". Because the
                        // default is "yes", an unset flag counts as supported.
                        boolean gd = false;
                        if(kind.equals("scanner_support_ble")){
                            String scanner_support_ble = KuaimaBaseApplication.theOne.getScannerVarOfScreen(screen_id,kind,"yes");
                            gd = scanner_support_ble.equals("yes");
                        }else{
                            String keyboard_support_ble = KuaimaBaseApplication.theOne.getKeyboardVarOfScreen(screen_id,kind,"yes");
                            gd = keyboard_support_ble.equals("yes");
                        }
                        // Value/label pairs for the check picker; the chosen value returns under
                        // the same name as the row's kind.
                        JSONArray json = JSONHelper.toJsonArraysByPairs("yes","支持","no","不支持");
                        // The flag is stored separately for the scanner and the keyboard, under
                        // the row's own kind. Here request_code is formatted as the string "1006",
                        // and the options are passed as the array itself; the other check rows
                        // pass an int and JSON text.
                        String url = Api.buildURL("check",new Object[]{
                                "name",kind,
                                "title","低功耗特性",
                                "value",gd ? "yes" : "no",
                                "options",json,
                                "request_code",String.format("%d",1006),
                        });
                        // The built URL is attached to the row view as its tag.
                        view.setTag(url);
                        set(R.id.tv_name,"低功耗",view);
                        set(R.id.tv_value,gd ? "支持" : "不支持",view);
                    }else if(kind.equals("scanner")){
                        set(R.id.tv_title,"蓝牙扫码器",view);
                        final String scanner_address = Api.ifNull(KuaimaBaseApplication.theOne.getScannerVarOfScreen(screen_id,"scanner_address",""),"");
                        String scanner_name = Api.ifNull(KuaimaBaseApplication.theOne.getScannerVarOfScreen(screen_id,"scanner_name",""),"");
                        // Same lookup as for the speaker: null means not bonded on this screen or
                        // not loaded yet.
                        final JSONObject device = findBondedDevice(scanner_address);
                        if(Api.isNullOrEmpty(scanner_name)){
                            set(R.id.tv_info,"未安装",view);
                            set(R.id.btn1,"",view);
                            set(R.id.btn2,"安装",view);
                        }else{
                            if(device == null){
                                set(R.id.tv_info,scanner_name + " (未配对)",view);
                                set(R.id.btn1,"",view);
                                set(R.id.btn2,"删除",view);
                            }else{
                                boolean bb = device.optBoolean("is_connected");
                                if(bb){
                                    set(R.id.tv_info,scanner_name + " (已连接)",view);
                                    set(R.id.btn1,"断开",view);
                                    set(R.id.btn2,"删除",view);
                                }else{
                                    set(R.id.tv_info,scanner_name + " (未连接)",view);
                                    set(R.id.btn1,"连接",view);
                                    set(R.id.btn2,"删除",view);
                                }
                            }
                        }
                        view.findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Button bb = (Button)v;
                                if(bb.getText().equals("连接")){
                                    // Scanner connect and disconnect both use profile 4.
                                    startConnect(device,4,true);
                                }else{
                                    confirm("您确定要断开此蓝牙扫码器吗？",new IOK() {
                                        @Override
                                        public void onOK() {
                                            startConnect(device,4,false);
                                        }
                                    });
                                }
                            }
                        });
                        view.findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Button bb = (Button)v;
                                if(bb.getText().equals("安装")){
                                    Bundle b = new Bundle();
                                    b.putInt("screen_id",screen_id);
                                    // The scanner picker gets no major_device_class extra, unlike
                                    // the speaker and printer pickers.
                                    b.putString("name","scanner");
                                    Goto(SelectRemoteBluetoothDeviceActivity.class,false,b,1006);
                                }else{
                                    confirm("您确定要删除此蓝牙扫码器吗？",new IOK() {
                                        @Override
                                        public void onOK() {
                                            // Reads the current scanner address at confirm time
                                            // for the unbind request.
                                            String scanner_address = KuaimaBaseApplication.theOne.getScannerVarOfScreen(screen_id,"scanner_address","");
                                            unbondRemoteDevice(screen_id, scanner_address, new IOK() {
                                                @Override
                                                public void onOK() {
                                                    // Clears both scanner keys only after the unbind
                                                    // succeeded.
                                                    setScanner("","");
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    }else if(kind.equals("keyboard")){
                        set(R.id.tv_title,"蓝牙键盘",view);
                        // Keyboard state uses the same address and name rule as the other devices.
                        final String keyboard_address = Api.ifNull(KuaimaBaseApplication.theOne.getKeyboardVarOfScreen(screen_id,"keyboard_address",""),"");
                        String keyboard_name = Api.ifNull(KuaimaBaseApplication.theOne.getKeyboardVarOfScreen(screen_id,"keyboard_name",""),"");
                        final JSONObject device = findBondedDevice(keyboard_address);
                        if(Api.isNullOrEmpty(keyboard_name)){
                            set(R.id.tv_info,"未安装",view);
                            set(R.id.btn1,"",view);
                            set(R.id.btn2,"安装",view);
                        }else{
                            if(device == null){
                                set(R.id.tv_info,keyboard_name + " (未配对)",view);
                                set(R.id.btn1,"",view);
                                set(R.id.btn2,"删除",view);
                            }else{
                                boolean bb = device.optBoolean("is_connected");
                                if(bb){
                                    set(R.id.tv_info,keyboard_name + " (已连接)",view);
                                    set(R.id.btn1,"断开",view);
                                    set(R.id.btn2,"删除",view);
                                }else{
                                    set(R.id.tv_info,keyboard_name + " (未连接)",view);
                                    set(R.id.btn1,"连接",view);
                                    set(R.id.btn2,"删除",view);
                                }
                            }
                        }
                        view.findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Button bb = (Button)v;
                                if(bb.getText().equals("连接")){
                                    // The keyboard sends the same profile number, 4, as the
                                    // scanner row.
                                    startConnect(device,4,true);
                                }else{
                                    confirm("您确定要断开此蓝牙键盘吗？",new IOK() {
                                        @Override
                                        public void onOK() {
                                            startConnect(device,4,false);
                                        }
                                    });
                                }
                            }
                        });
                        view.findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Button bb = (Button)v;
                                if(bb.getText().equals("安装")){
                                    Bundle b = new Bundle();
                                    b.putInt("screen_id",screen_id);
                                    // The returned "name" of "keyboard" routes the chosen device
                                    // to setKeyboard.
                                    b.putString("name","keyboard");
                                    Goto(SelectRemoteBluetoothDeviceActivity.class,false,b,1006);
                                }else{
                                    confirm("您确定要删除此蓝牙键盘吗？",new IOK() {
                                        @Override
                                        public void onOK() {
                                            String keyboard_address = KuaimaBaseApplication.theOne.getKeyboardVarOfScreen(screen_id,"keyboard_address","");
                                            unbondRemoteDevice(screen_id, keyboard_address, new IOK() {
                                                @Override
                                                public void onOK() {
                                                    // Clearing both keyboard keys returns the row to 未安装
                                                    // once refreshed.
                                                    setKeyboard("","");
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    }else if(kind.equals("printer")){
                        set(R.id.tv_title,"蓝牙打印机",view);
                        // The printer address and name are kept among the printer variables, the
                        // same store that holds auto_print.
                        final String printer_address = Api.ifNull(KuaimaBaseApplication.theOne.getPrinterVarOfScreen(screen_id,"printer_address",""),"");
                        String printer_name = Api.ifNull(KuaimaBaseApplication.theOne.getPrinterVarOfScreen(screen_id,"printer_name",""),"");
                        final JSONObject device = findBondedDevice(printer_address);
                        if(Api.isNullOrEmpty(printer_name)){
                            set(R.id.tv_info,"未安装",view);
                            set(R.id.btn1,"",view);
                            set(R.id.btn2,"安装",view);
                        }else{
                            if(device == null){
                                set(R.id.tv_info,printer_name + " (未配对)",view);
                                set(R.id.btn1,"",view);
                                set(R.id.btn2,"删除",view);
                            }else{
                                boolean bb = device.optBoolean("is_connected");
                                if(bb){
                                    set(R.id.tv_info,printer_name + " (已连接)",view);
                                    set(R.id.btn1,"断开",view);
                                    set(R.id.btn2,"删除",view);
                                }else{
                                    set(R.id.tv_info,printer_name + " (未连接)",view);
                                    set(R.id.btn1,"连接",view);
                                    set(R.id.btn2,"删除",view);
                                }
                            }
                        }
                        view.findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Button bb = (Button)v;
                                if(bb.getText().equals("连接")){
                                    // The printer sends profile 7 for both connect and disconnect.
                                    startConnect(device,7,true);
                                }else{
                                    confirm("您确定要断开此蓝牙打印机吗？",new IOK() {
                                        @Override
                                        public void onOK() {
                                            startConnect(device,7,false);
                                        }
                                    });
                                }
                            }
                        });
                        view.findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Button bb = (Button)v;
                                if(bb.getText().equals("安装")){
                                    Bundle b = new Bundle();
                                    b.putInt("screen_id",screen_id);
                                    b.putString("name","printer");
                                    // The printer picker gets its own major_device_class value,
                                    // different from the speaker's.
                                    b.putInt("major_device_class",0x600);
                                    Goto(SelectRemoteBluetoothDeviceActivity.class,false,b,1006);
                                }else{
                                    confirm("您确定要删除此蓝牙打印机吗？",new IOK() {
                                        @Override
                                        public void onOK() {
                                            // Reads the current printer address so the unbind
                                            // targets the device stored now.
                                            String printer_address = KuaimaBaseApplication.theOne.getPrinterVarOfScreen(screen_id,"printer_address","");
                                            unbondRemoteDevice(screen_id, printer_address, new IOK() {
                                                @Override
                                                public void onOK() {
                                                    // Clears the printer address and name; auto_print is
                                                    // left untouched.
                                                    setPrinter("","");
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    }else if(kind.equals("auto_print")){
                        set(R.id.tv_title,"自动打印",view);
                        set(R.id.tv_info,"收银成功后,自动打印小票",view);
                        // An unset value counts as "off" and shows as 关闭. Only the exact value
                        // "on" shows 开启.
                        String auto_print = KuaimaBaseApplication.theOne.getPrinterVarOfScreen(screen_id,"auto_print","off");
                        set(R.id.tv_value,auto_print.equals("on") ? "开启" : "关闭",view);
                        // Here the options array is passed as its JSON text, unlike the low-power
                        // rows, which pass the array itself.
                        String url = Api.buildURL("check",new Object[]{
                                "name","auto_print",
                                "title","收款自动打印小票",
                                "value",auto_print,
                                "options",JSONHelper.toJsonArraysByPairs("on","开启","off","关闭").toString(),
                                "request_code",1006,
                        });
                        view.setTag(url);
                    }else if(kind.equals("screen_type")){
                        set(R.id.tv_name,"终端类型",view);
                        String name = "screen_type";
                        // An unset type defaults to counter. Any stored value other than "counter"
                        // displays as 线上接单.
                        String screen_type = KuaimaBaseApplication.theOne.getVarOfScreen(screen_id,name,"counter");
                        set(R.id.tv_value,screen_type.equals("counter") ? "前台收银" : "线上接单",view);
                        String url = Api.buildURL("check",new Object[]{
                                "name",name,
                                "title","终端类型",
                                "value",screen_type,
                                "options",JSONHelper.toJsonArraysByPairs("counter","前台收银","acceptor","线上接单").toString(),
                                "request_code",1006,
                        });
                        view.setTag(url);
                    }else if(kind.equals("screen_orientation")){
                        set(R.id.tv_name,"屏幕方向",view);
                        // An unset orientation defaults to landscape. Any other value displays as
                        // 竖屏.
                        String screen_orientation = KuaimaBaseApplication.theOne.getVarOfScreen(screen_id,kind,"landscape");
                        set(R.id.tv_value,screen_orientation.equals("landscape") ? "横屏" : "竖屏",view);
                        String url = Api.buildURL("check",new Object[]{
                                "name",kind,
                                "title","显示屏方向",
                                "value",screen_orientation,
                                "options",JSONHelper.toJsonArraysByPairs("landscape","横屏","portrait","竖屏").toString(),
                                "request_code",1006,
                        });
                        view.setTag(url);
                    }else if(kind.equals("screen_text1")){
                        // Shows the stored text as is, and an empty value when unset. Editing goes
                        // through a multi-line input ("single" false) with request code 1005.
                        String txt = KuaimaBaseApplication.theOne.getVarOfScreen(screen_id,kind,"");
                        set(new Object[]{
                                R.id.tv_name,
                                "屏幕文案",
                                R.id.tv_value,
                                txt.isEmpty() ? "" : txt,
                        },view);
                        String url = Api.buildURL("input",new Object[]{
                                "name",kind,
                                "title","屏幕文案",
                                "value",txt,
                                "single","false",
                                "request_code",1005,
                        });
                        view.setTag(url);
                    }else if(kind.equals("screen_qrcode")){
                        // Empty stored code: btn1 offers 扫码 and btn2 offers 设置. Stored code: btn1
                        // is blank and btn2 offers 清除.
                        String qrcode = KuaimaBaseApplication.theOne.getVarOfScreen(screen_id,kind,"");
                        set(new Object[]{
                                R.id.tv_title,
                                "屏幕二维码",
                                R.id.tv_info,
                                qrcode.isEmpty() ? "<未设置>" : qrcode,
                                R.id.btn1,
                                qrcode.isEmpty() ? "扫码" : "",
                                R.id.btn2,
                                qrcode.isEmpty() ? "设置" : "清除",
                        },view);
                        // This handler is attached whatever btn1's label is. It records the target
                        // key before scanning so that onScanned can route the result.
                        view.findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                scan_for_key = "screen_qrcode";
                                scan(2);
                            }
                        });
                        view.findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Reads the stored code again, so the choice between set and clear
                                // follows the saved value rather than the rendered label.
                                String qrcode = KuaimaBaseApplication.theOne.getVarOfScreen(screen_id,"screen_qrcode","");
                                if(qrcode.isEmpty()){
                                    // Opens a single-line input with an empty value. The entered
                                    // text returns through onActivityResult under "screen_qrcode"
                                    // and is saved by setScreenQrcode.
                                    String url = Api.buildURL("input",new Object[]{
                                            "name","screen_qrcode",
                                            "title","屏幕二维码",
                                            "value","",
                                            "single","true",
                                            "request_code",1005,
                                    });
                                    doAction(url);
                                }else{
                                    // Clearing stores an empty string, which makes the row show
                                    // <未设置> again.
                                    confirm("您确定要清除二维码内容吗？", new MyDialog.IYESNO() {
                                        @Override
                                        public void yes() {
                                            setScreenQrcode("");
                                        }

                                        @Override
                                        public void no() {}
                                    });
                                }
                            }
                        });
                    }
                }

                @Override
                public Object[] getItem(int position) {
                    // getRows builds a new array on each call, and the adapter indexes it by list
                    // position.
                    return getRows()[position];
                }

                @Override
                protected Integer[] getLayoutOfRows() {
                    // Example: row 0 is {cell_label_value_access, "screen_type"}, so layouts[0] is
                    // that layout id. Each separator row maps to cell_sep_title_sub.
                    Object[][] rows = getRows();
                    Integer[] layouts = new Integer[rows.length];
                    for(int i = 0 ; i < rows.length ; i++){
                        layouts[i] = (Integer)rows[i][0];
                    }
                    return layouts;
                }
            };
            // The title uses the screen name from the intent.
            setTitle(screen_name);
        }else{
            // Without extras there is no screen id to edit, so the activity closes and adapter
            // stays null.
            finish();
        }
        return;
    }

    /**
     * Display order is this array order. Each row is {layout, kind}, and separators are {layout,
     * "sep", heading}. A new row needs a matching branch in renderView and one of the four layouts
     * given to the adapter.
     */
    Object[][] getRows(){
        return new Object[][]{
            {R.layout.cell_label_value_access,"screen_type"},
            {R.layout.cell_sep_title_sub,"sep","屏幕"},
            {R.layout.cell_label_value_access,"screen_orientation"},
            {R.layout.cell_title_info_two_buttons,"screen_qrcode"},
            {R.layout.cell_label_value_access,"screen_text1"},
            {R.layout.cell_sep_title_sub,"sep","音箱"},
            {R.layout.cell_title_info_two_buttons,"speaker"},
            {R.layout.cell_sep_title_sub,"sep","扫码设备"},
            {R.layout.cell_title_info_two_buttons,"scanner"},
            {R.layout.cell_label_value_access,"scanner_support_ble"},
            {R.layout.cell_sep_title_sub,"sep","键盘"},
            {R.layout.cell_title_info_two_buttons,"keyboard"},
            {R.layout.cell_label_value_access,"keyboard_support_ble"},
            {R.layout.cell_sep_title_sub,"sep","打印机"},
            {R.layout.cell_title_info_two_buttons,"printer"},
            {R.layout.cell_title_info_value_access,"auto_print"},
        };
    }

    // 连接或断开设备
    protected void startConnect(JSONObject device,int profile,boolean b) {
        // RPC 5 connects and RPC 6 disconnects. device is the bonded entry found by
        // findBondedDevice for the row.
        KuaimaShouyinApplication.theOne.screen_rpc(screen_id,b ? 5 : 6,new Object[][]{
                {"device",device},
                {"profile",profile},
        }, new IResponse() {
            @Override
            public void onResponse(boolean ok, Object[] result) {
                // result[0] is a status where 0 means success; any other value comes with a
                // message in result[1], which is shown as a toast.
                if(ok && result != null){
                    int state = (int)result[0];
                    if(state != 0){
                        toast(result[1].toString());
                        return;
                    }else{
                        // Refreshing reloads bonded_devices, so is_connected and the button labels
                        // follow the new state.
                        refresh();
                    }
                }else{
                    // An RPC failure or a null result shows a blocking alert rather than a toast.
                    alert("请求失败！");
                }
            }
        },this);
    }

    /**
     * Saves the code for this screen. On success it redraws the rows through the adapter without
     * asking the screen for its devices again; on failure the old value stays and the message is
     * shown.
     */
    void setScreenQrcode(final String screen_qrcode){
        KuaimaBaseApplication.theOne.setVarOfScreen(screen_id, "screen_qrcode", screen_qrcode, new IOKFAILED() {
            @Override
            public void ok() {
                adapter.notifyDataSetChanged();
            }

            @Override
            public void failed(String info) {
                toast(info);
            }
        });
    }

    @Override
    protected boolean onScanned(String debug) {
        // A null or empty scan returns false, so it is not reported as handled.
        if(debug == null || debug.isEmpty()) return false;
        String from = scan_for_key;
        // Only a scan started from the QR code row stores its text. Other non-empty scans are
        // still reported as handled.
        if(scan_for_key == "screen_qrcode"){
            setScreenQrcode(debug);
        }
        return true;
    }

    /**
     * Linear search by exact "address" match. It returns the first matching bonded entry or null.
     */
    JSONObject findBondedDevice(String address){
        for(int i = 0 ; i < bonded_devices.length() ; i++){
            JSONObject device = bonded_devices.optJSONObject(i);
            // optString gives an empty string when an entry has no address.
            String addr = device.optString("address");
            if(address.equals(addr)){
                return device;
            }
        }
        return null;
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        // Adds a refresh button to the right side of the header.
        return new HeaderView.MenuButtonInfo(R.raw.refresh,22,"刷新");
    }

    @Override
    public boolean onRightMenuClick() {
        // The header button asks the screen for its bonded devices again and redraws.
        refresh();
        return true;
    }

    // 解配
    private void unbondRemoteDevice(int screen_id,String address,final IOK callback) {
        // The unbind RPC needs only the address, wrapped as a device object.
        JSONObject device = new JSONObject();
        try {
            device.put("address",address);
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSON error nothing is sent, and the callback never runs.
            return;
        }
        // RPC 7 asks the screen to remove the bond for this address.
        KuaimaShouyinApplication.theOne.screen_rpc(screen_id,7, new Object[][]{
                {"device",device},
        }, new IResponse() {
            public void onResponse(boolean ok, Object[] result) {
                if(!ok){
                    toast("请求失败！");
                    return;
                }
                // result[0] is the status: 0 means success, and any other value comes with a
                // message in result[1].
                int state = (int)result[0];
                if(state != 0){
                    toast(result[1].toString());
                }else{
                    // The delete buttons pass a callback that clears the stored device. Without a
                    // callback the list is only reloaded.
                    if(callback != null){
                        callback.onOK();
                    }else{
                        refresh();
                    }
                }
            }
        },this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, including the return from a picker or input screen, so the rows
        // reflect stored values and current bonds.
        refresh();
    }

    void refresh() {
        // Attaching the adapter at once draws the rows from stored values and the current
        // bonded_devices before the RPC answers.
        listView.setAdapter(adapter);
        // RPC 2 takes no parameters. On success, result[1] is an object holding the
        // "bonded_devices" array.
        KuaimaShouyinApplication.theOne.screen_rpc(screen_id,2,null, new IResponse() {
            @Override
            public void onResponse(boolean ok, Object[] result) {
                if(!ok){
                    toast("请求失败！");
                    return;
                }
                int state = (int)result[0];
                if(state != 0){
                    // A non-zero state keeps the old list and shows nothing.
                    return;
                }else{
                    JSONObject rs = (JSONObject)result[1];
                    bonded_devices = rs.optJSONArray("bonded_devices");
                    // Setting the adapter again makes every row render with the new bond data.
                    listView.setAdapter(adapter);
                }
            }
        },this);
    }

    /**
     * Stores the chosen printer: address first, then name, and refreshes only after both writes
     * succeed. Example: picking the address already stored returns at once with nothing written,
     * while deleting passes ("","") and clears both.
     */
    void setPrinter(final String address,final String name){
        final String local = KuaimaBaseApplication.theOne.getPrinterVarOfScreen(screen_id,"printer_address","");
        if(local.equals(address)){
            return;
        }
        // If the address write fails, the name is never written, and the message is shown.
        KuaimaBaseApplication.theOne.setPrinterVarOfScreen(screen_id,"printer_address",address,new IOKFAILED() {
            @Override
            public void ok() {
                KuaimaBaseApplication.theOne.setPrinterVarOfScreen(screen_id,"printer_name",name,new IOKFAILED() {
                    @Override
                    public void ok() {
                        refresh();
                    }

                    @Override
                    public void failed(String info) {
                        toast(info);
                    }
                });
            }

            @Override
            public void failed(String info) {
                toast(info);
            }
        });
    }

    /**
     * Same two-step write as setPrinter, for the speaker keys; an unchanged address is skipped.
     */
    void setSpeaker(final String address,final String name){
        final String local = KuaimaBaseApplication.theOne.getSpeakerVarOfScreen(screen_id,"speaker_address","");
        if(local.equals(address)){
            return;
        }
        KuaimaBaseApplication.theOne.setSpeakerVarOfScreen(screen_id,"speaker_address",address,new IOKFAILED() {
            @Override
            public void ok() {
                // The name is written only after the address write succeeded, and the refresh
                // follows only the second success.
                KuaimaBaseApplication.theOne.setSpeakerVarOfScreen(screen_id,"speaker_name",name,new IOKFAILED() {
                    @Override
                    public void ok() {
                        refresh();
                    }

                    @Override
                    public void failed(String info) {
                        toast(info);
                    }
                });
            }

            @Override
            public void failed(String info) {
                toast(info);
            }
        });
    }

    /**
     * Same two-step write for the scanner keys; choosing the stored address again changes nothing.
     */
    void setScanner(final String address,final String name){
        final String local = KuaimaBaseApplication.theOne.getScannerVarOfScreen(screen_id,"scanner_address","");
        if(local.equals(address)){
            return;
        }
        KuaimaBaseApplication.theOne.setScannerVarOfScreen(screen_id,"scanner_address",address,new IOKFAILED() {
            @Override
            public void ok() {
                KuaimaBaseApplication.theOne.setScannerVarOfScreen(screen_id,"scanner_name",name,new IOKFAILED() {
                    @Override
                    public void ok() {
                        refresh();
                    }

                    @Override
                    public void failed(String info) {
                        toast(info);
                    }
                });
            }

            @Override
            public void failed(String info) {
                toast(info);
            }
        });
    }

    /**
     * Same two-step write for the keyboard keys, used by both the picker result and delete.
     */
    private void setKeyboard(final String address,final String name){
        final String local = KuaimaBaseApplication.theOne.getKeyboardVarOfScreen(screen_id,"keyboard_address","");
        if(local.equals(address)){
            return;
        }
        KuaimaBaseApplication.theOne.setKeyboardVarOfScreen(screen_id,"keyboard_address",address,new IOKFAILED() {
            @Override
            public void ok() {
                KuaimaBaseApplication.theOne.setKeyboardVarOfScreen(screen_id,"keyboard_name",name,new IOKFAILED() {
                    @Override
                    public void ok() {
                        refresh();
                    }

                    @Override
                    public void failed(String info) {
                        toast(info);
                    }
                });
            }

            @Override
            public void failed(String info) {
                toast(info);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored and leave stored values unchanged.
        if(resultCode == RESULT_OK){
            String value;
            // With RESULT_OK the intent and its extras must carry "name"; otherwise the lookups
            // below throw.
            Bundle b = data.getExtras();
            // Both request codes share one dispatcher keyed on the returned "name". 1005 comes
            // from the text inputs, and 1006 comes from the check pickers and device pickers.
            if(requestCode == 1006 || requestCode == 1005){
                String name = b.getString("name");
                // Plain screen settings go straight to setVarOfScreen and refresh on success.
                if(name.equals("screen_type") || name.equals("screen_orientation") || name.equals("screen_text1")){
                    value = b.getString("value");
                    KuaimaBaseApplication.theOne.setVarOfScreen(screen_id,name,value,new IOKFAILED() {
                        @Override
                        public void ok() {
                            refresh();
                        }

                        @Override
                        public void failed(String info) {
                            toast(info);
                        }
                    });
                }else if(name.equals("screen_qrcode")){
                    // The QR code saves through setScreenQrcode, which redraws the list without a
                    // full refresh.
                    value = b.getString("value");
                    setScreenQrcode(value);
                }else if(name.equals("auto_print")){
                    // auto_print is stored among the printer variables, next to the printer
                    // address and name.
                    value = b.getString("value");
                    KuaimaBaseApplication.theOne.setPrinterVarOfScreen(screen_id,name,value,new IOKFAILED() {
                        @Override
                        public void ok() {
                            refresh();
                        }

                        @Override
                        public void failed(String info) {
                            toast(info);
                        }
                    });
                }else if(name.equals("speaker")){
                    // A device pick returns device_address and device_name instead of value.
                    String device_address = b.getString("device_address");
                    String device_name = b.getString("device_name");
                    setSpeaker(device_address,device_name);
                }else if(name.equals("scanner")){
                    String device_address = b.getString("device_address");
                    String device_name = b.getString("device_name");
                    setScanner(device_address,device_name);
                }else if(name.equals("printer")){
                    String device_address = b.getString("device_address");
                    String device_name = b.getString("device_name");
                    setPrinter(device_address,device_name);
                }else if(name.equals("scanner_support_ble")){
                    // The low-power flag is stored with the device type it belongs to, under its
                    // own row name.
                    value = b.getString("value");
                    KuaimaBaseApplication.theOne.setScannerVarOfScreen(screen_id,name,value,new IOKFAILED() {
                        @Override
                        public void ok() {
                            refresh();
                        }

                        @Override
                        public void failed(String info) {
                            toast(info);
                        }
                    });
                }else if(name.equals("keyboard_support_ble")){
                    // The keyboard's low-power flag goes to the keyboard variables for this
                    // screen.
                    value = b.getString("value");
                    KuaimaBaseApplication.theOne.setKeyboardVarOfScreen(screen_id,name,value,new IOKFAILED() {
                        @Override
                        public void ok() {
                            refresh();
                        }

                        @Override
                        public void failed(String info) {
                            toast(info);
                        }
                    });
                }else if(name.equals("keyboard")){
                    // The chosen keyboard passes through setKeyboard, which skips the writes if
                    // the address is unchanged.
                    String device_address = b.getString("device_address");
                    String device_name = b.getString("device_name");
                    setKeyboard(device_address,device_name);
                }
            }
        }
    }
}
