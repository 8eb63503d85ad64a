/*
 * Shows a list of past totals for a chosen date range and lets the user change either end through
 * a date picker. onCreate sets the default range and calls refresh. refresh redraws the two date
 * rows, stores the picker actions in their tags and sends the range to the server, and showResult
 * draws the reply. Picked dates come back through onActivityResult_2, which updates date_from or
 * date_to and calls refresh again, so these two fields carry the range between calls.
 */
package com.pelvorio.kuaima.main.bills;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.renmera.store.ui.FrameLayoutItem;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryLinearLayout extends FrameLayoutItem {
    NavigateActivity activity = null;
    ListView listview = null;
    SimpleAdapter adapter;
    /**
     * Chooses between sales and the other query kind; it sets how far back the default range
     * starts, the sub-code sent with the remote call and the action prefix put on each row.
     */
    String mode = "sales";
    JSONObject shop_info = null;
    /**
     * Range ends kept as full dates; the server gets only their formatted date, with the end moved
     * one day later.
     */
    Date date_from,date_to;

    public HistoryLinearLayout(Context context) {
        super(context);
    }

    public HistoryLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HistoryLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cached from the base item so the callbacks below can reach the hosting screen's helpers.
        activity = super.activity;
        listview = (ListView)findViewById(R.id.listview);
        if(mode.equals("sales")){
            activity.setTitle("历史查询");
            // Sales mode starts the default range 7 days back, as passed to nextDays; the other
            // mode starts 30 days back.
            date_from = Api.datetime.nextDays(null,-7);
        }else{
            activity.setTitle("历史查询");
            date_from = Api.datetime.nextDays(null,-30);
        }
        shop_info  = KuaimaBaseApplication.theOne.shop_info;
        activity.set(R.id.tv_title,"时间段",findViewById(R.id.group_period));
        date_to = new Date();
        //initialize
        refresh();
    }

    @Override
    public void onStart() {
        refresh();
    }

    @Override
    public void onStop() {
    }

    @Override
    public void refresh() {
        List<Map<String,Object>> list = new ArrayList<Map<String, Object>>();
        Map<String,Object> date = new HashMap<String,Object>();
        list.add(date);
        activity.set(R.id.tv_name,"开始日期",findViewById(R.id.group_from));
        activity.set(R.id.svg_view, R.raw.start,findViewById(R.id.group_from));
        activity.set(R.id.tv_value, Api.datetime.formatDatetime(date_from,"yyyy-MM-dd"),findViewById(R.id.group_from));
        activity.set(R.id.tv_value,Api.datetime.formatDatetime(date_to,"yyyy-MM-dd"),findViewById(R.id.group_to));
        // Each date row's tag holds a picker action; its request_code is the same layout id that
        // onActivityResult_2 checks, and name tells the result which field to set.
        String action_from = Api.buildURL("date",
                "title","开始日期",
                "name","date_from",
                "date", Api.datetime.formatDate(date_from),
                "request_code", R.layout.activity_select_date);
        findViewById(R.id.group_from).setTag(action_from);

        String action_to = Api.buildURL("date",
                "title","截止日期",
                "name","date_to",
                "date", Api.datetime.formatDate(date_to),
                "request_code", R.layout.activity_select_date);
        findViewById(R.id.group_to).setTag(action_to);

        activity.set(R.id.tv_name,"截止日期",findViewById(R.id.group_to));
        activity.set(R.id.svg_view,R.raw.end,findViewById(R.id.group_to));
        // Remote call 46 takes sub-code 1 in sales mode and 2 otherwise, and sends an end one day
        // after date_to, so when both ends fall on the same day the request still spans one day.
        activity.rpc(46,mode.equals("sales")?1:2,new Object[][]{
                {"from",Api.datetime.formatDate(date_from)},
                {"to",Api.datetime.formatDate(Api.datetime.nextDays(date_to,1))}
        }, new IResponse() {
            @Override
            public void onResponse(boolean success, Object[] response) {
                if(success){
                    // A status of 0 in response[0] means response[1] is the result array; any
                    // other status carries a message in response[1] for the alert. A failed call
                    // only shows a toast and leaves the list as it was.
                    if ((int) response[0] == 0){
                        showResult((JSONArray)response[1]);
                    }else{
                        activity.alert(response[1].toString());
                    }
                }else{
                    activity.toast("请求失败！");
                }
            }
        });
    }
    /**
     * Puts the record count in the result header and binds each record's date to the name cell;
     * the amount cell's bound value is replaced in getView.
     */
    void showResult(JSONArray json_result){
        activity.set(R.id.tv_title,String.format("查询结果（%d条）",json_result.length()),findViewById(R.id.group_result));
        List<Map<String,Object>> list = JSONHelper.array(json_result).toMapList();
        adapter = new SimpleAdapter(activity,list,R.layout.cell_label_value_access,new String[]{"date","amount"},new int[]{R.id.tv_name,R.id.tv_value}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Map<String,Object> item = (Map<String,Object>)getItem(position);
                // Each row's tag is an action built from the mode and that row's date, so every
                // row carries an action keyed on its own day.
                view.setTag(Api.buildURL(mode.equals("sales")?"sales":"buy",
                        "date",item.get("date")));
                // "amount" may be boxed as a Double, or as an Integer or Long for a whole
                // number, so it is read through Number.
                String amount_text = Api.trimDouble(((Number)item.get("amount")).doubleValue(),2);
                activity.set(R.id.tv_value,amount_text,view);
                return view;
            }
        };
        listview.setAdapter(adapter);
    }

    @Override
    public boolean onActivityResult_2(int requestCode, int resultCode, Intent action){
        // Only picker results with the date request code are handled here; all others go to the
        // base class. The name extra picks which end to set, and an unknown name returns false
        // without refreshing.
        if(resultCode == Activity.RESULT_OK && requestCode == R.layout.activity_select_date){
            String name = action.getExtras().getString("name");
            String value = action.getExtras().getString("value");
            if(name.equals("date_from")) date_from = Api.datetime.dateFromString(value);
            else if(name.equals("date_to")) date_to = Api.datetime.dateFromString(value);
            else return false;
            refresh();
            return true;
        }
        return super.onActivityResult_2(requestCode,resultCode,action);
    }

    @Override
    public String getTitle() {
        return "历史订单";
    }
}
