/*
 * Lists the suppliers linked to the current account and lets the user add a supplier by account
 * number, open a supplier's bills, edit a supplier or delete one. The suppliers array is shared
 * state. refresh and addSupplier replace it from server replies, and showSuppliers rebuilds the
 * list adapter from it, while the click, long-click and context-menu handlers read entries by
 * position. Adding runs in order: onTip asks for an account, findSupplier looks it up and asks for
 * confirmation, then addSupplier sends the match. Deleting asks for confirmation, calls the
 * server, then reloads the list through refresh.
 */
package com.pelvorio.kuaima.setup.supplier;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.adapter.SingleArrayAdapter;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuppliersActivity extends NavigateActivity  {
    /**
     * Position of the last long-pressed row. It stays -1 until the first long-press and is never
     * reset afterwards, so the context menu and onContextItemSelected act on that saved row.
     */
    int longClickPosition = -1;
    ListView listview = null;
    JSONArray suppliers = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_listview);

        listview = (ListView) findViewById(R.id.listview);

        listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                // Leaves the menu empty until a long-press has recorded a row.
                if (longClickPosition < 0) return;
                menu.setHeaderTitle(R.string.operation);
                // Item ids 2 and 3 are the ones onContextItemSelected tests for edit and delete;
                // the group id is not checked there.
                menu.add(1, 2, 0, R.string.menu_edit);
                menu.add(1, 3, 0, R.string.menu_delete);
            }
        });

        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Records the row before opening the menu, because the menu handlers only see this
                // field and not the position.
                longClickPosition = position;
                listview.showContextMenu();
                // Returning true consumes the long-press, so no ordinary item click follows it.
                return true;
            }
        });

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // A missing cop_kuaima_no makes getString throw, which is caught and skips
                    // navigation, while a missing cop_name becomes an empty string through
                    // optString.
                    JSONObject supplier_zhanghao = suppliers.getJSONObject(position);
                    String location = Api.buildURL("app_bills", new Object[]{
                            "supplier_no",   supplier_zhanghao.getString("cop_kuaima_no"),
                            "supplier_name", supplier_zhanghao.optString("cop_name")
                    });
                    doAction(location);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        setTitle("云供应链");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The list is fetched again each time the screen becomes visible, including on return from
        // a page opened through doAction.
        refresh();
    }

    @Override
    protected void onTip() {
        input_or_cancel_decimal("请输入要添加供应商的账号：", "", new MyDialog.IINPUTCANCEL() {
            @Override
            public void cancel() {
            }

            @Override
            public void input(String suppliers_zhanghao) {
                findSupplier(suppliers_zhanghao);
            }

            @Override
            public boolean check(String s) {
                // Rejects empty input, so findSupplier only ever receives a non-empty account.
                return !s.isEmpty();
            }
        });
    }

    void refresh() {
        rpc(120, 3, new IResponse() {
            @Override
            public void onResponse(boolean success, Object[] data) {
                // A failed call or missing data only shows a toast and keeps the list already
                // shown.
                if (!success || null == data) {
                    toast("请求失败！");
                    return;
                }
                // data[0] is an error code. When it is non-zero, data[1] holds the message;
                // otherwise it holds the supplier array.
                int err_code = (Integer) data[0];
                if (err_code != 0) {
                    toast(data[1].toString());
                    return;
                }
                suppliers = (JSONArray) data[1];
                showSuppliers();
            }
        });
    }

    void findSupplier(String supplier_zhanghao) {
        rpc(120, 4, new Object[]{
                "supplier_no", supplier_zhanghao
        }, new IResponse() {
            @Override
            public void onResponse(boolean success, Object[] data) {
                if (!success || null == data) {
                    toast("请求失败！");
                    return;
                }
                int err_code = (Integer) data[0];
                if (err_code != 0) {
                    toast(data[1].toString());
                    return;
                }
                JSONArray ary = (JSONArray) data[1];
                // Only an exact single match is offered for adding. Zero matches and several
                // matches are both reported as an invalid account.
                if(ary.length() > 1){
                    toast("供应商账号无效");
                } else if (ary.length() == 1) {
                    final JSONObject supplier = ary.optJSONObject(0);
                    IOK cb = new IOK() {
                        @Override
                        public void onOK() {
                            addSupplier(supplier);
                        }
                    };
                    // The dialog names the match by shop_name, and that same object is later sent
                    // unchanged by addSupplier.
                    confirm(String.format("您确定要添加供应商[%s]吗？",supplier.optString("shop_name")), cb);
                } else {
                    toast("供应商账号无效！");
                }
            }
        });
    }

    void addSupplier(final JSONObject supplier) {
        // The found supplier object itself is the request payload.
        rpc(120, 5, supplier, new IResponse() {
            @Override
            public void onResponse(boolean success, Object[] data) {
                if (!success || null == data) {
                    toast("请求失败！");
                    return;
                }
                int err_code = (Integer) data[0];
                if (err_code != 0) {
                    toast(data[1].toString());
                    return;
                }
                // The reply carries the updated full list, so it replaces suppliers directly
                // without a separate refresh.
                suppliers = (JSONArray) data[1];
                showSuppliers();
            }
        });
    }

    public JSONObject findMember(final int cop_id){
        // Linear search of the current suppliers for the entry whose integer cop_id equals the
        // argument; an entry without a readable cop_id counts as a non-match.
        return JSONHelper.array(suppliers).findInArray(new JSONHelper.IFinder<JSONObject>() {
            @Override
            public boolean match(JSONObject jsonObject) {
                try {
                    return jsonObject.getInt("cop_id") == cop_id;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
    }

    BaseAdapter createAdapter() {
        JSONHelper.JSONArrayHelper helper = JSONHelper.array(suppliers);
        // The array is converted into a list of maps for the adapter, and each row renders only
        // cop_name.
        List<Map<String, Object>> data = (List) helper.json2list();
        return new SingleArrayAdapter<Map<String, Object>>(this, R.layout.cell_label_value_access, data) {
            @Override
            public void renderView(View convertView, Map<String, Object> data, int position) {
                set(R.id.tv_name, data.get("cop_name"), convertView);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // A clickable row view would take the touch itself, so turning clicking off lets
                // the ListView's item click and long-click listeners fire.
                view.setClickable(false);
                return view;
            }
        };
    }

    void showSuppliers() {
        // An empty list shows the join prompt with a button that runs onTip; otherwise the tip is
        // hidden by passing nulls.
        if (suppliers.length() == 0) {
            showTip("加入云供应链，实现线上采购和销售。", "添加供应商");
        } else {
            showTip(null, null);
        }
        // Every call builds a new adapter from the current array instead of notifying the old one.
        listview.setAdapter(createAdapter());
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        return new HeaderView.MenuButtonInfo(R.raw.add, 28);
    }

    @Override
    public boolean onRightMenuClick() {
        // The header add button does the same as the tip button: it starts the add-by-account
        // flow.
        onTip();
        return true;
    }


    private void deleteSupplier(final int cop_id, String cop_name) {
        confirm(String.format("您确定要删除[%s]吗？", cop_name), new MyDialog.IYESNO() {
            @Override
            public void yes() {
                // cop_id is the request parameter. After success the list is fetched again through
                // refresh rather than changed locally.
                rpc(65, cop_id, new IResponse() {
                    @Override
                    public void onResponse(boolean success, Object[] data) {
                        // Errors here use alert dialogs, unlike the toasts used elsewhere on this
                        // screen.
                        if (!success) {
                            alert("请求失败！");
                            return;
                        }
                        int err_code = (Integer) data[0];
                        if (err_code != 0) {
                            alert((String) data[1]);
                            return;
                        }
                        toast("删除成功");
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
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int id = item.getItemId();
        try {
            // The row comes from the position saved by the long-press handler. getInt and
            // getString throw on missing keys, which is caught and ends the handling.
            JSONObject sub = suppliers.getJSONObject(longClickPosition);
            int cop_id = sub.getInt("cop_id");
            String cop_name = sub.getString("cop_name");
            // Id 2 opens the edit page with the supplier's cop_id formatted into the path; id 3
            // asks to delete the supplier.
            if (id == 2) {
                    doAction("supplier?cop_id=%d", cop_id);
            } else if (id == 3) {
                deleteSupplier(cop_id, cop_name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The event is always reported as handled, whichever item was chosen.
        return true;
    }
}
