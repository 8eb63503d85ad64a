/*
 * Shows an order confirmation for a cart passed in as a JSON array under "buy_cart". It lists the
 * supplier, the delivery address, the total and one row per cart item. The saved address is read
 * from the buyer var "address_info"; an edited address comes back through onActivityResult, which
 * stores it and refreshes the list. The list appears only after the wallet info arrives, because
 * the pay options depend on the available balance. onOK checks the address, selectPayMethod offers
 * the methods, and submit sends the order by rpc and finishes with the chosen method.
 */
package com.pelvorio.kuaima.setup.supplier;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.window.OptionsPopupWindow;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.comm.utils.Waiter;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmOrderActivity extends NavigateActivity {
    ListView listview = null;
    /**
     * Holds the items and the total; it is built from the "buy_cart" extra in onCreate.
     */
    BuyCartActivity.BuyCart buyCart;
    String supplier_no;
    String supplier_name;
    /**
     * Null until getWalletInfo answers; onOK does nothing while it is null.
     */
    KuaimaShouyinApplication.WalletInfo walletInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_listview_with_button);

        listview = (ListView) findViewById(R.id.listview);
        setTitle("订单确认");

        Bundle args = getIntent().getExtras();
        // Without a "buy_cart" extra, or with cart JSON that fails to parse, the activity closes
        // at once.
        if (args != null && args.containsKey("buy_cart")) {
            try {
                supplier_no = args.getString("supplier_no");
                supplier_name = args.getString("supplier_name");
                // An empty supplier number selects the fixed store name, which replaces any passed
                // supplier name.
                if (Api.isNullOrEmpty(supplier_no)) supplier_name = "快码设备商城";
                buyCart = new BuyCartActivity.BuyCart(new JSONArray(args.getString("buy_cart")));
            } catch (JSONException e) {
                e.printStackTrace();
                finish();
                return;
            }
        } else {
            finish();
            return;
        }

        try {
            // A stored address that fails to parse is logged and leaves address_info empty.
            String address_info_str = KuaimaBaseApplication.theOne.getBuyerVar("address_info", "");
            if (!Api.isNullOrEmpty(address_info_str))
                address_info = new JSONObject(address_info_str);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The adapter is set only in this callback, so the list stays blank until the wallet info
        // arrives; a null answer closes the activity.
        KuaimaShouyinApplication.theOne.getWalletInfo(new Waiter.IWaitListener<KuaimaShouyinApplication.WalletInfo>() {
            @Override
            public void onResult(KuaimaShouyinApplication.WalletInfo walletInfo) {
                if (walletInfo == null) {
                    finish();
                    return;
                }
                ConfirmOrderActivity.this.walletInfo = walletInfo;
                listview.setAdapter(createAdapter());
            }
        }, this);

        set(R.id.btn_save, "确认提交");
    }

    MultiCellAdapter createAdapter() {
        return new MultiCellAdapter(getLayoutInflater()) {
            @Override
            public void renderView(int row, Object obj, View convertView) {
                // Each row is an Object[] of {layout, role}; "item" rows also hold the cart item
                // JSON as a third element. The role decides which views are filled.
                Object[] usr_data = ((Object[]) obj);
                String role = usr_data[1].toString();

                if (role.equals("supplier")) {
                    ConfirmOrderActivity.this.set(R.id.tv_name, "商户名称", convertView);
                    ConfirmOrderActivity.this.set(R.id.tv_value, supplier_name, convertView);
                } else if (role.equals("sep_address")) {
                    ConfirmOrderActivity.this.set(R.id.tv_title, "收货人信息", convertView);
                } else if (usr_data[1].equals("address")) {
                    // The tag carries a "buyer_address" URL with the current address and
                    // REQ_ADDRESS, the request code that onActivityResult matches.
                    convertView.setTag(Api.buildURL("buyer_address", new Object[]{"address", address_info.toString(), "request_code", REQ_ADDRESS}));
                    // optString yields an empty string for a missing key, so an unset address
                    // shows blank fields.
                    ConfirmOrderActivity.this.set(R.id.tv_receiver, address_info.optString("buyer"), convertView);
                    ConfirmOrderActivity.this.set(R.id.tv_contact_phone, address_info.optString("phone"), convertView);
                    ConfirmOrderActivity.this.set(R.id.tv_address, address_info.optString("address"), convertView);
                } else if (role.equals("sep_order")) {
                    ConfirmOrderActivity.this.set(R.id.tv_title, "订单信息", convertView);
                } else if (role.equals("order")) {
                    ConfirmOrderActivity.this.set(R.id.tv_amount, String.format("¥%.2f", buyCart.getAmount()), convertView);
                } else if (role.equals("item")) {
                    JSONObject jb_item_info = (JSONObject) usr_data[2];
                    double buy_count = jb_item_info.optDouble("buy_count");
                    String product_sub_info = jb_item_info.optString("product_sub_info");
                    JSONObject jb_product_info = jb_item_info.optJSONObject("product_info");
                    String product_name = jb_product_info.optString("product_name");
                    String product_unit = jb_product_info.optString("product_unit");
                    double product_price = jb_product_info.optDouble("product_price");
                    // For example, a price of 12.5 and a count of 3 give 37.5, which is shown as
                    // "37.50".
                    double amount = product_price * buy_count;

                    ConfirmOrderActivity.this.set(R.id.tv_title, product_name, convertView);
                    String info = String.format("¥%s * %s%s",
                            Api.trimDouble(product_price, 2),
                            Api.trimDouble(buy_count, 2),
                            product_unit);
                    if (!Api.isNullOrEmpty(product_sub_info))
                        info += "\n" + product_sub_info;
                    ConfirmOrderActivity.this.set(R.id.tv_info, info, convertView);
                    ConfirmOrderActivity.this.set(R.id.tv_value, String.format("%.2f", amount), convertView);
                    // The arrow is hidden on item rows.
                    convertView.findViewById(R.id.svg_jiantou).setVisibility(View.INVISIBLE);
                }
            }

            // Rebuilt on every call: five fixed rows, then one "item" row per cart entry. Entries
            // that are not JSON objects are skipped, so the row count is five plus the readable
            // items.
            Object[][] getRows() {
                JSONArray jb_rows = JSONHelper.toJsonArrays(new Object[][]{
                        {R.layout.cell_label_value, "supplier"},
                        {R.layout.cell_sep_title_sub, "sep_address"},
                        {R.layout.cell_address, "address"},
                        {R.layout.cell_sep_title_sub, "sep_order"},
                        {R.layout.cell_order_summary, "order"}
                });

                for (int i = 0; i < buyCart.items.length(); ++i) {
                    JSONObject item;
                    try {
                        item = buyCart.items.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        continue;
                    }

                    jb_rows.put(JSONHelper.toJsonArray(R.layout.cell_title_info_value_access, "item", item));
                }

                return JSONHelper.arrays(jb_rows).toMatrix();
            }

            @Override
            public Object getItem(int position) {
                return getRows()[position];
            }

            @Override
            protected Integer[] getLayoutOfRows() {
                // Column 0 of each row is its layout, so rows and layouts stay aligned by index.
                return JSONHelper.matrix(getRows()).toIntegerArray(0);
            }
        };
    }

    /**
     * Stays an empty object until a saved or edited address is loaded, so onOK rejects the order
     * until then.
     */
    JSONObject address_info = new JSONObject();
    /**
     * Request code shared by the address row's URL and onActivityResult.
     */
    private final int REQ_ADDRESS = 1021;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;

        if (requestCode == REQ_ADDRESS) {
            Bundle args = data.getExtras();
            final String address_info_str = args.getString("address");
            // The address is stored first. address_info and the list change only when storing
            // succeeds; a failure leaves the shown address as it was.
            KuaimaBaseApplication.theOne.setBuyerVar("address_info", address_info_str, new IOKFAILED() {
                @Override
                public void ok() {
                    try {
                        address_info = new JSONObject(address_info_str);
                        ((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failed(String error) {
                }
            });
        }
    }

    void selectPayMethod() {
        ArrayList<OptionsPopupWindow.MenuInfo> menuInfos = new ArrayList<>();

        // Balance payment is offered only when the available balance is strictly greater than the
        // total; with a balance of 100 and a total of 100 it is left out. Alipay and WeChat are
        // always listed.
        if (walletInfo.balance_available > buyCart.getAmount())
            menuInfos.add(new OptionsPopupWindow.MenuInfo("余额支付", R.raw.cash, "kuaima_pay"));

        menuInfos.add(new OptionsPopupWindow.MenuInfo("支付宝", R.raw.alipay, "alipay_app"));
        menuInfos.add(new OptionsPopupWindow.MenuInfo("微信支付", R.raw.weixin_pay, "weixin_app"));

        // The chosen option's key, such as "kuaima_pay", becomes the pay_method sent by submit.
        createOptionsMenu(menuInfos, new Waiter.IWaitListener<String>() {
            @Override
            public void onResult(String method) {
                submit(method);
            }
        });
    }

    @Override
    public boolean isNeedSession() {
        return true;
    }

    public void onOK(View view) {
        // Each address field must be non-empty before any pay method is offered.
        if (Api.isNullOrEmpty(address_info.optString("buyer"))) {
            toast("收货人信息不能为空");
            return;
        }

        if (Api.isNullOrEmpty(address_info.optString("phone"))) {
            toast("收货人电话不能为空");
            return;
        }

        if (Api.isNullOrEmpty(address_info.optString("address"))) {
            toast("收货人地址不能为空");
            return;
        }

        // Returns silently until the wallet info has loaded.
        if (walletInfo == null) return;

        if (walletInfo.balance_available > buyCart.getAmount()) {
            selectPayMethod();
        } else {
            selectPayMethod();
        }
    }

    void submit(final String pay_method) {
        // Sends the address JSON, the cart items, the supplier number and the pay method as
        // name-value pairs.
        rpc(120, 2, new Object[]{
                        "address", address_info,
                        "products", buyCart.items,
                        "supplier_no", supplier_no,
                        "pay_method", pay_method},
                new IResponse() {
                    @Override
                    public void onResponse(boolean ok, Object[] results) {
                        if (!ok) {
                            toast("提交失败");
                            return;
                        }

                        // results[0] is a status code; a negative code carries its message in
                        // results[1].
                        Integer code = (Integer) results[0];
                        if (code < 0) {
                            toast(results[1].toString());
                            return;
                        }

                        Bundle ret = new Bundle();
                        ret.putString("pay_method", pay_method);
                        // Only WeChat results pass the prepay JSON from results[2] back to the
                        // caller; other methods return just the method name.
                        if (pay_method.equals("weixin_app"))
                            ret.putString("wx_prepay_info", ((JSONObject) results[2]).toString());

                        finishWithResult(RESULT_OK, ret);
                    }
                });
    }
}
