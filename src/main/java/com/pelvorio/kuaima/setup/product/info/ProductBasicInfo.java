package com.pelvorio.kuaima.setup.product.info;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.comm.utils.Waiter;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;
import com.pelvorio.kuaima.setup.product.ProductSelectActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductBasicInfo extends ProductBaseLayout {
    ListView lvBasic;
    /**
     * This is overwritten every time getRows builds the rows, so isServiceProject and formatName
     * see the category from the last build.
     */
    int product_cate = 1;

    public ProductBasicInfo(Context context) {
        super(context);
    }

    public ProductBasicInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProductBasicInfo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only this case gets the fixed two-option type picker in getUnitTag instead of free unit
     * input.
     */
    boolean isServiceProject() {
        return KuaimaBaseApplication.theOne.isBeauty() && product_cate == 2;
    }

    @Override
    public void onCreate(Bundle param) {
        super.onCreate(param);
        lvBasic = findViewById(R.id.lv_basic);

        MultiCellAdapter adapter = new MultiCellAdapter(activity.getLayoutInflater(), R.layout.cell_sep_title_sub, R.layout.cell_label_value_access,
                R.layout.cell_image_label_value) {
            @Override
            public void renderView(int position, Object item, View child) {
                if (product_info == null)
                    return;
                // Each row is [layout id, field name, label] plus, for set-item rows, the index
                // into set_items.
                Object[] row = getRows()[position];
                String name = (String) row[1];
                String action = null;
                if (name.equals("sep")) {
                    activity.set(R.id.tv_title, row[2], child);
                    return;
                }
                activity.set(R.id.tv_name, row[2] + ":", child);
                // A missing field starts as an empty string; post_free_limit is then read from
                // inside the product_params JSON string rather than from a top-level field.
                Object value = Api.ifNullOrEmpty(product_info.opt(name), "");
                if (name.equals("post_free_limit")) {
                    value = Api.JsonField.get(product_info.optString("product_params"), name, "");
                }
                if (name.equals("product_status")) {
                    // Options are [value, label] pairs; the row shows the label mapped from the
                    // stored value, while the action URL still carries the raw value.
                    JSONArray options = JSONHelper.toJsonArraysByPairs(1, "在售", 0, "停售");
                    // Request code 1006 sends the picked value to the generic field-update branch
                    // of onActivityResult_2.
                    action = Api.buildURL("check", "title", "销售状态", "name", name, "value", value, "options", options, "request_code", Integer.valueOf(1006));
                    value = JSONHelper.arrays(options).toMap().get(value);
                } else if (name.equals("product_cate")) {
                    JSONArray options = JSONHelper.toJsonArraysByPairs(1, "产品", 2, "服务", 10, "烹饪食品");
                    action = Api.buildURL("check", "title", "产品类别", "name", name, "value", value, "options", options, "request_code", Integer.valueOf(1006));
                    value = JSONHelper.arrays(options).toMap().get(value);
                } else if (name.equals("product_attach_type")) {
                    JSONArray options = KuaimaShouyinApplication.theOne.getAttachTypes();
                    action = Api.buildURL("check", "title", "附加方式", "name", name, "value", value, "options", options, "request_code", Integer.valueOf(1006));
                    value = JSONHelper.arrays(options).toMap().get(value);
                } else if (name.equals("product_unit")) {
                    action = getUnitTag();
                } else if (name.equals("product_sales_wrap_unit")) {
                    action = getWrapUnitTag();

                } else if (name.equals("stock_count") || name.equals("stock_price") || name.equals("product_expire_date")) {
                    action = "perform://stock";
                } else if (name.equals("sep_set")) {
                    String text = KuaimaBaseApplication.theOne.menu.getProductSetInfo(product_id, true, false);
                    activity.set(R.id.tv_title, text, child);
                } else if (name.equals("set_item")) {
                    // A set_items entry is read as [item id, product id, count]; the shown amount
                    // is the product price times the count, e.g. price 12.5 and count 2 give 25.0.
                    int index = (Integer) row[3];
                    JSONArray set_item = product_info.optJSONArray("set_items").optJSONArray(index);
                    JSONObject product = KuaimaBaseApplication.theOne.menu.findProductObject(set_item.optInt(1));
                    String product_name = product.optString("product_name");
                    activity.set(R.id.tv_name, product_name, child);
                    value = String.format("¥：%s / %d%s", product.optDouble("product_price") * set_item.optInt(2), set_item.optInt(2), product.optString("product_unit"));
                    // The index is put into the field name as set_item_<index>, which
                    // onActivityResult_2 parses back out.
                    action = Api.buildURL("input", "name", String.format("set_item_%d", index), "value", String.format("%d", set_item.optInt(2)), "title", product_name, "single", "true",
                            "numeric", "true", "request_code", Integer.valueOf(1005));
                } else if (name.equals("add_product_set_item")) {
                    activity.set(R.id.svg_view, R.raw.add, child);
                    activity.set(R.id.tv_name, "添加项目", child);
                    activity.set(R.id.tv_value, "", child);
                    child.findViewById(R.id.line).setVisibility(View.GONE);
                    action = "perform://add_product_set_item";
                } else {
                    // These fields ask for numeric input; every other field uses text input.
                    boolean isNumber = false;
                    if (name.equals("product_price") || name.equals("product_exp_days") || name.equals("product_barcode") || name.equals("product_limit_count") || name.equals("post_free_limit") || name.equals("pdt_order"))
                        isNumber = true;
                    action = Api.buildURL("input", "name", name, "value", value, "title", row[2], "single", "true",
                            "numeric", isNumber ? "true" : "false", "request_code", Integer.valueOf(1005));
                }
                if (name.equals("stock_count")) {
                    value = Api.trimFloat(value);
                }
                if (name.equals("product_limit_count")) {
                    // An empty warning count is shown with a fixed word instead of a number.
                    if (Api.isNullOrEmpty(value)) {
                        value = "自动";
                    } else {
                        value = Api.trimFloat(value);
                    }
                }
                // The add row has already set its own value text above, so it is left alone here.
                if (!name.equals("add_product_set_item"))
                    activity.set(R.id.tv_value, Api.ifNullOrEmpty(value, "-"), child);
                child.setTag(action);
            }

            @Override
            public Integer[] getLayoutOfRows() {
                Object[][] rows = getRows();
                Integer[] layouts = new Integer[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    if (rows == null) {
                        layouts[i] = 0;
                        continue;
                    }
                    layouts[i] = (Integer) rows[i][0];
                }
                return layouts;
            }

            Object[][] getRows() {

                // With no product loaded, the category defaults to 10 in restaurant mode and 1
                // otherwise; a loaded product uses its own product_cate.
                int i = KuaimaBaseApplication.theOne.isRestaurant() ? 10 : 1;
                product_cate = i;
                int attachType = 0;
                if (product_info != null) {
                    product_cate = product_info.optInt("product_cate");
                    attachType = product_info.optInt("product_attach_type");
                }
                // The category row appears only in restaurant mode and never for set products.
                boolean showCate = KuaimaBaseApplication.theOne.isRestaurant() && product_cate != 3;
                // Rows whose condition fails are given as null entries. Category 1 adds expiry,
                // stock-warning and extended-info rows; an attachment adds the attach section;
                // attach type 60 also adds post_free_limit.
                JSONArray data = JSONHelper.toJsonArrays(new Object[][]{
                        new Object[]{R.layout.cell_sep_title_sub, "sep", "基本信息"},
                        showCate ? new Object[]{R.layout.cell_label_value_access, "product_cate", "类别"} : null,
                        new Object[]{R.layout.cell_label_value_access, "product_name", "名称"},
                        new Object[]{R.layout.cell_label_value_access, "product_unit", "单位"},
                        new Object[]{R.layout.cell_label_value_access, "product_status", "状态"},
                        new Object[]{R.layout.cell_label_value_access, "product_price", "价格(¥)"},
                        KuaimaBaseApplication.theOne.isAgritrade() ? new Object[]{R.layout.cell_label_value_access, "product_sales_wrap_unit", "包装单位"} : null,
                        product_cate == 1 ? new Object[]{R.layout.cell_label_value_access, "product_exp_days", "保质期(天)"} : null,
                        product_cate == 1 ? new Object[]{R.layout.cell_label_value_access, "product_limit_count", "库存预警(数)"} : null,
                        isAttachment() ? new Object[]{R.layout.cell_sep_title_sub, "sep", "附加项目"} : null,
                        isAttachment() ? new Object[]{R.layout.cell_label_value_access, "product_attach_type", "附加方式"} : null,
                        isAttachment() && attachType == 60 ? new Object[]{R.layout.cell_label_value_access, "post_free_limit", "满免金额"} : null,
                        product_cate == 1 ? new Object[]{R.layout.cell_sep_title_sub, "sep", "扩展信息"} : null,
                        product_cate == 1 ? new Object[]{R.layout.cell_label_value_access, "product_spec", "规格/型号"} : null,
                        product_cate == 1 ? new Object[]{R.layout.cell_label_value_access, "product_brand", "品牌/商标"} : null,
                        product_cate == 1 ? new Object[]{R.layout.cell_label_value_access, "product_barcode", "商品条码"} : null,
                        new Object[]{R.layout.cell_label_value_access, "product_code", "内部编码"},
                        new Object[]{R.layout.cell_label_value_access, "pdt_order", "显示顺序"}
                });
                // product_cate can only be 3 when it came from a loaded product_info, and
                // "set_items" must be present. This adds a title row, one row per item carrying
                // its index, and an add row.
                if (product_cate == 3) {
                    JSONArray set_items = product_info.optJSONArray("set_items");
                    data.put(JSONHelper.toJsonArrayByItems(new Object[]{R.layout.cell_sep_title_sub, "sep_set", ""}));
                    for (int j = 0; j < set_items.length(); j++) {
                        data.put(JSONHelper.toJsonArrayByItems(new Object[]{R.layout.cell_label_value_access, "set_item", "", j}));
                    }
                    data.put(JSONHelper.toJsonArrayByItems(new Object[]{R.layout.cell_image_label_value, "add_product_set_item", "添加项目"}));
                }
                return JSONHelper.arrays(data).toMatrix();
            }
        };
        lvBasic.setAdapter(adapter);
    }

    @Override
    public String getTitle() {
        return formatName("%s信息");
    }

    private String formatName(String fmt) {
        String name = KuaimaBaseApplication.theOne.getProductLabel();
        // Set products use a fixed set name; all other products use the application's product
        // label in the format.
        return String.format(fmt, product_cate == 3 ? "套餐" : name);
    }

    @Override
    public boolean onPerform(String action) {
        // The selected product returns under request code 10017 and is added to the set with a
        // count of 1.
        if (action.equals("add_product_set_item")) {
            BaseActivity.getTheCurrentActivity().Goto(ProductSelectActivity.class, false, null, 10017);
            return true;
        }
        return false;
    }

    @Override
    public void refresh() {
        // Reloading from the menu picks up values saved by doCommit or by the menu reload;
        // notifyDataSetChanged then re-renders the rows and rebuilds them through getRows.
        loadProductInfo(product_id);
        BaseAdapter adapter = (BaseAdapter) lvBasic.getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Both branches use request code 1003, which onActivityResult_2 handles as a plain field
     * update of product_unit. Each option's value equals its label.
     */
    String getUnitTag() {
        if (isServiceProject()) {

            String action;
            JSONArray options = new JSONArray();
            JSONArray item = new JSONArray();
            item.put("单项");
            item.put("单项");
            options.put(item);

            item = new JSONArray();
            item.put("疗程");
            item.put("疗程");
            options.put(item);

            action = Api.buildURL("check", "title", "类型", "name", "product_unit", "value", Api.ifNull(getItemValue("product_unit"), ""),
                    "hint", "请选择项目类型", "options", options, "request_code", Integer.valueOf(1003));

            return action;
        }
        JSONArray options = new JSONArray();

        for (String item : KuaimaBaseApplication.theOne.getSuggestUnits()) {
            JSONArray a = new JSONArray();
            a.put(item);
            a.put(item);
            options.put(a);
        }
        Object value = Api.ifNullOrEmpty(getItemValue("product_unit"), "");
        return Api.buildURL("input_or_select", "title", "单位", "name", "product_unit", "value", value, "hint", "请填写或选择单位",
                "options", options,
                "request_code", Integer.valueOf(1003));
    }

    /**
     * This builds the same suggested-unit list as getUnitTag but edits product_sales_wrap_unit.
     */
    String getWrapUnitTag() {
        JSONArray options = new JSONArray();

        for (String item : KuaimaBaseApplication.theOne.getSuggestUnits()) {
            JSONArray a = new JSONArray();
            a.put(item);
            a.put(item);
            options.put(a);
        }
        Object value = Api.ifNullOrEmpty(getItemValue("product_sales_wrap_unit"), "");
        return Api.buildURL("input_or_select", "title", "销售包装单位", "name", "product_sales_wrap_unit", "value", value, "hint", "请填写或选择单位",
                "options", options,
                "request_code", Integer.valueOf(1003));
    }

    /**
     * Returns null when the field is absent; product_info must not be null here.
     */
    Object getItemValue(String field_name) {
        Object value = null;
        try {
            if (product_info.has(field_name))
                value = product_info.get(field_name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    void setProductSetItem(JSONObject one_item) {
        // Each call sends a single set-item change; a list refresh follows only after the server
        // accepts it and the menu reload succeeds.
        activity.rpc(119, 0, one_item, new IResponse() {
            @Override
            public void onResponse(boolean success, Object[] results) {

                // A failed call returns silently with no message.
                if (!success)
                    return;
                // A non-zero results[0] is treated as an error code, with the message in
                // results[1].
                if ((int) results[0] != 0) {
                    activity.alert((String) results[1]);
                    return;
                }
                // The menu is reloaded after the revise id is recorded, so refresh re-reads the
                // product with its updated set_items.
                KuaimaBaseApplication.theOne.setHostReviseID(results, 2);
                KuaimaBaseApplication.theOne.loadMenu(0, new IOKFAILED() {
                    @Override
                    public void ok() {
                        refresh();
                    }

                    @Override
                    public void failed(String error_message) {
                        activity.alert(error_message);
                    }
                }, activity);
            }
        });
    }


    @Override
    public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {

        // A cancelled editor still counts as handled, so nothing else processes it.
        if (resultCode != Activity.RESULT_OK)
            return true;
        switch (requestCode) {
            case 1003:
            case 1005:
            case 1006:
                if (product_info == null)
                    return true;
                Bundle extras = data.getExtras();
                String name = extras.getString("name");
                Object value = extras.get("value");
                try {
                    // For example, name "set_item_2" with value "3" updates entry 2 to count 3. An
                    // empty value counts as 0, which means removal and needs confirmation.
                    if (name.startsWith("set_item_")) {
                        int index = Integer.parseInt(name.substring("set_item_".length()));
                        JSONArray set_item = product_info.optJSONArray("set_items").optJSONArray(index);
                        int count = 0;
                        if (!Api.isNullOrEmpty(value)) {
                            count = Integer.parseInt(value.toString());
                        }
                        if (count == 0) {
                            // The confirm dialog opens 500 ms later; only confirming it sends the
                            // zero count.
                            new Waiter<>().startWait(500, new Waiter.IWaitListener() {
                                @Override
                                public void onResult(Object result) {
                                    activity.confirm("确定要从套餐中删除该项目吗?", new IOK() {
                                        @Override
                                        public void onOK() {
                                            // The item id comes from position 0 of the set_items
                                            // entry, not from the index in the row name.
                                            JSONObject one_item = JSONHelper.toJsonObject(new Object[]{"product_id", product_id, "item_id", set_item.optInt(0), "item_count", 0});

                                            setProductSetItem(one_item);
                                        }
                                    });
                                }
                            }, activity);
                        } else {
                            JSONObject one_item = JSONHelper.toJsonObject(new Object[]{"product_id", product_id, "item_id", set_item.optInt(0), "item_count", count});
                            setProductSetItem(one_item);
                        }
                        return true;
                    } else if (name.equals("post_free_limit")) {
                        String product_params = product_info.optString("product_params");
                        // The limit is stored as a number inside the product_params JSON string,
                        // and the rewritten string replaces the old one before the commit.
                        product_params = Api.JsonField.update(product_params, name, Api.getNumber(value));
                        product_info.put("product_params", product_params);
                        doCommit();
                        return true;
                    } else {
                        if (name.equals("product_attach_type")) {
                            // The picker value must arrive as an Integer. Type 60 also forces
                            // category 2 and a fixed unit, so after the commit the layout drops
                            // the category-1 rows.
                            int type = ((Integer) value).intValue();
                            if (type == 60) {
                                product_info.put("product_cate", 2);
                                product_info.put("product_unit", "单");
                            }
                        }
                        product_info.put(name, value);
                        doCommit();
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            case 10017://选择  套餐设置
                int item_product_id = data.getExtras().getInt("product_id");
                setProductSetItem(JSONHelper.toJsonObject(new Object[]{"product_id", product_id,
                        "item_product_id", item_product_id,
                        "item_count", 1, "item_comment", null}));
                break;
        }
        // Every request code is reported as handled, including ones that match no case.
        return true;
    }

}
