/*
 * Shows an editable form for one product, either a new one (product id 0) or an existing one, and
 * submits it. The intent extras seed a JSON object. The list adapter renders that object row by
 * row and writes the edits back into it. onOK saves the rows into the object and checks name,
 * unit, price and barcode; doSubmit then sends it by rpc, and on success the app's menu is
 * reloaded and the activity finishes with RESULT_OK. The row layouts differ by mode, so the row
 * indexes in renderView, saveViewData and getLayoutOfRows must stay in step.
 */
package com.pelvorio.kuaima.setup.notuse;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.BarcodeCheck;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductActivity extends NavigateActivity {
    ListView listview = null;
    MultiCellAdapter adapter = null;
    /**
     * Shared model for the form: filled from the pdt_info extra, written by saveViewData and sent
     * whole by doSubmit; if parsing the extra fails it stays an empty object.
     */
    JSONObject product_info = new JSONObject();
    /**
     * 0 means a new product; it selects the shorter row layout, the add title and the add-success
     * toast.
     */
    int product_id = 0;
    int page_id = 0;
    String old_barcode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_listview);
        listview = (ListView) findViewById(R.id.listview);
        Bundle be = getIntent().getExtras();
        // Without extras there is nothing to show, so the activity closes before any adapter is
        // bound.
        if (be == null) {
            finish();
            return;
        } else {
            if (be.containsKey("pdt_info")) {

                String pdt_obj = be.getString("pdt_info");
                try {
                    product_info = new JSONObject(pdt_obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (be.containsKey("product_id")) {
                product_id = Integer.parseInt(be.getString("product_id"));
                // A new product gets status 1, category 1 and the page_id extra up front, since
                // new mode has no status row and no row in either mode sets the category, so these
                // values are sent as set here.
                if (product_id == 0) {
                    page_id = Integer.parseInt(be.getString("page_id"));
                    try {
                        product_info.put("product_status", 1);
                        product_info.put("product_cate", 1);
                        product_info.put("page_id", page_id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        setTitle(product_id == 0 ? "添加商品" : "商品信息");
        adapter = new MultiCellAdapter(this) {
            @Override
            public void renderView(int n, Object item, View cellView) {
                // Rows 4 and 8 are separators (cell_sep) and have no branch; row indexes here must
                // match getLayoutOfRows.
                if (n == 0) {
                    set(R.id.tv_name, "名称:", cellView);
                    set(R.id.et_value, getItemValue("product_name"), cellView);
                } else if (n == 1) {
                    set(R.id.tv_name, "规格/型号:", cellView);
                    set(R.id.et_value, getItemValue("product_spec"), cellView);
                } else if (n == 2) {
                    set(R.id.tv_name, "品牌/商标:", cellView);
                    set(R.id.et_value, getItemValue("product_brand"), cellView);
                } else if (n == 3) {
                    set(R.id.tv_name, "计价单位:", cellView);
                    set(R.id.et_value, getItemValue("product_unit"), cellView);
                    EditText et = (EditText) cellView.findViewById(R.id.et_value);
                    et.setHint("请输入产品计价单位");
                } else if (n == 5) {
                    set(R.id.tv_name, "商品条码:", cellView);
                    set(R.id.et_value, getItemValue("product_barcode"), cellView);
                    EditText et = (EditText) cellView.findViewById(R.id.et_value);
                    et.setHint("请输入该商品的条码");
                    et.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else if (n == 6) {
                    ((TextView) cellView.findViewById(R.id.tv_name)).setText("单价(¥):");
                    set(R.id.et_value, getItemValue("product_price"), cellView);
                    EditText et = (EditText) cellView.findViewById(R.id.et_value);
                    et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    et.setHint("请输入产品销售单价");
                } else if (n == 7) {
                    ((TextView) cellView.findViewById(R.id.tv_name)).setText("商品状态");
                    // The checkbox is set twice: first with the stored status, then with its label
                    // text.
                    Object o = getItemValue("product_status");
                    set(R.id.cb_value, o, cellView);
                    set(R.id.cb_value, " 是否上架", cellView);
                } else if (n == 9) {
                    set(R.id.tv_name, "商品选项", cellView);
                    // Row 9 shows how many option sets the loaded menu entry has, or 无 when the
                    // array is empty, e.g. three set_items gives "3"; if set_items is missing the
                    // exception is printed and the value cell is left as it was.
                    JSONObject pdt_obj = KuaimaBaseApplication.theOne.menu.findProductObject(product_id);
                    String n_set = "无";
                    try {
                        JSONArray sets = pdt_obj.getJSONArray("set_items");
                        if (sets.length() > 0) {
                            n_set = String.format("%d", sets.length());
                        }
                        set(R.id.tv_value, n_set, cellView);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The tag carries this product's id in a query-style string for the options
                    // row.
                    cellView.setTag(String.format("product_options?product_pid=%d", product_id));
                }

            }

            @Override
            protected boolean saveViewData(int n, View v) {
                // Each edited field is copied back into product_info by row index; separators and
                // row 9 have no branch and change nothing.
                JSONObject o = product_info;
                try {
                    if (n == 0) o.put("product_name", get(R.id.et_value, v));
                    else if (n == 1) o.put("product_spec", get(R.id.et_value, v));
                    else if (n == 2) o.put("product_brand", get(R.id.et_value, v));
                    else if (n == 3) o.put("product_unit", get(R.id.et_value, v));
                    else if (n == 5) o.put("product_barcode", get(R.id.et_value, v));
                    else if (n == 6) {
                        String s_price = (String) get(R.id.et_value, v);
                        // An empty price is stored as JSONObject.NULL rather than an empty string,
                        // and onOK tests for that marker to reject a missing price; e.g. blank
                        // input gives NULL and a toast, while "12.5" is stored as the string
                        // "12.5".
                        if (s_price.isEmpty()) {
                            o.put("product_price", JSONObject.NULL);
                        } else {
                            o.put("product_price", s_price);
                        }
                    } else if (n == 7) {
                        o.put("product_status", get(R.id.cb_value, v));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A failed put makes this row report false to the adapter.
                    return false;
                }

                return true;

            }

            @Override
            public Integer[] getLayoutOfRows() {
                // New mode has 7 rows: 0–3 text fields, 4 separator, 5 barcode, 6 price. Edit mode
                // adds row 7 (status checkbox), row 8 (separator) and row 9 (options link).
                if (product_id == 0) {
                    return new Integer[]{
                            R.layout.cell_label_edit,
                            R.layout.cell_label_edit,
                            R.layout.cell_label_edit,
                            R.layout.cell_label_edit,
                            R.layout.cell_sep,
                            R.layout.cell_label_edit,
                            R.layout.cell_label_edit

                    };
                } else {
                    return new Integer[]{
                            R.layout.cell_label_edit,
                            R.layout.cell_label_edit,
                            R.layout.cell_label_edit,
                            R.layout.cell_label_edit,
                            R.layout.cell_sep,
                            R.layout.cell_label_edit,
                            R.layout.cell_label_edit,
                            R.layout.cell_label_check,
                            R.layout.cell_sep,
                            R.layout.cell_label_value_access
                    };
                }

            }
        };
        listview.setAdapter(adapter);

    }

    /**
     * Returns the stored value, or null when the key is absent, so fields a new product has not
     * filled render from null.
     */
    Object getItemValue(String key) {
        try {
            if (product_info.has(key)) {
                return product_info.get(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        return new HeaderView.MenuButtonInfo(R.raw.ok, 22.0F);
    }

    @Override
    public boolean onRightMenuClick() {
        // The header's right button runs the same save-and-validate path as onOK.
        onOK(null);
        return true;
    }

    public void onOK(View v) {
        // Rows must be saved first, or the checks below would read values from before the user's
        // edits.
        adapter.saveRowsData();
        try {
            if (product_info.getString("product_name").isEmpty()) {
                toast("名称不能为空！");
                return;
            }
            if (product_info.getString("product_unit").isEmpty()) {
                toast("单位不能为空！");
                return;
            }
            // Price is checked against the NULL marker that saveViewData writes for blank input.
            Object oo = product_info.get("product_price");
            if (oo == JSONObject.NULL) {
                toast("价格不能为空！");
                return;
            }
            oo = product_info.get("product_barcode");
            // The barcode is optional, and NULL or empty skips the check. An invalid code is not
            // rejected outright: the confirm dialog lets the user submit anyway (first button) or
            // go back and edit. The return keeps doSubmit from also running directly below.
            if (oo != JSONObject.NULL) {
                String s_oo = (String) oo;
                if (!Api.isNullOrEmpty(s_oo)) {
                    if (!BarcodeCheck.isValidBarcode(s_oo)) {
                        confirm("商品条码校验失败,请核对是否输入错误？", new IOK() {
                            @Override
                            public void onOK() {
                                doSubmit();
                            }
                        }, new String[]{"没错，就是它！", "错了，再改一下"});
                        return;
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        doSubmit();

    }

    void doSubmit() {
        // Sends the whole product_info for product_id; with id 0 this is the add case.
        rpc(15, product_id, product_info, new IResponse() {
            @Override
            public void onResponse(boolean ok, Object[] data) {
                // When the call fails, nothing is shown here and the form stays open.
                if (!ok) {
                    return;
                }
                // data[0] is an error code; a non-zero code shows data[1] as the message and keeps
                // the form open.
                int errCode = (Integer) data[0];
                if (errCode != 0) {
                    alert((String) data[1]);
                } else {
                    // After a successful save, the host revision is updated from the reply and the
                    // menu is reloaded. This way the cached menu holds the change before the
                    // activity returns RESULT_OK; a reload failure is alerted and the form stays.
                    KuaimaBaseApplication.theOne.setHostReviseID(data, 3);
                    KuaimaBaseApplication.theOne.loadMenu(0, new IOKFAILED() {
                        @Override
                        public void ok() {
                            toast(product_id == 0 ? "添加成功！" : "保存成功！");
                            finishWithResult(Activity.RESULT_OK);
                        }

                        @Override
                        public void failed(String s) {
                            alert(s);
                        }
                    }, ProductActivity.this);
                }
            }
        });

    }

}
