/*
 * Shows order reminders of the type picked in a segment bar, sorted by one of five header columns.
 * onCreate finds the views and wires the segment bar, row clicks and header buttons. Each
 * refresh() rewrites the summary figures and header titles, clears the list, and sends an rpc with
 * the type and sort order. A successful reply fills the list through a SimpleAdapter that tags
 * each row with a sales URL, and a row click opens that URL. order_column and is_order_desc hold
 * the sort between calls: onOrder changes them, and refreshColumns and refresh read them.
 */
package com.pelvorio.kuaima.main.bills;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.renmera.store.ui.FrameLayoutItem;
import com.renmera.store.ui.SegmentLayout;
import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.device.input.InputerControl;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class WarningLinearLayout extends FrameLayoutItem {
    SegmentLayout seg_warning_type;
    ListView listview = null;
    ListAdapter adapter;
    Button btnCol1, btnCol2, btnCol3, btnCol4, btnCol5;
    /**
     * Sort column: 0 means none chosen, and 1 to 5 match btnCol1 to btnCol5 and the five titles in
     * refreshColumns.
     */
    int order_column = 0;
    /**
     * Direction for order_column; refresh sends the column negated when this is true.
     */
    boolean is_order_desc = true;

    public WarningLinearLayout(Context context) {
        super(context);
    }

    public WarningLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public WarningLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public String getTitle() {
        return "订单提醒";
    }

    @Override
    public void onCreate(Bundle bundle) {
        // refresh() and showResult() use seg_warning_type and listview, so these lookups must be
        // done before the first refresh.
        seg_warning_type = (SegmentLayout) findViewById(R.id.seg_warning_type);
        seg_warning_type.setListener(new SegmentLayout.IStateListener() {
            @Override
            public boolean onWillChange(int old_index, int wait_index, Object old_obj, Object wait_obj) {
                return true;
            }

            @Override
            public void onChanged(int old_index, int new_index, Object old_obj, Object new_obj) {
                refresh();
            }
        });
        listview = (ListView) findViewById(R.id.lvWaring);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag is the sales URL that showResult's getView sets on every row view before
                // it is shown.
                String url = view.getTag().toString();
                activity.doAction(url);
            }
        });
        btnCol1 = (Button) findViewById(R.id.btn_column1);
        btnCol2 = (Button) findViewById(R.id.btn_column2);
        btnCol3 = (Button) findViewById(R.id.btn_column3);
        btnCol4 = (Button) findViewById(R.id.btn_column4);
        btnCol5 = (Button) findViewById(R.id.btn_column5);
        // All five buttons share one listener, which tells them apart by comparing the clicked
        // view with each field.
        btnCol1.setOnClickListener(onOrder);
        btnCol2.setOnClickListener(onOrder);
        btnCol3.setOnClickListener(onOrder);
        btnCol4.setOnClickListener(onOrder);
        btnCol5.setOnClickListener(onOrder);
    }

    @Override
    public void onStart() {
        refresh();
    }

    @Override
    public void onStop() {
    }

    @Override
    public boolean onBarcodeScanned(InputerControl ic, String barcode) {
        // Scans are not handled here; false leaves them to other handlers.
        return false;
    }

    @Override
    public void refresh() {
        // The list is emptied before the request, so rows of the previous type or order do not
        // stay on screen while the reply is pending.
        refreshColumns();
        showResult(new JSONArray());

        // The selected segment index plus one is sent as the reminder type.
        int type = seg_warning_type.getSelectedItem() + 1;
        activity
                .rpc(150, type, new Object[][]{{"order_by", is_order_desc ? -order_column : order_column}}, new IResponse() {
                    @Override
                    public void onResponse(boolean success, Object[] response) {
                        if (!success) {
                            NetApp.toast("请求失败！");
                            return;
                        }
                        // A successful reply carries an error code at index 0. When the code is
                        // non-zero, index 1 holds the message to show; when it is zero, index 1
                        // holds the row array.
                        int error = (Integer)response[0];
                        if(error != 0){
                            activity.alert(response[1].toString());
                            return;
                        }
                        showResult((JSONArray)response[1]);
                    }
                });
    }

    void refreshColumns() {
        // Index 1 is the shown value and index 2 the part used for the rate: 200.0 and 50.0 give
        // "¥ 200.0" and "25.0%".
        Double[] realtime_data = KuaimaBaseApplication.theOne.menu.getProductStockRemainCountAndValue(0);
        String value = "0";
        String rate = "-";
        // A zero value skips the division and leaves "0" and "-".
        if (realtime_data[1] != 0) {
            value = String.format("¥ %.1f", realtime_data[1]);
            rate = String.format("%.1f%%", realtime_data[2] * 100 / realtime_data[1]);
        }

        activity.set(R.id.tv_value, value, this);
        activity.set(R.id.tv_will_exp_value, rate, this);

        int[] ids = new int[]{R.id.btn_column1, R.id.btn_column2, R.id.btn_column3, R.id.btn_column4, R.id.btn_column5};
        String[] titles = new String[]{"订单号", "产品摘要", "金额(¥)", "会员", "状态"};
        // Only the title at index order_column - 1 gets an arrow: for example, column 2 descending
        // reads "产品摘要 ↓". With order_column 0 every title stays plain.
        for (int i = 0; i < ids.length; i++) {
            if (order_column == (i + 1))
                titles[i] += is_order_desc ? " ↓" : " ↑";
            activity.set(ids[i], titles[i], this);
        }
    }

    void showResult(JSONArray jaResult) {
        // agr_id is taken with the shown fields even though it is not bound to a view, because
        // getView needs it to build the row URL.
        List data = JSONHelper.arrays(jaResult).toMaps(new String[]{"agr_id", "agr_no", "products", "amount", "mber_phone", "agr_state"});
        String[] from = new String[]{"agr_no", "products", "amount", "mber_phone", "agr_state"};
        int[] to = new int[]{R.id.tv_agr_no, R.id.tv_names, R.id.tv_amount, R.id.tv_mber_phone, R.id.tv_state};

        // A new adapter is built on every call, replacing the list's previous one.
        adapter = new SimpleAdapter(activity, data, R.layout.cell_bill_warning_1, from, to) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                convertView = super.getView(position, convertView, parent);
                // agr_id is cast to Integer and sent as bill_id in the sales URL that onItemClick
                // opens.
                convertView.setTag(Api.buildURL("sales", new Object[]{"bill_id", (Integer) ((Map) getItem(position)).get("agr_id")}));
                return convertView;
            }
        };
        listview.setAdapter(adapter);
    }

    View.OnClickListener onOrder = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // column stays 0 if the view matches none of the five buttons.
            int column = 0;
            if (view == btnCol1)
                column = 1;
            else if (view == btnCol2)
                column = 2;
            else if (view == btnCol3)
                column = 3;
            else if (view == btnCol4)
                column = 4;
            else if (view == btnCol5)
                column = 5;

            // Clicking the active column flips its direction. A newly chosen column starts
            // ascending for column 1 and descending for the other four.
            if (order_column == column)
                is_order_desc = !is_order_desc;
            else {
                order_column = column;
                if (column == 1)
                    is_order_desc = false;
                else
                    is_order_desc = true;
            }
            // refresh redraws the header arrows and reloads the list with the new order.
            refresh();
        }
    };
}
