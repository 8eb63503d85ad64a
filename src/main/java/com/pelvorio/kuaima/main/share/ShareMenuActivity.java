/*
 * Lets the user pick a sales promotion, previews how it will look when shared, and shares it.
 * promt_id holds the selection, where 0 means none. It is preset when exactly one promotion
 * exists, and it is changed through a "check" picker opened with request code 1006, whose answer
 * arrives in onActivityResult. Each change re-runs refresh, which redraws the selection cell and
 * the preview of title, content and logo. onOK blocks the share popup until a promotion is chosen,
 * and onClick passes promt_id to shareTo with 2 as the first argument.
 */
package com.pelvorio.kuaima.main.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.ui.activity.BannerView;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.ISelector;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareMenuActivity extends NavigateActivity{
    /**
     * This is the selected promotion's id, and 0 means nothing is selected. With 0, refresh hides
     * the preview cell and onOK refuses to share.
     */
    int promt_id = 0;
    View promotion_view, cell_share_preview;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState) ;
        setContentView(R.layout.activity_share_menu);
        this.setTitle("线上分享") ;

        this.set(R.id.license, null);
        this.set(R.id.tv_license_desc, KuaimaBaseApplication.theOne.share_menu_license);

        this.promotion_view = this.findViewById(R.id.cell_promotion);
        this.cell_share_preview = this.findViewById(R.id.cell_share_preview);

        // A promotion is preselected only when exactly one exists, whatever its promt_cate. With
        // zero or several promotions the user has to choose.
        if(KuaimaBaseApplication.theOne.promotions.length() == 1){
            JSONObject promotion = KuaimaBaseApplication.theOne.promotions.optJSONObject(0);
            promt_id = promotion.optInt("promt_id");
        }
        refresh();

        this.promotion_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no promotions at all, the user is offered the sales management screen
                // instead of an empty picker.
                if(KuaimaBaseApplication.theOne.promotions.length() == 0){
                    confirm("没有可用的促销方案，是否需要去创建？", new MyDialog.IYESNO() {
                        @Override
                        public void yes() {
                            doAction("sales_mngt");
                        }

                        @Override
                        public void no() {

                        }
                    });
                }
                else {
                    // Builds the picker options: it keeps promotions whose promt_cate is 2 and
                    // reduces each to [promt_id, promt_name]. Then [0, "<空>"] is put first, so the
                    // user can clear the choice. For example, promotions with cates 2, 1 and 2
                    // give three options: the empty one and the two cate-2 entries.
                    JSONArray sales_promotions = JSONHelper.objects(JSONHelper.array(KuaimaBaseApplication.theOne.promotions).select(new ISelector<JSONObject>() {
                        @Override
                        public boolean isMatch(JSONObject o) {
                            return o.optInt("promt_cate") == 2;
                        }
                    })).select("promt_id", "promt_name");
                    JSONArray none_option = new JSONArray();
                    none_option.put(0); none_option.put("<空>");
                    sales_promotions = JSONHelper.array(sales_promotions).insert(0, none_option);

                    // The arguments are name/value pairs. "value" preselects the current promt_id,
                    // and request_code 1006 must match the check in onActivityResult, or the
                    // choice is never applied.
                    String uri = Api.buildURL("check", "name","promt_id", "title","促销方案", "value",promt_id, "options",sales_promotions.toString(), "request_code",1006);
                    doAction(uri);
                }
            }
        });
    }

    /**
     * Starts from the shop-level share title and content, falling back to the shop name and a
     * default line. When a selected promotion is found, its promt_params share_info fields
     * override them, and each field missing there keeps the earlier value.
     */
    void refresh(){
        this.set(R.id.tv_name, "微信营销", this.promotion_view);
        this.set(R.id.svg_view, R.raw.auto, this.promotion_view);
        this.set(R.id.btn_ok, "马上分享");

        String share_title = KuaimaBaseApplication.theOne.getSalesShareVar("share_title", KuaimaBaseApplication.theOne.shop_info.optString("shop_name"));
        String share_content = KuaimaBaseApplication.theOne.getSalesShareVar("share_content", "点击下单,送货到家！");
        String logo = null;
        if(promt_id == 0){
            this.set(R.id.tv_value, "<请选择>",promotion_view);
            this.findViewById(R.id.cell_share_preview).setVisibility(View.GONE);
        }
        else{
            this.findViewById(R.id.cell_share_preview).setVisibility(View.VISIBLE);
            // If promt_id is not in the list, the preview is still shown, but with the value text
            // and shop-level texts left as they were.
            JSONObject promotion = JSONHelper.objects(KuaimaBaseApplication.theOne.promotions).find("promt_id",promt_id);
            if(promotion != null){
                this.set(R.id.tv_value, promotion.optString("promt_name"), this.promotion_view);

                // A non-empty share_info.share_logo is turned into a full address by getMediaUrl.
                // An empty one becomes null so the default logo applies below.
                logo = new Api.JsonField(promotion.optString("promt_params")).get("share_info.share_logo", "");
                if(!Api.isNullOrEmpty(logo)){
                    logo = KuaimaBaseApplication.theOne.getMediaUrl(logo);
                }
                else{
                    logo = null;
                }

                share_title = new Api.JsonField(promotion.optString("promt_params")).get("share_info.share_title", share_title);
                share_content = new Api.JsonField(promotion.optString("promt_params")).get("share_info.share_content", share_content);
            }
        }
        // No selection, an unknown id and an empty share_logo all end here with the application's
        // default share logo.
        if(logo == null){
            logo = KuaimaBaseApplication.theOne.getShareLogUrl();
        }

        this.set(R.id.tv_title, share_title, this.cell_share_preview);
        this.set(R.id.tv_info, share_content, this.cell_share_preview);
        this.set(R.id.iv_share_logo, logo, this.cell_share_preview);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(this.popup != null){
            this.popup.dismiss();
        }

        if(v.getId() == R.id.btn_share_wx_session){
            // Same targets as ShareAppActivity (1 session, 2 timeline), but with 2 as the first
            // argument and the chosen promt_id.
            KuaimaShouyinApplication.theOne.shareTo(2, 1, this.promt_id, this);
        }
        else if(v.getId() == R.id.btn_share_wx_timeline){
            KuaimaShouyinApplication.theOne.shareTo(2, 2, this.promt_id, this);
        }
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu(){
        return new HeaderView.MenuButtonInfo(R.raw.auto,22f, "设置");
    }

    @Override
    public boolean onRightMenuClick(){
        // The header's right button opens the same sales management screen as the empty-list
        // prompt; returning true marks the click as handled.
        this.doAction("sales_mngt");
        return true;
    }

    public void onOK(View v){
        // The share popup opens only after a promotion is chosen; otherwise the user gets a toast.
        if(this.promt_id == 0){
            this.toast("请选择要分享的营销方案");
            return;
        }

        NavigateActivity activity = this;
        this.getStack().doAction("popup://share_weixin", activity);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results for request 1006 are applied; a cancelled picker leaves promt_id
        // unchanged.
        if (requestCode == 1006 && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            // Checks that the result is for the "promt_id" field named in the picker URL. The
            // "<空>" option's id is 0, so it clears the selection and hides the preview.
            if (bundle.getString("name").equals("promt_id")) {
                this.promt_id = bundle.getInt("value");
                this.refresh();
            }
        }
    }

    @Override
    protected boolean shouldShowBanner(BannerView.BANNER_TYPE banner_type){
        // Only the two license-expiry banners are hidden here; other banner types still show.
        return !(banner_type == BannerView.BANNER_TYPE.LICENSE_WILL_BE_EXPIRED  ||
                banner_type == BannerView.BANNER_TYPE.LICENSE_EXPIRED);
    }
}
