/*
 * Shows a stock-warning list whose rows depend on the selected segment and on a sort column chosen
 * with five header buttons. Every refresh redraws the summary and header labels, clears the list,
 * then asks the server for rows and binds them when the reply arrives. onCreate must run before
 * refresh, because it looks up the segment, list and buttons and attaches their listeners. The
 * click handler and refresh share order_column and is_order_desc, and the sign of the sent
 * order_by value carries the direction. Each row keeps a product_info URL as its tag, and a tap on
 * the row passes that URL to the activity.
 */
package com.pelvorio.kuaima.main.stock;

import android.content.Context;
import android.graphics.Color;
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
import android.widget.TextView;

import com.renmera.store.ui.FrameLayoutItem;
import com.renmera.store.ui.SegmentLayout;
import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.device.input.InputerControl;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class WarningLinearLayout extends FrameLayoutItem {
    public WarningLinearLayout(Context context) {
        super(context);
    }

    public WarningLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public WarningLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    SegmentLayout seg_warning_type;
    ListView listview = null;
    ListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        seg_warning_type = (SegmentLayout)findViewById(R.id.seg_warning_type);
        // onWillChange returns true, so every segment switch is allowed, and each switch reloads
        // the list for the new type.
        seg_warning_type.setListener(new SegmentLayout.IStateListener() {
            @Override
            public boolean onWillChange(int oldIndex, int newIndex, Object oldValue, Object newValue) {
                return true;
            }

            @Override
            public void onChanged(int oldIndex, int newIndex, Object oldValue, Object newValue) {
                refresh();
            }
        });

        listview = (ListView)findViewById(R.id.lvWaring);

        this.btnCol1 = (Button) findViewById(R.id.btn_column1);
        this.btnCol2 = (Button) findViewById(R.id.btn_column2);
        this.btnCol3 = (Button) findViewById(R.id.btn_column3);
        this.btnCol4 = (Button) findViewById(R.id.btn_column4);
        this.btnCol5 = (Button) findViewById(R.id.btn_column5);
        // All five buttons share one listener, which tells them apart by comparing the clicked
        // view with each field.
        this.btnCol1.setOnClickListener(onOrder);
        this.btnCol2.setOnClickListener(onOrder);
        this.btnCol3.setOnClickListener(onOrder);
        this.btnCol4.setOnClickListener(onOrder);
        this.btnCol5.setOnClickListener(onOrder);
    }

    Button btnCol1, btnCol2, btnCol3, btnCol4, btnCol5;

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    /**
     * A value of 0 means no sort column has been picked yet, and 1 to 5 match btnCol1 to btnCol5.
     */
    int order_column = 0;
    boolean is_order_desc = true;
    View.OnClickListener onOrder = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // For any view that is not one of the five buttons, btn stays 0.
            int btn = 0;
            if(v == btnCol1) btn = 1;
            else if(v == btnCol2) btn = 2;
            else if(v == btnCol3) btn = 3;
            else if(v == btnCol4) btn = 4;
            else if(v == btnCol5) btn = 5;
            // Clicking the current column flips the direction. A new column starts ascending if it
            // is column 1 and descending otherwise. For example, with column 3 descending,
            // clicking 3 gives ascending, and then clicking 1 gives column 1 ascending.
            if(btn == order_column)
                is_order_desc = !is_order_desc;
            else {
                order_column = btn;
                if (btn == 1) is_order_desc = false;
                else is_order_desc = true;
            }

            refresh();
        }
    };

    @Override
    public void refresh()	{
        refreshColumns();

        // Empties the list first, so rows from the previous type or order are not shown while the
        // request is pending.
        showResult(new JSONArray());
        // Sends the segment index plus one, so index 0 goes out as 1. order_by is the column
        // number, made negative when descending: column 3 descending sends -3, ascending sends 3,
        // and no column sends 0.
        activity.rpc(102, seg_warning_type.getSelectedItem()+1, new Object[][]{
                {"order_by", is_order_desc ? -order_column : order_column},
        }, new IResponse() {
            @Override
            public void onResponse(boolean success, Object[] result) {
                if(!success) { NetApp.toast("请求失败！"); return;}
                // A nonzero status in result[0] means result[1] is a message to show. Zero means
                // result[1] holds the row array.
                if((Integer)result[0] != 0)	{
                    activity.alert(result[1].toString());
                    return;
                }
                showResult((JSONArray)result[1]);
            }
        });
    }

    void refreshColumns() {
        // remain[2] is shown as a percentage of remain[1]. For example, 2000 and 150 give "¥
        // 2000.0" and "7.5%". When remain[1] is 0 the labels stay "0" and "-", and the division is
        // skipped.
        Double[] remain = KuaimaBaseApplication.theOne.menu.getProductStockRemainCountAndValue(0);
        String value = "0", rate = "-";
        if(remain[1] != 0) {
            value =  String.format("¥ %.1f", remain[1]);
            rate = String.format("%.1f%%", remain[2] * 100 / remain[1]);
        }
        activity.set(R.id.tv_value, value, this);
        activity.set(R.id.tv_will_exp_value, rate, this);

        // Labels come from cvs2 by position, and only the chosen sort column gets an arrow. cvs2
        // is rebuilt on each call, so arrows never pile up: column 2 descending reads "库存量 ↓".
        int[] cols = {R.id.btn_column1,R.id.btn_column2,R.id.btn_column3,R.id.btn_column4,R.id.btn_column5};
        String[] cvs1 = {"警报信息","品名/规格","库存量","成本(¥)"};
        String[] cvs2 = {"品名/规格","库存量","成本(¥)","保质期","库压%"};
        int c = 0;
        for(int col : cols) {
            if(this.order_column == c + 1)
                cvs2[c] += is_order_desc ? " ↓" : " ↑";
            activity.set(col, cvs2[c], this);
            c++;
        }
        // The fifth column is shown only for segment index 2, matching the per-row rate column in
        // showResult.
        findViewById(R.id.btn_column5).setVisibility(seg_warning_type.getSelectedItem() == 2 ? View.VISIBLE : View.GONE);
    }

    void showResult(JSONArray ja)	{
        // Turns the JSON rows into maps that hold the listed fields; getView reads them by these
        // names.
        List<Map<String,Object>> mas = JSONHelper.arrays(ja).toMaps(new String[]{
                "product_id", "warning_info", "product_name", "remain_count", "remain_value", "text_color", "exp_date", "will_exp_value"
        });
        adapter = new SimpleAdapter(activity, mas, R.layout.cell_product_warning_1, new String[] { "product_name_spec", "amount" }, new int[]{R.id.tv_name, R.id.tv_value }) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // After the base view is built, getView fills every row field itself from the row
                // map.
                View view = super.getView(position, convertView, parent);
                Map<String,?> map = (Map<String,?>)getItem(position);
                // The expiry text is dark gray unless exp_date parses to a moment before now,
                // which turns it red. An empty or unparsable date stays gray.
                int textColor = getResources().getColor(R.color.darkGray);
                if(!Api.isNullOrEmpty(map.get("exp_date"))) {
                    Date d = Api.datetime.parseDatetime(map.get("exp_date").toString());
                    if(d != null && d.before(new Date())) {
                        textColor = Color.rgb(231,0,0);
                    }
                }
                ((TextView)view.findViewById(R.id.tv_expire_date)).setTextColor(textColor);

                activity.set(R.id.tv_product_name_spec, map.get("product_name"), view);
                activity.set(R.id.tv_expire_date, Api.ifNullOrEmpty(map.get("exp_date"), "-"), view);
                activity.set(R.id.tv_remain_count, Api.trimFloat(map.get("remain_count")), view);
                activity.set(R.id.tv_remain_value, Api.ifNullOrEmpty(Api.trimFloat(map.get("remain_value")),"-"), view);
                int idx = seg_warning_type.getSelectedItem();
                // For segment index 2, the row shows will_exp_value as a whole-number percentage
                // of remain_value. For example, 100 of 400 gives "25%", and a remain_value of 0 or
                // missing shows "-".
                if(idx == 2) {
                    Double remain = Api.ifNull(map.get("remain_value"), 0.0);
                    Double will_expire = Api.ifNull(map.get("will_exp_value"), 0.0);
                    String rate = remain == 0 ? "-" : String.format("%.0f%%",  will_expire * 100 / remain);
                    view.findViewById(R.id.tv_will_exp_value).setVisibility(View.VISIBLE);
                    activity.set(R.id.tv_will_exp_value, rate, view);
                } else {
                    view.findViewById(R.id.tv_will_exp_value).setVisibility(View.GONE);
                }

                // The URL stored here is what the item click listener below hands to
                // activity.doAction.
                view.setTag(Api.buildURL("product_info", new Object[] {
                        "product_id", (int)map.get("product_id"),
                        "init_frame",	"list"
                }));
                return view;
            }
        };
        // Replaces the listener set by any earlier showResult call.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                activity.doAction(view.getTag().toString());
            }
        });
        listview.setAdapter(adapter);
    }

    @Override
    public boolean onBarcodeScanned(InputerControl inputer, String barcode) {
        // Barcode scans are not handled by this panel.
        return false;
    }
}
