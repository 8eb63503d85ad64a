/*
 * Shows the sales settings as one sectioned list: in-shop promotions with an add row, and, when
 * bit 0 of the e-commerce type is set, delivery fee fields, share link settings and WeChat
 * promotions. The adapter rebuilds its rows from KuaimaBaseApplication.theOne state whenever
 * getItem or getLayoutOfRows is called, so refresh only fetches promotions over rpc 92 and calls
 * notifyDataSetChanged. renderView stores an action string in each row's tag, and onItemClick
 * sends it to doAction or the options menu. Edits made in input screens come back through
 * onActivityResult with request code 1005 and are saved with the application's setters before the
 * list redraws. A long press stores the row in contextItem, and the context menu then edits a
 * promotion or deletes it through deletePromotion.
 */
package com.pelvorio.kuaima.setup.esales.SalesMngt;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.IPicker;
import com.pelvorio.comm.utils.IResult;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.comm.utils.UriUtils;
import com.pelvorio.comm.utils.Waiter;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalesSetupActivity extends NavigateActivity {
    ListView listview;
    BaseAdapter adapter;
    /**
     * Row array of the last long-pressed item (layout, type, optional id). The context menu
     * builder and onContextItemSelected both read it, and it stays null until the first long
     * press.
     */
    Object[] contextItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base_listview);

        listview = (ListView) findViewById(R.id.listview);
        // No menu is built before a long press has stored contextItem. Only promotion rows get a
        // header and the edit (id 2) and delete (id 3) items, which onContextItemSelected matches
        // by item id.
        listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(android.view.ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextItem == null)
                    return;

                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                int position = info.position;

                String type = contextItem[1].toString();

                if (type.equals("in_shop_promotion") || type.equals("wechat_promotion")) {
                    menu.setHeaderTitle(R.string.operation);
                    menu.add(1, 2, 0, R.string.menu_edit);
                    menu.add(1, 3, 0, R.string.menu_delete);
                }
            }
        });
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The row must be stored before the menu is shown, because the menu builder and
                // the selection handler read contextItem rather than the menu info.
                contextItem = (Object[]) parent.getItemAtPosition(position);
                parent.showContextMenu();
                return true;
            }
        });
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag is whatever renderView stored: the plain row type, an input-screen URL
                // for editable fields, or a promotion URL carrying the id.
                String action = view.getTag().toString();

                // The two add rows open the promotion screen with id 0, with category 1 for
                // in-shop and 2 for online. These are the same category numbers passed to
                // getPromotions when the rows are built.
                if (action.equals("add_offline_promotion"))
                    doAction("promotion?promt_id=%d&promt_cate=%d", 0, 1);
                else if (action.equals("add_online_promotion"))
                    doAction("promotion?promt_id=%d&promt_cate=%d", 0, 2);
                else if (action.equals("share_logo"))
                    openOptionsMenu();
                else
                    doAction(action);
            }
        });

        setTitle("销售管理");

        // Each row array carries its layout resource at index 0. The six layouts passed here are
        // the ones getRows uses.
        adapter = new MultiCellAdapter<Object[]>(getLayoutInflater(),
                R.layout.cell_sep_title_sub, R.layout.cell_label_value_access,
                R.layout.cell_image_label_value, R.layout.cell_label_image_access,
                R.layout.cell_title_info_value_access, R.layout.cell_image_title_info_value_access) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v == null)
                    return null;

                // A clickable row view would consume the touch itself, and the ListView's item
                // click and long-click listeners would then not fire.
                v.setClickable(false);

                return v;
            }

            @Override
            public void renderView(int position, Object[] item, View view) {
                // action starts as the row type. Some branches replace it with a URL, and its
                // final value becomes the view's tag.
                String action = item[1].toString();

                if (action.equals("sep"))
                    set(R.id.tv_title, item[2].toString(), view);
                else if (action.equals("add_offline_promotion")) {
                    set(R.id.svg_view, R.raw.add, view);
                    set(R.id.tv_name, "添加店内促销方案", view);
                } else if (action.equals("add_online_promotion")) {
                    set(R.id.svg_view, R.raw.add, view);
                    set(R.id.tv_name, "添加微信促销方案", view);
                } else if (action.equals("add_photo_promotion")) {
                    set(R.id.svg_view, R.raw.add, view);
                    set(R.id.tv_name, "添加图文方案", view);
                } else if (action.equals("post_fee")) {
                    // The value stays empty when no delivery-fee product exists, so both the shown
                    // value and the input's pre-filled value are blank.
                    String fee = "";

                    // 找到配送费商品
                    JSONObject product = KuaimaBaseApplication.theOne.menu.findPostFeeProduct();
                    if (product != null) {
                        double v = product.optDouble("product_price");
                        fee = Api.trimDouble(v, 1);
                    }

                    set(R.id.tv_value, fee, view);
                    set(R.id.tv_name, "配送费:", view);

                    // The tag becomes an input-screen URL carrying the field name, a title, the
                    // current value and flags. request_code 1005 is the only code onActivityResult
                    // accepts, and it uses the name to pick which setter saves the value.
                    action = Api.buildURL("input",
                            new Object[]{"name", action, "title", "配送费",
                                    "value", fee, "single", "true", "numeric", "true",
                                    "request_code", 1005}
                    );
                } else if (action.equals("post_free_limit")) {
                    // The free-delivery threshold is read from the sales order vars, with an empty
                    // default when it is unset.
                    String limit = KuaimaBaseApplication.theOne.getSalesOrderVar(action, "");

                    set(R.id.tv_name, "满免金额:", view);
                    set(R.id.tv_value, limit, view);

                    action = Api.buildURL("input",
                            new Object[]{"name", action, "title", "满免配送费订单金额",
                                    "value", limit, "single", "true", "numeric", "true",
                                    "request_code", 1005}
                    );
                } else if (action.equals("share_logo")) {
                    set(R.id.tv_name, "分享图标", view);

                    // The tag stays "share_logo", which onItemClick turns into openOptionsMenu
                    // instead of doAction.
                    String logo = KuaimaBaseApplication.theOne.getShareLogUrl();

                    set(R.id.iv_value, logo, view);
                } else if (action.equals("share_title")) {
                    set(R.id.tv_name, "分享标题", view);
                    // The shown title falls back to the shop name, but the input URL is given the
                    // stored value with an empty default. An unset title is therefore displayed as
                    // the shop name yet opens the editor blank.
                    String value = KuaimaBaseApplication.theOne.getSalesShareVar(action,
                            KuaimaBaseApplication.theOne.shop_info.optString("shop_name"));

                    set(R.id.tv_value, value, view);

                    action = Api.buildURL("input",
                            new Object[]{"name", action, "title", "分享标题",
                                    "value", KuaimaBaseApplication.theOne.getSalesShareVar(action, ""), "single", "true",
                                    "request_code", 1005}
                    );
                } else if (action.equals("share_content")) {
                    set(R.id.tv_name, "分享内容", view);
                    String value = KuaimaBaseApplication.theOne.getSalesShareVar(action, "点击下单，送货到家！");
                    set(R.id.tv_value, value, view);

                    // As with the title, the editor receives the stored content, not the display
                    // fallback. This input URL carries neither the "single" nor the "numeric"
                    // flag.
                    action = Api.buildURL("input",
                            new Object[]{"name", action, "title", "分享内容",
                                    "value", KuaimaBaseApplication.theOne.getSalesShareVar(action, ""),
                                    "request_code", 1005}
                    );
                } else if (action.equals("promotions")) {
                    set(R.id.svg_view, R.raw.share, view);
                    set(R.id.tv_name, "营销方案", view);
                    set(R.id.tv_value, String.format("%d", KuaimaBaseApplication.theOne.promotions.length()), view);
                    action = String.format("promotions?cate=%d", 2);
                } else if (action.equals("offline_promotions")) {
                    set(R.id.svg_view, R.raw.rate, view);
                    set(R.id.tv_name, "店内促销", view);
                    set(R.id.tv_value, String.format("%d", KuaimaBaseApplication.theOne.getPromotions(1).size()), view);
                    action = String.format("promotions?cate=%d", 1);
                } else if (action.equals("online_promotions")) {
                    set(R.id.svg_view, R.raw.share, view);
                    set(R.id.tv_name, "微信营销", view);
                    set(R.id.tv_value, String.format("%d", KuaimaBaseApplication.theOne.getPromotions(2).size()), view);
                    action = String.format("promotions?cate=%d", 2);
                } else if (action.equals("in_shop_promotion") || action.equals("wechat_promotion")) {
                    // item[2] is the promt_id that getRows copied from the promotion map; the cast
                    // requires it to be an Integer.
                    final int promt_id = (Integer) item[2];

                    // Linear search of the cached promotions array for a matching promt_id. If
                    // none matches, the method returns before the tag is set.
                    JSONObject p = JSONHelper.array(KuaimaBaseApplication.theOne.promotions).findInArray(new JSONHelper.IFinder<JSONObject>() {
                        @Override
                        public boolean match(JSONObject item) {
                            return item.optInt("promt_id") == promt_id;
                        }
                    });
                    if (p == null)
                        return;
                    Map<String, Object> promotion = JSONHelper.object(p).json2map();

                    if (action.equals("in_shop_promotion"))
                        set(R.id.svg_view, R.raw.rate, view);
                    else
                        set(R.id.svg_view, R.raw.share, view);

                    set(R.id.tv_title, promotion.get("promt_name"), view);
                    String rate = Api.getNumber(promotion.get("promt_discount_rate"), 1.0d).toString();

                    set(R.id.tv_info, String.format("折扣：%s", rate), view);
                    // Only status 1 shows the enabled label; any other value, including 0, shows
                    // the disabled one.
                    int promt_status = (Integer) promotion.get("promt_status");
                    set(R.id.tv_value, promt_status == 1 ? "启用" : "停用", view);
                    // Clicking the row opens the promotion screen for this id; the same target is
                    // used by the context menu's edit item.
                    action = String.format("promotion?promt_id=%d", promt_id);
                }

                // Every branch that does not return reaches this line, so the tag holds the final
                // action value that onItemClick later dispatches.
                view.setTag(action);
            }

            @Override
            public Object[] getItem(int position) {
                // The whole row list is rebuilt on every call, so position indexes the list as it
                // stands now, not as it was when the view was drawn.
                Object[] items = getRows();
                return (Object[]) items[position];
            }

            @Override
            public Integer[] getLayoutOfRows() {
                // Picks the layout id at index 0 of each row, in row order, so each position's
                // layout lines up with getItem at the same position.
                Object[] rows = getRows();

                return JSONHelper.array(rows).select(new IPicker<Object[], Integer>() {
                    @Override
                    public Integer pick(int index, Object[] row) {
                        return (Integer) row[0];
                    }
                });
            }

            // The rows depend only on application state read at call time. After refresh replaces
            // the promotions, notifyDataSetChanged is therefore enough to show added or removed
            // promotion rows.
            Object[] getRows() {
                // each row: layout, type[, section title or promotion id]
                ArrayList rows = new ArrayList<Object[]>();

                // 店内促销方案
                List<Map<String, Object>> in_shop = KuaimaBaseApplication.theOne.getPromotions(1);

                // 店内促销
                rows.add(new Object[]{R.layout.cell_sep_title_sub, "sep", "店内促销"});
                for (Map<String, Object> promotion : in_shop) {
                    // Only the id is stored in the row; renderView and the context menu look the
                    // full promotion up again in the cached JSON array.
                    rows.add(new Object[]{R.layout.cell_image_title_info_value_access, "in_shop_promotion", promotion.get("promt_id")});
                }

                // 添加促销方案
                rows.add(new Object[]{R.layout.cell_image_label_value, "add_offline_promotion"});

                // 线上是否支持
                int type =
                        KuaimaBaseApplication.theOne.getECommerceType(0);
                // Bit 0 gates the whole online block. For example, type 1 or 3 (binary 11)
                // includes it, while type 2 (binary 10) or the default 0 shows only the in-shop
                // section.
                if ((type & 1) != 0) {

                    // 配送费
                    rows.add(new Object[]{R.layout.cell_sep_title_sub, "sep", "线上邮费/配送费"});
                    rows.add(new Object[]{R.layout.cell_label_value_access, "post_fee"});
                    rows.add(new Object[]{R.layout.cell_label_value_access, "post_free_limit"});

                    // 分享设置
                    rows.add(new Object[]{R.layout.cell_sep_title_sub, "sep", "线上销售链接"});

                    rows.add(new Object[]{R.layout.cell_label_image_access, "share_logo"});
                    rows.add(new Object[]{R.layout.cell_label_value_access, "share_title"});
                    rows.add(new Object[]{R.layout.cell_label_value_access, "share_content"});

                    // 微信营销
                    List<Map<String, Object>> web = KuaimaBaseApplication.theOne.getPromotions(2);
                    rows.add(new Object[]{R.layout.cell_sep_title_sub, "sep", "微信营销"});
                    for (Map<String, Object> promotion : web) {
                        rows.add(new Object[]{R.layout.cell_image_title_info_value_access, "wechat_promotion", promotion.get("promt_id")});
                    }
                    rows.add(new Object[]{R.layout.cell_image_label_value, "add_online_promotion"});
                }

                // Returns the row arrays as a plain Object[]; getItem casts each element back to
                // Object[].
                return rows.toArray();
            }
        };

        listview.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Fetching on every start means changes made in the promotion or input screens show up
        // once this activity is visible again.
        refresh();
    }

    void refresh() {
        // On success, response[0] is an error code, response[1] is either the promotions array or
        // an error message, and index 2 of the response is handed to setHostReviseID.
        rpc(92, 0, new IResponse() {
            @Override
            public void onResponse(boolean ok, Object[] response) {
                if (!ok || response == null) {
                    toast("请求失败！");
                    // Even on transport failure the list is redrawn from whatever promotions are
                    // already cached.
                    adapter.notifyDataSetChanged();
                    return;
                }

                int err = (Integer) response[0];

                // A nonzero code only shows the server message; the cached promotions stay
                // unchanged and the list is not redrawn.
                if (err != 0) {
                    toast(response[1].toString());
                    return;
                }

                // 记住促销方案
                KuaimaBaseApplication.theOne.promotions = (JSONArray) response[1];

                // 记住HostReviseID
                KuaimaBaseApplication.theOne.setHostReviseID(response, 2);

                // 重新显示
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the input screens opened with request code 1005 are handled; cancelled
        // results and results without data are ignored.
        if (requestCode != 1005 || resultCode != RESULT_OK || data == null)
            return;

        String name;
        Bundle args = data.getExtras();

        // name is matched against the row names that renderView put into the input URLs. Results
        // without a name are ignored.
        if (args.containsKey("name")) {
            name = args.getString("name");
            Object value = args.get("value");

            // The delivery fee is stored as the price of a menu product, not as a sales var. The
            // product is created first if it is missing, then its new price is pushed through
            // updateProductInfo, and the list redraws on success.
            if (name.equals("post_fee")) {
                // 修改配送费
                JSONObject product = KuaimaBaseApplication.theOne.menu.findPostFeeProduct();
                if (product == null) {
                    product = KuaimaBaseApplication.theOne.menu.createPostFeeProduct();
                }

                try {
                    product.put("product_price", Api.getNumber(value));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The product is sent under its own product_id together with the updated JSON; a
                // failure only shows the reason, and the cached object keeps the new price.
                KuaimaBaseApplication.theOne.updateProductInfo(product.optInt("product_id"), product,
                        new IOKFAILED() {
                            @Override
                            public void ok() {
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void failed(String reason) {
                                toast(reason);
                            }
                        }
                        , this
                );
            } else if (name.equals("post_fee") || name.equals("post_free_limit")) {
                // A value that Api.isNumber rejects is refused with a toast and never saved.
                if (!Api.isNumber(value.toString())) {
                    toast("请输入正确确的金额");
                    return;
                }

                KuaimaBaseApplication.theOne.setSalesOrderVar(name, value.toString(),
                        new IOKFAILED() {
                            @Override
                            public void ok() {
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void failed(String reason) {
                                toast(reason);
                            }
                        }
                );
            } else if (name.equals("share_title")
                    || name.equals("share_content")) {
                // Share title and content are saved as plain text without validation, so an empty
                // string is saved as well.
                KuaimaBaseApplication.theOne.setSalesShareVar(name, value.toString(),
                        new IOKFAILED() {
                            @Override
                            public void ok() {
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void failed(String reason) {
                                toast(reason);
                            }
                        }
                );
            }
        }
    }

    @Override
    protected void onPickFile(Uri uri, Object param) {
        // Two asynchronous steps run in a chain: the picked file is uploaded as shop media, then
        // the returned URL is saved as the share_logo share var. The list redraws only after both
        // succeed, and a failure at either step shows its reason.
        String path = UriUtils.getPath(this, uri);
        KuaimaBaseApplication.theOne.uploadShopMedia(this, path, "SHOP_LOGO", 0, 256,
                new IResult<String>() {
                    @Override
                    public void ok(String url) {
                        KuaimaBaseApplication.theOne.setSalesShareVar("share_logo", url,
                                new IOKFAILED() {
                                    @Override
                                    public void ok() {
                                        adapter.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void failed(String reason) {
                                        toast(reason);
                                    }
                                }
                        );
                    }

                    @Override
                    public void failed(String reason) {
                        toast(reason);
                    }
                }
        );
    }

    // 删除优惠方案
    private void deletePromotion(final int promt_id, String promt_name) {
        // Nothing is sent until the user confirms. rpc 95 then receives the promotion id, and "no"
        // does nothing.
        confirm(String.format("您确定要删除[%s]吗？", promt_name), new MyDialog.IYESNO() {
            @Override
            public void yes() {
                rpc(95, promt_id, new IResponse() {
                    @Override
                    public void onResponse(boolean ok, Object[] response) {
                        if (!ok) {
                            // A failed request is alerted without reading the response array.
                            alert("请求失败！");
                            return;
                        }

                        int err = (Integer) response[0];
                        if (err != 0) {
                            alert((String) response[1]);
                            return;
                        }

                        toast("删除成功");
                        // Instead of dropping the row locally, the promotions are fetched again,
                        // which also updates the counts and rows built from them.
                        refresh();
                    }
                });
            }

            @Override
            public void no() {

            }
        });
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int group = item.getGroupId();
        int id = item.getItemId();

        // Depends on contextItem from the long press that opened this menu.
        String type = contextItem[1].toString();
        if (type.equals("in_shop_promotion") || type.equals("wechat_promotion")) {
            final int promt_id = (Integer) contextItem[2];

            // The promotion is looked up again in the cached array. If it is no longer there, a
            // toast is shown and the selection is still reported as handled.
            JSONObject p = JSONHelper.array(KuaimaBaseApplication.theOne.promotions).findInArray(new JSONHelper.IFinder<JSONObject>() {
                @Override
                public boolean match(JSONObject item) {
                    return item.optInt("promt_id") == promt_id;
                }
            });
            if (p == null) {
                toast("invalid promotion");
                return true;
            }

            String promt_name = null;
            try {
                // getString throws when promt_name is missing, so in that case neither edit nor
                // delete runs and the exception is only printed.
                promt_name = p.getString("promt_name");

                if (id == 2) {
                    doAction("promotion?promt_id=%d", promt_id);
                } else if (id == 3) {
                    deletePromotion(promt_id, promt_name);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // true is returned on every path, so the selection is treated as handled even for rows
        // without menu items.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Options are label, icon and action triples. upload_logo starts an image request tagged
        // "promt_share_logo", and any other action, such as select_logo, goes to doAction.
        super.createOptionsMenu(
                new Object[][]{
                        {"上传图标", R.raw.add_product, "upload_logo"},
                        {"选择图标", R.raw.image, "select_logo"},
                }, new Waiter.IWaitListener<String>() {
                    @Override
                    public void onResult(String action) {
                        if (action.equals("upload_logo"))
                            requestImage("promt_share_logo");
                        else
                            doAction(action);
                    }
                });

        return false;
    }
}
