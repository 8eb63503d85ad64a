package com.pelvorio.kuaima.setup.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.pelvorio.comm.device.input.InputerControl;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

/**
 * Keyboard settings screen. Enter, Esc and Delete are fixed (matchFunctionCommand); the other
 * functions are bound to the keys stored in the keyboard function codes.
 */
public class KeyboardActivity extends InputDeviceActivity {
    @Override
    protected InputerControl getInputDevice() {
        return KuaimaBaseApplication.theOne.getDevices().keyboard;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyboard);

        View.OnClickListener command = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCommand(((Button) v).getText().toString());
            }
        };
        findViewById(R.id.btn1).setOnClickListener(command);
        findViewById(R.id.btn2).setOnClickListener(command);
        setTitle("键盘");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        menu.add(Menu.NONE, 1, 1, "USB键盘");
        menu.add(Menu.NONE, 2, 2, "蓝牙键盘");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            addUSBDevice("usb_keyboard");
            return true;
        } else if (item.getItemId() == 2) {
            addHIDorSPP();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    void showDeviceStatus() {
        super.showDeviceStatus();

        set(new Object[]{R.id.tv_title, "功能键", R.id.tv_info, "按下设定的按键，完成特定功能，实现快速收银"}
                , R.id.function_group_tip);

        // Layout group id, function code, title and input hint.
        Object[][] keys = new Object[][]{
                {R.id.cash_pay_start_group, KuaimaBaseApplication.FUNCTION_CODE.PAY_CASH_MODE, "现金收款", "请按现金收款键"},
                {R.id.cash_pay_group, KuaimaBaseApplication.FUNCTION_CODE.PAY_CASH, "收款完成(现金)", "请按收款完成键"},
                {R.id.card_pay_group, KuaimaBaseApplication.FUNCTION_CODE.PAY_CARD, "收款完成(刷卡)", "请按收款完成键"},
                {R.id.alipay_group, KuaimaBaseApplication.FUNCTION_CODE.PAY_ALIPAY, "收款完成(支付宝)", "请按收款完成键"},
                {R.id.weixin_pay_group, KuaimaBaseApplication.FUNCTION_CODE.PAY_WEIXIN, "收款完成(微信)", "请按收款完成键"},
                {R.id.open_cash_box_group, KuaimaBaseApplication.FUNCTION_CODE.OPEN_CASH_BOX, "打开钱箱", "请按打开钱箱键"},
                {R.id.print_group, KuaimaBaseApplication.FUNCTION_CODE.PRINT, "小票打印", "请按小票打印键"},
                {R.id.close_group, KuaimaBaseApplication.FUNCTION_CODE.CLOSE, "订单关闭", "请按订单关闭键"},
        };
        for (Object[] key : keys) {
            View view = findViewById((int) key[0]);
            if (view == null) continue;
            String v = KuaimaBaseApplication.theOne.getKeyboardVar(key[1].toString(), "");
            view.setTag(Api.buildURL("input", new Object[]{"name", key[1].toString(), "title", key[2].toString(), "value", v, "hint", key[3].toString(), "request_code", 1005}));
            set(new Object[]{R.id.tv_name, key[2].toString(), R.id.tv_value, v.isEmpty() ? "-" : v}, (int) key[0]);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1005 && resultCode == RESULT_OK) {
            Bundle bundle = intent.getExtras();
            if (!bundle.containsKey("name")) return;
            KuaimaBaseApplication.theOne.setKeyboardVar(bundle.getString("name"), bundle.getString("value"), new IOKFAILED() {
                @Override
                public void ok() {
                    refresh();
                }

                @Override
                public void failed(String message) {
                    toast(message);
                }
            });
        }
    }
}
