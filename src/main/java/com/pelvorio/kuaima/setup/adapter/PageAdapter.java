/*
 * Drives a menu browser list that shows the current menu page's sub-pages first and its products
 * after them. Every position below pages.length() is a folder row, and the rest index products by
 * position minus that count. refresh looks up the current page in the ShopMenu, prepends the
 * parent page as a back entry when not at the root, and reports the change through onPageChanged.
 * A cut item is held in a static field shared by all instances, and the matching row is drawn with
 * a cutting marker until a click on it cancels the cut.
 */
package com.pelvorio.kuaima.setup.adapter;

import android.graphics.Color;
import android.view.View;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.comm.utils.Logger;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.ShopMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PageAdapter extends MultiCellAdapter {
    /**
     * Root page id; hasParent and onBackspace compare against the literal 0.
     */
    public static final int SYS_FOLDER_ID_ROOT = 0;
    /**
     * Item kinds, also read as bit flags in show_item_type, where the product bit decides whether
     * refresh loads products.
     */
    public static final int ITEM_TYPE_FOLDER = 1;
    public static final int ITEM_TYPE_PRODUCT = 2;
    /**
     * Static, so a cut survives page changes and new adapter instances; it records the page it was
     * taken from.
     */
    public static ItemInfo theCuttedItem;
    int show_item_type = ITEM_TYPE_PRODUCT;
    NavigateActivity activity;
    /**
     * Set to -1 by the fixed product list constructor.
     */
    private int page_id = 0;
    private JSONArray pages;
    private JSONArray products;
    ShopMenu menu;
    boolean isRestaurant = false;


    public PageAdapter(NavigateActivity activity, boolean isRestaurant, ShopMenu menu, int gotoPage, int show_item_type) {
        super(activity);
        this.activity = activity;
        this.show_item_type = show_item_type;
        this.menu = menu;
        this.isRestaurant = isRestaurant;
        setPage(gotoPage);
    }

    /**
     * 直接显示给定的商品列表，不含子页面
     */
    public PageAdapter(NavigateActivity activity, boolean isRestaurant, ShopMenu menu, JSONArray products) {
        super(activity);
        this.activity = activity;
        this.menu = menu;
        this.isRestaurant = isRestaurant;
        // Page id -1 with an empty pages array makes every position a product row.
        this.page_id = -1;
        pages = new JSONArray();
        this.products = products;

        refresh();
    }


    /**
     * Type 0 for folder rows and 1 for product rows, matching the view type count of 2.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < pages.length())
            return 0;
        else
            return 1;
    }

    @Override
    protected int getLayoutResouceId(int position) {
        if (position < pages.length()) {
            return getFolderCellLayoutId();
        } else {
            return getProductCellLayoutId();
        }
    }

    /**
     * 设置当前的菜单页面
     */
    public void setPage(int pageid) {
        page_id = pageid;
        refresh();
    }

    /**
     * 刷新当前页面
     */

    public void refresh() {
        // When the menu has no page for page_id, the current pages and products are kept and the
        // list is only redrawn.
        JSONObject page = menu.findMenuPage(page_id, null);

        if (page != null)

            try {
                pages = page.getJSONArray("pages");
                boolean hasParent = hasParent();
                if (hasParent) {
                    JSONObject parent = menu.findParentMenuPageOf(page_id, null);
                    // The parent goes to index 0, so position 0 becomes the back row that
                    // renderPage draws as ".." and a click opens as the parent page; e.g. three
                    // sub-pages become four folder rows.
                    pages = JSONHelper.array(pages).insert(0, parent);
                }

                // A value of 1 has the product bit clear and shows folders only; 2 or 3 loads the
                // page's products.
                if ((show_item_type & ITEM_TYPE_PRODUCT) != 0) {
                    products = page.getJSONArray("products");
                } else {
                    products = new JSONArray();
                }

                onPageChanged(page_id, page.optInt("type"), page.optString("name"));

            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

        notifyDataSetChanged();
    }

    public int getCurrentPageId() {
        return page_id;
    }

    /**
     * Moves to the parent page. Returns false and leaves the page unchanged at the root or when no
     * parent is found.
     */
    public boolean onBackspace() {
        if (page_id == 0)
            return false;

        JSONObject parentMenu = menu.findParentMenuPageOf(page_id, null);
        if (parentMenu == null)
            return false;
        try {
            int parentId = parentMenu.getInt("id");
            setPage(parentId);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * True only when a cut exists, the position is in range, the cut came from this page, and the
     * row has the cut item's kind and id. Product ids are the first element of the product array.
     */
    public boolean isItemCutting(int position) {
        if (theCuttedItem == null)
            return false;

        if (position < 0 || position >= pages.length() + products.length())
            return false;

        if (theCuttedItem.page_id != page_id)
            return false;

        if (theCuttedItem.item_type == ITEM_TYPE_FOLDER && position < pages.length()) {
            try {
                JSONObject subPage = pages.getJSONObject(position);
                int subPageId = subPage.getInt("id");
                if (subPageId == theCuttedItem.item_id)
                    return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (theCuttedItem.item_type == ITEM_TYPE_PRODUCT && position >= pages.length()) {
            try {
                JSONArray prod = products.getJSONArray(position - pages.length());
                int productId = prod.getInt(0);
                if (productId == theCuttedItem.item_id)
                    return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            return false;
        }
        return false;
    }

    public void cancelCutting() {
        theCuttedItem = null;
        activity.toast("剪切取消");

        notifyDataSetChanged();
    }

    public void startCutting(int position) {
        theCuttedItem = getItemInfo(position);

        notifyDataSetChanged();
    }

    /**
     * A click on the cut row cancels the cut. A folder click opens that sub-page after a 100 ms
     * delay and returns true, while a product click returns false.
     */
    public boolean onItemClick(int position) {
        if (isItemCutting(position)) {
            cancelCutting();
            return true;
        }

        if (position < pages.length()) {
            try {
                final int sub_page_id = pages.getJSONObject(position).getInt("id");
                MainThread.runDelay(activity, new Runnable() {

                    @Override
                    public void run() {
                        setPage(sub_page_id);
                    }

                }, 100);
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    public int getSubPageCount() {
        return pages.length();
    }

    protected void renderPage(int position, JSONObject page, View convertView) {
        // Stock info appears only outside restaurant mode, and never on the back row.
        boolean hasStock = !isRestaurant;

        String fileName = "";
        try {
            if (position == 0 && hasParent()) {
                fileName = "..";
                convertView.findViewById(R.id.tv_info).setVisibility(View.GONE);
                activity.set(R.id.svg_view, R.raw.back2, convertView);
                activity.set(R.id.svg_go, null, convertView);
                activity.set(R.id.tv_value, "", convertView);
                hasStock = false;
            } else {
                switch (page.optInt("type")) {
                    // Page type 100 gets the attachment icon; every other type gets the plain page
                    // icon.
                    case 100:
                        activity.set(R.id.svg_view, R.raw.attachment, convertView);
                        break;
                    default:
                        activity.set(R.id.svg_view, R.raw.page, convertView);
                        break;
                }

                fileName = page.optString("name");

                if (isItemCutting(position)) {
                    fileName = String.format("%s (剪切中...)", fileName);
                }

                if (hasStock) {
                    // The first element is the remaining count and the second the cost value, each
                    // passed through Api.trimFloat before display.
                    Double[] stock = menu.getProductStockRemainCountAndValue(page.getInt("id"));
                    activity.set(R.id.tv_info, String.format("库存：%s件，成本：¥%s元", Api.trimFloat(stock[0]), Api.trimFloat(stock[1])),
                            convertView);
                }

                int cnt = menu.getProductCount(page.getInt("id"));
                activity.set(R.id.tv_value, cnt, convertView);
                activity.set(R.id.svg_go, R.raw.jiantou, convertView);
                convertView.findViewById(R.id.svg_go).setVisibility(View.VISIBLE);
            }

            activity.set(R.id.tv_title, fileName, convertView);

            View infoView = convertView.findViewById(R.id.tv_info);

            if (infoView != null) {
                infoView.setVisibility(hasStock ? View.VISIBLE : View.GONE);
            } else {
                // Reached when the cell layout has no tv_info view; the log records the position
                // and both list sizes.
                Logger.app_log("invalid state: %d,%d,%d", position, pages.length(), products.length());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void renderProduct(int position, JSONObject info, View convertView) {
        ProductCellRender renderer = new ProductCellRender(activity);
        renderer.renderProduct(info, convertView, isItemCutting(position), true);
        // Shades alternate from the first product rather than position 0: offset 0 uses 230,
        // offset 1 uses 255, and so on, all at alpha 128.
        int alpha = (position - pages.length()) % 2 == 1 ? 255 : 230;
        convertView.setBackgroundColor(Color.argb(128, alpha, alpha, alpha));
    }

    @Override
    public void renderView(int position, Object data, View convertView) {

        if (position < pages.length()) {
            try {
                convertView.setClickable(false);
                JSONObject page = pages.getJSONObject(position);
                if (page == null)
                    return;

                renderPage(position, page, convertView);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (position >= pages.length()) {
            try {
                // Each product is an array whose first element is the id and second the name.
                // ShopMenu expands it into an info object, and a null result leaves the view
                // unrendered.
                JSONArray prod = products.getJSONArray(position - pages.length());
                JSONObject info = menu.getProductInfo(prod);
                if (info != null) {
                    renderProduct(position, info, convertView);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public Object getItem(int position) {
        try {
            if (position < pages.length()) {
                return pages.get(position);
            } else if (position >= pages.length()) {
                return products.get(position - pages.length());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 当前页面是否有上级页面（非根页面）
     */
    boolean hasParent() {
        // Any id other than 0 counts, including the -1 of the fixed product list.
        return page_id != 0;
    }

    public abstract void onPageChanged(int pageid, int type, String title);

    protected int getFolderCellLayoutId() {
        return R.layout.cell_page;
    }

    protected int getProductCellLayoutId() {
        return R.layout.cell_product_setup;
    }

    /**
     * Captures kind, id and name of the row at a position, or returns null if its JSON cannot be
     * read; startCutting stores that null as no cut.
     */
    public ItemInfo getItemInfo(int position) {
        ItemInfo item = new ItemInfo();
        item.position = position;
        if (position < pages.length()) {
            try {
                JSONObject subPage = pages.getJSONObject(position);
                item.page_id = page_id;
                item.item_type = ITEM_TYPE_FOLDER;
                item.item_id = subPage.getInt("id");
                item.name = subPage.optString("name");
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            try {
                JSONArray prod = products.getJSONArray(position - pages.length());
                item.page_id = page_id;
                item.item_type = ITEM_TYPE_PRODUCT;
                item.item_id = prod.getInt(0);
                item.name = prod.optString(1);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return item;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public Integer[] getLayoutOfRows() {
        // Returns null until both arrays have been loaded.
        if (pages == null || products == null)
            return null;

        int pageCount = pages.length();
        int prodCount = products.length();

        // Folders first, then products: e.g. 2 pages and 3 products give folder, folder, product,
        // product, product.
        Integer[] layouts = new Integer[pageCount + prodCount];
        for (int i = 0; i < layouts.length; i++) {
            if (i < pageCount) {
                layouts[i] = getFolderCellLayoutId();
            } else {
                layouts[i] = getProductCellLayoutId();
            }
        }
        return layouts;
    }

    /**
     * Identifies a cut item; isItemCutting compares only page_id, item_type and item_id, while
     * position and name are just recorded.
     */
    public class ItemInfo {
        public int page_id;
        public int item_type;
        public int position;
        public int item_id;
        public String name;
    }

}
