/*
 * Binds one order row per element of the JSON array that subclasses supply through getBills,
 * inflating cell_order when no recycled view is given. getView passes the element from getItem to
 * renderView. renderView fills in the date, status, item count, amount and a fee-and-voucher note,
 * then tags the delete, view and pay buttons and shows or hides each one from the order's flags.
 */
package com.pelvorio.kuaima.setup.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.kuaima.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BillAdapter extends BaseAdapter {
    NavigateActivity activity;
    public BillAdapter(NavigateActivity activity) {
        this.activity=activity;

    }
    public void renderView(int position,Object item,View view){
        JSONObject order=(JSONObject)item;
        try{
            // Every getString, getInt, getDouble and getBoolean below throws JSONException on a
            // missing or mistyped key. Binding stops at that point, so later fields keep whatever
            // the recycled view last showed, and the error text is toasted.
            activity.set(R.id.bill_dt,order.getString("bill_dt"),view);

            activity.set(R.id.bill_status,order.getString("bill_status_name"),view);
            activity.set(R.id.bill_item_count,
                    String.format("共有%d件商品，合计：",order.getInt("bill_item_count")),view);
            activity.set(R.id.bill_amount,
                    Api.trimFloat(String.format("¥: %.2f",order.getDouble("bill_amount"),1)),view);
            String postFeeShow="";
            // Unlike the opt calls, order.get throws when "bill_post_fee" is absent, so that key
            // must exist on every order or the row stops binding here.
            double postFee = Api.ifNull(order.get("bill_post_fee"),Double.valueOf(0.0)).doubleValue();
            if(postFee>0){
                postFeeShow = String.format("(含运费 ¥%s)",Api.trimFloat(postFee,1));
            }

            // optDouble returns NaN for a missing or non-numeric key, and NaN > 0 is false, so no
            // voucher note is added in that case.
            double use_voucher_amount = order.optDouble("bill_use_voucher_amount");
            if(use_voucher_amount>0){
                postFeeShow+=String.format("（使用抵用券¥%s元）",Api.trimFloat(use_voucher_amount,1));
            }

            activity.set(R.id.bill_post_fee,postFeeShow,view);
            // The bill id is set as the tag of all three buttons so click handlers outside this
            // adapter can tell which order a tapped button belongs to.
            int ORDER_ID=order.getInt("bill_id");


            view.findViewById(R.id.btn_delete).setTag(ORDER_ID);
            view.findViewById(R.id.btn_view).setTag(ORDER_ID);
            view.findViewById(R.id.btn_pay).setTag(ORDER_ID);

            view.findViewById(R.id.btn_delete).setVisibility(
                    order.getBoolean("bill_delete_able")?View.VISIBLE:View.GONE);
            view.findViewById(R.id.btn_view).setVisibility(
                    order.getBoolean("bill_view_able")?View.VISIBLE:View.GONE);
            view.findViewById(R.id.btn_pay).setVisibility(
                    order.getBoolean("bill_pay_able")?View.VISIBLE:View.GONE);
        }catch (JSONException e){
            e.printStackTrace();
            activity.toast(e.toString());
        }

    }
    @Override
    public int getCount() {
        return getBills().length();
    }

    @Override
    public Object getItem(int i) {
        try {
            return getBills().getJSONObject(i);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The row id is simply the position, not the bill id.
        return i;
    }

    @Override
    public View getView(int position, View convert_view, ViewGroup parent) {
        // A recycled row is reused as is; renderView overwrites its fields.
        if(convert_view==null){
            convert_view=activity.getLayoutInflater().inflate(R.layout.cell_order,parent,false);
        }
        renderView(position,getItem(position),convert_view);

        return convert_view;
    }
    abstract public JSONArray getBills();
}
