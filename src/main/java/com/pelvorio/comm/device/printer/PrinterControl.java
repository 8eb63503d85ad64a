/*
 * Connects to a printer over USB, a TCP socket or Bluetooth, and turns JSON print jobs into tasks
 * queued on the connected printer. The constructor fixes the transport in adapter_type, and
 * startConnect picks its connection path from that value. On success, one of the createPrinter
 * overloads wraps the connection in an ESCPrinter or HMP300 and stores it as the active printer.
 * printJob is the main entry: without an active printer it parks the job in pendingJobs, starts a
 * connection and replays the parked jobs on a background thread once connected. active_printer,
 * is_connecting and pendingJobs are shared by all these paths, and an adapter close clears the
 * active printer so the next job reconnects.
 */
package com.pelvorio.comm.device.printer;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.device.bluetooth.BlueToothControl;
import com.pelvorio.comm.device.bluetooth.IBluetoothConnectionDelegate;
import com.pelvorio.comm.device.printer.adapter.BTAdapter;
import com.pelvorio.comm.device.printer.adapter.SocketAdapter;
import com.pelvorio.comm.device.printer.adapter.USBAdapter;
import com.pelvorio.comm.device.printer.esc.ESCPrinter;
import com.pelvorio.comm.device.printer.hmp300.HMP300;
import com.pelvorio.comm.device.printer.qs.QSPrinter;
import com.pelvorio.comm.device.usb.UsbHelper;
import com.pelvorio.comm.session.connection.HttpHelper;
import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.ISelector;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The printer-facing calls (printText, printBitmap and the rest) only queue numbered tasks on the
 * active printer; the Bluetooth plumbing comes from BlueToothControl.
 */
public class PrinterControl extends BlueToothControl implements IPrinter {
    /**
     * Snapshot of a printer's transport, display name and connection flag, returned by
     * getPrinterState either from the active printer or built from this controller's fields.
     */
    public static class PrinterState {
        public static final int ADAPTER_NONE = 0;
        public static final int ADAPTER_TYPE_USB = 1;
        public static final int ADAPTER_TYPE_BLUETOOTH = 2;
        public static final int ADAPTER_TYPE_NETWORK = 3;

        public String printerName;
        public boolean connected;
        public int adapter_type;
    }

    /**
     * The constructor never assigns ADAPTER_NONE, so without an active printer this is true. With
     * an active printer it depends on the type that printer reports.
     */
    public boolean hasInstalled() {
        PrinterState st = this.getPrinterState();
        if (st != null) {
            if (st.adapter_type != PrinterState.ADAPTER_NONE) return true;
        }
        return false;
    }

    public int printer_id;

    protected Context context;
    private Printer active_printer=null;
    public String bluetooth_address;//蓝牙　mac
    protected String bluetooth_name;//蓝牙介绍
    protected String printer_ip;//打印机ip 如果是网络打印机
    protected int adapter_type; //打印连接方式
    /**
     * The transport is chosen by priority: a non-empty Bluetooth name wins, then a non-empty IP,
     * otherwise USB. The Bluetooth address is stored but plays no part in the choice. For example,
     * a name of "HM-P300" together with an IP still gives ADAPTER_TYPE_BLUETOOTH.
     */
    public PrinterControl(Context cont,String bluetooth_addr,String bluetooth_name,String printer_ip){
        this.context=cont;
        this.bluetooth_address=bluetooth_addr;
        this.bluetooth_name=bluetooth_name;
        this.printer_ip=printer_ip;
        if(!Api.isNullOrEmpty(bluetooth_name))
            adapter_type=PrinterState.ADAPTER_TYPE_BLUETOOTH;
        else if(!Api.isNullOrEmpty(printer_ip))
            adapter_type=PrinterState.ADAPTER_TYPE_NETWORK;
        else adapter_type=PrinterState.ADAPTER_TYPE_USB;
    }
    protected Printer getActivePrinter(){
        return this.active_printer;
    }
    protected void setActivePrinter(Printer p)
    {
        this.active_printer=p;
    }
    /**
     * Connected means only that an active printer object exists. It is set by the createPrinter
     * overloads and cleared by close and onThisClose.
     */
    public boolean isConnected(){
        return this.getActivePrinter()!=null;
    }
    public Object[] getPrinterIP()
    {
        if(Api.isNullOrEmpty(this.printer_ip))return null;
        if(this.printer_ip.contains(":")) {
            String[] sarr=this.printer_ip.split(":");
            return new Object[]{sarr[0],Integer.parseInt(sarr[1])};
        }
        return new Object[]{this.printer_ip};
    }
    /**
     * When no printer is active, the snapshot's connected flag is necessarily false, because
     * isConnected tests the same active printer.
     */
    public PrinterState getPrinterState()
    {
        if(this.getActivePrinter()!=null) return this.getActivePrinter().getPrinterState();
        PrinterState st=new PrinterState();
        st.adapter_type=this.adapter_type;
        st.connected=this.isConnected();
        st.printerName=this.bluetooth_name;
        return st;
    }

    boolean is_connecting=false;
    //find
    public BluetoothDevice findDevice(final String dvc_name) {

        ArrayList<BluetoothDevice> devs = selectBondedDevices(new ISelector<BluetoothDevice>(){
            @Override
            public boolean isMatch(BluetoothDevice bluetoothDevice) {
                return dvc_name.equalsIgnoreCase(bluetoothDevice.getName());
            }
        });
        for (BluetoothDevice device : devs) {

            return device;
        }

        return null;
    }

    /**
     * Bonded devices are first filtered by isDeviceAvailable, a case-insensitive match on
     * bluetooth_name, and then compared to name case-sensitively. The first hit is handed to the
     * inherited unbondDevice overload, and false means no device passed both tests.
     */
    public boolean unbondDevice(String name,IOK on_action) {
        ArrayList<BluetoothDevice> ary = selectBondedDevices(new ISelector<BluetoothDevice>() {
            @Override
            public boolean isMatch(BluetoothDevice dvc) {
                String s=dvc.getName();
                return isDeviceAvailable(dvc);
            }
        });
        for (BluetoothDevice device : ary) {
            if(device.getName().equals(name))
                return unbondDevice(device,on_action);
        }
        return false;
    }
    /**
     * HM-P300 and Qsprinter get model-specific UUIDs from their printer classes. Every other name
     * falls back to the standard Serial Port Profile UUID.
     */
    public UUID getUUID(String name,String address){
        if(name.equals("HM-P300"))
            return HMP300.getUUID(address);
        else if(name.equals("Qsprinter"))
            return QSPrinter.getUUID(address);
        return  UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    }
    @Override
    public final boolean isDeviceAvailable(BluetoothDevice device) {
        String name=device.getName();
        String addr=device.getAddress();
        if(name==null || addr==null)return false;
        return name.equalsIgnoreCase(bluetooth_name);
    }

    @Override
    public void onConnected(BluetoothSocket socket) {
        // The Bluetooth overload of createPrinter keeps an existing active printer, so a repeated
        // connect callback does not replace a working printer.
        this.setActivePrinter(this.createPrinter(socket));
    }

    /**
     * kill connection to printer
     */
    @Override
    public void onThisClose() {
        // Only acts when a printer is active, so calling it twice produces a single close and a
        // single toast.
        if (this.getActivePrinter() != null) {
            this.getActivePrinter().close();
            this.setActivePrinter(null);
            Toast.makeText(NetApp.theOne,"连接断开",Toast.LENGTH_LONG).show();
        }
    }

    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * One-shot receiver for the USB permission answer. It unregisters itself on the first matching
     * intent, so each permission request needs a fresh instance.
     */
    class PermitBroadcastReceiver extends BroadcastReceiver{
        private IOKFAILED onRequestPermitResult=null;
        public PermitBroadcastReceiver(IOKFAILED onRequestPermitResult) {
            this.onRequestPermitResult = onRequestPermitResult;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                context.unregisterReceiver(this);
                UsbDevice usbDevice=intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A grant that arrives without a device extra calls neither ok nor failed on the
                // wrapped callback.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if(usbDevice != null){
                        onRequestPermitResult.ok();
                        this.onRequestPermitResult=null;
                    }
                } else {
                    this.onRequestPermitResult.failed("授权失败，打印机无法使用！");
                    this.onRequestPermitResult=null;
                }
            }
        }
    }
    /**
     * createPrinter already stores the new printer as active, so the returned value is not needed
     * here. This overload always reports success.
     */
    private boolean connectTo(final UsbDevice usb_dvc,final IOKFAILED callback)
    {
        Printer usb_printer = this.createPrinter(usb_dvc);
        if(callback!=null)callback.ok();
        return true;
    }
    private boolean connectTo(String ip,int port,final IOKFAILED callback)
    {
        // Blocking I/O, so callers run it off the main thread; startConnect does this inside a new
        // Thread. The connect attempt times out after 5 seconds and reads time out after 30
        // seconds.
        try {
            Socket socket=new Socket();
            socket.connect(new InetSocketAddress(ip,port),5000);
            socket.setSoTimeout(30000);
            Printer usb_printer = this.createPrinter(socket);
            if(callback!=null)callback.ok();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            if(callback!=null)callback.failed("连接失败！");
        }
        return false;
    }

    /**
     * start connecting to the printer over USB, network or bluetooth, depending on the adapter type
     */
    public boolean startConnect(final IOKFAILED callback)
    {
        Context ctx= NetApp.theOne;
        if(this.getActivePrinter()!=null){
            callback.failed("已连接");
            return false;
        }
        // is_connecting stops overlapping attempts; each branch below must reset it on every
        // outcome.
        if(this.is_connecting) {callback.failed("连接中...");return false;}
        if(this.adapter_type==PrinterState.ADAPTER_TYPE_USB)
        {
            // The first query, with the flag false, finds printer-class USB devices. The second,
            // with the flag true, gives devices that are connected at once without a permission
            // request. Otherwise permission is requested for the first device found.
            Set<UsbDevice> ids=UsbHelper.selectUSBDevices(ctx,UsbConstants.USB_CLASS_PRINTER,false);
            if(ids.size()>0){
                this.is_connecting = true;
                Set<UsbDevice> authed_ids=UsbHelper.selectUSBDevices(ctx,UsbConstants.USB_CLASS_PRINTER,true);
                if(authed_ids.size()>0) {
                    // Only the first device in the set is used, because the loop breaks after one
                    // connect.
                    for (UsbDevice usb_dvc : authed_ids) {
                        this.connectTo(usb_dvc,callback);
                        break;
                    }
                    this.is_connecting = false;
                }else{
                    final UsbDevice device=ids.iterator().next();
                    UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
                    // The PendingIntent broadcasts ACTION_USB_PERMISSION, which the receiver
                    // registered just before it is filtered to. The receiver must be registered
                    // before requestPermission so that the answer cannot be missed.
                    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                    ctx.registerReceiver(new PermitBroadcastReceiver(new IOKFAILED() {
                        @Override
                        public void ok() {
                            connectTo(device,callback);
                            is_connecting = false;
                        }

                        @Override
                        public void failed(String msg) {
                            NetApp.toast(msg);
                            if(callback!=null)callback.failed(msg);
                            is_connecting = false;
                        }
                    }), filter);
                    usbManager.requestPermission(device, mPermissionIntent);
                }
                // Returns true while the permission dialog is still pending; the callback fires
                // from the receiver later.
                return true;
            }else{
                callback.failed("未找到USB打印机");
                return false;
            }

        }
        else if(this.adapter_type==PrinterState.ADAPTER_TYPE_NETWORK) {
            // If the IP is null or empty, this branch starts nothing and falls through to return
            // false without calling the callback.
            final Object[] ip_port=this.getPrinterIP();
            if(ip_port!=null && ip_port.length>0 && !ip_port[0].toString().isEmpty()) {
                this.is_connecting = true;
                // Socket connect is blocking network I/O, which Android does not allow on the main
                // thread, so it runs on its own thread and reports back from there.
                new Thread(new Runnable(){

                    @Override
                    public void run() {
                        String ip = ip_port[0].toString();
                        int port = 9100;
                        if (ip_port.length > 1) port = (Integer) ip_port[1];
                        // connectTo reports the outcome to the callback itself.
                        connectTo(ip, port, callback);
                        is_connecting = false;
                    }
                }).start();
                return true;
            }
        }
        /* bluetooth */
        else if(this.adapter_type==PrinterState.ADAPTER_TYPE_BLUETOOTH) {
            // With a configured name the match is a case-insensitive name comparison.
            // isDeviceAvailable is the fallback.
            ArrayList<BluetoothDevice> devices = this.selectBondedDevices(new ISelector<BluetoothDevice>() {
                @Override
                public boolean isMatch(BluetoothDevice dvc) {
                    if(!Api.isNullOrEmpty(bluetooth_name)) { // match bt name
                        return bluetooth_name.equalsIgnoreCase(dvc.getName());
                    }
                    else return isDeviceAvailable(dvc);
                }
            });
            // A null list is taken to mean the Bluetooth adapter could not be queried, while an
            // empty list means no bonded device matched.
            if (devices == null) {
                callback.failed("蓝牙设备不可访问");
                return false;
            }
            if (devices.size() == 0) {
                callback.failed("打印机未配对");
                return false;
            }
            NetApp.toast("打印机连接中...");
            // Only the first matching device is tried, because the loop breaks after starting one
            // SPP connection. The progress dialog is dismissed in both delegate callbacks.
            for (BluetoothDevice device : devices) {
                BaseActivity.s_showProgress(null);
                this.is_connecting = true;
                this.startConnectToSPPDevice(
                        ctx,
                        device,
                        this.isInSecure(device),
                        new IBluetoothConnectionDelegate() {
                            @Override
                            public void onConnected(BluetoothSocket socket) {
                                BaseActivity.s_dismissProgress();
                                is_connecting = false;
                                // createPrinter stores the printer as active, so the local
                                // variable is not needed.
                                Printer df_prt = createPrinter(socket);

                                if (callback != null) callback.ok();
                                else
                                    NetApp.toast("打印机连接成功");
                            }

                            @Override
                            public void onConnectFailed(String msg) {
                                BaseActivity.s_dismissProgress();
                                is_connecting = false;
                                if (callback != null) callback.failed(msg);
                                else NetApp.toast(msg);
                            }
                        }
                );
                break;
            }
            return true;
        }
        return false;
    }
    /**
     * Discovers, pairs and then connects in one chain, with every outcome reported through
     * onResult. The result codes map as the messages show: 1 means no suitable device was found, 2
     * means paired (then an SPP connect follows), 3 means pairing failed and 4 means a system
     * error.
     */
    public boolean startFindAndPairAndConnect(final Context ctx, final IOKFAILED callback) {
        if(!this.is_connecting)this.is_connecting=true;
        BroadcastReceiver rs = this.findAndPair(ctx, new IDeviceFindPairListener() {
            boolean founded=false;
            @Override
            public void onDiscoveryStarted() {
                TextOut("打印机搜寻中...");
            }

            @Override
            public void onDiscoveryComplete() {
                TextOut("打印机搜寻结束");
            }

            @Override
            public String getPairPin(BluetoothDevice device) { //ask pin code
                // Returning null declines to supply a PIN for devices whose name does not match
                // the configured printer.
                if (isDeviceAvailable(device) == false) return null;
                return getPrinterPin(device);
            }

            @Override
            public void onPairing(BluetoothDevice device) {
                TextOut("配对中...");
            }

            @Override
            public void onResult(int resultCode,BluetoothDevice device) {
                if(resultCode==1){
                    is_connecting=false;
                    if(callback!=null)callback.failed("没有找到合适的设备");
                }
                else if(resultCode==3) {
                    is_connecting=false;
                    if (callback != null) callback.failed("配对失败");
                }else if(resultCode==4) {
                    is_connecting=false;
                    if (callback != null) callback.failed("系统异常");
                }else if(resultCode==2) {
                    TextOut("配对成功!");
                    // The connect reuses isInSecure, so subclasses that override it affect both
                    // startConnect and this path.
                    startConnectToSPPDevice(ctx,
                            device,
                            isInSecure(device),
                            new IBluetoothConnectionDelegate() {
                                @Override
                                public void onConnected(BluetoothSocket socket) {
                                    is_connecting=false;
                                    createPrinter(socket);
                                    if (callback != null) callback.ok();
                                }

                                @Override
                                public void onConnectFailed(String msg) {
                                    is_connecting=false;
                                    if (callback != null) callback.failed(msg);
                                }
                            });
                }
            }
        });
        // True only when findAndPair started discovery. Results still arrive later through
        // onResult.
        if(rs!=null) return true;
        return false;
    }


    /**
     * The numeric codes tag each task for Printer.addTask: 10 text, 20 barcode, 30 QR code, 40
     * bitmap, 45 URL bitmap and 50 raw command. All of these return false only when no printer is
     * active; true means the task was queued, not that it was printed.
     */
    @Override
    public boolean printCommand(byte[] cmd)
    {
        return this.print(50,cmd);
    }
    @Override
    public boolean printBitmap(Bitmap img,int mode){
        return this.print(40,new Object[]{img,mode});
    }
    @Override
    public boolean printUrlBitmap(String url,int mode){
        return this.print(45,new Object[]{url,mode});
    }
    @Override
    public boolean printText(String text) {
        return this.print(10,text);
    }
    @Override
    public boolean printBarcode(int barcode_type,String code,int size) {
        return this.print(20,new Object[]{barcode_type,code,size});
    }
    @Override
    public boolean printQrCode(String code,int type,int v) {
        return this.print(30,new Object[]{code,type,v});
    }
    /**
     * Convenience overload that always passes barcode type 73 to the three-argument printBarcode.
     */
    public boolean printBarcode(String data,int height){ return printBarcode(73,data,height);}
    //print raw bytes as a single job
    public void printBytes(byte[] bytes,IOKFAILED callback){
        // Wraps the bytes in a one-line job, for example [["bytes_command", bytes]], so it gets
        // printJob's connect-and-replay handling.
        JSONArray cmd=new JSONArray();
        {
            JSONArray line=new JSONArray();
            line.put("bytes_command");
            line.put(bytes);
            cmd.put(line);
        }
        this.printJob(cmd,callback);
    }
    public boolean printHex(String hex,final IOKFAILED callback){
        JSONArray cmd=new JSONArray();
        {
            JSONArray line=new JSONArray();
            line.put("hex_command");
            line.put(hex);
            cmd.put(line);
        }
        return this.printJob(cmd,callback);
    }

    /**
     * open cash box
     * @return false if no printer is installed.
     */
    public boolean openCashBox(final IOKFAILED on_result){
        // The cash drawer command goes through the printer as hex, so it also connects on demand
        // through printJob.
        if(!this.hasInstalled())return false;

        return this.printHex("1b70001708",on_result);
    }
    /** queue a task on the active printer */
    private boolean print(int cmd,Object data){
        // Every print* helper funnels through here. The task array is {code, payload}, for example
        // {10, "hello"} for printText("hello").
        if(this.getActivePrinter()==null)return false;
        Object[] arg={cmd,data};
        this.getActivePrinter().addTask(arg);
        return true;
    }

    public final String getPin(BluetoothDevice device) {
        return getPrinterPin(device);
    }
    /**
     * Hooks for subclasses: by default no pairing PIN is offered and a secure Bluetooth connection
     * is requested.
     */
    protected String getPrinterPin(BluetoothDevice device) { return null;}
    protected boolean isInSecure(BluetoothDevice device){return false;}

    /**
     * Each createPrinter overload both builds and stores the active printer. Its onAdapterClosed
     * routes to onConnectionLost, which clears the active printer so the next printJob reconnects.
     * Incoming data is ignored because onRead is empty.
     */
    protected Printer createPrinter(final UsbDevice usb_dvc){
        Printer active_printer=new ESCPrinter(new USBAdapter(this.context,usb_dvc)) {
            @Override
            protected void onRead(byte[] bs, int num) {
            }

            @Override
            public void onAdapterClosed() {
                onConnectionLost();
            }
        };
        this.setActivePrinter(active_printer);
        return active_printer;
    }
    /* network printer */
    protected Printer createPrinter(Socket socket){
        this.setActivePrinter(new ESCPrinter(new SocketAdapter(this.context,socket)) {
            @Override
            protected void onRead(byte[] bs, int num) {
            }
            @Override
            public void onAdapterClosed() {
                onConnectionLost();
            }
        });
        return this.getActivePrinter();
    }
    protected Printer createPrinter(BluetoothSocket socket){
        // Returns the current printer untouched when one is active, even if it sits on a different
        // socket.
        if(this.getActivePrinter()!=null) return this.getActivePrinter();
        Printer printer;
        BluetoothDevice device=socket.getRemoteDevice();
        // set printer model
        if("HM-P300".equals(device.getName()))
        {
            printer=new HMP300(socket) {
                @Override
                protected void onRead(byte[] buf, int num) {
                }

                @Override
                public void onAdapterClosed() {
                    onConnectionLost();
                }
            };
        }
        else{
            printer=new ESCPrinter(new BTAdapter(socket)) {

                @Override
                protected void onRead(byte[] buf, int num) {
                }
                @Override
                public void onAdapterClosed() {
                    onConnectionLost();
                }
            };
        }

        this.setActivePrinter(printer);
        return printer;
    }
    /**
     * Jobs waiting for a connection. They are replayed in order by the connect callback in
     * printJob and cleared on success or failure.
     */
    List<JSONArray> pendingJobs=new ArrayList<>();

    /**
     * Returns true when the job was queued or dispatched, or handed to a connect attempt. Returns
     * false when a line fails or the JSON is malformed. Each job is an array of lines such as
     * [["text","Total 5.00"],["cut"]].
     */
    public boolean printJob(final JSONArray jobs,final IOKFAILED callback)
    {
        if(this.getActivePrinter()==null){
            this.pendingJobs.add(jobs);
            // startConnect reports its own refusals through failed() below as well, and a refused
            // start clears every pending job. While an earlier call of this method is still
            // connecting, the job is only queued for that call to replay.
            if(this.is_connecting && this.pendingJobs.size()>1) return true;
            if(!this.startConnect(new IOKFAILED() {
                @Override
                public void ok() {
                    // The replay runs on a worker thread, so url_bitmap lines are downloaded there
                    // instead of being deferred to the printer's task queue.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Each replay now finds an active printer and takes the dispatch
                            // branch, each reporting to the same callback once per pending job.
                            for(JSONArray pending:pendingJobs){
                                printJob(pending,callback);
                            }
                            pendingJobs.clear();
                        }
                    }).start();
                }

                @Override
                public void failed(String msg) {
                    pendingJobs.clear();
                    if(callback!=null)callback.failed(msg);
                    else NetApp.toast(msg);
                }
            })) {
                // A false return from startConnect may follow a failed call already made by
                // startConnect itself, so the callback can hear about one refusal twice.
                if(callback!=null)callback.failed("连接失败！");
                else NetApp.toast("连接失败");
            }

            return true;
        }
        else
        {
            //<editor-fold desc="Print routine">
            try {
                // Lines are handled in order and dispatch stops at the first line whose task is
                // not queued. Lines already queued stay queued.
                for (int loop = 0; loop < jobs.length(); loop++) {
                    JSONArray line=jobs.getJSONArray(loop);
                    String sCmd = line.getString(0).toLowerCase();
                    boolean success=false;

                    // Command names are compared after lower-casing, so "TEXT" and "text" are the
                    // same.
                    if (sCmd.equals("text")) {//["text","this is a text."]
                        String sText=line.getString(1);
                        success = this.printText(sText);

                    } else if (sCmd.equals("url_bitmap")) {
                        String sUrl = line.getString(1);//["url_bitmap",url,mode]
                        int bitmap_mode=0;
                        if(line.length()>2)
                            bitmap_mode=line.getInt(2);
                        // downloading is not allowed on the main thread, hand it to the printer task queue
                        if(Api.isMainThread()) {success=this.printUrlBitmap(sUrl, bitmap_mode);} else {
                        // A path starting with "/" is resolved against the session's base URL, for
                        // example "/img/logo.png" becomes an absolute URL before download.
                        if(sUrl.startsWith("/"))sUrl = ShopApplication.theOne.session.getAbsoluteUrl(sUrl);
                        InputStream stream= HttpHelper.http_download(sUrl, null, null);
                        Bitmap bmp= null;
                        // A failed download leaves success false, so the job stops with the
                        // print-failed message.
                        if(stream!=null) {
                            bmp=BitmapFactory.decodeStream(stream);
                            try {
                                stream.close();
                                success = this.printBitmap(bmp, bitmap_mode);//print bitmap

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        }
                    } else if (sCmd.equals("bitmap")) {
                        // The bitmap must be stored in the JSONArray as a Bitmap object, not as
                        // text; anything else throws ClassCastException, which the JSONException
                        // handler does not catch.
                        Bitmap bitmap=(Bitmap)line.get(1);
                        int bitmap_mode=0;
                        if(line.length()>2)
                            bitmap_mode=line.getInt(2);
                        success = this.printBitmap(bitmap, bitmap_mode);
                    } else if (sCmd.equals("cut")) {
                        // "cut" sends a fixed two-byte raw command.
                        success= this.printCommand(new byte[]{0x1b, 0x69});
                    } else if (sCmd.equals("hex_command")) {
                        String sCommand = line.get(1).toString();
                        byte[] cmd = Api.hex2Bytes(sCommand);
                        success=this.printCommand(cmd);
                    } else if (sCmd.equals("bytes_command")) {
                        byte[] cmd = (byte[]) line.get(1);
                        success=this.printCommand(cmd);
                    } else if (sCmd.equals("barcode128")) {
                        String text=line.getString(1);
                        int height=4;
                        if(line.length()>2)
                            height=(Integer)line.get(2);
                        success=this.printBarcode(text,height);
                    } else if (sCmd.equals("barcode2")) {
                        String data=line.getString(1);
                        if(data.length()>0){
                            try {
                                data=new String(data.getBytes("utf8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            int size=384;
                            if(line.length()>4)
                                size=line.getInt(4);
                            Bitmap qr=Api.createZxingqrCode(data, size, size/2);
                            
                            if(line.optString(2).length()>0){
                                qr=Api.textOut(qr, line.getString(2), 24, 0, 0, size/3);
                            }
                            if(line.optString(3).length()>0){
                                qr=Api.textOut(qr, line.getString(3), 24, size*2/3, 0, size/3);
                            }
                            qr=Api.resizeImage(qr, size, size/2);
                            success=this.printBitmap(qr,0);//print a bitmap
                        }


                    }else {
                        // Unknown commands are reported and skipped without failing the job.
                        NetApp.toast(String.format("unsupport cmd %s",sCmd));
                        continue;
                    }
                    if(!success){
                        if(callback!=null)
                            callback.failed("打印失败！");
                        else
                            NetApp.toast("打印失败!");
                        return false;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                if(callback!=null)
                    callback.failed("打印失败！");
                else
                    NetApp.toast("打印失败!");
                return false;
            }
            //</editor-fold>
            if(callback!=null) callback.ok();
            return true;
        }
    }
    /**
     * Called from each printer's onAdapterClosed; closing clears the active printer so isConnected
     * turns false.
     */
    void onConnectionLost() {
        NetApp.toast("打印机断开");
        this.close();
    }

    @Override
    public boolean close() {
        if(this.getActivePrinter()!=null) {
            this.getActivePrinter().close();
            this.setActivePrinter(null);
        }
        return true;
    }

    @Override
    public boolean isDeviceAvailable(UsbDevice device) {
        return false;
    }
}
