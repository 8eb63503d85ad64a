/*
 * Shows and edits the settings of one receipt printer, chosen by the printer_id and printer_name
 * extras, on top of the shared PrinterControl from the phone devices registry. The access button
 * either opens the options menu to choose how the printer is reached (USB, network or Bluetooth,
 * stored by setAdapter) or connects and disconnects the existing control, with the connecting flag
 * guarding a connect in progress. For admins, refresh reads each per-printer variable with
 * getPrinterVar, fills the rows, and tags each editable row with an Api.buildURL link that names
 * the variable and request code 1005; onActivityResult then writes the returned value back with
 * setPrinterVar and refreshes. Scanned QR contents, the Bluetooth picker result (request code
 * 1006) and USB attach or detach broadcasts all end in refresh as well. The USB receiver is
 * registered in onCreate and released in onDestroy.
 */
package com.pelvorio.kuaima.setup.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.device.AdapterInfo;
import com.pelvorio.comm.device.bluetooth.BlueToothControl;
import com.pelvorio.comm.device.printer.PrinterControl;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

public class PrinterActivity extends NavigateActivity {

    /**
     * Parsed from the "printer_id" extra; every getPrinterVar, setPrinterVar and
     * findPrinterControl call on this screen is keyed by it.
     */
    int printer_id = 0;
    /**
     * Set true just before startConnect and false in both of its callbacks; while true, taps on
     * the access button are ignored and refresh shows the "连接中..." text with no button label.
     */
    boolean connecting = false;
    String printer_name = "";
    /**
     * Records which QR row started the scan: 1 stores the result under qr_code1, and any other
     * value, including the initial 0, stores it under qr_code2.
     */
    int scanForQrcode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Admins get the full settings layout; other users get the worker layout. The null checks
        // on the QR and test groups below let the same setup run against either one.
        setContentView(KuaimaBaseApplication.theOne.is_admin ? R.layout.activity_printer : R.layout.activity_printer_for_worker);
        setTitle("小票打印机");

        Bundle bundle = getIntent().getExtras();
        // Without extras there is no printer id, so the screen closes before listenUsb runs;
        // stopListenUsb in onDestroy then finds no receiver and returns.
        if (bundle == null)
        {
            finish();
            return;
        }

        // The id arrives as a string extra; a missing or non-numeric value makes Integer.parseInt
        // throw NumberFormatException here.
        printer_id = Integer.parseInt(bundle.getString("printer_id"));
        printer_name = bundle.getString("printer_name");

        listenUsb();

        // Only btn2 is used for the access action, although refresh still writes a btn1 label into
        // the same group.
        findViewById(R.id.btn1).setVisibility(View.GONE);
        ((ViewGroup)findViewById(R.id.access_group)).findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A second tap during a pending connect would start another startConnect, so it is
                // dropped until ok or failed clears the flag.
                if (connecting)
                {
                    return;
                }

                PrinterControl printerControl = KuaimaShouyinApplication.theOne.getPhoneDevices().findPrinterControl(printer_id);
                PrinterControl.PrinterState printerState = printerControl == null ? null : printerControl.getPrinterState();
                if (printerState == null || printerState.adapter_type == AdapterInfo.ADAPTER_TYPE.NONE.ordinal())
                {
                    addPrinter();
                }
                else
                {
                    // The same button acts as a toggle: a connected printer is closed, and a
                    // disconnected one starts connecting.
                    if (printerState.connected)
                    {
                        KuaimaShouyinApplication.theOne.getPhoneDevices().findPrinterControl(printer_id).close();
                    } else {
                        connecting = true;
                        KuaimaShouyinApplication.theOne.getPhoneDevices().findPrinterControl(printer_id).startConnect(new IOKFAILED() {
                            @Override
                            public void ok() {
                                connecting = false;
                                // The callbacks only clear the flag themselves; refresh and toast
                                // work on the views, so they are handed to MainThread.run with
                                // this activity.
                                MainThread.run(PrinterActivity.this, new Runnable() {
                                    @Override
                                    public void run() {
                                        refresh();
                                    }
                                });
                            }

                            @Override
                            public void failed(final String why) {
                                connecting = false;
                                MainThread.run(PrinterActivity.this, new Runnable() {
                                    @Override
                                    public void run() {
                                        toast(why);
                                        refresh();
                                    }
                                });
                            }
                        });
                    }
                    // Runs right after close or startConnect, so the status shows "连接中..." until a
                    // callback refreshes it again.
                    refresh();
                }
            }
        });

        if (findViewById(R.id.qr_corde_group) != null) {
            findViewById(R.id.qr_corde_group).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The target must be recorded before scanning, because onScanned reads it once
                    // the code comes back.
                    scanForQrcode = 1;
                    PrinterActivity.this.scan(2);
                }
            });
        }

        if (findViewById(R.id.qr_corde2_group) != null) {
            findViewById(R.id.qr_corde2_group).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    scanForQrcode = 2;
                    PrinterActivity.this.scan(2);
                }
            });
        }

        View group = findViewById(R.id.test_step_group);
        if (group != null) {
            group.findViewById(R.id.btn_value).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ESC d 1: feed paper by one line
                    byte[] bytes = new byte[3];
                    bytes[0] = 0x1b;
                    bytes[1] = 0x64;
                    bytes[2] = 1;
                    // ok does nothing; only a failure is reported to the user, as a toast of its
                    // reason.
                    KuaimaShouyinApplication.theOne.getPhoneDevices().findPrinterControl(printer_id).printBytes(bytes, new IOKFAILED() {
                        @Override
                        public void ok() {

                        }

                        @Override
                        public void failed(String why) {
                            toast(why);
                        }
                    });
                }
            });
        }

        group = findViewById(R.id.test_cut_group);
        if (group != null) {
            group.findViewById(R.id.btn_value).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ESC i: cut paper
                    KuaimaShouyinApplication.theOne.getPhoneDevices().findPrinterControl(printer_id).printHex("1B69", new IOKFAILED() {
                        @Override
                        public void ok() {

                        }

                        @Override
                        public void failed(String why) {
                            toast(why);
                        }
                    });
                }
            });
        }

        group = findViewById(R.id.test_print_group);
        if (group != null) {
            group.findViewById(R.id.btn_value).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPrint(v);
                }
            });
        }
    }

    /**
     * The printer type is picked from the menu built in onPrepareOptionsMenu and handled in
     * onOptionsItemSelected.
     */
    void addPrinter()
    {
        openOptionsMenu();
    }

    /**
     * Stores how this printer is reached, which start-up reads to build it again, and rebuilds its
     * control from that.
     */
    void setAdapter(String adapter_type, final String bluetooth_name, final String printer_ip)
    {
        // bluetooth_name and printer_ip are written without callbacks. Only the adapter_type write
        // rebuilds the control, and its ok callback removes the old one before
        // createPrinterIfNotExists so the new control is built from the values just stored.
        KuaimaShouyinApplication.theOne.setPrinterVar(printer_id, "bluetooth_name", bluetooth_name, null);
        KuaimaShouyinApplication.theOne.setPrinterVar(printer_id, "printer_ip", printer_ip, null);
        KuaimaShouyinApplication.theOne.setPrinterVar(printer_id, "adapter_type", adapter_type, new IOKFAILED() {
            @Override
            public void ok() {
                KuaimaShouyinApplication.theOne.getPhoneDevices().removePrinterControl(printer_id);
                KuaimaShouyinApplication.theOne.getPhoneDevices().createPrinterIfNotExists(printer_id, bluetooth_name, printer_ip);
                refresh();
            }

            @Override
            public void failed(String why) {
                toast(why);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Safe to reach after an early finish in onCreate, because stopListenUsb returns when no
        // receiver was registered.
        stopListenUsb();
    }

    String getBluetoothName()
    {
        return KuaimaShouyinApplication.theOne.getPrinterVar(printer_id, "bluetooth_name", "");
    }

    @Override
    protected boolean onScanned(String code) {
        // A null or empty scan stores nothing and returns false; any other code is stored and true
        // is returned at once, before the asynchronous write reports back.
        if (code == null || code.isEmpty())
        {
            return false;
        }
        // For example, after tapping the second QR row, scanForQrcode is 2 and the code is saved
        // as qr_code2.
        KuaimaShouyinApplication.theOne.setPrinterVar(printer_id, scanForQrcode == 1 ? "qr_code1" : "qr_code2", code, new IOKFAILED() {
            @Override
            public void ok() {
                refresh();
            }

            @Override
            public void failed(String why) {
                toast(why);
            }
        });
        return true;
    }

    void refresh()
    {
        // After the branches below, btn2_text is null only while connecting, and btn1_text is the
        // empty string only in the idle, disconnected state.
        String btn1_text = null, btn2_text = null;
        String txt_info = null;

        // Each read supplies the default shown when the variable has never been set, e.g. paper
        // width "58", footer height "5", auto print "off" and address printing "on". The same
        // values are also placed in the editor tags.
        String print_size = KuaimaShouyinApplication.theOne.getPrinterVar(printer_id, "print_size", "58");
        String footer_height = KuaimaShouyinApplication.theOne.getPrinterVar(printer_id, "footer_height", "5");
        String auto_print = KuaimaShouyinApplication.theOne.getPrinterVar(printer_id, "auto_print", "off");
        String print_barcode = KuaimaShouyinApplication.theOne.getPrinterVar(printer_id, "print_barcode", "off");
        String print_shop_address = KuaimaShouyinApplication.theOne.getPrinterVar(printer_id, "print_shop_address", "on");
        String print_shop_phone = KuaimaShouyinApplication.theOne.getPrinterVar(printer_id, "print_shop_phone", "on");
        String print_print_time = KuaimaShouyinApplication.theOne.getPrinterVar(printer_id, "print_print_time", "on");
        String qr_code1 = KuaimaShouyinApplication.theOne.getPrinterVar(printer_id, "qr_code1", "");
        String qr_code2 = KuaimaShouyinApplication.theOne.getPrinterVar(printer_id, "qr_code2", "");
        String qr_code_left = KuaimaShouyinApplication.theOne.getPrinterVar(printer_id, "qr_code_left", "");
        String qr_code_right = KuaimaShouyinApplication.theOne.getPrinterVar(printer_id, "qr_code_right", "");

        String sales_bill_temp = KuaimaShouyinApplication.theOne.getPrinterVar(printer_id, "sales_bill_template", "");
        String sales_bill_print_count = KuaimaShouyinApplication.theOne.getPrinterVar(printer_id, "sales_bill_print_count", "1");
        String buy_bill_temp = KuaimaShouyinApplication.theOne.getPrinterVar(printer_id, "buy_bill_template", "");

        // Stored QR texts may hold real line breaks. They are turned into the two characters
        // backslash and n, so "Scan" newline "us" shows as Scan\nus on one line and reaches the
        // editor that way. onActivityResult reverses this on save.
        qr_code_left = qr_code_left.replace("\n", "\\n");
        qr_code_right = qr_code_right.replace("\n", "\\n");

        PrinterControl printerControl = KuaimaShouyinApplication.theOne.getPhoneDevices().findPrinterControl(printer_id);
        PrinterControl.PrinterState printerState = printerControl == null ? null : printerControl.getPrinterState();
        // With no control, no state or adapter type 0, the screen offers "添加", which matches the
        // add path in the click handler.
        if (printerState == null || printerState.adapter_type == 0)
        {
            btn2_text = "添加";
            txt_info = "尚未设置打印机";
        }
        else
        {
            if (printerState.connected)
            {
                btn2_text = "断开";
                txt_info = String.format("%s (已连接)", printerState.printerName);

            }
            else
            {
                // A disconnected printer shows "连接" only when no connect is pending; otherwise it
                // shows the connecting text with no button label.
                if (connecting == false)
                {
                    btn2_text = "连接";
                    txt_info = String.format("%s (未连接)，请打开打印机，然后点击连接。", printerState.printerName);
                    btn1_text = "";
                } else {
                    txt_info = String.format("%s，连接中...", printerState.printerName);
                }
            }
        }

        set(new Object[] { R.id.tv_title, "打印机状态", R.id.tv_info, txt_info, R.id.btn1, btn1_text}, R.id.access_group);
        set(new Object[] { R.id.tv_title, "打印机状态", R.id.tv_info, txt_info, R.id.btn2, btn2_text}, R.id.access_group);

        // The settings rows and their editor tags exist only in the admin layout, so this whole
        // block is skipped for other users.
        if (KuaimaBaseApplication.theOne.is_admin)
        {
            set(new Object[]{
                            R.id.tv_name, "打印纸张宽度(mm)",
                            R.id.tv_value, print_size},
                    R.id.print_size_group);
            set(new Object[]{
                            R.id.tv_name, "收款自动打印小票",
                            R.id.tv_value, auto_print.equals("on") ? "开启" : "关闭"},
                    R.id.complete_group_auto_print);

            set(new Object[]{R.id.tv_title, "打印模板",
                    R.id.tv_info, ""},
                    R.id.print_template_group_tip);

            set(new Object[]{
                            R.id.tv_name, "账单打印模版",
                            R.id.tv_value, Api.isNullOrEmpty(sales_bill_temp) ? "默认" : sales_bill_temp},
                    R.id.sales_bill_templete);

            set(new Object[]{
                            R.id.tv_name, "账单打印数量",
                            R.id.tv_value, Api.isNullOrEmpty(sales_bill_print_count) ? "1" : sales_bill_print_count},
                    R.id.sales_bill_print_count);

            set(new Object[]{
                            R.id.tv_name, "采购单打印模版",
                            R.id.tv_value, Api.isNullOrEmpty(buy_bill_temp) ? "默认" : buy_bill_temp},
                    R.id.buy_bill_templete);


            set(new Object[] { R.id.tv_title, "打印内容", R.id.tv_info, ""}, R.id.qr_code_group_tip);

            set(new Object[] { R.id.tv_name, "打印地址", R.id.tv_value, print_shop_address.equals("on") ? "开启" : "关闭"}, R.id.group_print_shop_address);
            set(new Object[] { R.id.tv_name, "打印电话", R.id.tv_value, print_shop_phone.equals("on") ? "开启" : "关闭"}, R.id.group_print_shop_phone);
            set(new Object[] { R.id.tv_name, "打印时间", R.id.tv_value, print_print_time.equals("on") ? "开启" : "关闭"}, R.id.group_print_print_time);
            set(new Object[] { R.id.tv_name, "页脚高度", R.id.tv_value, footer_height}, R.id.group_footer_height);
            set(new Object[] { R.id.tv_name, "打印二维码", R.id.tv_value, print_barcode.equals("on") ? "开启" : "关闭"}, R.id.group_print_barcode);
            set(new Object[] { R.id.tv_name, "二维码内容一", R.id.tv_value, qr_code1.isEmpty() ? "未设定" : qr_code1}, R.id.qr_corde_group);
            set(new Object[] { R.id.tv_name, "二维码文字一", R.id.tv_value, qr_code_left.isEmpty() ? "未设定" : qr_code_left}, R.id.qr_corde_p1_group);
            set(new Object[] { R.id.tv_name, "二维码文字二", R.id.tv_value, qr_code_right.isEmpty() ? "未设定" : qr_code_right}, R.id.qr_corde_p2_group);
            set(new Object[] { R.id.tv_name, "二维码内容二", R.id.tv_value, qr_code2.isEmpty() ? "未设定" : qr_code2}, R.id.qr_corde2_group);

            set(new Object[]{R.id.tv_title, "打印测试",
                            R.id.tv_info, ""}
                            , R.id.print_test_group_tip);

            set(new Object[]{
                            R.id.tv_name, "走纸",
                            R.id.btn_value, "走纸"}
                    , R.id.test_step_group);
            set(new Object[]{
                            R.id.tv_name, "切纸",
                            R.id.btn_value, "切纸"}
                    , R.id.test_cut_group);
            set(new Object[]{
                            R.id.tv_name, "打印制作条码",
                            R.id.btn_value, "制作条码"}
                    , R.id.test_print_group);

            // Each "check" tag carries the variable name, title, current value, the choices as
            // JSON value/label pairs and request code 1005. The name comes back in the result and
            // becomes the setPrinterVar key, so it must match the key read above.
            findViewById(R.id.complete_group_auto_print).setTag(Api.buildURL("check", new Object[]{"name", "auto_print", "title", "收款自动打印小票", "value", auto_print, "options", JSONHelper.toJsonArraysByPairs("on", "开启", "off", "关闭").toString(), "request_code", 1005}));
            findViewById(R.id.print_size_group).setTag(Api.buildURL("check", new Object[]{"name", "print_size", "title", "打印纸张宽度", "value", print_size, "options", JSONHelper.toJsonArraysByPairs("58", "58mm", "80", "80mm").toString(), "request_code", 1005}));
            // Footer height is limited to the eleven choices 0 through 10, each labelled with its
            // own number.
            findViewById(R.id.group_footer_height).setTag(Api.buildURL("check", new Object[]{"name", "footer_height", "title", "页脚高度", "value", footer_height, "options", JSONHelper.toJsonArraysByPairs("0", "0", "1", "1", "2", "2", "3", "3", "4", "4", "5", "5", "6", "6", "7", "7", "8", "8", "9", "9", "10", "10").toString(), "request_code", 1005}));

            // "input" tags carry a hint instead of options, so the value comes back as typed; the
            // print count in particular is stored as free text, with no numeric check here.
            findViewById(R.id.sales_bill_templete).setTag(Api.buildURL("input", new Object[]{"name", "sales_bill_template", "title", "账单模版", "value", sales_bill_temp, "request_code", 1005, "hint", "如有定制模版，请向客服获取模版编号。"}));
            findViewById(R.id.sales_bill_print_count).setTag(Api.buildURL("input", new Object[]{"name", "sales_bill_print_count", "title", "账单打印数量", "value", sales_bill_print_count, "request_code", 1005, "hint", ""}));
            findViewById(R.id.buy_bill_templete).setTag(Api.buildURL("input", new Object[]{"name", "buy_bill_template", "title", "采购单模版", "value", buy_bill_temp, "request_code", 1005, "hint", "如有定制模版，请向客服获取模版编号。"}));


            findViewById(R.id.group_print_shop_address).setTag(Api.buildURL("check", new Object[]{"name", "print_shop_address", "title", "打印店铺地址", "value", print_shop_address, "options", JSONHelper.toJsonArraysByPairs("on", "开启", "off", "关闭").toString(), "request_code", 1005}));
            findViewById(R.id.group_print_shop_phone).setTag(Api.buildURL("check", new Object[]{"name", "print_shop_phone", "title", "打印店铺电话", "value", print_shop_phone, "options", JSONHelper.toJsonArraysByPairs("on", "开启", "off", "关闭").toString(), "request_code", 1005}));
            findViewById(R.id.group_print_print_time).setTag(Api.buildURL("check", new Object[]{"name", "print_print_time", "title", "打印打印时间", "value", print_print_time, "options", JSONHelper.toJsonArraysByPairs("on", "开启", "off", "关闭").toString(), "request_code", 1005}));
            findViewById(R.id.group_print_barcode).setTag(Api.buildURL("check", new Object[]{"name", "print_barcode", "title", "打印二维码", "value", print_barcode, "options", JSONHelper.toJsonArraysByPairs("on", "开启", "off", "关闭").toString(), "request_code", 1005}));
            // The escaped form of the QR text goes into the tag, which keeps the value on one line
            // inside the built URL.
            findViewById(R.id.qr_corde_p1_group).setTag(Api.buildURL("input", new Object[]{"name", "qr_code_left", "title", "二维码文字一", "value", qr_code_left, "hint", "请输入需要在二维码显示的文字信息一", "request_code", 1005}));
            findViewById(R.id.qr_corde_p2_group).setTag(Api.buildURL("input", new Object[]{"name", "qr_code_right", "title", "二维码文字二", "value", qr_code_right, "hint", "请输入需要在二维码显示的文字信息二", "request_code", 1005}));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshing on every start picks up changes made while the screen was hidden, such as
        // after returning from the Bluetooth enable request, whose result code 12 is not handled
        // in onActivityResult.
        refresh();

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on each open, so clearing it first keeps items from piling up. The
        // ids 1 to 3 match the branches in onOptionsItemSelected, and order 4 places Bluetooth
        // last.
        menu.clear();

        menu.add(0, 1, 1, "USB打印机");

        menu.add(0, 2, 2, "网络打印机");

        menu.add(0, 3, 4, "蓝牙打印机");

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (1 == itemId) {
            // USB needs no address, so both the stored Bluetooth name and IP are cleared to empty.
            toast("请将打印机数据线插入手机USB口");
            setAdapter("usb", "", "");
            return true;
        } else if (2 == itemId) {
            // check accepts any text, including an empty string, so the IP is stored after
            // trimming without any format check.
            input_or_cancel_ip("请填写打印机IP地址:", "", new MyDialog.IINPUTCANCEL() {
                @Override
                public boolean check(String s) {
                    return true;
                }

                @Override
                public void input(String s) {
                    setAdapter("network", "", s.trim());
                }

                @Override
                public void cancel() {

                }
            });
            return true;
        } else if (3 == itemId) {
            // When Bluetooth is off, the system enable request is shown and the selection returns
            // false. The user has to choose Bluetooth from the menu again once it is on.
            if (!BlueToothControl.isBluetoothEnabled()) {
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 12);
                return false;
            }
            // The chosen imaging-class device's name comes back under request code 1006.
            Bundle bundle = new Bundle();
            // The picker is given the imaging major device class as "major_device_class".
            bundle.putInt("major_device_class", BluetoothClass.Device.Major.IMAGING);
            Goto(SelectBTDeviceActivity.class, false, bundle, 1006);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Non-null only between listenUsb and stopListenUsb. The null reset stops a second
     * unregisterReceiver call, which would throw for a receiver that is no longer registered.
     */
    BroadcastReceiver usbListener = null;
    void listenUsb()
    {
        IntentFilter filter = new IntentFilter();
        usbListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                UsbDevice device = (UsbDevice)intent.getParcelableExtra("device");

                String action = intent.getAction();
                // Attach and detach are handled the same way: the screen simply re-reads the
                // printer state.
                if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED))
                {
                    refresh();
                }
                else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED))
                {
                    refresh();
                }
            }
        };

        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // Registered in onCreate and released only in onDestroy, so USB changes also refresh the
        // screen while it is in the background.
        registerReceiver(usbListener, filter);
    }

    void stopListenUsb()
    {
        if (usbListener == null)
        {
            return;
        }

        unregisterReceiver(usbListener);
        usbListener = null;
    }

    public void onPrint(View view)
    {
        // Two chained dialogs: first the barcode content, which must not be empty, then the bar
        // width, which defaults to "3".
        input_or_cancel_text("请输入要打印的内容", "", new MyDialog.IINPUTCANCEL() {
            @Override
            public boolean check(String s) {
                return s.length()>0;
            }

            @Override
            public void input(final String content) {
                input_or_cancel_decimal("请设置条码宽度", "3", new MyDialog.IINPUTCANCEL() {
                    @Override
                    public boolean check(String s) {
                        return !s.isEmpty();
                    }

                    @Override
                    public void input(String s) {
                        int width;
                        try {
                            // The width dialog accepts decimals, but only whole numbers parse. For
                            // example "2.5" throws here, shows the integer warning and prints
                            // nothing.
                            width = Integer.parseInt(s);
                        } catch (NumberFormatException e) {
                            toast("条码宽度必须为整数！");
                            return;
                        }
                        // printBarcode reports failure by returning false, which is taken to mean
                        // the printer is not connected.
                        if (!KuaimaShouyinApplication.theOne.getPhoneDevices().findPrinterControl(printer_id).printBarcode(content, width))
                        {
                            toast("打印失败，请先连接打印机！");
                        }
                    }

                    @Override
                    public void cancel() {

                    }
                });
            }

            @Override
            public void cancel() {

            }
        }, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results from the settings editors arrive under 1005 with the variable name and new
        // value; a cancelled editor (not RESULT_OK) changes nothing.
        if (requestCode == 1005 && resultCode == RESULT_OK)
        {
            Bundle bundle = data.getExtras();
            if (bundle.containsKey("name"))
            {
                String name = bundle.getString("name");
                String value = bundle.getString("value");

                // An empty name would write a variable with no key, so it is rejected with a toast
                // before anything is stored.
                if (name.isEmpty())
                {
                    toast("名称无效！");
                    return;
                }

                // Only the two QR text fields were escaped in refresh, so only they have the
                // two-character backslash-n turned back into real line breaks before saving.
                if (name.equals("qr_code_left"))
                {
                    value = value.replace("\\n", "\n");
                }
                if (name.equals("qr_code_right"))
                {
                    value = value.replace("\\n", "\n");
                }

                KuaimaShouyinApplication.theOne.setPrinterVar(printer_id, name, value, new IOKFAILED() {
                    @Override
                    public void ok() {
                        refresh();
                    }

                    @Override
                    public void failed(String why) {
                        toast(why);
                    }
                });
            }
        }
        else if (requestCode == 1006 && resultCode == RESULT_OK)
        {
            // The Bluetooth picker returns the chosen device name under "text". It becomes
            // bluetooth_name, and the stored IP is cleared.
            setAdapter("bluetooth", data.getStringExtra("text"), "");
        }

    }
}
