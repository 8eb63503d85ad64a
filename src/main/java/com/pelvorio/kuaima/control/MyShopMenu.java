package com.pelvorio.kuaima.control;

import com.pelvorio.comm.utils.JSONHelper;

import java.util.Map;

/**
 * Maps each menu column name to its position in a product row.
 */
public class MyShopMenu extends ShopMenu {
    @Override
    protected Map<String, Object> getColumnsMap() {
        // Indices run 0 to 30 with no gaps or repeats. A new column takes the next index.
        // Reordering entries changes which field each position reads.
        return JSONHelper.toMap(new Object[]{
                "product_id", 0,
                "product_name", 1,
                "product_unit", 2,
                "product_price", 3,
                "product_attach_type", 4,
                "product_image", 5,
                "product_status", 6,
                "product_code", 7,
                "product_spec", 8,
                "product_brand", 9,
                "product_barcode", 10,
                "sales_count", 11,
                "stock_count", 12,
                "stock_price", 13,
                "product_pid", 14,
                "set_items", 15,
                "product_options", 16,
                "product_cate", 17,
                "product_exp_days", 18,
                "product_cms_formula", 19,
                "product_params", 20,
                "product_orgin_count", 21,
                "product_orgin_in_price", 22,
                "warning_type", 23,
                "exp_date", 24,
                "will_exp_value", 25,
                "product_sales_wrap_unit", 26,
                "product_attachments", 27,
                "pdt_order", 28,
                "product_limit_count", 29,
                "product_options_items", 30
        });
    }
}
