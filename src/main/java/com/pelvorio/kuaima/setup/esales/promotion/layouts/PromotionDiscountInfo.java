/*
 * A promotion settings page that edits the discount rate, the delivery/postage product and the
 * share-commission fields through a PromotionAdapter whose editor wraps promotion_info. The title
 * changes while share info is being edited, and the header OK button commits any pending share
 * edit before calling doSave(true,true). Picking a postage product from a popup looks up that
 * product in the application's menu attachments and stores its product id on the same editor. The
 * page then refreshes.
 */
package com.pelvorio.kuaima.setup.esales.promotion.layouts;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.window.BasePopupWindow;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.ShopMenu;
import com.pelvorio.kuaima.setup.esales.promotion.PromotionAdapter;

import java.util.List;

import org.json.JSONArray;

public class PromotionDiscountInfo extends PromotionBaseLayout {

    public PromotionDiscountInfo(Context context) {
        super(context);
    }

    public PromotionDiscountInfo(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PromotionDiscountInfo(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public String getTitle() {

        // With no adapter the editor cannot be consulted, so the default title is returned.
        if( adapter != null  ) {
            final PromotionAdapter.PromotionEditor edit = adapter.getPromotionEditor();
            if (edit.isShareInfoEditing() )
                return "修改中";
        }

        return "折扣与分润";
    }

    @Override
    protected PromotionAdapter createAdapter() {

        // The editor is created once for each adapter and captured by the anonymous subclass.
        // getPromotionEditor therefore returns the same instance to getTitle, onRightMenuClick and
        // onSelectResult, and all three read or write the values it holds.
        final PromotionAdapter.PromotionEditor promotionEditor = new PromotionAdapter.PromotionEditor(promotion_info);

        PromotionAdapter edit = new PromotionAdapter(activity,
                R.layout.cell_sep_title_sub,
                R.layout.cell_label_value_access,
                R.layout.cell_title_info_value_access
        ) {
            @Override
            public PromotionEditor getPromotionEditor() {
                return promotionEditor;
            }

            @Override
            public Object [] getMatrix() {
                // A missing postage value becomes 0 through Api.ifNull and selects the second
                // matrix.
                int post_fee_product_id = Api.ifNull( promotionEditor.getItemValue("promt_post_fee_product_id", null), 0);
                // Each row gives a cell layout and then an item key. Separator rows use the key
                // "sep" plus a section heading.
                if( post_fee_product_id != 0 )
                    return new Object[][] {
                            {R.layout.cell_sep_title_sub,                   "sep", "折扣"},
                            {R.layout.cell_label_value_access, "promt_discount_rate"},
                            {R.layout.cell_sep_title_sub,                   "sep", "配送费/邮费"},
                            {R.layout.cell_label_value_access, "promt_post_fee_product_id"},
                            {R.layout.cell_sep_title_sub,                   "sep", "分享提成模型"},
                            {R.layout.cell_title_info_value_access, "share_cms_percent"},
                            {R.layout.cell_title_info_value_access,       "share_cms_proportion"},
                            {R.layout.cell_title_info_value_access,       "share_cms_limit"}

                    };
                else
                    return new Object[][] {
                            {R.layout.cell_sep_title_sub,                   "sep",  "折扣"},
                            {R.layout.cell_label_value_access, "promt_discount_rate"},
                            {R.layout.cell_sep_title_sub,                   "sep",  "配送费/邮费"},
                            {R.layout.cell_label_value_access, "promt_post_fee_product_id"},
                            {R.layout.cell_sep_title_sub,                   "sep",  "分享提成模型"},
                            {R.layout.cell_title_info_value_access,      "share_cms_percent"},
                            {R.layout.cell_title_info_value_access,       "share_cms_proportion"},
                            {R.layout.cell_title_info_value_access,       "share_cms_limit"}

                    };

            }

            // Overridden with an empty body, so a call for any item name does nothing on this
            // page.
            @Override
            public void openOptionsMenu( String itemName ) {
            }


        } ;

        return edit;
    }


    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        return new HeaderView.MenuButtonInfo(R.raw.ok, 18);
    }

    @Override
    public boolean onRightMenuClick() {

        // Returning true still reports the click as handled even though there is nothing to commit
        // or save.
        if( adapter == null )
            return true;

        PromotionAdapter.PromotionEditor edit = adapter.getPromotionEditor();

        // If no share edit is pending, the page saves directly; otherwise the pending edit must be
        // committed first.
        if( edit == null || edit.isShareInfoEditing() == false) {
            doSave(true,true);
            return true;
        }


        // A failed commit returns before doSave, so this path never saves after a rejected share
        // edit.
        if( edit.commitEditing() == false) {
            activity.toast("提交失败！");
            return true;
        }

        doSave(true,true);
        return true;

    }

    @Override
    public void onSelectResult(BasePopupWindow source, String tag, List<?> items  ) {
        super.onSelectResult( source, tag, items);

        // Of the popup tags, only the postage picker is handled beyond the base class.
        if (tag.equals("请选择配送费/邮费")) {
            // Only the first selected item is used, and its text is treated as a product code.
            String product_code = items.get(0).toString();
            if( Api.isNullOrEmpty(product_code) == false ) {

                // The product row is a JSONArray read at the ordinal of
                // ShopMenu.PRODUCT_COLUMNS_ID.product_id. An empty code stores null instead, which
                // getMatrix reads back as 0.
                JSONArray product = KuaimaBaseApplication.theOne.menu.findAttachment(product_code);
                adapter.getPromotionEditor().setItemValue("promt_post_fee_product_id", product.opt(ShopMenu.PRODUCT_COLUMNS_ID.product_id.ordinal()));
            } else {
                adapter.getPromotionEditor().setItemValue("promt_post_fee_product_id", null);
            }

            // Redraws the page so the new postage value is shown.
            refresh();

        }
    }
}
