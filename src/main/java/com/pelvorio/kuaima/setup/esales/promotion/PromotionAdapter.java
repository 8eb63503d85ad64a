/*
 * Renders and edits the rows of a promotion setup list. Each row item is an Object[] whose second
 * element is a tag; renderView picks that row's label and value from a PromotionEditor. It then
 * either stores a URL string as the view's tag, with a request code of 1005, or attaches a click
 * listener that calls the subclass's openOptionsMenu or the activity's requestImage. The nested
 * PromotionEditor wraps one promotion JSONObject. Top-level fields are read and written directly,
 * while share settings live in a JSON string under "promt_params", split into "share_info" and,
 * for saved promotions, a pending "share_info_temp" overlay that reads consult first and that
 * commitEditing merges or cancelEditing drops.
 */
package com.pelvorio.kuaima.setup.esales.promotion;

import android.os.Build;
import android.view.View;
import android.widget.EditText;

import com.pelvorio.comm.ui.activity.StackActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;
import com.pelvorio.kuaima.control.ShopMenu;
import com.pelvorio.kuaima.setup.adapter.MatrixAdapter;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 营销配置页面
 */
public abstract class PromotionAdapter extends MatrixAdapter {

    /**
     * renderView and saveViewData fetch the editor through this on every call instead of caching
     * it, so a subclass can swap the promotion being edited between renders.
     */
    public abstract PromotionEditor getPromotionEditor();

    /**
     * Media tags are one of these prefixes plus a 1-based number; for example "promotion_photo_2"
     * resolves to index 1 of the promotion_photos array.
     */
    public static final String PROMOTION_PHOTO_PREFIX = "promotion_photo_", PRODUCT_PHOTO_PREFIX = "product_photo_",
            PROMOTION_VIDEO_PREFIX = "promotion_video_";

    public PromotionAdapter(StackActivity activity, int... layoutIds) {
        super(activity, layoutIds);
    }

    @Override
    public void renderView(int group, Object item, View view) {
        // The item must be an Object[] with the tag at index 1; "sep" rows also carry their title
        // at index 2, and any other item type fails the cast.
        Object[] line = (Object[]) item;
        String tag = line[1].toString();
        PromotionEditor editor = getPromotionEditor();
        // A tag matched by no branch leaves the view as it was inflated.
        if (tag.equals("sep")) {//标题栏
            activity.set(R.id.tv_title, line[2], view);
        } else if (tag.equals("promt_name_label")) {//计算营销方案名称显示
            String name = editor.getItemValue(tag, "");
            activity.set(R.id.tv_value, Api.ifNullOrEmpty(name, ""), view);
        } else if (tag.equals("promt_name")) {//营销方案名称
            String name = editor.getItemValue(tag, "");
            // The name row has two layouts: one with tv_value is read-only and opens an input
            // dialog through its tag URL, and the other edits inline in et_value, which
            // saveViewData writes back.
            if (view.findViewById(R.id.tv_value) != null) {
                activity.set(R.id.tv_name, "方案名称:", view);
                activity.set(R.id.tv_value, Api.ifNullOrEmpty(name, ""), view);
                // Each dialog URL built in this method carries the same request code 1005 and
                // identifies its field through the "name" parameter.
                view.setTag(Api.buildURL("input", new Object[]{"name", tag, "title", "方案名称", "value", name, "single", "true"//单行
                        , "request_code", 1005}));
            } else {
                activity.set(R.id.tv_name, "方案名称:", view);
                activity.set(R.id.et_value, name, view);
                ((EditText) view.findViewById(R.id.et_value)).setHint("必填");
            }
        } else if (tag.equals("promt_cate")) {//营销方案类别
            // A missing category defaults to 1, and any value other than 1 is shown as the WeChat
            // label.
            int cate = editor.getItemValue(tag, 1);
            activity.set(R.id.tv_name, "方案类别:", view);
            activity.set(R.id.tv_value, cate == 1 ? "店内促销" : "微信营销", view);
            view.setTag(Api.buildURL("check", new Object[]{"name", "promt_cate", "title", "方案类别", "value", cate,
                    "options", JSONHelper.toJsonArraysByPairs(1, "店内促销", 2, "微信营销").toString(), "request_code", 1005}));
        } else if (tag.equals("promt_content_setup")) {//内容设置 - 标题
            activity.set(R.id.tv_name, "内容设置", view);
        } else if (tag.equals("share_logo")) {
            activity.set(R.id.tv_name, "分享图标", view);
            // The logo is looked up in the pending overlay first; a non-empty stored name becomes
            // a full media URL, and a missing or empty one clears the image with "".
            String share_logo = editor.getShareItemValue("share_logo","");
            if (!Api.isNullOrEmpty(share_logo)) {
                share_logo = KuaimaBaseApplication.theOne.getMediaUrl(share_logo);
            }else {
                share_logo = "";
            }
            activity.set(R.id.iv_value, share_logo, view);
            // Tapping the logo hands "share_logo" to the subclass's menu; deleteMedia treats this
            // tag as a plain share item rather than an array entry.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openOptionsMenu(tag);
                }
            });
        } else if (tag.equals("share_title")) {
            activity.set(R.id.tv_name, "分享标题", view);
            // With no saved share title the shop name is displayed, but the dialog is still given
            // the empty stored value, so the fallback is only shown, never saved.
            String shop_name = KuaimaBaseApplication.theOne.shop_info.optString("shop_name");
            String value = editor.getShareItemValue(tag, "");
            activity.set(R.id.tv_value, Api.ifNullOrEmpty(value, shop_name), view);
            view.setTag(Api.buildURL("input", new Object[]{"name", tag, "title", "分享标题", "value", value, "single", "true",
                    "request_code", 1005}));
        } else if (tag.equals("share_content")) {
            activity.set(R.id.tv_name, "分享副标题", view);
            String share_content = editor.getShareItemValue(tag, "");
            activity.set(R.id.tv_value, Api.ifNullOrEmpty(share_content, ""), view);
            view.setTag(Api.buildURL("input", new Object[]{"name", tag, "title", "分享副标题", "value", share_content, "request_code", 1005}));
        } else if (tag.equals("share_preview")) {
            activity.set(R.id.tv_name, "促销预览", view);
        } else if (tag.equals("promt_target_cate")) {//选择促销对象类别
            int target_cate = editor.getItemValue(tag, 1);//默认为全营销
            activity.set(R.id.tv_name, "对象类别:", view);
            String target_cate_name = "";
            // Category codes are 1 for all, 2 for a catalog page and 3 for a single product; any
            // other code shows an empty label.
            if (target_cate == 1) {
                target_cate_name = "全部";
            } else if (target_cate == 2) {
                target_cate_name = "目录";
            } else if (target_cate == 3) {
                target_cate_name = "单品";
            }
            activity.set(R.id.tv_value, target_cate_name, view);
            view.setTag(Api.buildURL("check", new Object[]{"name", tag, "title", "促销对象类别", "value", target_cate,
                    "options", JSONHelper.toJsonArraysByPairs(1, "全部", 2, "目录", 3, "单品").toString(), "request_code", 1005}));
        } else if (tag.equals("promt_target_id")) {//选择具体的营销目标ID
            int target_cate = editor.getItemValue("promt_target_cate", 1);//默认为全营销
            // A missing or zero target id shows "all" whatever the category; otherwise the id is
            // resolved against the menu as a page (category 2) or a product (category 3).
            Integer target_id = editor.getItemValue(tag, null);
            activity.set(R.id.tv_name, "销售对象:", view);
            String name = "";
            if (target_id == null || target_id == 0) {
                name = "全部";
            } else if (target_cate == 2) {
                JSONObject page = KuaimaBaseApplication.theOne.menu.findMenuPage(target_id, null);
                if (page != null) name = page.optString("name");
            } else if (target_cate == 3) {
                JSONArray product = KuaimaBaseApplication.theOne.menu.findProduct(target_id);
                // Product rows are JSONArrays indexed by column, so the name is read at the
                // ordinal of product_name.
                if (product != null) name = product.optString(ShopMenu.PRODUCT_COLUMNS_ID.product_name.ordinal());
            }
            activity.set(R.id.tv_value, name, view);
            // Only layouts that include the arrow icon become selectable, through a perform URL
            // rather than a dialog.
            if (view.findViewById(R.id.svg_jiantou) != null) {
                view.setTag("perform://select_product_and_page");
            }
        } else if (tag.equals("promt_content")) {
            activity.set(R.id.tv_name, "分享与内容", view);
            // The template code defaults to 1 and is turned into a label through the code/label
            // pairs below; "(修改中)" is appended while a share_info_temp overlay exists.
            int content_template = editor.getShareItemValue("share_content_template", 1);
            Map items = JSONHelper.toMap(share_content_template_items);
            String content_name = "";
            if (items.containsKey(content_template)) content_name = (String) items.get(content_template);
            activity.set(R.id.tv_value, editor.isShareInfoEditing() ? content_name + "(修改中)" : content_name, view);
            // promt_id falls back to 0, the value editShareItemValue treats as a new, unsaved
            // promotion.
            view.setTag(Api.buildURL(tag, new Object[]{"promt_id", editor.getItemValue("promt_id", 0),
                    "title", "分享与内容", "name", tag, "value", 1,
                    "request_code", 1005}));
        } else if (tag.equals("share_content_template")) {//选择营销内容页面
            activity.set(R.id.tv_name, "内容模板", view);
            int content_template = editor.getShareItemValue(tag, 1);
            Map items = JSONHelper.toMap(share_content_template_items);
            String content_name = "";
            if (items.containsKey(content_template)) content_name = (String) items.get(content_template);
            activity.set(R.id.tv_value, content_name, view);
            view.setTag(Api.buildURL("check", new Object[]{"name", tag, "title", "内容模板", "value", content_template,
                    "options", JSONHelper.toJsonArraysBySplitList(share_content_template_items, 2),
                    "request_code", 1005}));
        } else if (tag.equals("promt_discount")) {
            activity.set(R.id.tv_name, "折扣", view);
            // This row shows promt_discount_rate, defaulting to 1.0 when unset.
            activity.set(R.id.tv_value, editor.getItemValue("promt_discount_rate", 1.0d), view);
            view.setTag(Api.buildURL(tag, new Object[]{"promt_id", editor.getItemValue("promt_id", 0), "name", tag
                    , "value", 1, "request_code", 1005}));
        } else if (tag.equals("promt_status")) {//营销方案状态 0： 停用 1：启用
            // Status 1 shows as enabled and any other value as disabled; a missing status defaults
            // to enabled.
            Integer status = editor.getItemValue(tag, 1);
            activity.set(R.id.tv_name, "方案状态:", view);
            activity.set(R.id.tv_value, status == 1 ? "启用" : "停用", view);
            view.setTag(Api.buildURL("check", new Object[]{"name", "promt_status", "title", "方案状态", "value", status
                    , "options", JSONHelper.toJsonArraysByPairs("0", "停用", "1", "启用").toString(), "request_code", 1005}));
        } else if (tag.equals("promt_discount_rate")) {
            activity.set(R.id.tv_name, "消费折扣率:", view);
            activity.set(R.id.tv_value, editor.getItemValue("promt_discount_rate", 1.0d), view);
            view.setTag(Api.buildURL("input", new Object[]{"title", "消费折扣率", "hint", "", "name", "promt_discount_rate", "value", editor.getItemValue("promt_discount_rate", "1.0")
                    , "numeric", "true", "request_code", 1005}));
        } else if (tag.equals("promt_post_fee_product_id")) {//配送费附加项商品ID
            String name = "-";
            // A null product id is turned into 0, and 0 keeps the "-" placeholder instead of a
            // menu lookup.
            Integer product_id = Api.ifNull(editor.getItemValue(tag, null), 0);
            if (product_id != 0) {
                JSONArray product = KuaimaBaseApplication.theOne.menu.findProduct(product_id);
                if (product != null)
                    name = product.optString(ShopMenu.PRODUCT_COLUMNS_ID.product_name.ordinal());
            }
            activity.set(R.id.tv_name, "配送费附加项:", view);
            activity.set(R.id.tv_value, name, view);
            // The options are the product names taken from the menu's attachment page; the popup
            // is given names only, with the current name as the selected value.
            JSONArray product_items = new JSONArray();
            JSONObject add_products_page = KuaimaBaseApplication.theOne.menu.getAttachmentPage();
            if (add_products_page != null) {
                JSONArray products = add_products_page.optJSONArray("products");
                if (products != null) {
                    for (int i = 0; i < products.length(); i++) {
                        product_items.put(products.optJSONArray(i).optString(ShopMenu.PRODUCT_COLUMNS_ID.product_name.ordinal()));
                    }
                }
            }
            view.setTag(Api.buildURL("single_select_window", new Object[]{"title", "请选择配送费/邮费", "items", product_items.toString(),
                    "tip", "附加项", "value", name}, "popup"));
        } else if (tag.equals("promt_post_free_limit")) {//满免配送费订单金额
            activity.set(R.id.tv_name, "满免配送费订单金额:", view);
            activity.set(R.id.tv_value, editor.getItemValue(tag, ""), view);
            view.setTag(Api.buildURL("input", new Object[]{"title", "包邮起金额", "hint", "", "name", tag, "value",
                    editor.getItemValue(tag, ""),
                    "numeric", "true", "request_code", 1005}));
        } else if (tag.equals("share_cms_percent")) {
            // The percentage has no default, so an unset value is passed through as null to both
            // the display and the dialog.
            Object value = editor.getShareItemValue(tag, null);
            activity.set(R.id.tv_title, "分享者总提成%:", view);
            activity.set(R.id.tv_info, "如：A->B->C->D, D购买产品, A、B、C三人将获得的提成总百分比。", view);
            activity.set(R.id.tv_value, value, view);
            view.setTag(Api.buildURL("input", new Object[]{"title", "分享者总提成%", "hint", "将给予分享者的销售额提成百分比。", "name", "share_cms_percent", "numeric", "true",
                    "value", value, "request_code", 1005}));
        } else if (tag.equals("share_cms_proportion")) {
            activity.set(R.id.tv_title, "提成分配比例:", view);
            activity.set(R.id.tv_info, "各分享者间提成配比关系。", view);
            Object value = editor.getShareItemValue(tag, null);
            // Empty or non-string ratios are replaced by the placeholder "1/..." before display
            // and before being offered to the editor.
            if (Api.isNullOrEmpty(value) || !(value instanceof String)) value = "1/...";
            activity.set(R.id.tv_value, value, view);
            view.setTag(Api.buildURL("proportion", new Object[]{"title", "提成分配比例", "name", tag, "value", value,
                    "request_code", 1005}));
        } else if (tag.equals("share_cms_limit")) {
            activity.set(R.id.tv_title, "提成限定范围:", view);
            activity.set(R.id.tv_info, "参与提成配比的分享者范围。", view);
            // The range code defaults to 1 and is mapped to its label through
            // share_cms_limit_items; an unknown code shows an empty label.
            Object value = editor.getShareItemValue("share_cms_limit", 1);
            Map items = JSONHelper.toMap(share_cms_limit_items);
            String limit_name = "";
            if (items.containsKey(value)) limit_name = (String) items.get(value);
            activity.set(R.id.tv_value, limit_name, view);
            view.setTag(Api.buildURL("check", new Object[]{"name", tag, "title", "限定范围", "value", value, "options",
                    JSONHelper.toJsonArraysBySplitList(share_cms_limit_items, 2), "request_code", 1005}));
        } else if (tag.equals("promt_used_products")) {
            activity.set(R.id.tv_name, "适用的商品", view);
            // The count here is a fixed "0", not read from the editor.
            activity.set(R.id.tv_value, "0", view);
        } else if (tag.equals("promt_used_shares")) {
            activity.set(R.id.tv_name, "分享记录", view);
            // The share count is read from the top-level promotion fields, defaulting to 0.
            activity.set(R.id.tv_value, editor.getItemValue("share_count", 0), view);
        } else if (tag.equals("promt_sales_records")) {//销售记录
            activity.set(R.id.tv_name, "销售记录", view);
            activity.set(R.id.tv_value, "0", view);
        } else if (tag.equals("promt_content_setup")) {
            activity.set(R.id.tv_name, "内容设置", view);
        } else if (tag.equals("share_preview")) {
            activity.set(R.id.tv_name, "内容预览", view);
        } else if (tag.startsWith(PROMOTION_PHOTO_PREFIX)) {
            // The index comes from the tag's numeric suffix: "promotion_photo_3" gives 2, so the
            // label shows "图片3:" and the click rebuilds the same tag from index + 1.
            final int index = editor.getIndexOfMedia(tag);
            String photo = editor.getPromotionMedia(tag);
            activity.set(R.id.tv_name, String.format("图片%d:", index + 1), view);
            activity.set(R.id.iv_value, KuaimaShouyinApplication.theOne.getMediaUrl(photo), view);
            view.setOnClickListener(new View.OnClickListener() {//手动设置菜单弹出事件
                @Override
                public void onClick(View v) {
                    openOptionsMenu(String.format("%s%d", PROMOTION_PHOTO_PREFIX, index + 1));
                }
            });
        } else if (tag.equals("add_promotion_photo")) {
            activity.set(R.id.svg_view, R.raw.add, view);
            activity.set(R.id.tv_name, "添加图片", view);
            view.setOnClickListener(new View.OnClickListener() {//手动设置添加图片事件
                @Override
                public void onClick(View v) {
                    // The suffix 0 turns into -1 through getIndexOfMedia, which setPromotionMedia
                    // treats as "append to the end".
                    activity.requestImage(String.format("%s0", PROMOTION_PHOTO_PREFIX));
                }
            });
        } else if (tag.startsWith(PROMOTION_VIDEO_PREFIX)) {
            // Videos use the same suffix scheme as photos but show a fixed label with no number.
            final int index = editor.getIndexOfMedia(tag);
            String video = editor.getPromotionMedia(tag);
            activity.set(R.id.tv_name, "视频", view);
            activity.set(R.id.iv_value, KuaimaShouyinApplication.theOne.getMediaUrl(video), view);
            view.setOnClickListener(new View.OnClickListener() {//手动设置菜单弹出事件
                @Override
                public void onClick(View v) {
                    openOptionsMenu(String.format("%s%d", PROMOTION_VIDEO_PREFIX, index + 1));
                }
            });
        }
    }

    /**
     * Implemented by subclasses to show the actions for a media or logo tag built in renderView.
     */
    public abstract void openOptionsMenu(String tag);

    @Override
    protected boolean saveViewData(int group, View view) {
        // Only the inline name editor is written back to the editor; every other row is changed
        // through dialogs, and the method returns false in every case.
        Object[] line = getItem(group);
        String tag = line[1].toString();
        PromotionEditor editor = getPromotionEditor();
        if (tag.equals("promt_name") && view.findViewById(R.id.et_value) != null) {
            editor.setItemValue(tag
                    , activity.get(R.id.et_value, view));
        }
        return false;
    }

    /**
     * Alternating code/label pairs, read both as a map for display and, split in steps of 2, as
     * dialog options.
     */
    final Object[] share_content_template_items = new Object[]{1, "单品图文横滚模版", 2, "单品图文竖滚模版", 3, "单品视频模版"};

    final Object[] share_cms_limit_items = new Object[]{1, "所有分享者", 2, "仅有购买记录分享者"};

    /**
     * 促销方案 修改助手
     */
    public static class PromotionEditor {

        /**
         * May be null; reads then return their defaults and setItemValue reports false.
         */
        JSONObject promotion_info;

        public PromotionEditor(JSONObject promotion_info) {
            this.promotion_info = promotion_info;
        }

        protected JSONObject getPromotionInfo() {
            return promotion_info;
        }

        /**
         * The cast is unchecked, so a stored value of another type fails where the caller uses it;
         * an explicit JSON null yields null rather than the default.
         */
        public <T> T getItemValue(String key, T default_value) {
            if (promotion_info == null) return default_value;
            try {
                if (promotion_info.has(key)) {
                    Object o = promotion_info.get(key);
                    return o == JSONObject.NULL ? null : (T) o;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return default_value;
        }

        /**
         * Moves a legacy "product_photos" share array to "promotion_photos" and commits; with a
         * nonzero promt_id the new value first goes into the overlay, which commitEditing then
         * folds into share_info.
         */
        public void upgrade() {
            JSONArray photos = getShareItemValue("product_photos", null);//从旧版本升级
            if (photos != null) {
                deleteShareItem("product_photos");
                editShareItemValue("promotion_photos", photos);
                commitEditing();
            }
        }

        /**
         * A null value is stored as JSONObject.NULL, so the key stays present and getItemValue
         * later returns null rather than the default.
         */
        public boolean setItemValue(String key, Object value) {
            if (value == null) {
                value = JSONObject.NULL;
            }
            JSONObject info = getPromotionInfo();
            if (info == null) {
                return false;
            }
            try {
                info.put(key, value);
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Parses promt_params on every call; editing counts as active whenever a share_info_temp
         * object is present, even an empty one.
         */
        public boolean isShareInfoEditing() {
            String params = getItemValue("promt_params", "");
            if (Api.isNullOrEmpty(params)) return false;
            Api.JsonField params_field = new Api.JsonField(params);
            return params_field.get("share_info_temp", null) != null;
        }

        /**
         * Copies each overlay key over share_info, for example {a:1,b:2} merged with temp {b:3}
         * gives {a:1,b:3}; without an existing share_info the overlay itself becomes share_info.
         */
        public boolean commitEditing() {
            String params = getItemValue("promt_params", "");
            if (Api.isNullOrEmpty(params)) return false;
            Api.JsonField params_field = new Api.JsonField(params);
            JSONObject share_info_temp = params_field.findPath("share_info_temp");
            if (share_info_temp == null) return false;//未编辑

            JSONObject share_info = params_field.findPath("share_info");
            if (share_info != null) {//合并
                Iterator<String> keys = share_info_temp.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    try {
                        share_info.put(key, share_info_temp.get(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                share_info_temp = share_info;
            }

            // The overlay is deleted before share_info is written back, so the stored params keep
            // only the merged result.
            params_field.delete("share_info_temp");//清空编辑垃圾
            return setItemValue("promt_params", params_field.update("share_info", share_info_temp));//提交编辑
        }

        /**
         * Drops the pending overlay; returns false when there are no params or no overlay to
         * delete.
         */
        public boolean cancelEditing() {
            String params = getItemValue("promt_params", "");
            if (Api.isNullOrEmpty(params)) return false;
            Api.JsonField params_field = new Api.JsonField(params);
            if (!params_field.delete("share_info_temp")) return false;
            return setItemValue("promt_params", params_field.toString());
        }

        /**
         * Looks in share_info_temp first with a null default, then in share_info with the caller's
         * default, so a pending edit hides the saved value.
         */
        public <T> T getShareItemValue(String key, T default_value) {
            T value = getShareItemValue(true, key, null);
            if (value != null) return value;
            return getShareItemValue(false, key, default_value);
        }

        /**
         * The key is joined into a dotted path such as "share_info.share_title" that JsonField
         * resolves into the parsed params.
         */
        protected <T> T getShareItemValue(boolean temp, String key, T default_value) {
            String params = getItemValue("promt_params", "");
            if (Api.isNullOrEmpty(params)) return default_value;
            Api.JsonField params_field = new Api.JsonField(params);
            return params_field.get(String.format("%s.%s", temp ? "share_info_temp" : "share_info", key), default_value);
        }

        /**
         * Removes the key only from share_info; a pending value for the same key in
         * share_info_temp remains and still wins in getShareItemValue.
         */
        public boolean deleteShareItem(String key) {
            String pathname = String.format("share_info.%s", key);
            String params = getItemValue("promt_params", "");
            if (Api.isNullOrEmpty(params)) return false;//未编辑
            Api.JsonField params_field = new Api.JsonField(params);
            if (!params_field.delete(pathname)) return false;
            return setItemValue("promt_params", params_field.toString());
        }

        /**
         * 修改promt params中的字段，如有ID则放入temp更新，否则放入正常关键字目录
         */
        public boolean editShareItemValue(String key, Object value) {
            // New promotions (promt_id 0) write straight into share_info; saved ones compare the
            // string forms of old and new values and keep differences in share_info_temp.
            int promt_id = getItemValue("promt_id", 0);
            String params = getItemValue("promt_params", "");
            if (Api.isNullOrEmpty(params)) params = "{}";//未编辑
            Api.JsonField params_field = new Api.JsonField(params);
            String pathname = String.format("share_info.%s", key);
            String temp = String.format("share_info_temp.%s", key);
            if (promt_id == 0) {//新方案
                params = params_field.update(pathname, value);
            } else {//老方案
                Object old_value = params_field.get(pathname, null);
                Object old_temp_value = params_field.get(temp, null);
                // Example with no pending edit and saved title "A": setting "A" changes nothing
                // and returns true, while setting "B" creates temp.title "B".
                if (old_temp_value == null) {//无旧备编辑
                    if (value != null && old_value != null
                            && value.toString().equals(old_value.toString()))
                        return true;//新旧一致,无更改
                    params = params_field.update(temp, value);//新建备编辑
                } else {
                    // With a pending edit: a value that differs from the saved one replaces the
                    // temp value, while a null value or a return to the saved value removes the
                    // temp key and then an empty overlay.
                    if (value != null
                            && (old_value == null
                            || !value.toString().equals(old_value.toString()))) {//如果新值不等于老值
                        if (value.toString().equals(old_temp_value.toString()))
                            return true;//新旧编辑一致
                        params_field.update(temp, value);//更新编辑
                    } else {//相等则删除备编辑
                        params_field.delete(temp);
                        JSONObject temp_map = params_field.findPath("share_info_temp");
                        if (temp_map != null && temp_map.length() == 0)//清空编辑垃圾
                            params_field.delete("share_info_temp");
                    }
                    params = params_field.toString();
                }
            }
            return setItemValue("promt_params", params);
        }

        /**
         * Pairs each media tag prefix with the share_info array key that holds its items.
         */
        final String[] promotion_media_pairs = new String[]{PROMOTION_PHOTO_PREFIX, "promotion_photos",
                PROMOTION_VIDEO_PREFIX, "promotion_videos"};

        /**
         * Returns "" when the tag matches no media prefix.
         */
        public String getMedias(String prefix) {
            for (int i = 0; i < promotion_media_pairs.length; i += 2) {
                if (prefix.startsWith(promotion_media_pairs[i])) {
                    return promotion_media_pairs[i + 1];
                }
            }
            return "";
        }

        /**
         * Parses the number after the prefix and makes it 0-based: "promotion_video_1" gives 0; a
         * non-numeric suffix or an unknown prefix gives -1.
         */
        public int getIndexOfMedia(String prefix_wave_index) {
            for (String prefix : new String[]{PROMOTION_PHOTO_PREFIX, PROMOTION_VIDEO_PREFIX}) {
                if (prefix_wave_index.startsWith(prefix)) {
                    int i;
                    try {
                        i = Integer.parseInt(prefix_wave_index.split(prefix)[1]);
                    } catch (NumberFormatException e) {
                        return -1;
                    }
                    return i - 1;
                }
            }
            return -1;
        }

        /**
         * Keys without a media prefix are read as plain share item strings, defaulting to "".
         */
        public String getPromotionMedia(String key) {
            if (key.startsWith(PROMOTION_PHOTO_PREFIX)) {
                return getPromotionMedia("promotion_photos", getIndexOfMedia(key));
            } else if (key.startsWith(PROMOTION_VIDEO_PREFIX)) {
                return getPromotionMedia("promotion_videos", getIndexOfMedia(key));
            }
            return getShareItemValue(key, "");
        }

        /**
         * Returns null for a negative index, a missing array, or an index past the end; otherwise
         * the entry as a string.
         */
        public String getPromotionMedia(String photos_key, int index) {
            if (index < 0) return null;
            JSONArray photos = getShareItemValue(photos_key, null);
            if (photos == null) return null;
            if (photos.length() < index + 1) return null;
            return photos.optString(index);
        }

        public boolean setPromotionPhoto(int index, String photo) {
            return setPromotionMedia("promotion_photos", index, photo);
        }

        public boolean insertPromotionPhoto(int index, String photo) {
            return insertPromotionMedia("promotion_photos", index, photo);
        }

        public boolean setPromotionVideo(int index, String video) {
            return setPromotionMedia("promotion_videos", index, video);
        }

        /**
         * The logo is a single share item, not an array entry; other tags are resolved to an array
         * key and a 0-based index.
         */
        public boolean deleteMedia(String tag) {
            if (tag.equals("share_logo"))
                return deleteShareItem(tag);
            int photo_index = getIndexOfMedia(tag);
            String photos_key = getMedias(tag);
            return deleteMedia(photos_key, photo_index);
        }

        /**
         * Fails for a negative or out-of-range index; the shortened array is saved through
         * editShareItemValue, so a saved promotion gets it as a pending edit.
         */
        public boolean deleteMedia(String photos_key, int index) {
            if (index < 0) return false;
            JSONArray photos = getShareItemValue(photos_key, new JSONArray());
            if (index >= photos.length()) return false;
            // JSONArray.remove exists only from API 19 (KitKat), so older devices rebuild the
            // array through the helper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                photos.remove(index);
            } else {
                photos = JSONHelper.array(photos).removeJsonArrayItem(index);
            }
            return editShareItemValue(photos_key, photos);
        }

        /**
         * Index -1 or the current length appends, a smaller index replaces, and a larger one
         * fails; for example with two items, indexes 2 and -1 append and 3 returns false.
         */
        private boolean setPromotionMedia(String key, int index, String media) {
            JSONArray photos = getShareItemValue(key, new JSONArray());
            if (index == -1) {
                index = photos.length();
            }
            if (photos.length() < index) return false;
            if (photos.length() == index) {
                photos.put(media);
            } else {
                try {
                    photos.put(index, media);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return editShareItemValue(key, photos);
        }

        /**
         * Inserts only before an existing item (0 to length-1), so an empty array always fails;
         * appending goes through setPromotionMedia with -1.
         */
        private boolean insertPromotionMedia(String key, int index, String media) {
            JSONArray medias = getShareItemValue(key, new JSONArray());
            if (index < 0 || index >= medias.length()) return false;
            return editShareItemValue(key, JSONHelper.array(medias).insert(index, media));
        }
    }
}
