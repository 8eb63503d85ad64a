/*
 * Shows an account and app-info list built from getMap. Each entry there is a key plus a layout
 * id, and a null entry is a separator. getLayoutOfRows and renderView both index into getMap, so
 * an entry's position fixes both its layout and its content; the content is read from fields held
 * on KuaimaBaseApplication.theOne. onCreate wires the adapter and then calls refresh, which
 * reloads those fields and redraws the list on success. A shop value edited in the input screen
 * comes back through onActivityResult and is sent via updateShopInfo, and the list redraws once
 * the reply carries code 0.
 */
package com.pelvorio.kuaima.setup.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.app.AppHelper;
import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.session.IResponseContext;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoActivity extends NavigateActivity {

    /**
     * Assigned in onCreate before refresh runs; the refresh callback and the shop-update callback
     * both call notifyDataSetChanged on it, so it must be set by then.
     */
    BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_listview);
        ListView listView = (ListView) findViewById(R.id.listview);

        this.setTitle("软件信息");

        adapter = new MultiCellAdapter(this) {
            // Matches the entry key against each case in turn and writes icon, label and value
            // into the row. Entries that are null or shorter than two elements are separators and
            // are left as inflated. A key with no case gets only the generic listener.
            @Override
            public void renderView(int row, Object data, View view) {
                Object[] cell = getMap()[row];
                if (cell != null && cell.length >= 2) {
                    String name = (String) cell[0];
                    // A reused row may still carry the ID row's listener; give it back the
                    // layout's onClick, which acts on the row's tag. Only the ID row sets its own.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppInfoActivity.this.onClick(v);
                        }
                    });
                    if (name.equals("version")) {
                        set(R.id.svg_view, R.raw.app_info, view);
                        set(R.id.tv_name, "软件版本号", view);
                        // Read through the application context, so it is the installed package's
                        // version name rather than a value loaded by refresh.
                        String versionName = Api.getAppVersionName(NetApp.getApplication());
                        view.findViewById(R.id.btn_value).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Compared again at tap time, so a latest version loaded after
                                // this row was drawn still decides between the toast and the
                                // upgrade prompt.
                                if (Api.getAppVersionCode(AppInfoActivity.this) >= KuaimaBaseApplication.theOne.app_latest_version) {
                                    toast("软件已经是最新版，无需升级！");
                                } else {
                                    AppHelper.requestUpgrade("下载升级包", "", "马上升级", "取消", KuaimaBaseApplication.theOne.app_latest_version_url, false, false);
                                }
                            }
                        });

                        // Label choice at render time: with an installed code of 12 and
                        // app_latest_version 15, the button reads the version name followed by
                        // "(点击更新)". With 15 or higher it reads "(最新)".
                        if (Api.getAppVersionCode(AppInfoActivity.this) < KuaimaBaseApplication.theOne.app_latest_version) {
                            set(R.id.btn_value, String.format("%s(点击更新)", versionName), view);
                        } else {
                            set(R.id.btn_value, String.format("%s(最新)", versionName), view);
                        }
                    } else if (name.equals("bind_phone")) {
                        set(R.id.svg_view, R.raw.cell_phone, view);
                        set(R.id.tv_name, "绑定手机号", view);
                        set(R.id.tv_value, KuaimaBaseApplication.theOne.app_bind_phone, view);
                    } else if (name.equals("kuaima_id")) {
                        set(R.id.svg_view, R.raw.id, view);
                        set(R.id.tv_name, "快码ID", view);
                        set(R.id.tv_value, "查看ID二维码", view);
                        view.setTag("popup://kuaima_id");
                        // Replaces the generic listener set above, so a tap opens KuaimaIDWindow
                        // centred instead of going through the activity's onClick.
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popupWindow(KuaimaIDWindow.class, null, Gravity.CENTER, true);
                            }
                        });
                    } else if (name.equals("shop_info")) {
                        // Look up the display name of the shop's business category
                        int value = KuaimaBaseApplication.theOne.getBussinessCate(0);
                        String desp = null;
                        // Each entry of kuaima_bsns_cates is read as an [id, name] array, and the
                        // first whose id equals value supplies the name. With [[3,"A"],[5,"B"]]
                        // and value 5, desp becomes "B". If none match, desp stays null and null
                        // is passed to the value view. optInt yields 0 for a missing or
                        // non-numeric id.
                        for (int i = 0; i < KuaimaBaseApplication.theOne.kuaima_bsns_cates.length(); i++) {
                            try {
                                JSONArray firstCate = KuaimaBaseApplication.theOne.kuaima_bsns_cates.getJSONArray(i);
                                if (firstCate.optInt(0) == value) {
                                    desp = firstCate.optString(1);
                                    break;
                                }
                            } catch (JSONException e) {
                                // An entry that is not an array is logged and skipped, and the
                                // scan goes on with the next one.
                                e.printStackTrace();
                            }
                        }
                        set(R.id.tv_name, "店铺设置", view);
                        set(R.id.svg_view, R.raw.shop, view);
                        set(R.id.tv_value, desp, view);
                        view.setTag(name);
                    } else if (name.equals("license")) {
                        set(R.id.svg_view, R.raw.history, view);
                        set(R.id.tv_name, "软件有效期", view);
                        set(R.id.tv_value, Api.datetime.formatDatetime(KuaimaBaseApplication.theOne.app_valid_date, "yyyy-MM-dd"), view);
                        view.setTag("license");
                    } else if (name.equals("vouchers")) {
                        set(R.id.svg_view, R.raw.youhuiquan, view);
                        set(R.id.tv_name, "我的抵用券", view);
                        // Only the count of valid voucher ids is shown; a count of zero clears the
                        // value text instead of showing "0张可用".
                        int n = KuaimaBaseApplication.theOne.getValidVoucherIds().length();
                        if (n > 0) {
                            set(R.id.tv_value, String.format("%d张可用", n), view);
                        } else {
                            set(R.id.tv_value, "", view);
                        }

                        view.setTag("vouchers");
                    } else if (name.equals("app_bills")) {
                        set(R.id.svg_view, R.raw.bill, view);
                        set(R.id.tv_name, "我的订单", view);

                        // Collected only to count them. An order counts as in progress when
                        // bill_status is 10 and bill_type is 1, and a missing field reads as 0, so
                        // it never matches. With three orders of which two match, the value reads
                        // "2笔进行中".
                        JSONArray orders = new JSONArray();
                        for (int i = 0; i < KuaimaBaseApplication.theOne.app_orders.length(); i++) {
                            try {
                                JSONObject order = KuaimaBaseApplication.theOne.app_orders.getJSONObject(i);
                                if (order.optInt("bill_status") == 10 && order.optInt("bill_type") == 1) {
                                    orders.put(order);
                                }
                            } catch (JSONException e) {
                                // A non-object entry is logged and left out of the count.
                                e.printStackTrace();
                            }
                        }
                        if (orders.length() > 0) {
                            set(R.id.tv_value, String.format("%d笔进行中", orders.length()), view);
                        } else {
                            set(R.id.tv_value, "", view);
                        }

                        view.setTag("app_bills");
                    } else if (name.equals("attest_info")) {
                        set(R.id.svg_view, R.raw.attest, view);
                        set(R.id.tv_name, "店铺认证", view);
                        // The numeric attest status is turned into display text by the application
                        // class.
                        String status = KuaimaBaseApplication.getAttestStatusString(KuaimaBaseApplication.theOne.admin_attest_status);
                        set(R.id.tv_value, status, view);
                        view.setTag("attest_info");
                    } else if (name.equals("contract")) {
                        set(R.id.svg_view, R.raw.license, view);
                        set(R.id.tv_name, "用户许可协议", view);
                        set(R.id.tv_value, "", view);
                        // The contract, privacy and help rows differ only in the page URL and
                        // title packed into this "web" route, which becomes the row's tag.
                        view.setTag(Api.buildURL("web", new Object[]{"url", KuaimaBaseApplication.theOne.app_license_url, "title", "用户许可协议"}));
                    } else if (name.equals("privacy")) {
                        set(R.id.svg_view, R.raw.yinsi, view);
                        set(R.id.tv_name, "隐私条款", view);
                        set(R.id.tv_value, "", view);
                        view.setTag(Api.buildURL("web", new Object[]{"url", KuaimaBaseApplication.theOne.app_privacy_url, "title", "隐私条款"}));
                    } else if (name.equals("help")) {
                        set(R.id.svg_view, R.raw.help, view);
                        set(R.id.tv_name, "获得帮助", view);
                        set(R.id.tv_value, "", view);
                        view.setTag(Api.buildURL("web", new Object[]{"url", KuaimaBaseApplication.theOne.app_support_url, "title", "获得帮助"}));
                    } else if (name.equals("switch_shops")) {
                        set(R.id.svg_view, R.raw.switch_shops, view);
                        set(R.id.tv_name, "店铺切换", view);
                        set(R.id.tv_value, "", view);
                        view.setTag("switch_shops");
                    } else if (name.equals("change_password")) {
                        set(R.id.svg_view, R.raw.password, view);
                        set(R.id.tv_name, "修改密码", view);
                        set(R.id.tv_value, "", view);
                        view.setTag("change_password");
                    } else if (name.equals("logout")) {
                        set(R.id.svg_view, R.raw.exit, view);
                        set(R.id.tv_name, "退出登入", view);
                        set(R.id.tv_value, "", view);
                        view.setTag("logout");
                    }
                }
            }

            @Override
            public Integer[] getLayoutOfRows() {
                // Reads the same getMap as renderView, so the layout and content of each position
                // stay paired.
                Object[][] map = getMap();
                Integer[] layouts = new Integer[map.length];

                // A null row is a separator; otherwise the row carries its own layout
                for (int i = 0; i < map.length; i++) {
                    if (map[i] == null) {
                        layouts[i] = R.layout.cell_sep;
                    } else if (map[i].length > 1) {
                        // The second element must be an Integer layout id; any other type fails
                        // this cast.
                        layouts[i] = (Integer) map[i][1];
                    } else {
                        // Both maps give every entry a layout, so this default applies only to
                        // one-element entries.
                        layouts[i] = R.layout.cell_image_label_value_access;
                    }
                }

                return layouts;
            }
        };
        listView.setAdapter(adapter);

        // Called only after setAdapter, since the success callback uses adapter.
        refresh();
    }

    public void onShare(View view) {
        toast("share");
    }

    /**
     * Builds a new array on each call and chooses by is_admin at that moment. An admin gets 18
     * positions, including the phone, ID, license, shop, attest, voucher and order rows. Any other
     * user gets 9 positions, from version through logout.
     */
    Object[][] getMap() {
        if (KuaimaBaseApplication.theOne.is_admin) {
            return new Object[][]
                    {
                            new Object[]{"version", R.layout.cell_image_label_button},
                            new Object[]{"bind_phone", R.layout.cell_image_label_value},
                            new Object[]{"kuaima_id", R.layout.cell_image_label_value_access},
                            new Object[]{"license", R.layout.cell_image_label_value_access},
                            new Object[]{"shop_info", R.layout.cell_image_label_value_access},
                            new Object[]{"attest_info", R.layout.cell_image_label_value_access},
                            null,
                            new Object[]{"vouchers", R.layout.cell_image_label_value_access},
                            new Object[]{"app_bills", R.layout.cell_image_label_value_access},
                            null,
                            new Object[]{"contract", R.layout.cell_image_label_value_access},
                            new Object[]{"privacy", R.layout.cell_image_label_value_access},
                            new Object[]{"help", R.layout.cell_image_label_value_access},
                            null,
                            new Object[]{"switch_shops", R.layout.cell_image_label_value_access},
                            null,
                            new Object[]{"change_password", R.layout.cell_image_label_value_access},
                            new Object[]{"logout", R.layout.cell_image_label_value_access},
                    };
        } else {
            return new Object[][]
                    {
                            new Object[]{"version", R.layout.cell_image_label_button},
                            new Object[]{"contract", R.layout.cell_image_label_value_access},
                            new Object[]{"privacy", R.layout.cell_image_label_value_access},
                            new Object[]{"help", R.layout.cell_image_label_value_access},
                            null,
                            new Object[]{"switch_shops", R.layout.cell_image_label_value_access},
                            null,
                            new Object[]{"change_password", R.layout.cell_image_label_value_access},
                            new Object[]{"logout", R.layout.cell_image_label_value_access},

                    };
        }
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        // The right header button is drawn from the share_button image and identified by the key
        // "share_app".
        return new HeaderView.MenuButtonInfo(R.raw.share_button, 25.0F, null, "share_app");
    }

    /**
     * Asks the application to reload the data the rows display. On success the list redraws with
     * it; on failure nothing happens, so the rows keep the values they had.
     */
    void refresh() {
        KuaimaBaseApplication.theOne.loadOutAppInfo(
                new IOKFAILED() {
                    @Override
                    public void ok() {
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void failed(String message) {
                    }
                },
                this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code compared here is the layout id of the input screen.
        if (requestCode == R.layout.activity_input) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    // The edited field's name and new value arrive as the "name" and "value"
                    // extras; without "name" the result is ignored.
                    if (bundle.containsKey("name")) {
                        String name = bundle.getString("name");
                        String strNewValue = bundle.getString("value");

                        KuaimaBaseApplication.theOne.updateShopInfo(name, strNewValue, new IResponseContext() {
                            @Override
                            public void onResponse(boolean succeeded, Object[] params) {
                                // Three outcomes: if the request itself failed, an alert is shown.
                                // If params[0] in the reply is a non-zero code, params[1] is shown
                                // as a toast. Code 0 redraws the list so the new shop value
                                // appears.
                                if (!succeeded) {
                                    alert("请求失败！");
                                } else if ((Integer) params[0] != 0) {
                                    toast(params[1].toString());
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public Context getContext() {
                                return AppInfoActivity.this;
                            }
                        });
                    }
                }
            }
        }
    }

}
