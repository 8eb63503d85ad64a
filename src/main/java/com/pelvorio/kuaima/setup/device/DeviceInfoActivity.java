package com.pelvorio.kuaima.setup.device;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

import java.util.Arrays;

/**
 * Device management ("device_info"): one row per kind of device, its tag being the action that
 * opens that device's screen. Shop-wide devices are listed for the admin only.
 */
public class DeviceInfoActivity extends NavigateActivity {

    ListView listview = null;
    MultiCellAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        listview = (ListView) findViewById(R.id.listview);
        setTitle("设备管理");

        adapter = new MultiCellAdapter(this) {
            @Override
            public Integer[] getLayoutOfRows() {
                return JSONHelper.matrix(getRows()).toIntegerArray(0);
            }

            @Override
            public void renderView(int position, Object d, View v) {
                Object[] row = getRows()[position];
                if (row.length < 2) return;
                String key = (String) row[1];
                Object value = "";
                if (key.equals("printers")) {
                    value = String.format("%d台", KuaimaShouyinApplication.theOne.getPrinterIDs().size());
                } else if (key.equals("printer_tpsl")) {
                    value = KuaimaBaseApplication.theOne.getPrinterTpslVar("bluetooth_name", "");
                } else if (key.equals("scanner")) {
                    value = KuaimaBaseApplication.theOne.getDevices().scanner.getStateString();
                } else if (key.equals("keyboard")) {
                    value = KuaimaBaseApplication.theOne.getDevices().keyboard.getStateString();
                }
                set(new Object[] {
                        R.id.svg_view, row[2],
                        R.id.tv_name, row[3],
                        R.id.tv_value, value
                }, v);
                v.setTag(key);
            }
        };
        listview.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDataChanged() {
        adapter.notifyDataSetChanged();
    }

    Object[][] getRows() {
        Object[][] rows = new Object[][] {
            new Object[] {R.layout.cell_image_label_value_access, "printers", R.raw.printer, "小票打印机"},
            new Object[] {R.layout.cell_image_label_value_access, "printer_tpsl", R.raw.price_label, "价签打印机"},
            new Object[] {R.layout.cell_image_label_value_access, "scanner", R.raw.scanner, "条码扫描枪"},
            new Object[] {R.layout.cell_image_label_value_access, "keyboard", R.raw.keyboard, "键盘"},
            new Object[] {R.layout.cell_image_label_value_access, "voice", R.raw.voice, "语音提醒"},
            new Object[] {R.layout.cell_sep},
            new Object[] {R.layout.cell_image_label_value_access, "screens", R.raw.screen, "自助收银机"},
            new Object[] {R.layout.cell_image_label_value_access, "self_shop", R.raw.shop, "屏显"},
            new Object[] {R.layout.cell_image_label_value_access, "vending_machines", R.raw.avm, "自动售货机"},
            new Object[] {R.layout.cell_image_label_value_access, "cameras", R.raw.camera, "网络摄像头"},
            new Object[] {R.layout.cell_image_label_value_access, "local_server", R.raw.server, "本地服务器"},
        };
        // The rows from the separator on are shop-wide devices, for the admin only.
        return KuaimaBaseApplication.theOne.is_admin ? rows : Arrays.copyOf(rows, 5);
    }
}
