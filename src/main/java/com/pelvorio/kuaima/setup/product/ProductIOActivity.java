/*
 * Shows one stock in/out record of a product as a list of label/value cells, and lets the user
 * create it or, once it exists, change single fields. onCreate reads product_id, io_id and io_type
 * from the intent extras, and refresh then fetches the record into io_info. Every cell reads from
 * io_info and every edit writes back into it. Access cells carry a URL for an input or date page,
 * whose result comes back through onActivityResult with request code 1005 or 1006. A new record
 * (io_id 0) is posted whole by onOK, while an existing one sends each changed field at once
 * through doCommit; both paths reload the menu before finishing or refreshing.
 */
package com.pelvorio.kuaima.setup.product;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductIOActivity extends NavigateActivity {
    /**
     * Current record as returned by the last refresh, with locally entered values merged in for a
     * new record. The adapter renders it and onOK posts it. refresh replaces the object, so no
     * code should keep an old reference.
     */
    JSONObject io_info = new JSONObject();

    int product_id = 0;
    /**
     * 0 means a new record: the save button is shown, key fields are edit boxes and the record is
     * submitted whole. A positive id means an existing record that is changed field by field. onOK
     * and doCommit overwrite this value with the id the server returns in map[2].
     */
    int io_id = 0;

    /**
     * In the shown code, 20 selects the purchase titles and rows and makes price mandatory; 150
     * makes onOK negate the count before submitting.
     */
    int io_type = 20;    // 20:采购

    MultiCellAdapter adapter;
    /**
     * True only when the cached product has no product_exp_days. That makes the shelf-life row on
     * a new purchase an access cell, so the user can fill it in from here.
     */
    boolean exp_days_editable = false;

    ListView lvBasic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_listview_with_button);
        lvBasic = findViewById(R.id.listview);

        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
            return;
        }

        if(!bundle.containsKey("product_id")) {
            finish();
            return;
        }

        product_id = Integer.parseInt(bundle.getString("product_id"));
        // Zero is treated as no product and closes the screen before any request is made.
        if (product_id == 0) {
            finish();
            return;
        }

        // Looked up in the app's cached menu, not on the server; if the product is absent,
        // exp_days_editable stays false.
        JSONObject product = KuaimaBaseApplication.theOne.menu.findProductObject(product_id);
        if (product != null) {
            exp_days_editable = Api.isNullOrEmpty(product.opt("product_exp_days"));
        }

        io_id = Integer.parseInt(bundle.getString("io_id"));
        if (bundle.containsKey("io_type"))
            io_type = Integer.parseInt(bundle.getString("io_type"));

        // A new record gets an "add" title and an existing one a "record" title. Type 20 picks the
        // purchase pair and any other type the loss pair; a title extra overrides both.
        String title = "";
        if (io_type == 20)
            title = io_id == 0 ? "添加采购" : "采购记录";
        else
            title = io_id == 0 ? "报损出库" : "报损记录";

        if(bundle.containsKey("title"))
            title = bundle.getString("title");

        // Only a new record is submitted whole through onOK; an existing one commits each field as
        // it changes.
        findViewById(R.id.btn_save).setVisibility(io_id == 0 ? View.VISIBLE : View.GONE);

        this.setTitle(title);

        // The adapter is created inside the first successful reply, so the list stays empty until
        // then.
        refresh();
    }

    /**
     * Each row from getRows is {layout id, io_info key, label}. getLayoutOfRows takes column 0 as
     * the cell layout, and renderView fills the cell using the key.
     */
    MultiCellAdapter createAdapter() {
        return new MultiCellAdapter(this) {
            @Override
            public void renderView(int position, Object item, View view) {
                // 根据type不同生成Cell。
                if (getRows().length <= position)
                    return;

                Object[] rows = getRows()[position];

                // Rows keyed sep2 are section headers, so only their label is written, into
                // tv_title.
                String title_or_name = (String)rows[1];
                if (title_or_name.equals("sep2")) {
                    ProductIOActivity.this.set(R.id.tv_title, rows[2], view);
                    return;
                }

                ProductIOActivity.this.set(R.id.tv_name, rows[2] + ":", view);

                String value = "-";
                // stock_count is not part of io_info. It is read from the cached menu product,
                // using the product_id carried in the reply.
                if (title_or_name.equals("stock_count")) {
                    JSONArray p = KuaimaBaseApplication.theOne.menu.findProduct(io_info.optInt("product_id"));
                    if(p!=null)
                        value = Api.trimFloat(KuaimaBaseApplication.theOne.menu.optProductValue(p, "stock_count"));
                } else {
                    // A missing key yields an empty string here; plain value cells turn that into
                    // "-" further down.
                    value =  Api.ifNullOrEmpty(io_info.opt(rows[1].toString()), "").toString();
                }
                if (title_or_name.equals("io_count"))
                    value = Api.trimFloat(value);

                // The URL is only stored on access cells; edit cells and plain cells ignore it.
                // Request code 1005 is used for shelf life and the two date fields, and 1006 for
                // every other numeric input.
                String url;
                if (title_or_name.equals("product_exp_days"))
                    url = Api.buildURL(
                            "input",
                            new Object[]{
                                    "name", title_or_name,
                                    "value", value,
                                    "title", rows[2],
                                    "single", "true",
                                    "numeric", "true",
                                    "request_code", 1005});
                else if (title_or_name.equals("exp_date")) {
                    // On a new record with no expiry date yet, the cell triggers the exp_date
                    // action instead, so onPerform can first suggest a date from the shelf life.
                    // Otherwise the date page opens directly with the current value.
                    url = value.isEmpty() && io_id == 0 ? "perform://exp_date"  : Api.buildURL(
                            "date",
                            new Object[]{
                                    "name", title_or_name,
                                    "value", value,
                                    "title", rows[2],
                                    "single", "true",
                                    "request_code", 1005});
                }else if (title_or_name.equals("io_dt")) {
                    url = Api.buildURL(
                            "date",
                            new Object[]{
                                    "name", title_or_name,
                                    "value", value,
                                    "title", rows[2],
                                    "single", "true",
                                    "request_code", 1005});
                }else{
                    // 可能为数字。
                    url = Api.buildURL(
                            "input",
                            new Object[]{
                                    "name", title_or_name,
                                    "value", value,
                                    "title", rows[2],
                                    "numeric", "true",
                                    "request_code", 1006});
                }

                // Access cells show the value and carry the URL as their tag.
                if ((int)rows[0] == R.layout.cell_label_value_access)  {
                    view.setTag(url);
                    ProductIOActivity.this.set(R.id.tv_value, Api.ifNullOrEmpty(value, ""), view);
                } else if ((int)rows[0] == R.layout.cell_label_edit) {
                    EditText et = view.findViewById(R.id.et_value);
                    if(et != null) {
                        // The tag marks the first bind of this EditText. Text, input type and
                        // listener are set only once, so later renders do not overwrite what the
                        // user typed. The tag also names the io_info key that saveViewData writes
                        // to.
                        if(et.getTag() == null) {
                            et.setTag(title_or_name);
                            // Allows decimal numbers, so a price such as 12.5 can be typed.
                            et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                            et.setText(Api.ifNullOrEmpty(value, ""));
                            et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                public void onFocusChange(View v, boolean hasFocus) {
                                    // Selecting all on focus lets new typing replace the whole
                                    // current value.
                                    if (hasFocus) {
                                        EditText _et = (EditText) v;
                                        _et.selectAll();
                                    }
                                }
                            });
                        }
                    }
                } else
                    ProductIOActivity.this.set(R.id.tv_value, Api.ifNullOrEmpty(value, "-"), view);
            }
            @Override
            public Integer[] getLayoutOfRows() {
                return JSONHelper.matrix(getRows()).toIntegerArray(0);
            }
            // Rebuilt on every call, so changes to io_id, io_type or exp_days_editable show on the
            // next render. A new purchase has 8 rows, a new record of another type 6, an existing
            // purchase 10 and an existing record of another type 5.
            Object[][] getRows() {
                // 在普通状态下（可输入），重点信息用输入框
                // 在只读状态（显示），重点信息用cell_label_value_access
                int cell_type_for_input = io_id == 0 ? R.layout.cell_label_edit : R.layout.cell_label_value_access;
                if (io_id == 0) {
                    if (io_type == 20) {
                        return new Object[][] {
                                {R.layout.cell_label_value, "product_name", "名称"},
                                {R.layout.cell_label_value, "product_unit", "单位"},
                                {exp_days_editable ? R.layout.cell_label_value_access : R.layout.cell_label_value, "product_exp_days", "保质期(天)"},
                                {R.layout.cell_sep_title_sub, "sep2", "采购信息"},
                                {R.layout.cell_label_value_access, "io_dt", "采购日期"} ,
                                {cell_type_for_input, "io_price", "采购价格(¥)"} ,
                                {cell_type_for_input, "io_count", "采购数量"} ,
                                {R.layout.cell_label_value_access, "exp_date", "保质期(至)"}
                        };
                    }
                    else {
                        return new Object[][] {
                                {R.layout.cell_label_value, "product_name", "名称"},
                                {R.layout.cell_label_value, "product_unit", "单位"},
                                {R.layout.cell_label_value, "stock_count", "当前库存"},
                                {R.layout.cell_sep_title_sub, "sep2", "报损信息"},
                                {R.layout.cell_label_value_access, "io_dt", "报损日期"} ,
                                {cell_type_for_input, "io_count", "报损数量"}
                        };
                    }
                }
                else {
                    if (io_type == 20) {
                        return new Object[][] {
                                {R.layout.cell_label_value, "product_name", "名称"},
                                {R.layout.cell_label_value, "product_spec", "规格/型号"},
                                {R.layout.cell_label_value, "product_brand", "品牌/商标"},
                                {R.layout.cell_label_value, "product_unit", "单位"},
                                {R.layout.cell_label_value, "product_exp_days", "保质期(天)"},
                                {R.layout.cell_sep_title_sub, "sep2", "采购信息"},
                                {R.layout.cell_label_value_access, "io_dt", "采购日期"} ,
                                {cell_type_for_input, "io_price", "采购价格(¥)"} ,
                                {cell_type_for_input, "io_count", "采购数量"} ,
                                {R.layout.cell_label_value_access, "exp_date", "保质期(至)"}
                        };
                    }
                    else {
                        // Here every row is a plain value cell, so no row carries a picker URL or
                        // an edit box.
                        return new Object[][] {
                                {R.layout.cell_label_value, "product_name", "名称"},
                                {R.layout.cell_label_value, "product_unit", "单位"},
                                {R.layout.cell_sep_title_sub, "sep2", "报损信息"},
                                {R.layout.cell_label_value, "io_dt", "报损日期"} ,
                                {R.layout.cell_label_value, "io_count", "报损数量"}
                        };
                    }
                }
            }
            @Override
            protected boolean saveViewData(int index, View view) {
                // Only edit cells contain et_value; all other rows are skipped. The row's text is
                // put into io_info under the key held in the tag. This method returns true for
                // every row.
                EditText et = view.findViewById(R.id.et_value);
                if(et != null) {
                    try {
                        String name = et.getTag().toString();
                        io_info.put(name, et.getText());
                    }catch(JSONException e) {
                        e.printStackTrace();
                    }

                }
                return true;
            }
        };
    }

    @Override
    public boolean onPerform(String action) {
        if(action.equals("exp_date")) {
            // Copies the edit boxes' text into io_info before the date page opens.
            adapter.saveRowsData();

            // Only an empty expiry gets a suggestion. Example: with product_exp_days 30 the
            // suggestion is 30 days after io_dt, or 30 days after today if io_dt is empty. With 0
            // days or none, the page opens with no value.
            String exp_date = Api.ifNull(io_info.opt("exp_date"), "").toString();
            if(Api.isNullOrEmpty(exp_date)) {
                int exp_days = Integer.parseInt(Api.ifNullOrEmpty(io_info.opt("product_exp_days"), "0").toString());
                if(exp_days > 0) {
                    Date dt = Api.datetime.parseDatetime(Api.ifNullOrEmpty(io_info.opt("io_dt"), Api.datetime.formatDate(new Date())).toString());
                    exp_date = Api.datetime.formatDate(Api.datetime.nextDays(dt, exp_days));

                }
            }
            doAction(Api.buildURL(
                    "date",
                    new Object[]{
                            "name", "exp_date",
                            "value", exp_date,
                            "title", "保质期(至)",
                            "single", "true",
                            "request_code", 1005})
            );
            return true;
        }
        // Any other action is left to the caller.
        return false;
    }
    void refresh() {
        // Requests the record for the current product_id, io_id and io_type. map[0] is a status
        // where 0 means success, and map[1] holds either the error text or the record.
        rpc(106, 0,
                new Object[][] {
                        {"product_id", product_id},
                        {"io_id", io_id},
                        {"io_type", io_type}
                },
                new IResponse() {
                    @Override
                    public void onResponse(boolean ok, Object[] map) {
                        if (!ok || map == null) {
                            toast("请求失败！");
                            return;
                        } else if ((int) map[0] != 0) {
                            toast(map[1].toString());
                            return;
                        }

                        JSONObject reply = (JSONObject) map[1];
                        // A new record keeps the values already entered when the reply is reloaded.
                        if (io_id == 0 && adapter != null) {
                            // Only these four entered fields are carried over; all product fields
                            // come from the reply.
                            for (String key : new String[]{"io_dt", "io_price", "io_count", "exp_date"}) {
                                if (io_info.has(key)) {
                                    try {
                                        reply.put(key, io_info.opt(key));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        io_info = reply;
                        // The first reply creates and binds the adapter; later replies only redraw
                        // it.
                        if(adapter == null) {
                            adapter = createAdapter();
                            lvBasic.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK)
            return;

        // Both codes are handled alike. The result extras name the io_info key and carry its new
        // value.
        if (requestCode == 1005 ||
                requestCode == 1006) {
            Bundle bundle = data.getExtras();
            String name = bundle.getString("name");
            String value = bundle.getString("value");
            // A shelf-life change updates the product, not the record. The value must be an
            // integer; it is stored in io_info and in the cached product, and the product is sent.
            // After a successful reply the menu is reloaded and refresh reads the record again.
            if (name.equals("product_exp_days")) {
                if (!Api.isInteger(value)) {
                    toast("保质期格式错误！");
                    return;
                }
                try {
                    io_info.put(name, value);
                    JSONObject product = KuaimaBaseApplication.theOne.menu.findProductObject(product_id);
                    product.put(name, value);
                    rpc(15, product_id, product, new IResponse() {
                        @Override
                        public void onResponse(boolean ok, Object[] map) {
                            if (!ok) {
                                return;
                            }
                            if ((int) map[0] != 0) {
                                alert((String) map[1]);
                                return ;
                            }

                            KuaimaBaseApplication.theOne.setHostReviseID(map, 3);
                            KuaimaBaseApplication.theOne.loadMenu(0, new IOKFAILED() {
                                @Override
                                public void ok() {
                                    refresh();
                                }
                                @Override
                                public void failed(String error) {
                                    alert(error);
                                }
                            }, ProductIOActivity.this);
                        }
                    });
                    ((BaseAdapter)lvBasic.getAdapter()).notifyDataSetChanged();

                }catch(JSONException e) {
                    e.printStackTrace();
                }
                return;
            }

            // An existing record sends the single field straight away; a new record keeps it
            // locally until onOK.
            if(io_id > 0) {
                doCommit(name, value);
            } else {
                try {
                    io_info.put(name, value);
                    ((BaseAdapter)lvBasic.getAdapter()).notifyDataSetChanged();
                }catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void onOK(View view) {
        // Pulls the typed price and count into io_info before they are checked.
        adapter.saveRowsData();

        // Price is required only for type 20, and count for every type.
        if (io_type == 20 && Api.isNullOrEmpty(io_info.optString("io_price"))) {
            alert("价格不能为空！");
            return;
        } else if(Api.isNullOrEmpty(io_info.optString("io_count"))) {
            alert("数量不能为空！");
            return;
        }
        try {
            io_info.put("io_type", io_type);
            // Type 150 is posted with a negated count, so entering 5 sends -5. An unparseable
            // count is reported as a quantity error and nothing is sent.
            if (io_type == 150) {
                double value = Double.parseDouble(Api.trimFloat(io_info.opt("io_count")));
                io_info.put("io_count", -value);
            }
        }catch(JSONException | NumberFormatException e) {
            e.printStackTrace();
            alert("数量错误！");
            return;
        }

        // Posts the whole io_info, including io_type, as the record.
        rpc(107, 0, io_info,
                new IResponse() {
                    @Override
                    public void onResponse(boolean ok, Object[] map) {
                        if (!ok)  {
                            return;
                        }
                        if ((int) map[0] != 0) {
                            alert((String) map[1]);
                            return ;
                        }

                        // map[2] carries the record id returned by the server.
                        if ((int) map[2] != io_id)
                            io_id = (int) map[2];

                        // The screen closes with RESULT_OK only after the menu reload succeeds; on
                        // failure it stays open with an alert.
                        KuaimaBaseApplication.theOne.loadMenu(0, new IOKFAILED() {
                            @Override
                            public void ok() {
                                finishWithResult(RESULT_OK);
                            }
                            @Override
                            public void failed(String error) {
                                alert(error);
                            }
                        }, ProductIOActivity.this);
                    }
                });
    }

    /**
     * Sends one changed field of an existing record, together with product_id and io_id. On
     * success it takes io_id from map[2], reloads the menu and then calls refresh, so the list
     * shows the values the server stored.
     */
    void doCommit(final String name, final String value) {
        rpc(107, product_id,
                new Object[][]{{"product_id", product_id}, {"io_id", io_id}, {name, value}},
                new IResponse() {
                    @Override
                    public void onResponse(boolean ok, Object[] map) {
                        if (!ok)  {
                            return;
                        }
                        if ((int) map[0] != 0) {
                            alert((String) map[1]);
                            return ;
                        }

                        if ((int) map[2] != io_id)
                            io_id = (int) map[2];

                        KuaimaBaseApplication.theOne.loadMenu(0, new IOKFAILED() {
                            @Override
                            public void ok() {
                                refresh();
                            }
                            @Override
                            public void failed(String error) {
                                alert(error);
                            }
                        }, ProductIOActivity.this);
                    }
                });
    }
}
