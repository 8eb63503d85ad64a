/*
 * Lists a product's stock movements and lets the user add, open or delete them. refresh turns two
 * checkboxes into an include_type bitmask and clears product_ios. Its RPC then loads up to 100
 * records into product_ios, and showIOs redraws the header and notifies io_adapter, which reads
 * its rows straight from product_ios. Each row is a JSONArray read by index: 0 id, 2 datetime, 3
 * type, 4 count, 6 price, 7 remaining, 8 expiry, 9 expiring count, 10 fallback date. A long press
 * stores a position and a tag that the context menu and onContextItemSelected use later. Rows of
 * type 110 cannot be opened or deleted.
 */
package com.pelvorio.kuaima.setup.product.info;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.setup.adapter.ProductCellRender;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductStockIOInfo extends ProductBaseLayout {

    ListView lvStock;

    public ProductStockIOInfo(Context context) {
        super(context);
    }

    public ProductStockIOInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProductStockIOInfo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public String getTitle() {
        return "库存流水";
    }

    /**
     * Reloads the records each time the layout starts, so it picks up records added or edited
     * elsewhere.
     */
    @Override
    public void onStart() {
        refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lvStock = (ListView) findViewById(R.id.lv_stock);

        lvStock.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
                // The tag is the action URL set in getView, and it is null for type 110 rows, so
                // those clicks do nothing.
                Object action = v.getTag();
                if (action == null) return;

                activity.doAction(action.toString());
            }
        });

        lvStock.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // Builds a menu only after a long press has recorded a position. Item id 2 opens
                // the record and id 3 deletes it, matching onContextItemSelected.
                if (longClickPosition < 0) return;

                contextMenu.setHeaderTitle(R.string.operation);

                JSONArray io = (JSONArray) io_adapter.getItem(longClickPosition);

                int io_type = io.optInt(3);
                // The delete entry is left out for type 110 rows.
                contextMenu.add(1, 2, 0, R.string.menu_view);
                if (io_type != 110)
                    contextMenu.add(1, 3, 0, R.string.menu_delete);
            }
        });

        lvStock.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                JSONArray io = (JSONArray) io_adapter.getItem(i);
                // A type 110 row consumes the long press without a menu, so such rows never reach
                // the context menu.
                if (io.optInt(3) == 110) return true;

                longClickPosition = i;
                // getView set this tag to an action URL, and type 110 rows have already returned
                // above.
                longClickTag = view.getTag().toString();

                adapterView.showContextMenu();
                return true;
            }
        });

        // Toggling either checkbox reloads the list with the new filter.
        CheckBox cbImport = (CheckBox) findViewById(R.id.cb_import);
        cbImport.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                refresh();
            }
        });
        CheckBox cbExport = (CheckBox) findViewById(R.id.cb_export);
        cbExport.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                refresh();
            }
        });

        // The adapter is attached last, after all listeners are set.
        lvStock.setAdapter(io_adapter);
    }

    @Override
    public boolean onClick(View view) {
        // io_id 0 with type 20 or 150 opens a form for a new record. Returning true reports the
        // click as handled; false lets it go to other handlers.
        if (view.getId() == R.id.btn_import) {
            activity.doAction(Api.buildURL("product_io",
                    new Object[]{"product_id", product_id, "io_id", 0,
                            "title", "添加采购", "io_type", 20}));
            return true;
        }
        else if (view.getId() == R.id.btn_export) {
            activity.doAction(Api.buildURL("product_io",
                    new Object[]{"product_id", product_id, "io_id", 0,
                            "title", "报损出库", "io_type", 150}));
            return true;
        }

        return false;
    }

    @Override
    public void refresh() {
        boolean im = ((CheckBox) findViewById(R.id.cb_import)).isChecked();
        boolean ex = ((CheckBox) findViewById(R.id.cb_export)).isChecked();

        // Bitmask: import only gives 1, export only 2, both 3, neither 0.
        int include_type = 0;
        if (im) include_type++;
        if (ex) include_type += 2;

        // Clearing before the request keeps the list empty until the reply arrives.
        product_ios = new JSONArray();
        io_adapter.notifyDataSetChanged();

        activity.rpc(59, product_id, new Object[][]{
                {"product_id", product_id},
                {"include_type", include_type},
                {"limit", 100}
        }, new IResponse() {
            @Override
            public void onResponse(boolean success, Object[] results) {
                if (!success || results == null) {
                    activity.toast("请求失败！");
                    return;
                }

                if ((Integer) results[0] != 0) {
                    activity.toast(results[1].toString());
                    return;
                }

                // On success, results[1] holds the record array, the same slot that holds the
                // message on an error.
                product_ios = (JSONArray) results[1];
                showIOs();
            }
        });
    }

    BaseAdapter io_adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // The count is read from the field each time, so assigning a new array and notifying
            // refreshes the list.
            return product_ios.length();
        }

        @Override
        public Object getItem(int i) {
            try {
                return product_ios.getJSONArray(i);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = activity.getLayoutInflater().inflate(R.layout.cell_product_io_new, viewGroup, false);
            }

            JSONArray io = (JSONArray) getItem(i);
            view.setClickable(false);

            int io_type = io.optInt(3);
            // The expiry fields and the arrow are shown only for type 20 rows.
            boolean shouldShowExpire = (io_type == 20);

            view.findViewById(R.id.tv_expire_date_label).setVisibility(shouldShowExpire ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.tv_expire_date).setVisibility(shouldShowExpire ? View.VISIBLE : View.GONE);

            // 显示箭头
            view.findViewById(R.id.svg_jiantou).setVisibility(shouldShowExpire ? View.VISIBLE : View.INVISIBLE);

            activity.set(R.id.tv_io_datetime, io.optString(2), view);  // 日期时间
            // Type 20 and type 150 get their own labels; any other type gets the sales label.
            activity.set(R.id.tv_io_type, shouldShowExpire ? "采购:" : io_type == 150? "报损:" : "销售:", view);                  // 类型

            // A non-negative count gets a "+" prefix: 5 shows as "+5", and -3 stays "-3".
            String count = Api.trimFloat(io.optDouble(4));
            if (!count.startsWith("-"))
                count = "+"+count;

            activity.set(R.id.tv_io_count, count, view);
            // The price is shown with one decimal place.
            activity.set(R.id.tv_io_price, Api.trimFloat(io.optDouble(6), 1), view);

            String remaining = Api.trimFloat(io.optString(7));
            if (shouldShowExpire) {
                String expire_date = Api.ifNull(io.opt(8), "").toString();
                boolean expired = false;

                // With no expiry in column 8, column 10 is shown prefixed with "<", or "-" when it
                // is also empty. Either date is compared with now to set expired.
                if (Api.isNullOrEmpty(expire_date)) {
                    // 未设置过期日期，使用第10列的日期作为上限显示
                    Object expire_datetime = Api.ifNullOrEmpty(io.opt(10), "");
                    String s = expire_datetime.toString();
                    if (!s.isEmpty()) {
                        expired = Api.datetime.parseDatetime(s).before(new Date());
                        s = "<"+s;
                        expire_date = s;
                    } else {
                        expire_date = "-";
                    }
                }
                else {
                    expired = Api.datetime.parseDatetime(expire_date).before(new Date());
                }

                // A positive expiring count is appended to remaining: 12 remaining and 3 expiring
                // show as "12/3".
                double expire_count = io.optDouble(9);

                activity.set(R.id.tv_expire_date, expire_date, view);     // 过期日期
                if (expire_count > 0) {
                    remaining = String.format("%s/%s", remaining, Api.trimFloat(expire_count));  // 剩余数量
                }

                // The date turns red only when it has passed and an expiring quantity remains;
                // otherwise it uses the default gray.
                int c = (expired && expire_count > 0 )? Color.rgb(231, 0, 0) : getResources().getColor(R.color.darkGray);
                ((TextView) view.findViewById(R.id.tv_expire_date)).setTextColor(c);
            }

            // The tag is always set, because recycled views may carry another row's URL.
            if (io_type != 110) {
                // 非销售记录可点击
                String action = Api.buildURL("product_io",
                        new Object[]{"io_id", io.optInt(0), "product_id", product_id, "io_type", io_type});

                view.setTag(action);
            } else {
                // 复用的视图可能带有其他记录的链接
                view.setTag(null);
            }
            activity.set(R.id.tv_io_remain, remaining, view);

            return view;
        }
    };


    /**
     * -1 means no long press yet, so the context menu builder adds nothing.
     */
    int longClickPosition = -1;
    String longClickTag = "";

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int group = item.getGroupId();
        int action = item.getItemId();

        try {
            // The row is fetched again from the stored position, so it reflects product_ios at the
            // time of selection.
            JSONArray opt = (JSONArray) io_adapter.getItem(longClickPosition);

            if (action == 2)
            {
                // view
               activity.doAction(longClickTag);
            } else if (action == 3) {
                // delete
                int io_type = opt.getInt(3);
                if (io_type == 110) {
                    activity.toast("销售记录不可在此处删除!");
                } else {
                    // Passes the id, the type and the datetime string, which the confirm prompt
                    // shows.
                    deleteIO(opt.getInt(0), io_type, opt.getString(2));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returns true for every item, so the menu event is always consumed, even after a JSON
        // error.
        return true;
    }

    /**
     * Shared between refresh, which replaces it, and io_adapter, which reads it.
     */
    JSONArray product_ios = new JSONArray();

    /**
     * Returns before notifying the adapter when product_info is null, so rows just fetched stay
     * hidden until a later call.
     */
    void showIOs() {
        if (product_info == null) {
            return;
        }

        new ProductCellRender(activity).renderProductStock(product_info, findViewById(R.id.ll_product_stock), false, false);

        // The subtitle shows the sales count, "0" when missing, and the cost with one decimal, or
        // "-" when stock_price is null.
        activity.set(R.id.sub_title, String.format("累计销售: %s, 成本: %s",
                Api.trimFloat((Object) Api.ifNullOrEmpty(product_info.opt("sales_count"), "0")),
        Api.ifNull(product_info.opt("stock_price"), "-", "¥"+Api.trimFloat(product_info.opt("stock_price"), 1))));

        activity.set(R.id.tv_remain_count, String.format("%s", Api.trimFloat((Object) Api.ifNullOrEmpty(product_info.opt("stock_count"), "0"))));

        // update list view
        BaseAdapter ad = (BaseAdapter) lvStock.getAdapter();
        // The list adapter is io_adapter, set in onCreate.
        ad.notifyDataSetChanged();
    }

    /**
     * The confirm prompt names type 20 with one label and every other type with the other.
     */
    private void deleteIO(final int io_id, final int io_type, String group_date) {
        activity.confirm(String.format("您确定要删除%s的%s记录吗？", group_date, io_type == 20? "采购" : "报损"), new IOK() {
            @Override
            public void onOK() {
                // The RPC is sent only after the user confirms.
                activity.rpc(108,0, new Object[][]{{"io_id", io_id}, {"product_id", product_id}}, new IResponse() {
                    @Override
                    public void onResponse(boolean success, Object[] results) {
                        // A failed request returns without any message.
                        if (!success) return ;
                        if ((Integer) results[0] != 0) {
                            activity.alert((String) results[1]);
                            return;
                        }

                        // After a delete, the menu data is reloaded through the application, and
                        // the list is refreshed only once that reload succeeds.
                        KuaimaBaseApplication.theOne.loadMenu(0, new IOKFAILED() {
                            @Override
                            public void ok() {
                                refresh();
                            }

                            @Override
                            public void failed(String message) {
                                activity.alert(message);
                            }
                        }, activity);
                    }
                });
            }
        });
    }
}
