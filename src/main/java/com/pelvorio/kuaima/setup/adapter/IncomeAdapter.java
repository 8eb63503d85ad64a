/*
 * Renders one income record per map in a cell_image_title_info_value row. The icon comes from the
 * record's type, the info line joins the formatted date and the subject, and the value is shown
 * with its sign. getView makes every row non-clickable.
 */
package com.pelvorio.kuaima.setup.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.ui.adapter.SingleArrayAdapter;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.kuaima.R;

import java.util.List;
import java.util.Map;

public class IncomeAdapter extends SingleArrayAdapter<Map<String,Object>> {
    BaseActivity activity = null;
    public IncomeAdapter(BaseActivity activity, List<Map<String,Object>> data){
        super(activity,R.layout.cell_image_title_info_value,data);
        this.activity = activity;

    }

    public void renderView(View view,Map<String,Object> map,int position){
        // Each map must hold an Integer under "sbi_type" and a Double under "sbi_value"; otherwise
        // the casts or unboxing fail.
        int sbi_type = (Integer)map.get("sbi_type");
        Integer res = R.raw.tips;
        // Types 1, 3 and 10 pick one icon and the eight types listed next pick another; every
        // other type keeps R.raw.tips.
        if(sbi_type==1||sbi_type==3||sbi_type==10){
            res = R.raw.alipay;
        }
        else if(sbi_type==11||sbi_type==13||sbi_type==20||sbi_type==21||sbi_type==23
                ||sbi_type==31||sbi_type==33||sbi_type==41){
            res = R.raw.weixin;
        }

        activity.set(R.id.svg_view, res,view);
        activity.set(R.id.tv_title, map.get("sbi_title"), view);
        activity.set(R.id.tv_info, String.format("%s %s", Api.datetime.formatDatetime(map.get("sbi_date").toString(),"yy-MM-dd HH:mm:ss"),
                map.get("sbi_subject")), view);
        Double value = (Double)map.get("sbi_value");
        // For example, 12.5 shows "+12.50", -3 shows "-3.00", and 0 shows "0.00" with no sign.
        if(value>0){
            activity.set(R.id.tv_value, String.format("+%.2f",value), view);
        }
        else{
            activity.set(R.id.tv_value, String.format("%.2f",value), view);
        }
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Set after super.getView on every call, so recycled views are also made non-clickable.
        view.setClickable(false);
        return view;
    }
}
