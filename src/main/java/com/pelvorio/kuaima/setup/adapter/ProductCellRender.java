/*
 * Fills the views of a product list row from a product JSONObject, writing every value through the
 * activity's set and setVisibility helpers. renderProductInfo writes the shared part: the name,
 * the spec, a status icon and a product_info URL stored as the row's tag. renderProduct,
 * renderProductSales and renderProductStock each call it first, then fill their own value columns
 * using sales and stock counts looked up by product_id in the application's menu.
 * renderProductOption fills the same views for an option entry on its own. Each method catches
 * JSONException and only logs it, so a missing required field leaves the row partly filled.
 */
package com.pelvorio.kuaima.setup.adapter;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductCellRender {
    /**
     * Activity whose set and setVisibility helpers write every value into the row views, and whose
     * resources supply the darkGray colour.
     */
    private NavigateActivity activity;

    public ProductCellRender(NavigateActivity activity) {
        this.activity = activity;
    }

    /**
     * Full product row: the shared info, then the price in tv_price and the sales, stock and
     * expiry values in tv_value1 to tv_value3.
     */
    public void renderProduct(JSONObject theProduct, View theRow, boolean isTitle, boolean isShowSetItemCount) {
        try {
            renderProductInfo(theProduct, theRow, isTitle, isShowSetItemCount);
            final int product_id = theProduct.getInt("product_id");
            int product_cate = theProduct.optInt("product_cate");
            final String product_spec = theProduct.optString("product_spec");

            // The stock and expiry groups show only for product_cate 1. Otherwise they are
            // INVISIBLE rather than GONE, so they keep their space and the other columns stay in
            // place.
            activity.setVisibility(R.id.ll_stock_group, product_cate == 1 ? View.VISIBLE : View.INVISIBLE, theRow);
            activity.setVisibility(R.id.ll_expire_group, product_cate == 1 ? View.VISIBLE : View.INVISIBLE, theRow);

            // 规格 spec
            activity.setVisibility(R.id.tv_spec, (product_cate == 1 && !Api.isNullOrEmpty(product_spec)) ? View.VISIBLE : View.GONE, theRow);

            // 卖价 sell price
            int price_color = activity.getResources().getColor(R.color.darkGray);
            // The price turns red when stock_price is present and above product_price, for example
            // 12 against 10. The darkGray default is set in every other case, so a red left on the
            // view by an earlier render does not stay.
            if (!Api.isNullOrEmpty(theProduct.opt("stock_price")) && theProduct.optDouble("stock_price") > theProduct.optDouble("product_price")) {
                price_color = Color.rgb(231, 0, 0);
            }
            // The colour is applied only when set reports success. getString throws if
            // product_price or product_unit is missing, which ends the method at the catch.
            if (activity.set(R.id.tv_price, String.format("¥：%s/%s", theProduct.getString("product_price"), theProduct.getString("product_unit")), theRow)) {
                ((TextView)theRow.findViewById(R.id.tv_price)).setTextColor(price_color);
            }

            // 在售数
            Double[] sales_stock_count = KuaimaBaseApplication.theOne.menu.getProductSalesAndStockCount(product_id);
            // Index 0 of the looked-up pair is the sales count and index 1 the stock count. The
            // sales text falls back to "-" through ifNullOrEmpty.
            activity.set(R.id.tv_value1, Api.ifNullOrEmpty(Api.trimFloat(sales_stock_count[0]), "-"), theRow);

            // 库存数
            String value = "-";
            int textColor = activity.getResources().getColor(R.color.darkGray);
            // Stock shows only for product_cate 1 with a non-empty count, and a count of 0 or
            // below turns red. Every other case shows "-" in darkGray.
            if (product_cate == 1) {
                if (!Api.isNullOrEmpty(sales_stock_count[1])) {
                    value = Api.trimFloat(sales_stock_count[1]);
                    if (sales_stock_count[1] <= 0.0) {
                        textColor = Color.rgb(231, 0, 0);
                    }
                }
            }
            if (activity.set(R.id.tv_value2, value, theRow)) {
                ((TextView)theRow.findViewById(R.id.tv_value2)).setTextColor(textColor);
            }

            // 保质期
            textColor = activity.getResources().getColor(R.color.darkGray);
            value = "-";
            if (product_cate == 1) {
                // Any "<" is removed from exp_date before parsing, and an absent value becomes an
                // empty string, so parsing is skipped. A parsed date before now turns red, while a
                // null parse result stays grey.
                String val = Api.ifNullOrEmpty(theProduct.opt("exp_date"), "").toString().replace("<", "");
                if (!val.isEmpty()) {
                    Date datetime = Api.datetime.parseDatetime(val);
                    if (datetime != null && datetime.before(new Date())) {
                        textColor = Color.rgb(231, 0, 0);
                    }
                }
                // The displayed text is the raw exp_date with any "<" kept, or "-" when it is
                // absent.
                value = Api.ifNullOrEmpty(theProduct.opt("exp_date"), "-").toString();
            }
            if (activity.set(R.id.tv_value3, value, theRow)) {
                ((TextView)theRow.findViewById(R.id.tv_value3)).setTextColor(textColor);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared part of every product row; the other product renderers run it before filling their
     * own columns.
     */
    public void renderProductInfo(JSONObject theProduct, View theRow, boolean isTitle, boolean isShowSetItemCount) {
        try {
            final int product_id = theProduct.getInt("product_id");
            String product_name = theProduct.getString("product_name");
            JSONArray set_items = theProduct.optJSONArray("set_items");
            int setItemLength = set_items != null ? set_items.length() : 0;
            int product_state = theProduct.getInt("product_status");
            int product_cate = theProduct.optInt("product_cate");

            final String index_url = String.format("product_info?product_id=%d&init_frame=setup", product_id);

            // With the flag set and a set_items array of three entries, the name gains a suffix
            // with the count 3. A missing set_items counts as 0 and adds nothing.
            if (isShowSetItemCount && setItemLength > 0) {
                product_name = String.format("%s (含%d项)", product_name, setItemLength);
            }

            // isTitle appends a fixed marker after any set-count suffix.
            if (isTitle) {
                product_name += " (剪切中...)";
            }

            activity.set(R.id.tv_name, product_name, theRow);

            // product_spec is optional here, as in renderProduct. If it is absent, the spec is
            // shown empty.
            activity.set(R.id.tv_spec, theProduct.optString("product_spec"), theRow);

            // product_cate 3 starts from product_set, and product_status 0 replaces any icon with
            // no. Otherwise, for product_cate 1, warning_type 4, 3, 2 and 1 map to guoqi, linqi,
            // zhixiao and buzu3, and any other value keeps the earlier choice. For example, status
            // 1, cate 1 and warning_type 3 give linqi.
            int res = R.raw.active;
            if (product_cate == 3) {
                res = R.raw.product_set;
            }
            if (product_state == 0) {
                res = R.raw.no;
            } else if (product_cate == 1) {
                int icon_type = theProduct.optInt("warning_type");
                if (icon_type == 4) {
                    res = R.raw.guoqi;
                } else if (icon_type == 3) {
                    res = R.raw.linqi;
                } else if (icon_type == 2) {
                    res = R.raw.zhixiao;
                } else if (icon_type == 1) {
                    res = R.raw.buzu3;
                }
            }

            activity.set(R.id.svg_view, Integer.valueOf(res), theRow);

            // The tag holds the detail URL, for example
            // product_info?product_id=42&init_frame=setup for id 42.
            theRow.setTag(index_url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sales layout: the price goes in tv_value1 and the sales count in tv_value2.
     */
    public void renderProductSales(JSONObject theProduct, View theRow, boolean isTitle, boolean isShowSetItemCount) {
        try {
            final int product_id = theProduct.getInt("product_id");
            renderProductInfo(theProduct, theRow, isTitle, isShowSetItemCount);

            // 售价
            String value = "-";
            // The price shows only when product_price is present; otherwise the column shows "-".
            if (!Api.isNullOrEmpty(theProduct.opt("product_price"))) {
                value = String.format("¥ %s", Api.trimFloat(theProduct.optDouble("product_price")));
            }
            activity.set(R.id.tv_value1, value, theRow);

            // 在售数
            int textColor = activity.getResources().getColor(R.color.darkGray);
            Double[] sales_stock_count = KuaimaBaseApplication.theOne.menu.getProductSalesAndStockCount(product_id);
            value = !Api.isNullOrEmpty(sales_stock_count[0]) ? Api.trimFloat(sales_stock_count[0]) : "-";
            // tv_value2 is always coloured darkGray here, which overwrites a red that a stock
            // render may have left on the same view.
            if (activity.set(R.id.tv_value2, value, theRow)) {
                ((TextView)theRow.findViewById(R.id.tv_value2)).setTextColor(textColor);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stock layout: the stock count goes in tv_value2, red at 0 or below, and the purchase price
     * in tv_value1. Unlike renderProduct, this shows the stock count for any product_cate.
     */
    public void renderProductStock(JSONObject theProduct, View theRow, boolean isTitle, boolean isShowSetItemCount) {
        try {
            final int product_id = theProduct.getInt("product_id");
            renderProductInfo(theProduct, theRow, isTitle, isShowSetItemCount);

            // 库存数
            String value = "-";
            int textColor = activity.getResources().getColor(R.color.darkGray);
            Double[] sales_stock_count = KuaimaBaseApplication.theOne.menu.getProductSalesAndStockCount(product_id);
            if (!Api.isNullOrEmpty(sales_stock_count[1])) {
                value = Api.trimFloat(sales_stock_count[1]);
                if (sales_stock_count[1] <= 0.0) {
                    textColor = Color.rgb(231, 0, 0);
                }
            }
            if (activity.set(R.id.tv_value2, value, theRow)) {
                ((TextView)theRow.findViewById(R.id.tv_value2)).setTextColor(textColor);
            }

            // 进价
            value = "-";
            if (!Api.isNullOrEmpty(theProduct.opt("stock_price"))) {
                value = String.format("¥ %s", Api.trimFloat(theProduct.optDouble("stock_price")));
            }
            activity.set(R.id.tv_value1, value, theRow);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Option row: the values come straight from the JSON instead of the menu lookup, and they sit
     * in different views from the product layout. The barcode goes in tv_name, the spec in
     * tv_price and the price/unit text in tv_spec. Spec, price and unit are required, and a
     * missing one stops rendering at the catch before the tag is set.
     */
    public void renderProductOption(JSONObject theProduct, View theRow) {
        try {

            activity.set(R.id.svg_view, Integer.valueOf(R.raw.option), theRow);

            activity.set(R.id.tv_name, String.format("%s", Api.ifNullOrEmpty(theProduct.opt("product_barcode"), "")), theRow);
            activity.set(R.id.tv_price, theProduct.getString("product_spec"), theRow);
            activity.set(R.id.tv_spec, String.format("¥：%s/%s", theProduct.getString("product_price"), theProduct.getString("product_unit")), theRow);

            // 在售数
            activity.set(R.id.tv_value1, Api.ifNullOrEmpty(theProduct.opt("sales_count"), "-"), theRow);

            // 库存数
            activity.set(R.id.tv_value2, Api.ifNullOrEmpty(theProduct.opt("stock_count"), "-"), theRow);

            // 进价
            String value = "-";
            if (!Api.isNullOrEmpty(theProduct.opt("stock_price"))) {
                value = String.format("¥ %s", Api.trimFloat(theProduct.optDouble("stock_price")));
            }
            activity.set(R.id.tv_value3, value, theRow);

            // Tag URL, for example product_option?product_id=7; the value returned by get is
            // formatted with %d.
            final String product_id_tag = String.format("product_option?product_id=%d", theProduct.get("product_id"));
            theRow.setTag(product_id_tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
