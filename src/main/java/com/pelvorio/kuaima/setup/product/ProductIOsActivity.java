/*
 * Lists a product's stock entries. onCreate reads product_id from the extras and binds an adapter
 * over product_ios, which starts empty. Every onStart requests the entries again and replaces the
 * array, so returning to the screen reloads the list. Each entry is a positional JSONArray whose
 * columns feed the cell's text views.
 */
package com.pelvorio.kuaima.setup.product;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.kuaima.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductIOsActivity extends NavigateActivity {
    /**
     * One JSONArray per row; each reply replaces the whole array.
     */
    JSONArray product_ios = new JSONArray();

    BaseAdapter adapter;
    int product_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_listview);
        setTitle("库存记录");

        Bundle bundle = getIntent().getExtras();
        if(bundle == null) {
            finish();
            return ;
        }
        if(!bundle.containsKey("product_id")) {
            toast("商品无效！");
            finish();
            return;
        }

        product_id = Integer.parseInt(bundle.getString("product_id"));

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return product_ios.length();
            }

            @Override
            public Object getItem(int position) {
                try{
                    return product_ios.getJSONArray(position);
                }catch(JSONException e) {
                    return new JSONObject();
                }
            }

            @Override
            public long getItemId(int position) {
                // Every row reports id 0.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell has all six fields set again, so no old text is left in it.
                if(convertView == null)
                    convertView = getLayoutInflater().inflate(R.layout.cell_product_io_new, parent, false);

                JSONArray data = (JSONArray)getItem(position);
                // Column 3 holds the type: 20 shows the purchase label and any other value the
                // sales label. Columns 2, 4, 6, 7 and 8 feed the date, count, price, remaining
                // stock and expiry views, while columns 0, 1 and 5 are not shown.
                boolean purchase = data.optInt(3) == 20;

                set(R.id.tv_io_datetime, data.optString(2), convertView);
                set(R.id.tv_io_type, purchase ? "采购:" : "销售:", convertView);
                set(R.id.tv_io_count, Api.trimFloat(data.optDouble(4)), convertView);
                set(R.id.tv_io_price, Api.trimFloat(data.optDouble(6), 1), convertView);
                set(R.id.tv_io_remain, Api.trimFloat(data.optString(7)), convertView);
                set(R.id.tv_expire_date, Api.trimFloat(data.optString(8)), convertView);
                return convertView;
            }
        };

        ((ListView)findViewById(R.id.listview)).setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on each start rather than only on creation, so the entries are fetched again every
        // time the screen becomes visible.
        rpc(59, product_id, new IResponse()  {
            @Override
            public void onResponse(boolean ok, Object[] map) {
                if (!ok || map == null) {
                    toast("请求失败！");
                    return;
                }
                else if((int)map[0] != 0) {
                    toast(map[1].toString());
                    return;
                }
                product_ios = (JSONArray)map[1];
                // An empty result shows a tip, and the list is still redrawn to clear old rows.
                if (product_ios.length() == 0) {
                    showTip("该商品没有采购与销售记录。", "");
                }

                adapter.notifyDataSetChanged();
            }
        });
    }
}
