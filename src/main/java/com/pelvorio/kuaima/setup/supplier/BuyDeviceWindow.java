/*
 * Shows a popup where products from KuaimaBaseApplication.theOne.buy_product_info are picked by
 * group, and it shows their total price. buy_product_info supplies "product_groups", each with a
 * "title" and "products" entries of the form [id, flag]. It also supplies a "products" map from id
 * string to name and price, and the postage fields. init_cart must run before the list adapter and
 * refresh_amount, because it sets product_groups and the cart list they read. Option buttons carry
 * their product id as tag; onSelect toggles that id in buy_cart_items and reprices, and the OK
 * button hands the list to the delegate under "buy_items".
 */
package com.pelvorio.kuaima.setup.supplier;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renmera.store.ui.CellsAdapter;
import com.renmera.store.ui.MultiCellAdapter;
import com.renmera.store.ui.RightDownLayout;
import com.pelvorio.comm.ui.activity.StackActivity;
import com.pelvorio.comm.ui.window.BasePopupWindow;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyDeviceWindow extends BasePopupWindow {
    /**
     * Receives the chosen ids when OK is pressed; it stays null when the constructor is given
     * null.
     */
    protected StackActivity delegate;

    public BuyDeviceWindow(StackActivity delegate, Bundle bundle) {
        super(delegate, R.layout.popup_buy_device, bundle);
        if (delegate == null) return;

        this.delegate = delegate;
    }

    /**
     * Product ids in the order they were chosen, with no duplicates because selectProduct checks
     * before adding.
     */
    List<Integer> buy_cart_items;
    /**
     * Cached in init_cart and used as the row source of the list, one row per group.
     */
    JSONArray product_groups;
    TextView tv_price;

    /**
     * Preselects every product whose second array element is 1. An existing cart list is reused
     * rather than replaced, and ids already in it are not added again. A JSONException stops the
     * scan and keeps whatever was selected before it.
     */
    void init_cart() {
        if (buy_cart_items == null) {
            buy_cart_items = new ArrayList<>();
        }

        try {
            product_groups = KuaimaBaseApplication.theOne.buy_product_info.getJSONArray("product_groups");
            for (int i = 0; i < product_groups.length(); ++i) {
                JSONArray products = product_groups.getJSONObject(i).getJSONArray("products");
                for (int y = 0; y < products.length(); ++y) {
                    JSONArray product = products.getJSONArray(y);
                    if (product.getInt(1) == 1)
                        selectProduct(product.getInt(0), true);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sums the price of each cart id looked up in the "products" map, then adds postage only for a
     * non-empty order below the free limit. For example, prices 30 and 20 with limit 99 and fee 10
     * give 50, which is under the limit, so 60 is shown with the postage note. A total of 120, or
     * an empty cart, shows no postage. If any id is missing from the map, the JSONException leaves
     * the previous price text in place.
     */
    void refresh_amount() {
        try {
            float amount = 0;
            double post_fee = KuaimaBaseApplication.theOne.buy_product_info.getDouble("post_fee");
            double post_fee_free_limit = KuaimaBaseApplication.theOne.buy_product_info.getDouble("post_fee_free_limit");
            JSONObject products = KuaimaBaseApplication.theOne.buy_product_info.getJSONObject("products");
            for (int i = 0; i < buy_cart_items.size(); ++i) {
                JSONObject product = products.getJSONObject(buy_cart_items.get(i).toString());
                amount += product.getDouble("price");
            }
            if (amount > 0 && amount < post_fee_free_limit) {
                amount += post_fee;
                tv_price.setText(String.format("¥：%s (含邮费%s元)", Api.trimFloat(amount), Api.trimFloat(post_fee)));
            } else {
                tv_price.setText(String.format("¥：%s", Api.trimFloat(amount)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreateContentView(View view) {
        // Runs first so product_groups and buy_cart_items exist before the price and the list read
        // them.
        init_cart();

        try {
            TextView tv_info = (TextView) view.findViewById(R.id.title);
            tv_info.setText(KuaimaBaseApplication.theOne.buy_product_info.getString("buy_window_title"));

            // tv_price must be assigned before refresh_amount, which writes to it.
            tv_price = (TextView) view.findViewById(R.id.tv_price);
            refresh_amount();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        View btn_ok = view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.onSelectResult(BuyDeviceWindow.this, "buy_items", buy_cart_items);
            }
        });

        ListView lv = (ListView) view.findViewById(R.id.listview);
        lv.setAdapter(new MultiCellAdapter(context) {
            @Override
            public void renderView(int row, Object obj, View convertView) {
                try {
                    TextView caption = (TextView) convertView.findViewById(R.id.caption);
                    JSONObject item = (JSONObject) obj;
                    caption.setText(item.getString("title"));
                    View line = convertView.findViewById(R.id.line);
                    // The divider is hidden on the first group row only.
                    line.setVisibility(row > 0 ? View.VISIBLE : View.GONE);

                    RightDownLayout right_down_layout = (RightDownLayout) convertView.findViewById(R.id.options);
                    // One option button per product in this group, with the adapter built fresh on
                    // each render of the row.
                    CellsAdapter<JSONArray> adapter = new CellsAdapter<JSONArray>(BuyDeviceWindow.this.context, R.layout.cell_option_button) {
                        @Override
                        public View getView(int itemIndex, View cell, ViewGroup parent) {
                            cell = super.getView(itemIndex, cell, parent);
                            JSONArray product_info = getItem(itemIndex);
                            try {
                                Integer id = product_info.getInt(0);
                                JSONObject products = KuaimaBaseApplication.theOne.buy_product_info.getJSONObject("products");
                                JSONObject product = products.getJSONObject(id.toString());
                                Button button = (Button) cell;
                                button.setText(product.getString("name"));
                                // Selection is recomputed from the cart on each render, so a
                                // reused button shows the current cart state. The tag is the
                                // Integer id that onSelect reads back.
                                cell.setSelected(buy_cart_items.indexOf(id) >= 0);
                                cell.setTag(id);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return cell;
                        }

                        @Override
                        public void onLayout(LinearLayout view, int widthMode) {
                            if (widthMode == View.MeasureSpec.EXACTLY) {
                                updateListViewHeightBasedOnChildren(lv, false);
                            }
                        }
                    };
                    JSONArray products_info = item.getJSONArray("products");
                    for (int i = 0; i < products_info.length(); ++i) {
                        JSONArray product = products_info.getJSONArray(i);
                        adapter.add(product);
                    }
                    right_down_layout.setAdapter(BuyDeviceWindow.this.context, adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public Object getItem(int position) {
                try {
                    // Rows map one-to-one to product_groups entries; a JSONException, such as for
                    // an index out of range, yields null.
                    return product_groups.get(position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public Integer[] getLayoutOfRows() {
                // The row count is the group count, and each row uses the option-select cell
                // layout.
                Integer[] layouts = new Integer[product_groups.length()];
                for (int i = 0; i < layouts.length; ++i)
                    layouts[i] = R.layout.cell_option_select;
                return layouts;
            }
        });
    }

    @Override
    public void onDismiss() { }

    @Override
    public boolean onSelect(View convertView) {
        // The activity toggles the view's selected state after this returns false, so the id is
        // added when the view is not selected yet and removed when it is. The tag must be the
        // Integer id set in getView.
        selectProduct((Integer) convertView.getTag(), !convertView.isSelected());
        // Reprices right after the toggle so the price label matches the cart.
        refresh_amount();
        return super.onSelect(convertView);
    }

    /**
     * Adds or removes one id idempotently: adding an id already present, or removing one that is
     * absent, does nothing.
     */
    private void selectProduct(Integer productId, boolean selected) {
        if (selected) {
            if (buy_cart_items.indexOf(productId) < 0) {
                buy_cart_items.add(productId);
            }
        } else {
            if (buy_cart_items.indexOf(productId) >= 0) {
                // productId is an Integer, so this calls remove(Object) and drops the matching id
                // instead of treating the value as a list index.
                buy_cart_items.remove(productId);
            }
        }
    }
}
