/*
 * Page for a promotion's basic fields. Its rows depend on the promotion category and on whether
 * the promotion has an id yet, where promt_id 0 means new. While the user edits, text typed into
 * the rows is copied back into a shared PromotionEditor. The header confirm button checks the
 * required fields before saving and closing. Selection operations open ProductSelectActivity.
 */
package com.pelvorio.kuaima.setup.esales.promotion.layouts;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.setup.esales.promotion.PromotionAdapter;
import com.pelvorio.kuaima.setup.product.ProductSelectActivity;

//基本信息
public class PromotionBasicInfo extends PromotionBaseLayout {
    public PromotionBasicInfo(Context context) {
        super(context);
    }

    public PromotionBasicInfo(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);


    }

    public PromotionBasicInfo(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public String getTitle() {
        // promotion_info is null before the first refresh, so the title falls back to the
        // existing-promotion wording.
        if(this.promotion_info!=null){
            int promt_id = this.promotion_info.optInt("promt_id", 0);
            if(promt_id==0){
                return "添加促销方案";
            }
        }
        return "促销方案";
    }

    @Override
    protected PromotionAdapter createAdapter() {
        // Kept final so the adapter's overrides, and onOK through getPromotionEditor, all work on
        // this one editor.
        final PromotionAdapter.PromotionEditor promotionEditor = new PromotionAdapter.PromotionEditor(this.promotion_info);
        // These layout ids are the cell types that getMatrix below can produce.
        PromotionAdapter adapter = new PromotionAdapter(this.activity, R.layout.cell_sep_title_sub, R.layout.cell_label_edit, R.layout.cell_label_value, R.layout.cell_label_value_access, R.layout.cell_title_info_value_access, R.layout.cell_label_image_access){
            @Override
            public PromotionEditor getPromotionEditor() {
                return promotionEditor;
            }

            @Override
            public void openOptionsMenu(String  v) {
                activity.openOptionsMenu(v);
            }

            @Override
            protected boolean saveViewData(int position, View v) {
                super.saveViewData(position, v);
                Object tag = v.getTag();
                // Views without a tag carry no field key, so nothing is written back from them.
                if(tag==null){
                    return true;
                }
                View et_value = v.findViewById(R.id.et_value);
                // Only cells that contain an et_value editor write back. The text is read through
                // activity.get and stored under the view's tag, for example "promt_name".
                if(et_value!=null){
                    String value = (String)this.activity.get(R.id.et_value, v);
                    promotionEditor.setItemValue(tag.toString(), value);
                }
                return true;
            }

            @Override
            public Object[] getMatrix() {
                int promt_id = Api.getInt(promotionEditor.getItemValue("promt_id", 0));
                // Category 1 is assumed when the editor has no promt_cate.
                int promt_cate = Api.getInt(promotionEditor.getItemValue("promt_cate", 1));
                if(promt_cate==1){
                    // In category 1, a new promotion gets an editable name cell; an existing one
                    // shows the same four keys as read-only cells.
                    if(promt_id==0){
                        Object[][] matrix = {
                                {R.layout.cell_label_edit, "promt_name"},
                                {R.layout.cell_label_value_access, "promt_target_id"},
                                {R.layout.cell_label_value_access, "promt_status"},
                                {R.layout.cell_label_value_access, "promt_discount_rate"},
                        };
                        return matrix;
                    }else{
                        Object[][] matrix = {
                                {R.layout.cell_label_value_access, "promt_name"},
                                {R.layout.cell_label_value_access, "promt_target_id"},
                                {R.layout.cell_label_value_access, "promt_status"},
                                {R.layout.cell_label_value_access, "promt_discount_rate"},
                        };
                        return matrix;
                    }
                }
                // Any category other than 1 gets a longer form. A new promotion shows discount,
                // post-fee and commission sections. An existing one shows status, discount and the
                // share link rows that onOK requires.
                if(promt_id==0){
                    Object[][] matrix = {
                            {R.layout.cell_label_edit, "promt_name"},
                            {R.layout.cell_label_value_access, "promt_target_id"},

                            {R.layout.cell_sep_title_sub, "sep", "折扣"},
                            {R.layout.cell_label_value_access, "promt_discount_rate"},

                            {R.layout.cell_sep_title_sub, "sep", "配送费/邮费"},
                            {R.layout.cell_label_value_access, "promt_post_fee_product_id"},

                            {R.layout.cell_sep_title_sub, "sep", "提成模型"},
                            {R.layout.cell_title_info_value_access, "share_cms_percent"},
                            {R.layout.cell_title_info_value_access, "share_cms_proportion"},
                    };
                    return matrix;
                }else{
                    Object[][] matrix = {
                            {R.layout.cell_label_value_access, "promt_name"},
                            {R.layout.cell_label_value_access, "promt_target_id"},
                            {R.layout.cell_label_value_access, "promt_status"},
                            {R.layout.cell_sep_title_sub, "sep", "折扣与分润"},
                            {R.layout.cell_label_value_access, "promt_discount"},

                            {R.layout.cell_sep_title_sub, "sep", "分享链接"},
                            {R.layout.cell_label_image_access, "share_logo"},
                            {R.layout.cell_label_value_access, "share_title"},
                            {R.layout.cell_label_value_access, "share_content"},
                    };
                    return matrix;
                }
            }
        };
        return adapter;
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        // Header confirm icon at size 18 with an empty label.
        return  new HeaderView.MenuButtonInfo(R.raw.ok, 18.0f, "");
    }

    @Override
    public boolean onRightMenuClick() {
        onOK(null);
        return true;
    }
    public void onOK(View v){
        // Rows are flushed first so the checks below see text the user has just typed.
        this.adapter.saveRowsData();
        PromotionAdapter.PromotionEditor promotionEditor = this.adapter.getPromotionEditor();
        String promt_name = promotionEditor.getItemValue("promt_name", null);
        if(Api.isNullOrEmpty(promt_name)){
            NetApp.toast("方案名称不能为空！");
            return;
        }
        int promt_id = Api.getInt(promotionEditor.getItemValue("promt_id", 0));
        // Share logo, title and content are checked only once promt_id is positive, and the check
        // runs in every category.
        if(promt_id>0){
            String share_logo = promotionEditor.getShareItemValue("share_logo", "");
            if(Api.isNullOrEmpty(share_logo)){
                NetApp.toast("分享图标不能为空！");
                return;
            }
            String share_title = promotionEditor.getShareItemValue("share_title", "");
            if(Api.isNullOrEmpty(share_title)){
                NetApp.toast("分享标题不能为空！");
                return;
            }
            String share_content = promotionEditor.getShareItemValue("share_content", "");
            if(Api.isNullOrEmpty(share_content)){
                NetApp.toast("分享副标题不能为空！");
                return;
            }
        }
        // After all checks pass, saves with finish and update_index both set.
        doSave(true, true);
    }

    @Override
    public boolean onPerform(String op) {
        // All three selections start ProductSelectActivity with request code 10017 and differ only
        // in item_type (2, 1 or 3) and title. select_product_and_page passes no title.
        if(op.equals("select_product")){
            Bundle bundle = new Bundle();
            bundle.putString("title", "选择单品");
            bundle.putString("item_type", String.format("%d", 2));
            this.activity.Goto(ProductSelectActivity.class, false, bundle, 10017);
            return true;
        }
        if(op.equals("select_page")){
            Bundle bundle = new Bundle();
            bundle.putString("item_type", String.format("%d", 1));
            bundle.putString("title", "选择目录");
            this.activity.Goto(ProductSelectActivity.class, false, bundle, 10017);
            return true;
        }
        if(op.equals("select_product_and_page")){
            Bundle bundle = new Bundle();
            bundle.putString("item_type", String.format("%d", 3));
            this.activity.Goto(ProductSelectActivity.class, false, bundle, 10017);
            return true;
        }

        // An unrecognised op returns false, leaving it to the caller.
        return false;
    }
}
