/*
 * Lists the tracks of one vending machine, showing for each its product with the count on hand
 * against capacity, and lets the user add, resize, stock, test-dispense, assign a product to or
 * delete a track. onStart calls refresh, which reads the tracks from the application, asks the
 * server (rpc 91) for the counts into product_count_on_tracks, then has showTracks build the
 * adapter whose rows look those counts up. A long press stores the row position in
 * longClickPosition, which the context menu, its item handlers and onActivityResult all use as the
 * track id. Each successful change calls refresh again so the list is reloaded.
 */
package com.pelvorio.kuaima.setup.device;

import android.content.Context;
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
import com.pelvorio.comm.session.IResponseContext;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.adapter.SingleArrayAdapter;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;
import com.pelvorio.kuaima.setup.product.ProductSelectActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VendingMachineActivity extends NavigateActivity {

    ListView listview = null;
    /**
     * Taken from the "device_id" extra and used as an index into the application's vending machine
     * array; it stays -1 when the extra is absent, and every track call receives it.
     */
    int device_id = -1;
    /**
     * Set by the long-press listener before the context menu opens; it is -1 until the first long
     * press, and the context menu then stays empty.
     */
    int longClickPosition = -1;
    JSONObject avm = new JSONObject();
    /**
     * Holds rows of the form [dept_id, product_id, count] from the rpc 91 result; it is empty
     * until a refresh succeeds, so every row shows a count of 0 until then.
     */
    JSONArray product_count_on_tracks = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_listview);
        Bundle bundle = this.getIntent().getExtras();
        // Without extras there is no machine to show, so the activity closes and returns before
        // any views are wired.
        if (bundle == null) {
            finish();
            return;
        }
        if (bundle.containsKey("device_id")) {
            // The extra is read as a string and parsed; the machine object is then fetched by this
            // same number as an array index.
            device_id = Integer.parseInt(bundle.getString("device_id"));
            try {
                avm = KuaimaBaseApplication.theOne.getVendingMachines().getJSONObject(device_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        listview = (ListView) findViewById(R.id.listview);
        listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Guards the case where the menu opens before any row was long-pressed.
                if (longClickPosition < 0) return;
                menu.setHeaderTitle(R.string.operation);
                // Item ids 1 to 6 in group Menu.FIRST are matched by the branches in
                // onContextItemSelected.
                menu.add(Menu.FIRST, 1, 0, "出货测试");
                menu.add(Menu.FIRST, 2, 0, "修改容量");
                menu.add(Menu.FIRST, 3, 0, "设置商品");
                menu.add(Menu.FIRST, 4, 0, "商品补货");
                menu.add(Menu.FIRST, 5, 0, "商品下架");
                menu.add(Menu.FIRST, 6, 0, R.string.menu_delete);
            }
        });
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Stored before showContextMenu so that the menu callbacks see the pressed row.
                longClickPosition = position;
                listview.showContextMenu();
                return true;
            }
        });
        setTitle("自动售货机");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshing on every start reloads the counts after returning from product selection or
        // any other screen.
        refresh();
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        return new HeaderView.MenuButtonInfo(R.raw.add, 22);
    }

    @Override
    public boolean onRightMenuClick() {
        // Track id -1 asks for a new track; the success toast picks the "added" text on -1.
        setTrack(-1);
        return true;
    }

    /** The entry checks of the track dialogs, whose input is then read with Integer.parseInt. */
    private static boolean parsesAsInt(String content) {
        try {
            Integer.parseInt(content);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    void setTrack(final int track_id) {
        input_or_cancel_text("货道容量", "", new MyDialog.IINPUTCANCEL() {
            @Override
            public boolean check(String content) {
                // Text that does not parse as an int is rejected here. The text is parsed as an int below.
                return parsesAsInt(content);
            }
            @Override
            public void input(String content) {
                // The capacity is passed with a null product, whereas onActivityResult passes a
                // product with a null capacity.
                KuaimaBaseApplication.theOne.setVendingMachineTrack(device_id, track_id, Integer.parseInt(content), null, new IOKFAILED() {
                    @Override
                    public void ok() {
                        toast(track_id == -1 ? "添加成功！" : "修改成功");
                        refresh();
                    }
                    @Override
                    public void failed(String reason) {
                        toast(reason);
                    }
                });
            }
            @Override
            public void cancel() {

            }
        });
    }

    void addProduct2Track(final int track_id) {
        input_or_cancel_text("补充商品数量", "", new MyDialog.IINPUTCANCEL() {
            @Override
            public boolean check(String content) {
                return parsesAsInt(content);
            }
            @Override
            public void input(String content) {
                // The number entered is the quantity to move onto the track at this position.
                KuaimaBaseApplication.theOne.moveProduct2Track(device_id, track_id, Integer.parseInt(content), new IOKFAILED() {
                    @Override
                    public void ok() {
                        toast("补货成功！");
                        refresh();
                    }
                    @Override
                    public void failed(String reason) {
                        toast(reason);
                    }
                });
            }
            @Override
            public void cancel() {

            }
        });
    }

    void refresh() {
        JSONArray tracks = KuaimaBaseApplication.theOne.getAVMTracks(device_id);
        // With no tracks there is nothing to count, so a tip is shown and no rpc is sent.
        if (tracks == null) {
            showTip("尚未定义轨道", "");
            return;
        }
        // The two arrays are parallel: index i of each comes from the same track, and a missing
        // key is sent as 0 via optInt.
        JSONArray dept_ids = new JSONArray();
        JSONArray product_ids = new JSONArray();
        for (int i = 0; i < tracks.length(); i++) {
            try {
                JSONObject obj = tracks.getJSONObject(i);
                int dept_id = obj.optInt("dept_id");
                int product_id = obj.optInt("product_id");
                dept_ids.put(dept_id);
                product_ids.put(product_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        rpc(91, 0, new Object[][] {
                {"dept_ids", dept_ids},
                {"product_ids", product_ids},//商品id
        }, new IResponseContext() {
            @Override
            public Context getContext() {
                return VendingMachineActivity.this;
            }
            @Override
            public void onResponse(boolean succ, Object[] results) {
                if (!succ) {
                    toast("请求失败！");
                    return;
                }
                // On success results[0] is the error code, results[1] the message when it is
                // non-zero, and results[2] the count rows.
                int errcode = (int) results[0];
                if (errcode != 0) {
                    toast(results[1].toString());
                    return;
                }
                // Stored before showTracks so that each rendered row can look up its count.
                product_count_on_tracks = (JSONArray) results[2];
                showTracks();
            }
        });
    }

    /**
     * Searches the rows linearly; note the row holds dept_id at index 0 and product_id at 1, the
     * reverse of the argument order. E.g. with rows [[3,12,5]], a call (12, 3) returns 5, and any
     * unmatched pair returns 0.
     */
    int getProductCountOnTrack(int product_id, int dept_id) {
        for (int i = 0; i < product_count_on_tracks.length(); i++) {
            try {
                JSONArray obj = product_count_on_tracks.getJSONArray(i);
                if (dept_id == obj.optInt(0) && product_id == obj.optInt(1)) {
                    return obj.optInt(2);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    private void showTracks() {
        // Tracks are read from the application again rather than reusing the list sent with the
        // rpc.
        JSONArray tracks = KuaimaBaseApplication.theOne.getAVMTracks(device_id);
        if (tracks != null && tracks.length() != 0) {
            showTip(null, null);
            // Each item is one track map, and its list position is the track id that the menu
            // actions send.
            SingleArrayAdapter<Map<String, Object>> adapter = new SingleArrayAdapter<Map<String, Object>>(this, R.layout.cell_image_title_info_value, (java.util.List) JSONHelper.array(tracks).json2list()){
                @Override
                public void renderView(View view, Map<String, Object> item, int position) {
                    VendingMachineActivity.this.set(R.id.svg_view, R.raw.track, view);
                    // A track without a product shows a placeholder and only its capacity.
                    if (item.containsKey("product_id")) {
                        int product_id = (int) item.get("product_id");
                        JSONArray product = KuaimaBaseApplication.theOne.menu.findProduct(product_id);
                        try {
                            // Index 1 of the product array returned by findProduct is shown as the
                            // product text.
                            VendingMachineActivity.this.set(R.id.tv_info, product.getString(1),view);
                            // The value reads "count/capacity", e.g. 5 on hand of 10 gives "5/10".
                            VendingMachineActivity.this.set(R.id.tv_value, String.format("%d/%d",
                                    getProductCountOnTrack(product_id, (int) item.get("dept_id")),
                                    item.get("capacity_count")),view);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else{
                        VendingMachineActivity.this.set(R.id.tv_info,"<未设置商品>",view);
                        VendingMachineActivity.this.set(R.id.tv_value, String.format("%d", item.get("capacity_count")),view);
                    }
                    // Titles number tracks from 1 while positions start at 0, so position 0 shows
                    // as track 1.
                    VendingMachineActivity.this.set(R.id.tv_title, String.format("货道%d",position+1),view);
                }
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    // The row is made non-clickable so that it does not take the touch itself and
                    // the ListView's long-click listener receives it.
                    view.setClickable(false);
                    return view;
                }
            };
            listview.setAdapter(adapter);
        } else {
            showTip("尚没有货道。",null);
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int itemId = item.getItemId();
        // Only this screen's menu group is handled, yet true is returned for every item.
        if (groupId == Menu.FIRST) {
            if (itemId == 1) {
                // The dispense test goes through the cashier application object and does not
                // refresh the list afterwards.
                KuaimaShouyinApplication.theOne.startVendingProduct(device_id, longClickPosition, new IOKFAILED() {
                    @Override
                    public void ok() {
                        toast("出货成功！");
                    }

                    @Override
                    public void failed(String reason) {
                        toast(reason);
                    }
                });
            } else if (itemId == 2) {
                setTrack(longClickPosition);
            } else if (itemId == 3) {
                // The product choice finishes in onActivityResult, matched by request code 10017.
                Goto(ProductSelectActivity.class, false, null, 10017);
            } else if (itemId == 4) {
                addProduct2Track(longClickPosition);
            } else if (itemId == 5) {

            } else if (itemId == 6) {
                confirm("您确定要删除该货道吗？", new MyDialog.IYESNO() {
                    @Override
                    public void yes() {
                        // Deletes the track at longClickPosition as it stands when the user
                        // confirms, then reloads the list.
                        KuaimaBaseApplication.theOne.deleteVendingMachineTrack(device_id, longClickPosition, new IOKFAILED() {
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
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from product selection is handled; its extras must carry an int
        // "product_id".
        if (requestCode == 10017 && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            // longClickPosition still holds the row that was long-pressed before the selection
            // screen opened, so the product is assigned to that track.
            KuaimaBaseApplication.theOne.setVendingMachineTrack(device_id, longClickPosition, null, bundle.getInt("product_id"), new IOKFAILED() {
                @Override
                public void ok() {
                    toast("设置成功！");
                    refresh();
                }

                @Override
                public void failed(String reason) {
                    toast(reason);
                }
            });
        }
    }
}
