/*
 * A base view for product editing screens that loads one product's JSON record from the
 * application's menu, using the id passed to onCreate. It keeps that record in product_info for
 * subclasses to change, and doCommit sends the changed record back to the application. On success
 * doCommit calls the subclass's refresh, and on failure it shows the error message.
 */
package com.pelvorio.kuaima.setup.product.info;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MenuItem;

import com.renmera.store.ui.FrameLayoutItem;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import org.json.JSONObject;

public abstract class ProductBaseLayout extends FrameLayoutItem {

    protected int product_id;
    protected JSONObject product_info = null;

    public ProductBaseLayout(Context context) {
        super(context);
    }

    public ProductBaseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProductBaseLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onCreate(Bundle param) {
        // With no "product_id" key nothing is loaded, so product_info stays null; subclass code
        // checks product_info for null before using it.
        if (param == null || !param.containsKey("product_id"))
            return;
        int product_id = Api.getInt(param.get("product_id"));
        loadProductInfo(product_id);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public abstract void refresh();

    protected boolean loadProductInfo(int product_id) {

        // The id is stored before the lookup, so even when the product is missing, refresh can
        // retry the same id later.
        this.product_id = product_id;
        product_info = KuaimaBaseApplication.theOne.menu.findProductObject(this.product_id);
        if (product_info == null) {
            activity.toast(String.format("商品不存在%d", this.product_id));
            return false;
        }
        return true;
    }


    /**
     * A missing product_attach_type reads as 0 through optInt, so it counts as no attachment.
     */
    protected boolean isAttachment() {
        return product_info != null && product_info.optInt("product_attach_type") != 0;
    }


    void doCommit() {
        // The whole product_info, already changed by the caller, is sent; the success path reloads
        // it through refresh.
        KuaimaBaseApplication.theOne.updateProductInfo(product_id, product_info, new IOKFAILED() {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return true;
    }


}
