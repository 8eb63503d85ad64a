/*
 * Shows and edits a product's extra settings as one scrolling list: attachments, photos,
 * promotions and option combinations. getRows builds typed rows, renderView draws each row by its
 * type, and most rows store an action string in their view tag, which a tap hands to
 * activity.doAction. Edits go through KuaimaBaseApplication.theOne calls whose success callbacks
 * call refresh; refresh re-reads product_info and the promotions, then swaps in a fresh adapter.
 * product_info and product_id come from ProductBaseLayout and are shared by every method here. A
 * long press stores the row position in longClickPosition, and both the context-menu builder and
 * onContextItemSelected read it back.
 */
package com.pelvorio.kuaima.setup.product.info;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.ui.window.BasePopupWindow;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOF;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.IResult;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.comm.utils.UriUtils;
import com.pelvorio.comm.utils.Waiter;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;
import com.pelvorio.kuaima.control.ShopMenu;
import com.pelvorio.kuaima.setup.esales.promotion.PromotionAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns a single ListView whose adapter is rebuilt by createAdapter on every refresh, so rendering
 * always reflects the current product_info and promotion list.
 */
public class ProductOptionInfo extends ProductBaseLayout {
    ListView lvOption;
    /**
     * Adapter position of the last long-pressed row. It stays -1 until the first long press, and
     * the context-menu builder returns early in that case. onContextItemSelected reads it again to
     * find the row the chosen entry applies to.
     */
    int longClickPosition = -1;
    /**
     * Each product_options entry is an array of [opt_id, default item id, items array]. The method
     * finds the entry whose opt_id matches, then the item object in it whose item_id matches. It
     * returns null when either the option or the item is absent.
     */
    JSONObject getProductOptionItem(int opt_id, int item_id) {
        JSONArray po = product_info.optJSONArray("product_options");
        for (int i = 0; i < po.length(); i++) {
            JSONArray oi = po.optJSONArray(i);
            if (opt_id == oi.optInt(0)) {
                JSONArray items = oi.optJSONArray(2);
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = items.optJSONObject(j);
                    if (item.optInt("item_id") == item_id) return item;
                }
            }
        }

        return null;
    }

    /**
     * Reads slot 1 of the matching product_options entry as the option's default item id, and
     * returns 0 when the product does not carry the option. Callers treat an item as default only
     * when its id equals this value.
     */
    int getProductOptionDefaultItem(int opt_id) {
        JSONArray po = product_info.optJSONArray("product_options");
        for (int i = 0; i < po.length(); i++) {
            JSONArray oi = po.optJSONArray(i);
            if (opt_id == oi.optInt(0)) {
                return oi.optInt(1);
            }
        }

        return 0;
    }

    public ProductOptionInfo(Context context) {
        super(context);
    }

    public ProductOptionInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProductOptionInfo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each listener below relies on the adapter built at the end of this method, whose getItem
        // returns the raw row array.
        lvOption = findViewById(R.id.lv_option);
        // Builds the long-press menu from the row saved in longClickPosition. Group 1 serves
        // option item rows: ids 0 and 1 toggle availability, 2 sets the default, 4 clears it and 3
        // sets a markup. Group 2 serves promotion rows: id 1 deletes and id 2 views.
        // onContextItemSelected dispatches on these ids together with the row type.
        lvOption.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (longClickPosition < 0) return;
                Object[] r = (Object[])lvOption.getAdapter().getItem(longClickPosition);
                if (r == null) return;
                String type = r[1].toString();

                if (type.equals("option_item")) {
                    JSONObject item = (JSONObject) r[3];
                    int opt_id = item.optInt("opt_id");
                    int item_id = item.optInt("item_id");

                    JSONObject poi = getProductOptionItem(opt_id, item_id);
                    // An item counts as enabled when it has no per-product entry or its
                    // item_available is 1. Only an explicit 0 offers the enable entry instead of
                    // the disable one.
                    if (poi == null || poi.optInt("item_available") == 1) {
                        menu.add(1, 0, 0, "禁用此项");
                    }
                    else {
                        menu.add(1, 1, 0, "启用此项");
                    }

                    menu.setHeaderTitle(item.optString("item_name"));

                    // When this item is already the option's default, the menu offers id 4 to
                    // clear it; otherwise it offers id 2 to make it the default.
                    if (getProductOptionDefaultItem(item.optInt("opt_id")) == item_id) {
                        menu.add(1, 4, 0, "清除默认");
                    }
                    else {
                        menu.add(1, 2, 0, "设为默认");
                    }
                    menu.add(1, 3, 0, "设置加价...");

                }
                if (type.equals("promotion")) {
                    // Promotion rows keep promt_id in slot 2. If the promotion is no longer found,
                    // the menu is left without header or entries.
                    int prom_id = (int) r[2];
                    JSONObject prom = KuaimaBaseApplication.theOne.findPromotion(prom_id);
                    if (prom == null) return;

                    menu.setHeaderTitle(prom.optString("promt_name"));
                    menu.add(2, 1, 0, "删除该方案");
                    menu.add(2, 2, 0, "查看");
                }
            }
        });
        lvOption.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Saves the position before opening the menu, because the context-menu callbacks
                // receive no list position of their own. Returning true consumes the long press,
                // so no item click follows it.
                longClickPosition = position;
                parent.showContextMenu();
                return true;
            }
        });
        lvOption.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tags are set per row in renderView. Rows without a tag ignore taps; the rest
                // pass their action string to activity.doAction.
                Object action = view.getTag();
                if (action == null) return;
                activity.doAction(action.toString());
            }
        });

        lvOption.setAdapter(createAdapter());
    }

    /**
     * The layout ids passed here are the full set of cell layouts. Every row from getRows carries
     * one of them in slot 0, and getLayoutOfRows reports that id for each position.
     */
    MultiCellAdapter createAdapter() {


        return new MultiCellAdapter(
                activity.getLayoutInflater(),
                R.layout.cell_sep,
                R.layout.cell_sep_title_sub,

                R.layout.cell_image_label_value,
                R.layout.cell_image_label_value_access,
                R.layout.cell_label_value,
                R.layout.cell_label_image_access,
                R.layout.cell_label_value_image_access,

                R.layout.cell_promotion
        ) {

            // Builds the product's default combination key as "opt_id:default_item" pairs in
            // stored product_options order, then sorts the pairs by opt_id so the key is
            // comparable with options_item row keys. For example, [[7,2],[3,9]] gives "7:2,3:9",
            // which becomes "3:9,7:2".
            String getProductDefaultOptions() {
                JSONArray arr = getProductOptions(false);
                List<String> result = new ArrayList<>();
                for (int j = 0; j < arr.length(); j++) {
                    JSONArray opt_item = arr.optJSONArray(j);
                    int opt_id = opt_item.optInt(0);
                    int default_item = opt_item.optInt(1);
                    result.add(String.format("%d:%d", opt_id, default_item));
                }
                return sort_opt_item_ids(Api.join(result, ","));
            }

            // A combination counts as default only when its whole key string equals the default
            // key. Every option in it must therefore sit on its default item.
            boolean isDefaultItem(String opt_item_ids) {
                return getProductDefaultOptions().equals(opt_item_ids);
            }

            @Override
            public void renderView(int position, Object item, View view) {

                // Without product_info no row can be drawn, matching getRows returning an empty
                // list in that case.
                if (product_info == null) {
                    return;
                }

                // Rows have the shape {layout id, type, payload...}. They are fetched again
                // through getRows, which rebuilds the whole list on every call, and slot 1 selects
                // the branch below.
                Object[] r = (Object[]) getRows()[position];
                String type = (String) r[1];

                if (type.equals("sep")) {
                    activity.set(R.id.tv_title, r[2], view);
                } else if (type.equals("product_logo")) {
                    activity.set(R.id.tv_name, "产品图标", view);

                    Object image_obj = product_info.opt("product_image");
                    // An absent or empty product_image clears the image view instead of showing a
                    // media URL.
                    if (!Api.isNullOrEmpty(image_obj)) {
                        String image = KuaimaBaseApplication.theOne.getMediaUrl(image_obj.toString());
                        activity.set(R.id.iv_value, image, view);
                    }
                    else {
                        activity.set(R.id.iv_value, null, view);
                    }

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.openOptionsMenu("product_logo");
                        }
                    });
                } else if (type.startsWith("product_photo")) {
                    // Photo rows carry a 1-based number in slot 2, so photo 1 reads index 0 of
                    // product_photos. The click opens the options menu under the tag
                    // "product_photo_N", which onPrepareOptionsMenu and onPickFile both parse.
                    final int photo_no = Api.getInt(r[2]);
                    final String product_photo = getProductPhoto(photo_no - 1);
                    activity.set(R.id.tv_name, String.format("图片%d:", photo_no), view);
                    activity.set(R.id.iv_value, KuaimaShouyinApplication.theOne.getMediaUrl(product_photo), view);

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.openOptionsMenu(String.format("product_photo_%d", photo_no));
                        }
                    });
                } else if (type.equals("add_product_photo")) {
                    activity.set(R.id.svg_view, R.raw.add, view);
                    activity.set(R.id.tv_name, "添加图片", view);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tag number 0 tells onPickFile to append the uploaded image instead
                            // of replacing an existing one.
                            activity.requestImage("product_photo_0");
                        }
                    });
                } else if (type.equals("product")) {
                    activity.set(R.id.tv_title, product_info.optString("product_name"), view);
                } else if (type.equals("option")) {
                    activity.set(R.id.tv_title, r[2], view);
                } else if (type.equals("product_promt")) {
                    activity.set(R.id.tv_title, "图文方案", view);
                } else if (type.equals("product_attachments")) {
                    activity.set(R.id.svg_view, R.raw.attachment, view);
                    activity.set(R.id.tv_name, r[2], view);
                    // The candidates are the names of every product on the menu's attachment page,
                    // read from the product_name column of each product row. The current picks
                    // come from getProductAttachments. The title "附加项" is the same string
                    // onSelectResult compares the action against.
                    JSONArray attachments = new JSONArray();
                    JSONObject attach_page = KuaimaBaseApplication.theOne.menu.getAttachmentPage();

                    if (attach_page != null) {
                        JSONArray pa = attach_page.optJSONArray("products");

                        if (pa != null) {
                            for (int j = 0; j < pa.length(); j++) {
                                JSONArray p = pa.optJSONArray(j);
                                attachments.put(p.optString(ShopMenu.PRODUCT_COLUMNS_ID.product_name.ordinal()));
                            }
                        }
                    }

                    JSONArray product_attachments = getProductAttachments();
                    final String action = activity.multiSelectAction("附加项", "请选择需要的项目", product_attachments, attachments);
                    final String ia = Api.join(JSONHelper.toList(product_attachments), ",");
                    view.setTag(action);
                    // The value cell shows the attached names joined with commas, or "-" when none
                    // are attached.
                    activity.set(R.id.tv_value, Api.ifNullOrEmpty(ia, "-"), view);
                } else if (type.equals("product_options")) {
                    activity.set(R.id.svg_view, R.raw.option, view);
                    activity.set(R.id.tv_name, r[2], view);
                    // The candidates are the names of all options on the menu, and the current
                    // picks are the product's option names in sorted order. The title "选项" is the
                    // key onSelectResult matches.
                    JSONArray options = KuaimaBaseApplication.theOne.menu.getOptions();
                    JSONArray saved_options = new JSONArray();
                    for (int j = 0; j < options.length(); j++) {
                        saved_options.put(options.optJSONObject(j).optString("opt_name"));
                    }
                    JSONArray product_options = getProductOptionNames();
                    final String action = activity.multiSelectAction("选项", "请选择需要的选项", product_options, saved_options);
                    final String io = Api.join(JSONHelper.toList(product_options), ",");
                    view.setTag(action);
                    activity.set(R.id.tv_value, Api.ifNullOrEmpty(io, "-"), view);
                } else if (type.equals("option_item")) {
                    // option_item rows expect the display name in slot 2 and an item object
                    // holding opt_id and item_id in slot 3.
                    String item_name = (String) r[2];
                    String price_label = "";
                    JSONObject item_ = (JSONObject) r[3];

                    int item_id = item_.optInt("item_id");
                    int opt_id = item_.optInt("opt_id");
                    JSONObject poi = getProductOptionItem(opt_id, item_id);

                    // Suffixes are appended in order, so a disabled default item reads "name (已禁用)
                    // (默认)".
                    if (poi != null && poi.optInt("item_available") == 0) {
                        item_name = String.format("%s (已禁用)", item_name);
                    }

                    if (getProductOptionDefaultItem(opt_id) == item_id) {
                        item_name = String.format("%s (默认)", item_name);
                    }

                    // A price label appears only when this product's item has a non-empty
                    // price_type. The value is trimmed and prefixed with "- " when negative,
                    // otherwise with "+ ".
                    if (poi != null && !Api.isNullOrEmpty(poi.opt("price_type"))) {
                        Double new_price_value = poi.optDouble("price_value");
                        price_label = Api.trimFloat(new_price_value);
                        price_label = new_price_value < 0 ? "- " + price_label : "+ " + price_label;
                    }

                    activity.set(R.id.tv_name, item_name, view);
                    activity.set(R.id.tv_value, price_label, view);
                    view.setClickable(false);
                } else if (type.equals("options_item")) {
                    // options_item rows carry the sorted combination key in slot 2 and the joined
                    // item names in slot 3. Both are built by getRows from getProductOptionsItems.
                    String opt_item_ids = (String) r[2];
                    String opt_name = (String) r[3];
                    String display_name;

                    if(isDefaultItem(opt_item_ids)){
                        display_name = opt_name+"(默认)";
                    } else {
                        display_name = opt_name;
                    }
                    activity.set(R.id.tv_name, display_name, view);

                    JSONObject options_item = null;
                    // Looks up the stored per-combination settings in
                    // product_info.product_options_items by exact key match. A missing array or
                    // field throws JSONException, which is printed and leaves options_item null,
                    // so the row shows only its name.
                    try {
                        JSONArray product_options_items = product_info.getJSONArray("product_options_items");
                        for (int i = 0; i < product_options_items.length(); i++) {
                            JSONObject oi = product_options_items.getJSONObject(i);
                            if (oi.getString("opt_item_ids").equals(opt_item_ids)) {
                                options_item = oi;
                                break;
                            }
                        }

                        if (options_item != null) {
                            Integer item_available = options_item.optInt("item_available");
                            Integer item_price_type = options_item.optInt("item_price_type");
                            Double item_price_value = options_item.optDouble("item_price_value");
                            Double item_limit_value = Api.ifNumber(options_item.optDouble("item_limit_value"), 0.0);
                            Object item_pic = options_item.opt("item_pic");

                            // The image view is shown only when the combination has a non-empty
                            // item_pic.
                            view.findViewById(R.id.iv_value).setVisibility(Api.isNullOrEmpty(item_pic) ? View.GONE : View.VISIBLE);

                            // Suffixes stack on display_name and each one rewrites the name view:
                            // the purchase limit first, then the closed mark. For example, a
                            // closed default combination with no limit reads "name(默认)(已关闭)".
                            if(item_limit_value!= 0){
                                display_name = display_name+String.format("(限购%s件)" ,Api.trimFloat(String.format("%f", item_limit_value)));
                                activity.set(R.id.tv_name, display_name, view);
                            }

                            if(item_available!=1){
                                display_name = display_name+"(已关闭)";
                                activity.set(R.id.tv_name, display_name, view);
                            }

                            // Price types 1, 2 and 3 show the value as "¥: v", "¥: +v" and "¥:
                            // +v%", with two decimals through Api.trimDouble. Type 0 and any other
                            // value leave tv_value untouched.
                            if(item_price_type != 0){
                                if(item_price_type == 1){
                                    activity.set(R.id.tv_value, String.format("¥: %s",Api.trimDouble(item_price_value,2)), view);
                                }else if(item_price_type == 2){
                                    activity.set(R.id.tv_value, String.format("¥: +%s",Api.trimDouble(item_price_value,2)), view);
                                }else if(item_price_type == 3){
                                    activity.set(R.id.tv_value, String.format("¥: +%s%%",Api.trimDouble(item_price_value,2)), view);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        // Without stored settings, a stub holding only product_id and opt_item_ids
                        // is passed on. Otherwise item_default is written into the stored object
                        // itself, because org.json returns the contained object rather than a
                        // copy. The flag records whether this is the default combination.
                        if (options_item == null) {
                            options_item = new JSONObject();
                            options_item.put("product_id", product_id);
                            options_item.put("opt_item_ids", opt_item_ids);
                        }else{
                            options_item.put("item_default",isDefaultItem(opt_item_ids)?1:0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The tag becomes a product_options_item action URL. It carries the settings
                    // as JSON, the item names, and a request_code equal to the
                    // activity_base_listview layout id, which onActivityResult_2 checks.
                    view.setTag(Api.buildURL("product_options_item",
                            new Object[]{
                                    "item_info", options_item.toString(),
                                    "items_name", opt_name,
                                    "request_code", R.layout.activity_base_listview}));
                } else if (type.startsWith("promotion")) {
                    int prom_id = (int) r[2];
                    JSONObject prom = ShopApplication.theOne.findPromotion(prom_id);
                    PromotionAdapter.PromotionEditor pe = new PromotionAdapter.PromotionEditor(prom);

                    if (prom != null) {
                        activity.set(R.id.tv_name, prom.opt("promt_name"), view);

                        String cate_name;
                        int cate = prom.optInt("promt_cate");

                        // Category 1 gets the first label, and every other promt_cate value gets
                        // the second.
                        if (cate == 1) {
                            cate_name = "店内促销";
                        } else {
                            cate_name = "微信营销";
                        }
                        activity.set(R.id.tv_cate,
                                String.format("类别：%s", cate_name),
                                view);
                        // The discount rate falls back to 1.0 when promt_discount_rate is absent.
                        String rate = Api.getNumber(prom.opt("promt_discount_rate"), 1.0D).toString();
                        activity.set(R.id.tv_discount,
                                String.format("折扣率：%s", rate),
                                view);

                        activity.set(R.id.tv_cms_percent,
                                String.format("提成：%.1f%%", Api.getNumber(pe.getShareItemValue("share_cms_percent", 0)), 0),
                                view);

                        // Status 1 is shown as enabled; any other value is shown as disabled.
                        int promt_status = (int) prom.opt("promt_status");
                        activity.set(R.id.tv_status,
                                String.format("状态：%s", promt_status == 1 ? "启用" : "停用"),
                                view);
                    }

                    // The tag's request_code is the activity_base_listview layout id, so
                    // onActivityResult_2 returns true when the editor comes back with RESULT_OK.
                    view.setTag(String.format(
                            "promotion?promt_id=%d&request_code=%d", prom_id, R.layout.activity_base_listview));
                    view.setClickable(false);
                } else if (type.equals("add_product_promotion")) {
                    activity.set(R.id.svg_view, R.raw.add, view);
                    activity.set(R.id.tv_name, "添加促销", view);

                    // A new promotion starts with promt_id 0, target category 3 and this
                    // product_id as target. That is the same category and id pair getRows filters
                    // on, so a saved promotion lists in this product's promotion section.
                    view.setTag(String.format(
                            "promotion?promt_id=%d&promt_cate=%d&promt_target_cate=%d&promt_target_id=%d&request_code=%d",
                            0, 2, 3, product_id, R.layout.activity_base_listview));
                }
            }

            // Returns the raw row array, which the context-menu code casts back to Object[] to
            // read its type and payload.
            @Override
            public Object getItem(int position) {
                return getRows()[position];
            }

            @Override
            public Integer[] getLayoutOfRows() {
                // Each row's slot 0 layout id becomes that position's cell layout, so the list of
                // ids matches the order of getRows.
                Object[] rows = getRows();
                Integer[] result = new Integer[rows.length];
                for(int i = 0; i < rows.length; i++){
                    Object[] row = (Object[])rows[i];
                    result[i] = (Integer)row[0];
                }

                return result;
            }

            // Builds the rows in display order. The attachment section comes first and is skipped
            // when isAttachment() holds. Next is the photo section, with one row per stored photo
            // plus an add row. Then comes the promotion section, also skipped for attachments,
            // listing promotions that target this product. Last is the option section, added only
            // when the menu defines at least one option.
            Object[] getRows() {
                List<Object[]> rows = new ArrayList<>();

                if (product_info == null) return rows.toArray();

                if (!isAttachment()) {
                    rows.add(new Object[]{R.layout.cell_sep_title_sub, "sep", "附加项"});
                    rows.add(new Object[]{R.layout.cell_image_label_value_access, "product_attachments", "附加项"});
                }

                rows.add(new Object[]{R.layout.cell_sep_title_sub, "sep", "产品图片"});

                // Photos live in the JSON string product_params under product_photos. When that
                // key is missing, only the add row appears.
                String product_params = product_info.optString("product_params");
                Api.JsonField jf = new Api.JsonField(product_params);
                JSONArray photos = jf.get("product_photos", new JSONArray());
                for (int i = 0; i < photos.length(); i++) {
                    rows.add(new Object[]{R.layout.cell_label_image_access, "product_photo", i + 1});
                }

                rows.add(new Object[]{R.layout.cell_image_label_value, "add_product_photo"});

                if (!isAttachment()) {
                    rows.add(new Object[]{R.layout.cell_sep_title_sub, "sep", "促销方案"});

                    for (int i = 0; i < KuaimaBaseApplication.theOne.promotions.length(); i++) {
                        JSONObject prom = KuaimaBaseApplication.theOne.promotions.optJSONObject(i);
                        if ( prom.optInt("promt_target_cate") ==3 &&
                                prom.optInt("promt_target_id") == product_id) {
                            int prom_id = prom.optInt("promt_id");
                            rows.add(new Object[]{R.layout.cell_promotion, "promotion", prom_id});
                        }
                    }
                    rows.add(new Object[]{R.layout.cell_image_label_value, "add_product_promotion"});
                }

                if (KuaimaShouyinApplication.theOne.menu.getOptions().length() > 0) {
                    rows.add(new Object[]{R.layout.cell_sep_title_sub, "sep", "选项"});


                    rows.add(new Object[]{R.layout.cell_image_label_value_access, "product_options", "可选项"});
                    // Adds one options_item row per enabled item combination. A combination entry
                    // that cannot be read as an array is printed and skipped.
                    JSONArray options_for_product = getProductOptions(true);
                    JSONArray options_items = getProductOptionsItems(options_for_product);
                    for (int i = 0; i < options_items.length(); i++) {
                        JSONArray options_item;
                        try {
                            options_item = options_items.getJSONArray(i);
                            rows.add(new Object[]{R.layout.cell_label_value_image_access, "options_item", options_item.optString(0),options_item.optString(1)});
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
                return rows.toArray();
            }
        };
    }

    /**
     * For each option on the product, in sorted order, collects its enabled items (item_status 1)
     * as "opt_id:item_id" keys and their names; options unknown to the menu are skipped. The id
     * lists and the name lists are folded separately through Api.getMatrix, and each result row is
     * [sorted key, names]. Names are read by the same index as ids, so both folds must keep the
     * same order. matrix_ids stays null when no option is found, giving an empty result.
     */
    private JSONArray getProductOptionsItems(JSONArray options_for_product) {

        List<List<String>> list_ids = new ArrayList<>();
        List<List<String>> list_names = new ArrayList<>();
        for (int i = 0; i < options_for_product.length(); i++) {
            int opt_id = options_for_product.optJSONArray(i).optInt(0);

            JSONObject option = KuaimaBaseApplication.theOne.menu.findOption(opt_id);
            if (option == null) continue;
            List<String> ids = new ArrayList<>();
            List<String> names = new ArrayList<>();
            Object obj = option.optJSONArray("items");

            List item_list = JSONHelper.array((JSONArray) obj).json2list();

            // Items are ordered by item_order, falling back to item_id when item_order is absent.
            // Below API 24 (N), List.sort is unavailable and the menu's item order is kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                item_list.sort(new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> item, Map<String, Object> t1) {
                        Object order1 = Api.ifNull(item.get("item_order"), item.get("item_id"));
                        Object order2 = Api.ifNull(t1.get("item_order"), t1.get("item_id"));
                        return (int) Api.getInt(order1, 0) - (int) Api.getInt(order2, 0);
                    }
                });
            }
            for (Map item : (List<Map>) item_list) {
                int item_id = (int)item.get("item_id");
                // A missing item_status counts as 0, so such items are skipped. For example,
                // option 5 with enabled items 3 and 7 yields the keys "5:3" and "5:7".
                int item_available = Api.getInt(item.get("item_status"), Integer.valueOf(0));
                if (item_available != 1) {
                    continue;
                }
                ids.add(String.format("%d:%d", opt_id, item_id));
                names.add((String) item.get("item_name"));
            }

            list_ids.add(ids);
            list_names.add(names);
        }

        List<String> matrix_ids = null;
        for (int i = 0; i < list_ids.size(); i++) {
            matrix_ids = Api.getMatrix(matrix_ids, list_ids.get(i));
        }

        List<String> matrix_names = null;
        for (int i = 0; i < list_names.size(); i++) {
            matrix_names = Api.getMatrix(matrix_names, list_names.get(i));
        }

        JSONArray result = new JSONArray();

        if (matrix_ids != null) {
            for (int i = 0; i < matrix_ids.size(); i++) {
                JSONArray m = new JSONArray();
                // Keys are normalized by sort_opt_item_ids so they compare equal to
                // getProductDefaultOptions and to the stored opt_item_ids.
                m.put(sort_opt_item_ids(matrix_ids.get(i)));
                m.put(matrix_names.get(i));
                result.put(m);
            }
        }

        return result;
    }

    /**
     * Sorts comma-separated "opt:item" pairs by opt_id, so "7:2,3:9" becomes "3:9,7:2". Null or
     * empty input is returned as is. Below API 24 the input is returned unsorted, so keys keep
     * their original pair order there. Each pair must start with an integer before ":", or
     * parseInt throws NumberFormatException.
     */
    String sort_opt_item_ids(String opt_item_ids) {
        if(Api.isNullOrEmpty(opt_item_ids)) return opt_item_ids;
        List<String> strings = JSONHelper.toList(opt_item_ids.split(","));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            strings.sort(new Comparator<String>() {
                @Override
                public int compare(String s, String t1) {
                    int opt1 = Integer.parseInt(s.split(":")[0]);
                    int opt2 = Integer.parseInt(t1.split(":")[0]);

                    return opt1 - opt2;
                }
            });

            return Api.join(strings, ",");
        } else {
            return opt_item_ids;
        }
    }

    /**
     * n is 0-based. org.json's optString yields an empty string when n is out of range.
     */
    String getProductPhoto(int n) {
        String product_params = product_info.optString("product_params");
        Api.JsonField jf = new Api.JsonField(product_params);
        JSONArray photos = jf.get("product_photos", new JSONArray());
        return photos.optString(n);
    }

    /**
     * Removes the photo at 0-based index n and writes product_params back into product_info. It
     * returns false only when that write throws, and the delete handler then skips doCommit. On
     * API 19 and up JSONArray.remove is used; below that, a copy without item n replaces the
     * field.
     */
    boolean deleteProductPhoto(int n) {
        String product_params = product_info.optString("product_params");
        Api.JsonField jf = new Api.JsonField(product_params);
        JSONArray photos = jf.get("product_photos", new JSONArray());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            photos.remove(n);
        } else {
            jf.update("product_photos", JSONHelper.array(photos).removeJsonArrayItem(n));
        }

        try {
            product_info.put("product_params", jf.toString());
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * With sorted false this returns product_info's own array. With sorted true, entries are
     * ordered by each option's opt_order on the menu, falling back to opt_id, and by raw opt_id
     * when either option is missing from the menu. Below API 24 the stored order is returned even
     * when sorting is requested.
     */
    JSONArray getProductOptions(boolean sorted) {
        JSONArray po = product_info.optJSONArray("product_options");
        if (!sorted) return po;

        List<JSONArray> jal = JSONHelper.toList(po);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            jal.sort(new Comparator<JSONArray>() {
                @Override
                public int compare(JSONArray oi1, JSONArray oi2) {
                    int uid1 = oi1.optInt(0);
                    int uid2 = oi2.optInt(0);

                    JSONObject u1 = KuaimaBaseApplication.theOne.menu.findOption(uid1);
                    JSONObject u2 = KuaimaBaseApplication.theOne.menu.findOption(uid2);

                    if (u1 == null || u2 == null) return uid1 - uid2;

                    Object o1 = Api.ifNull(u1.opt("opt_order"), u1.opt("opt_id"));
                    Object o2 = Api.ifNull(u2.opt("opt_order"), u2.opt("opt_id"));

                    return (int) o1 - (int) o2;
                }
            });

            po = JSONHelper.toJsonArray(jal);
        }

        return po;
    }

    /**
     * Produces option names in sorted order and skips ids the menu cannot find; it returns an
     * empty array without product_info. onSelectResult maps the picked names back to ids through
     * findOption.
     */
    JSONArray getProductOptionNames() {
        JSONArray po = new JSONArray();
        if (product_info == null) return po;

        JSONArray pos = getProductOptions(true);
        for (int j = 0; j < pos.length(); j++) {
            JSONArray po_j = pos.optJSONArray(j);

            int opt_id = po_j.optInt(0);

            JSONObject option = KuaimaBaseApplication.theOne.menu.findOption(opt_id);
            if (option != null) po.put(option.optString("opt_name"));
        }

        return po;
    }

    /**
     * Maps the product ids in product_attachments to product names from the menu, skipping ids the
     * menu no longer holds.
     */
    JSONArray getProductAttachments() {
        JSONArray pa = new JSONArray();
        if (product_info == null) return pa;

        JSONArray a = product_info.optJSONArray("product_attachments");
        for (int j = 0; j < a.length(); j++) {
            int product_id = a.optInt(j);
            JSONArray product = KuaimaBaseApplication.theOne.menu.findProduct(product_id);
            if (product != null)
                pa.put(product.optString(ShopMenu.PRODUCT_COLUMNS_ID.product_name.ordinal()));
        }

        return pa;
    }

    @Override
    public void refresh() {
        // Re-reads product_info from the shared menu, then reloads promotions. Only a successful
        // reload rebuilds the adapter; on failure a toast shows the message and the old rows stay.
        product_info = KuaimaBaseApplication.theOne.menu.findProductObject(product_id);
        KuaimaBaseApplication.theOne.reloadPromotions(new IOF() {
            @Override
            public void onFailed(String msg) {
                NetApp.toast(msg);
            }

            @Override
            public void onOK() {
                lvOption.setAdapter(createAdapter());
            }
        }, activity);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Acts only when options_tag reads "product_photo_N", where N is the 1-based photo number
        // used in the replace, delete and view entries.
        if (activity.options_tag.toString().startsWith("product_photo_")) {
            final String photo_no = activity.options_tag.toString().split("product_photo_")[1];
            Object[][] product_photo_menu_items = {
                    { String.format("替换图片%s", photo_no), R.raw.replace, "upload_image" },
                    { String.format("删除图片%s", photo_no), R.raw.close, "delete_media" },
                    {String.format("查看图片%s", photo_no), R.raw.view, "view"},
            };

            activity.createOptionsMenu(product_photo_menu_items, new Waiter.IWaitListener<String>() {
                @Override
                public void onResult(String item) {
                    // The photo number is read from options_tag again at selection time, rather
                    // than taken from the outer variable.
                    final String photo_no = activity.options_tag.toString().split("product_photo_")[1];

                    if (item.equals("view")) {
                        String product_photo = getProductPhoto(Api.getInt(photo_no) - 1);
                        activity.doAction(Api.buildURL(
                                "image_view",
                                new Object[]{
                                        "title", "查看图片",
                                        "src", KuaimaShouyinApplication.theOne.getMediaUrl(product_photo) }));

                    } else if (item.equals("delete_media")) {
                        activity.confirm(String.format("确定要删除该产品图片%s吗?", photo_no), new IOK() {
                            @Override
                            public void onOK() {
                                // The 1-based photo number becomes a 0-based index. A failed local
                                // removal stops before doCommit.
                                if (!deleteProductPhoto(Api.getInt(photo_no) - 1)) return;
                                doCommit();
                            }
                        });
                    } else if (item.equals("upload_logo") || item.equals("upload_image")) {
                        // The upload keeps the "product_photo_N" tag, so onPickFile overwrites
                        // index N-1 instead of appending.
                        activity.requestImage(activity.options_tag);
                    } else {
                        activity.doAction(item);
                    }
                }
            });
        }

        return false;
    }

    @Override
    public void onSelectResult(BasePopupWindow popupWindow, String action, List<?> choices) {
        super.onSelectResult(popupWindow, action, choices);
        // Every picked name must resolve through findOption. The first unknown name shows a toast
        // and aborts without sending any change. The resolved ids then replace the product's
        // option list, and refresh runs on success.
        if (action.equals("选项")) {
            List<Integer> ids = new ArrayList<>();
            for (Object id : choices) {
                JSONObject option = KuaimaBaseApplication.theOne.menu.findOption(id.toString());
                if (option == null) {
                    NetApp.toast("无效的选项:" + id.toString());
                    return;
                }

                ids.add(option.optInt("opt_id"));
            }

            KuaimaBaseApplication.theOne.setProductOptions(product_id, ids.toArray(new Integer[ids.size()]),
                    new IOKFAILED() {
                        @Override
                        public void ok() {
                            refresh();
                        }

                        @Override
                        public void failed(String msg) {
                            NetApp.toast(msg);
                        }
                    }, getContext()
            );
        } else if (action.equals("附加项")) {
            // Picked attachment names resolve to menu product rows, and each id is read from the
            // product_id column. As with options, one unknown name aborts the whole update.
            List<Integer> ids = new ArrayList<>();
            for (Object id : choices) {
                JSONArray a = KuaimaBaseApplication.theOne.menu.findAttachment(id.toString());
                if (a == null) {
                    NetApp.toast("无效的附加项:" + id.toString());
                    return;
                }
                ids.add(a.optInt(ShopMenu.PRODUCT_COLUMNS_ID.product_id.ordinal()));
            }

            KuaimaBaseApplication.theOne.setProductAttachments(
                    product_id,
                    ids.toArray(new Integer[ids.size()]),
                    new IOKFAILED() {
                        @Override
                        public void ok() {
                            product_info = KuaimaBaseApplication.theOne.menu.findProductObject(product_id);
                            refresh();
                        }

                        @Override
                        public void failed(String msg) {
                            NetApp.toast(msg);
                        }
                    }, getContext());
        }
    }

    @Override
    public boolean onPickFile(Uri source, Object tag) {
        // Uploads the picked file as shop media tied to this product, then applies the returned
        // path according to the tag. Returns true once the upload has been started; the result
        // arrives later in result_handler.
        final String tag_str = tag.toString();
        String pic_file_path = UriUtils.getPath(getContext(), source);

        IResult result_handler = new IResult<String>() {
            @Override
            public void ok(String path) {
                // The logo path is written into product_info only; unlike the photo branch, no
                // doCommit follows.
                if (tag.equals("product_logo")) {
                    try {
                        product_info.put("product_image", path); // replace old image
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (tag_str.startsWith("product_photo_")) {
                    // N 0 appends the path; any other N overwrites index N-1. For example,
                    // "product_photo_2" replaces photos[1] before committing.
                    int n = Integer.parseInt(tag_str.split("product_photo_")[1]);
                    try {
                        String product_params = product_info.getString("product_params");
                        Api.JsonField jf = new Api.JsonField(product_params);
                        JSONArray photos = jf.get("product_photos", new JSONArray());
                        if (n == 0) photos.put(path);
                        else photos.put(n-1, path);
                        jf.update("product_photos", photos);
                        product_info.put("product_params", jf.toString());
                        doCommit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void failed(String msg) {
                NetApp.toast(msg);
            }
        };

        KuaimaBaseApplication.theOne.uploadShopMedia(
                getContext(), pic_file_path, "P", product_id, 0, result_handler);

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int itemId = item.getItemId();
        // The row comes from longClickPosition, set by the last long press. Dispatch below uses
        // the row type and the item id.
        Object [] r = (Object[])lvOption.getAdapter().getItem(longClickPosition);
        String type = r[1].toString();

        if (type.equals("option_item")) {
            JSONObject item_ = (JSONObject) r[3];
            final int opt_id = item_.optInt("opt_id");
            final int item_id = item_.optInt("item_id");

            // Ids 0 and 1 store item_available as 0 or 1 for this product's item. On success
            // product_info is re-read and the list refreshed.
            if (itemId == 0 || itemId == 1) {
                KuaimaBaseApplication.theOne.setProductOptionItem(
                        product_id,
                        opt_id,
                        item_id,
                        new Object[][]{{"item_available", itemId == 0 ? 0 : 1}},
                        new IOKFAILED() {
                            @Override
                            public void ok() {
                                product_info = KuaimaBaseApplication.theOne.menu.findProductObject(product_id);
                                refresh();
                            }

                            @Override
                            public void failed(String msg) {
                                NetApp.toast(msg);
                            }
                        }, getContext()
                );
            }
            else if (itemId == 2 || itemId == 4) {
                // Ids 2 and 4 set the option's default item. Id 4 sends 0, which
                // getProductOptionDefaultItem then reports, so no item matches it.
                KuaimaBaseApplication.theOne.setProductOption(
                        product_id,
                        opt_id,
                        itemId == 4 ? 0 : item_id,
                        new IOKFAILED() {
                            @Override
                            public void ok() {
                                product_info = KuaimaBaseApplication.theOne.menu.findProductObject(product_id);
                                refresh();
                            }

                            @Override
                            public void failed(String msg) {
                                NetApp.toast(msg);
                            }
                        },
                        getContext()
                );
            }
            else if (itemId == 3) {
                // Pre-fills the dialog with the current trimmed price_value, but only when a
                // price_type is stored.
                JSONObject v = getProductOptionItem(opt_id, item_id);
                String old_price_str = v != null && !Api.isNullOrEmpty(v.opt("price_type")) ?
                        Api.trimFloat(v.optDouble("price_value")) : "";

                MyDialog.input_or_cancel_decimal(getContext(),
                        "加价金额",
                        old_price_str,
                        new MyDialog.IINPUTCANCEL() {
                            @Override
                            public void input(String input) {
                                Integer price_type = null;
                                Float price_value = null;

                                // An empty input sends null for both price_type and price_value.
                                // Any other input sends price_type 1 with the parsed amount.
                                if (!Api.isNullOrEmpty(input)) {
                                    price_type = 1;
                                    price_value = Float.parseFloat(input);
                                }

                                KuaimaBaseApplication.theOne.setProductOptionItem(
                                        product_id,
                                        opt_id,
                                        item_id,
                                        new Object[][] {
                                                { "price_type", price_type },
                                                { "price_value", price_value }
                                        },
                                        new IOKFAILED() {
                                            @Override
                                            public void ok() {
                                                product_info = KuaimaBaseApplication.theOne.menu.findProductObject(product_id);
                                                refresh();
                                            }

                                            @Override
                                            public void failed(String msg) {
                                                NetApp.toast(msg);
                                            }
                                        }, getContext()
                                );
                            }

                            @Override
                            public void cancel() {

                            }

                            @Override
                            public boolean check(String input) {
                                return true;
                            }
                        });
            }
        } else if (type.equals("promotion")) {
            final int prom_id = (int) r[2];

            // Deletion asks for confirmation first; a successful delete refreshes the list, and a
            // failure shows an alert.
            if (itemId == 1) {
                final String prom_name = KuaimaBaseApplication.theOne.findPromotion(prom_id).optString("promt_name");
                activity.confirm(String.format("您确定要删除[%s]吗？", prom_name), new MyDialog.IYESNO() {
                    @Override
                    public void no() {

                    }

                    @Override
                    public void yes() {
                        KuaimaBaseApplication.theOne.deletePromotion(prom_id, new IOF() {
                            @Override
                            public void onFailed(String msg) {
                                alert(msg);
                            }

                            @Override
                            public void onOK() {
                                refresh();
                            }
                        });
                    }
                });
            } else if (itemId == 2) {
                // Viewing opens the promotion action without a request_code, unlike the row tags
                // built in renderView.
                final String action = String.format("promotion?promt_id=%d", prom_id);
                activity.doAction(action);
            }
        }

        return true;
    }

    @Override
    public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK triggers a refresh. True is returned only when the request code equals the
        // activity_base_listview layout id, which the row tags carry as request_code; every other
        // result returns false.
        if (resultCode == Activity.RESULT_OK) {
            if (R.layout.activity_base_listview == requestCode) {
                refresh();
                return true;
            }

            refresh();
        }

        return false;
    }

    @Override
    public String getTitle() {
        // Fixed title for this settings page.
        return "更多";
    }
}
