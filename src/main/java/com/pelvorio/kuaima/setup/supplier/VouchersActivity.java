/*
 * Shows the app-wide voucher list split into three tabs by a segment control: unused and
 * unexpired, used, and expired. Switching tabs rebuilds state_vouchers from
 * KuaimaBaseApplication.theOne.vouchers and notifies the adapter. The adapter reads that same
 * field to draw each voucher's value, source, validity and use date. A tip on the screen offers
 * sharing the app, which onTip handles.
 */
package com.pelvorio.kuaima.setup.supplier;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.renmera.store.ui.SegmentLayout;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VouchersActivity  extends NavigateActivity {
    BaseAdapter adapter;
    SegmentLayout segment;
    /**
     * Vouchers for the selected tab; this stays empty until the segment first reports a change.
     */
    JSONArray state_vouchers = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vouchers);

        ListView lv = (ListView)findViewById(R.id.listview);
        setTitle("我的抵用券");

        segment = (SegmentLayout)findViewById(R.id.sl_state);
        segment.setListener(new SegmentLayout.IStateListener() {
            @Override
            public boolean onWillChange(int state, int newState, Object oldTag, Object newTag) {
                return true;
            }

            @Override
            public void onChanged(int oldState, int state, Object oldTag, Object newTag) {
                // Each change starts from an empty array and scans the whole global list again.
                state_vouchers = new JSONArray();
                for (int i = 0; i < KuaimaBaseApplication.theOne.vouchers.length(); i++) {
                    try {
                        JSONObject v = KuaimaBaseApplication.theOne.vouchers.getJSONObject(i);
                        // A voucher with a use date belongs to state 1. Otherwise, a valid date
                        // earlier than now puts it in state 2, and a missing or later valid date
                        // puts it in state 0. v.get throws when a key is absent, so the catch
                        // skips such a voucher.
                        if (!Api.isNullOrEmpty(v.get("vcher_use_dt"))) {
                            if (state == 1)
                                state_vouchers.put(v);
                        } else {
                            boolean hasValidDate = !Api.isNullOrEmpty(v.get("vcher_valid_dt"));
                            if (hasValidDate && Api.datetime.parseDatetime(v.optString("vcher_valid_dt")).before(new Date())) {
                                if(state == 2){
                                    state_vouchers.put(v);
                                }
                            }else {
                                if (state == 0)
                                    state_vouchers.put(v);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Redraws the list from the rebuilt array.
                adapter.notifyDataSetChanged();
            }
        });
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return state_vouchers.length();
            }

            @Override
            public Object getItem(int position) {
                try {
                    return state_vouchers.getJSONObject(position);
                } catch (JSONException e) {
                    // An unreadable entry is returned as an empty object rather than failing.
                    return new JSONObject();
                }
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.cell_voucher, parent, false);
                }
                // The title shows the value with one decimal, so 5 becomes ¥5.0. The source line
                // shows the first ten characters of vcher_create_dt followed by the source
                // description.
                JSONObject v = (JSONObject) getItem(position);

                set(R.id.tv_title, String.format("抵用券 ¥%.1f",v.optDouble("vcher_value")), convertView);
                set(R.id.tv_info,  String.format("来源：%s %s",
                        v.optString("vcher_create_dt").substring(0,10),
                        v.optString("vcher_create_for_desc")), convertView);


                try {
                    // Both branches set tv_top_right and tv_info2 because rows are recycled
                    // through convertView. Used vouchers show validity at the top right and the
                    // use date below; unused ones clear the top right and show validity below.
                    if (!Api.isNullOrEmpty(v.get("vcher_use_dt"))){
                        set(R.id.tv_top_right,String.format("有效期: %s",
                                day(v.opt("vcher_valid_dt"))) ,convertView);

                        set(R.id.tv_info2,  String.format("使用：%s",
                                v.optString("vcher_use_dt").substring(0,10)), convertView);
                    }else {
                        set(R.id.tv_top_right,"",convertView);
                        set(R.id.tv_info2,  String.format("有效期: %s",
                                day(v.opt("vcher_valid_dt"))), convertView);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return convertView;
            }
        };
        lv.setAdapter(adapter);

        showTip("如何获取抵用券？通过分享本软件，新用户和您都可获赠抵用券。", "分享APP");


    }

    @Override
    protected void onTip() {
        // The tip button opens the share action through the navigation stack.
        getStack().doAction("share_app",this);
    }

    private static String day(Object dt) {
        // Null or empty input gives an empty string. Longer values keep their first ten
        // characters, so a 19-character timestamp string becomes 10 characters, and shorter values
        // pass unchanged.
        String s = Api.isNullOrEmpty(dt) ? "" : dt.toString();
        return s.length() > 10 ? s.substring(0, 10) : s;
    }

    @Override
    public boolean isNeedSession(){
        return true;
    }

}
