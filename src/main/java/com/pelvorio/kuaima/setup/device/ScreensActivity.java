/*
 * Lists the self-checkout devices held in the shared application's screens JSON array and lets the
 * user add, rename, bind, unbind, delete or buy them. Each onStart reloads the array through
 * refresh, and a successful reload rebuilds the list in showScreens. A long press stores the row
 * in longClickPosition and opens a context menu whose choices are handled in
 * onContextItemSelected. That shared field also tells onScanned whether a code rebinds the pressed
 * row or adds a new device. Buying runs in two steps: the selection popup result fills buy_items,
 * and the address screen's result then submits the order.
 */
package com.pelvorio.kuaima.setup.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.adapter.SingleArrayAdapter;
import com.pelvorio.comm.ui.window.BasePopupWindow;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreensActivity extends NavigateActivity{

    ListView listview = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_listview);

        listview = (ListView) findViewById(R.id.listview);
        // The menu only builds when a row was long-pressed (longClickPosition not -1). The row's
        // binded flag decides between the two bind entries (ids 2 and 5) and unbind (id 3). All
        // items use group 1, which onContextItemSelected checks.
        listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo _menuInfo) {
                if (longClickPosition < 0) {
                    return;
                }

                menu.setHeaderTitle(R.string.operation);

                boolean binded = false;
                try {
                    // If the lookup throws, binded stays false, so the bind entries are offered.
                    binded = KuaimaBaseApplication.theOne.screens.getJSONObject(longClickPosition).optBoolean("binded");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                menu.add(1, 1, 0, "修改名称");
                if (!binded) {
                    menu.add(1, 2, 0, "绑定设备（扫码）");
                    menu.add(1, 5, 0, "绑定设备（动码）");
                } else {
                    menu.add(1, 3, 0, "解绑设备");
                }
                menu.add(1, 4, 0, R.string.menu_delete);
            }
        });
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The position is kept in a field because both the menu builder and
                // onContextItemSelected read it instead of the ContextMenuInfo.
                longClickPosition = position;
                listview.showContextMenu();
                return true;
            }
        });

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

                try {
                    // Row positions index straight into the screens array, because showScreens
                    // builds the adapter from that same array.
                    JSONObject screen = KuaimaBaseApplication.theOne.screens.getJSONObject(position);
                    String url = Api.buildURL("screen", "id", screen.optInt("id"), "name", screen.optString("name"));
                    doAction(url);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        setTitle("自助收银机");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading in onStart refreshes the list every time the activity returns to the front,
        // for example after an opened action screen closes.
        refresh();
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        return new HeaderView.MenuButtonInfo(R.raw.add, 22.0F);
    }

    @Override
    public boolean onRightMenuClick() {
        openOptionsMenu();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu runs before each display, so clearing first keeps the three items
        // from piling up.
        menu.clear();
        menu.add(0, 1, 1, "扫码添加设备");
        menu.add(0, 2, 2, "手动添加设备");
        menu.add(0, 3, 3, "购买新设备");

        return true;
    }

    /**
     * Index of the last long-pressed row, or -1 when there is no target row.
     */
    int longClickPosition = -1;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Resetting here makes a scan or typed code from the options menu add a new device
        // (screen_id 0 in onScanned) instead of rebinding the last long-pressed row.
        longClickPosition = -1;
        int id = item.getItemId();
        if (1 == id) {
            // The scanned code comes back through onScanned.
            scan(2);
            return true;
        }

        if (2 == id) {
            addScreenByCode();
            return true;
        }

        if (3 == id) {
            doAction(Api.buildURL("buy_device", new Object[0], "popup"));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Prompts with the current name as the default. check rejects an empty string, and a
     * successful save reloads the list.
     */
    void setScreenName(int screen_id, String name) {
        input_or_cancel_text("收银机名称", name, new MyDialog.IINPUTCANCEL() {
            @Override
            public boolean check(String value) {
                return !value.isEmpty();
            }

            @Override
            public void input(String value) {

                KuaimaBaseApplication.theOne.setScreen(screen_id, value, new IOKFAILED() {
                    @Override
                    public void ok() {
                        toast("添加成功！");
                        refresh();
                    }

                    @Override
                    public void failed(String reason) {
                        toast("添加失败！");
                    }
                });
            }

            @Override
            public void cancel() {

            }
        });
    }

    /**
     * On success showScreens rebuilds the list from KuaimaBaseApplication.theOne.screens; on
     * failure the reason is shown as a toast.
     */
    void refresh() {
        KuaimaShouyinApplication.theOne.refreshScreensInfo(new IOKFAILED() {
            @Override
            public void ok() {
                showScreens();
            }

            @Override
            public void failed(String reason) {
                toast(reason);
            }
        }, this);
    }

    private void showScreens() {

        // An empty array shows the "no devices" tip, and passing null clears any tip left from an
        // earlier load.
        if (KuaimaBaseApplication.theOne.screens.length() == 0) {
            showTip("尚没有设备。", null);
        } else {
            showTip(null, null);
        }
        // Converts each screen JSON object into a map so the adapter can read fields by key.
        List<Map<String, Object>> data = (List) JSONHelper.array(KuaimaBaseApplication.theOne.screens).json2list();

        SingleArrayAdapter adapter = new SingleArrayAdapter<Map<String, Object>>(this, R.layout.cell_image_label_value_access, data) {

            @Override
            public void renderView(View view, Map<String, Object> data, int position) {
                ScreensActivity.this.set(R.id.svg_view, R.raw.selfpay, view);
                ScreensActivity.this.set(R.id.tv_name, data.get("name"), view);

                // Each screen must carry boolean binded and online values, because a missing key
                // would fail when unboxed.
                boolean binded = (Boolean)data.get("binded");
                boolean online = (Boolean)data.get("online");

                // Unbound devices show 未绑定 whatever their online value is. Bound devices show 在线
                // or 离线.
                ScreensActivity.this.set(R.id.tv_value, (binded ? (online ? "在线" : "离线") : "未绑定"), view);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // A non-clickable row view leaves touches to the ListView, so its item click and
                // long-click listeners still fire.
                v.setClickable(false);

                return v;
            }
        };
        listview.setAdapter(adapter);
    }

    @Override
    protected boolean onScanned(String code) {

        // An empty code is ignored but still reported as handled.
        if (Api.isNullOrEmpty(code)) {
            return true;
        }

        // when rebinding an existing entry, pass its id; 0 adds a new device
        int screen_id = 0;
        // longClickPosition is only non-negative when the scan or typed code was started from the
        // context menu's bind entries.
        if (longClickPosition >= 0) {
            try {
                screen_id = KuaimaBaseApplication.theOne.screens.getJSONObject(longClickPosition).optInt("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        KuaimaBaseApplication.theOne.acceptScreen(code, screen_id, new IOKFAILED() {
            @Override
            public void ok() {
                toast("添加成功！");
                refresh();
            }

            @Override
            public void failed(String reason) {
                toast(reason);
            }
        }, this);
        return true;
    }

    /**
     * The typed code goes through onScanned, so typed and scanned codes share one path, including
     * the rebind target in longClickPosition.
     */
    void addScreenByCode() {

        input_or_cancel_decimal("请输入设备动态码", "", new MyDialog.IINPUTCANCEL() {
            @Override
            public boolean check(String code) {
                return !Api.isNullOrEmpty(code);
            }

            @Override
            public void input(String code) {
                onScanned(code);
            }

            @Override
            public void cancel() {

            }
        });
    }

    /**
     * Holds the chosen purchase items from the popup result until the address screen returns.
     */
    List<?> buy_items;
    /**
     * Request code that onActivityResult uses to recognise the address screen's reply.
     */
    private final int REQ_ADDRESS = 1021;

    @Override
    public void onSelectResult(BasePopupWindow window, String id, List<?> items) {
        super.onSelectResult(window, id, items);
        // The chosen devices are ordered once the delivery address is confirmed.
        if ("buy_items".equals(id) && !items.isEmpty()) {
            buy_items = items;
            // The buyer's saved address_info, defaulting to "{}", is passed along with REQ_ADDRESS
            // so the reply can be matched.
            doAction(Api.buildURL("buyer_address", new Object[]{"address", KuaimaBaseApplication.theOne.getBuyerVar("address_info", "{}"), "request_code", REQ_ADDRESS}));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed reply to the address request continues.
        if (resultCode != RESULT_OK || requestCode != REQ_ADDRESS) return;
        try {
            // The address extra is parsed as a JSON object and buy_items as an array. If parsing
            // fails, the error is logged and no order is submitted.
            KuaimaBaseApplication.theOne.addBuyDeviceBill(new JSONObject(data.getStringExtra("address")), new JSONArray(buy_items), new IOKFAILED() {
                @Override
                public void ok() {
                    toast("提交成功！");
                }

                @Override
                public void failed(String reason) {
                    toast(reason);
                }
            }, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Options-menu items use group 0 and are handled in onOptionsItemSelected, so only group 1
        // is handled here.
        int groupId = item.getGroupId();
        int menuItemId = item.getItemId();

        if (groupId == 1) {
            try {
                JSONObject screen = KuaimaBaseApplication.theOne.screens.getJSONObject(longClickPosition);
                final int screen_id = screen.optInt("id");

                if (menuItemId == 1) {
                    setScreenName(screen_id, screen.optString("name"));
                } else if (menuItemId == 2) {
                    // longClickPosition is left set, so onScanned passes this row's id and the
                    // scan rebinds it.
                    scan(2);
                } else if (menuItemId == 5) {
                    addScreenByCode();
                } else if (menuItemId == 3) {
                    // getString throws when name is missing, and the catch then skips the dialog.
                    confirm(String.format("您确定要解绑[%s]吗？", screen.getString("name")), new MyDialog.IYESNO() {
                        @Override
                        public void yes() {
                            KuaimaBaseApplication.theOne.logoutScreen(screen_id, new IOKFAILED() {
                                @Override
                                public void ok() {
                                    toast("解绑成功！");
                                    refresh();
                                }

                                @Override
                                public void failed(String reason) {
                                    toast(reason);
                                }
                            });
                        }

                        @Override
                        public void no() {

                        }
                    });
                } else if (menuItemId == 4) {
                    confirm(String.format("您确定要删除[%s]吗？", screen.getString("name")), new MyDialog.IYESNO() {
                        @Override
                        public void yes() {
                            KuaimaBaseApplication.theOne.deleteScreen(screen_id, new IOKFAILED() {
                                @Override
                                public void ok() {
                                    toast("删除成功！");
                                    refresh();
                                }

                                @Override
                                public void failed(String reason) {
                                    toast(reason);

                                }
                            });
                        }

                        @Override
                        public void no() {

                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Every item is reported handled, including items from other groups.
        return true;
    }

}
