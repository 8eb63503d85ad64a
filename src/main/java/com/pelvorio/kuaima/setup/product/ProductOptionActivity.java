/*
 * Edits one product's listing status, barcode and unit price in a four-row form and saves them to
 * the server. When a product_id extra is present, the form is seeded from that product's entry in
 * the application's menu; otherwise it starts from an empty object with id 0. The adapter draws
 * each row from product_info and writes edits back into that same object, which onOK then sends
 * with rpc 15. The screen closes with RESULT_OK only after the server accepts the change and the
 * menu has reloaded.
 */
package com.pelvorio.kuaima.setup.product;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductOptionActivity extends NavigateActivity {
    ListView listview = null;
    /**
     * Shared by the row renderer, the row saver and onOK, so every edit lands in the object that
     * is sent.
     */
    JSONObject product_info;
    MultiCellAdapter adapter = null;

    /**
     * Stays 0 when no id extra is passed, and onOK reads 0 as "adding" rather than "saving".
     */
    int product_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_listview);

        listview = (ListView) findViewById(R.id.listview);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("product_id")) {
            // The id arrives as a string extra and is parsed here.
            product_id = Integer.parseInt(extras.getString("product_id"));

            product_info = KuaimaBaseApplication.theOne.menu.findProductObject(product_id);
            try {
                // If product_spec is missing, the JSONException is caught and the title is left
                // unset.
                this.setTitle(product_info.getString("product_spec"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            // An empty object means every getItemValue lookup returns null, so the checkbox starts
            // unchecked and both edit fields start empty.
            product_info = new JSONObject();
            this.setTitle("商品规格信息");
        }

        adapter = new MultiCellAdapter(this){
            @Override
            public void renderView(int png, Object obj, View view) {
                // Row indexes match getLayoutOfRows: 0 is the status checkbox, 1 the separator
                // (nothing to draw), 2 the barcode and 3 the price.
                if(png == 0){
                    TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
                    tv_name.setText("是否上架");
                    CheckBox cb_value = (CheckBox) view.findViewById(R.id.cb_value);
                    Integer product_status = (Integer)getItemValue("product_status");
                    // A missing status (null) and 0 both show as unchecked, and any other number
                    // shows as checked.
                    cb_value.setChecked(product_status!=null &&  product_status != 0);
                }
                else if(png==2){
                    set(R.id.tv_name, "商品条码:", view);
                    set(R.id.et_value, getItemValue("product_barcode"), view);
                    EditText et_value = (EditText) view.findViewById(R.id.et_value);
                    et_value.setHint("请输入该商品的条码");
                    // The barcode field takes digits only, with no decimal point.
                    et_value.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
                else if(png==3){
                    TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
                    tv_name.setText("单价(¥):");
                    set(R.id.et_value, getItemValue("product_price"), view);

                    EditText et_value = (EditText) view.findViewById(R.id.et_value);
                    et_value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    et_value.setHint("请输入产品销售单价");
                }
            }

            @Override
            protected boolean saveViewData(int png, View view) {
                // This is an alias, not a copy: the puts below change product_info directly.
                JSONObject data = product_info;
                try {
                    if(png == 0){
                        data.put("product_status", get(R.id.cb_value, view));
                    }
                    else if (png == 1) {
                    }
                    else if (png == 2) {
                        data.put("product_barcode", get(R.id.et_value, view));
                    }
                    else if (png==3) {
                        String product_price_string = (String) get(R.id.et_value, view);
                        // A cleared price is stored as JSONObject.NULL so the key is still sent;
                        // any other text is stored as the raw string, not parsed to a number.
                        if(product_price_string.isEmpty())
                            data.put("product_price", JSONObject.NULL);
                        else
                            data.put("product_price", product_price_string);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A failed put reports false for this row instead of throwing.
                    return false;
                }
                return true;
            }

            @Override
            public Integer[] getLayoutOfRows() {
                // The order of this array sets the row indexes used in renderView and
                // saveViewData, so reordering it without updating those branches would mix up the
                // fields.
                return new Integer[] {
                        R.layout.cell_label_check,
                        R.layout.cell_sep,
                        R.layout.cell_label_edit,
                        R.layout.cell_label_edit,
                };
            }
        };
        listview.setAdapter(adapter);
    }

    /**
     * Returns null when the key is absent, which the renderers treat as an empty or unchecked
     * value.
     */
    Object getItemValue(String key) {
        try {
            if (product_info.has(key))
                return product_info.get(key);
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
        // The view argument is not used by onOK, so null is passed.
        onOK(null);
        return true;
    }

    public void onOK(View v) {
        // Must run before the rpc so the current field contents are copied into product_info
        // before it is sent.
        adapter.saveRowsData();

        rpc(15, product_id, product_info, new IResponse() {
            @Override
            public void onResponse(boolean success, Object[] result) {
                if(!success){
                    alert("请求失败！");
                    return;
                }
                // On a completed call, result[0] is a status where 0 means accepted; any other
                // value comes with a message in result[1].
                if((int)result[0] != 0){
                    alert((String) result[1]);
                    return;
                }

                KuaimaBaseApplication.theOne.setHostReviseID(result, 3);
                // The menu is reloaded before closing, so a caller refreshing on RESULT_OK reads
                // the updated product.
                KuaimaBaseApplication.theOne.loadMenu(0, new IOKFAILED() {
                    @Override
                    public void ok() {
                        toast(product_id==0 ? "添加成功！" : "保存成功！");
                        finishWithResult(RESULT_OK);
                    }
                    @Override
                    public void failed(String errMessage) {
                        alert(errMessage);
                    }
                }, ProductOptionActivity.this);

            }
        });
    }
}
