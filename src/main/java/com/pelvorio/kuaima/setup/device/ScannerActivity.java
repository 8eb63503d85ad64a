/*
 * Configures the barcode scanner screen on top of InputDeviceActivity, with the scanner from the
 * application's devices as its input device. The options menu adds a USB, HID/SPP or BLE scanner.
 * The BLE path checks Bluetooth, then location permission on API 23 and above, then location
 * service, before searching for the first listed BLE scanner. showDeviceStatus fills the
 * function-barcode rows from saved scanner settings and tags each with an input URL under request
 * code 1005, and onActivityResult saves the value returned for that code and refreshes the screen.
 */
package com.pelvorio.kuaima.setup.device;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.device.input.InputerControl;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

public class ScannerActivity extends InputDeviceActivity {
    @Override
    protected InputerControl getInputDevice() {
        return KuaimaBaseApplication.theOne.getDevices().scanner;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_scanner);

        findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the two buttons sends its own label text as the command, so changing a
                // label changes the command sent.
                doCommand(((Button)v).getText().toString());
            }
        });

        findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCommand(((Button)v).getText().toString());
            }
        });
        this.setTitle("条码扫描枪");
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    boolean addBLEScanner(){
        if (!checkBluetooth()) {
            toast("请开启蓝牙功能！");
            return false;
        }
        if ( !checkLocationService()){
            toast("请开启定位权限！");
            return false;
        }
        // The first key of app_valid_ble_scanners is taken as the MAC address to search for.
        String mac = (String) KuaimaBaseApplication.theOne.app_valid_ble_scanners.keys().next();
        // 15 * 1000 gives 15000; a false return shows a failure toast and stops before the
        // searching message.
        if ( !inputerControl.findBLEScanner(this, mac, (int)(15 * 1000))) {
            toast("搜寻失败！");
            return false;
        }
        toast("扫码枪搜寻中...");
        return true;
    }

    void addScannerBLE() {
        if ( !checkBluetooth()){
            NetApp.toast("请开启蓝牙！");
            return;
        }
        // Below API 18 (JELLY_BEAN_MR2) no BLE search is made and the screen is only refreshed;
        // from API 23 the runtime location permission is checked first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!checkLocationPermission(true, "搜寻蓝牙设备将需要先获得位置权限许可"))
                    return;
            }
            if ( !checkLocationService()){
                NetApp.toast("请开启定位！");
                return;
            }
            // On a failed search addBLEScanner has already shown a toast, so no refresh follows.
            if ( !addBLEScanner()) return;
        }
        refresh();
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        menu.add(Menu.NONE, 1, 1, "USB扫码枪");
        menu.add(Menu.NONE, 2, 2, "HID扫码枪");
        menu.add(Menu.NONE, 3, 3, "BLE扫码枪");
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (1 == itemId) {
            addUSBDevice("usb_scanner");
            return true;
        } else if ( 2 == itemId){
            addHIDorSPP();
            return true;
        } else if ( 3 == itemId){
            addScannerBLE();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    void showDeviceStatus(){
        super.showDeviceStatus();

        this.set(new Object[]{R.id.tv_title, "功能条码", R.id.tv_info, "扫描以下条码，完成特定功能，实现快速收银"}
                , R.id.function_group_tip);

        // Each row holds the layout group id, the scanner setting name, the title shown and the
        // input hint.
        Object[][] menuItems = new Object[][]{
                {R.id.delete_group, "delete",  "删除码", "请扫描删除码"},
                {R.id.cancel_group, "cancel",  "取消码","请扫描取消码"},
                {R.id.submit_group, "ok",  "确定码","请扫描确定码"},
                {R.id.cash_pay_group, "pay_cash",  "收款完成(现金)","请扫描收款完成条码"},
                {R.id.card_pay_group, "pay_card",  "收款完成(刷卡)","请扫描收款完成条码"},
                {R.id.alipay_group, "pay_alipay",  "收款完成(支付宝)","请扫描收款完成条码"},
                {R.id.weixin_pay_group, "pay_weixin",  "收款完成(微信)","请扫描收款完成条码"},
                {R.id.cash_0_5_group, "cash_05",  "现金 0.5元", "请扫描5角码"},
                {R.id.cash_1_group, "cash_1",  "现金 1元", "请扫描1元码"},
                {R.id.cash_5_group, "cash_5",  "现金 5元", "请扫描5元码"},
                {R.id.cash_10_group, "cash_10",  "现金 10元", "请扫描10元码"},
                {R.id.cash_20_group, "cash_20",  "现金 20元","请扫描20元码"},
                {R.id.cash_50_group, "cash_50",  "现金 50元", "请扫描50元码"},
                {R.id.cash_100_group, "cash_100",  "现金 100元","请扫描100元码"},
                {R.id.open_cash_box_group, "open_cash_box",  "打开钱箱条码", "请扫描打开钱箱条码"},
                {R.id.print_group, "print",  "小票打印", "请扫描小票打印条码"},
                {R.id.close_group, "close",  "订单关闭", "请扫描订单关闭码"},

        };
        for (Object[] item: menuItems ){
            View view = this.findViewById((int)item[0]);
            // Groups missing from the current layout are skipped.
            if ( view!= null) {
                String v = KuaimaBaseApplication.theOne.getScannerVar(item[1].toString(), "");
                // The tag stores an input URL with the setting's current value and request code
                // 1005, the code that onActivityResult handles.
                view.setTag(Api.buildURL("input", new Object[]{"name", item[1].toString(), "title", item[2].toString(), "value", v, "hint", item[3].toString(), "request_code", 1005}));
                // An unset value is shown as "-".
                this.set(new Object[]{R.id.tv_name, item[2].toString()
                        , R.id.tv_value, v.isEmpty() ? "-" : v}
                        , (int)item[0]);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if ( resultCode == RESULT_OK){
            switch (requestCode){
                case 1005:{
                    Bundle bundle = intent.getExtras();
                    // Only results that name a setting are saved; the value is stored under that
                    // name and the screen refreshes once the save succeeds.
                    if (bundle.containsKey("name")
                    ){
                        String name = bundle.getString("name");
                        String v = bundle.getString("value");
                        KuaimaBaseApplication.theOne.setScannerVar(name, v, new IOKFAILED(){
                            @Override
                            public void ok() {
                                refresh();
                            }
                            @Override
                            public void failed(String message) {
                                toast(message);
                            }
                        });
                        return;
                    }

                    return;
                }
            }
        }

    }
}
