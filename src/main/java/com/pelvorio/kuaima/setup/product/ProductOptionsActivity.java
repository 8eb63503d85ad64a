/*
 * Lists a product together with its option products, and lets the user rename or delete the
 * options. Each time the screen starts, the list is rebuilt from the cached menu: row 0 is the
 * main product and the following rows come from its set_items array. A long press stores the row
 * position and opens a context menu; onContextItemSelected uses that stored position to choose the
 * action. Renaming goes through setOptionItem with rpc 15, and deleting goes through
 * deleteOptionProduct with rpc 19. After either call succeeds, the menu is reloaded and then
 * refresh redraws the list, so the rows always come from the reloaded data rather than being
 * patched in place.
 */
package com.pelvorio.kuaima.setup.product;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.adapter.SingleArrayAdapter;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.setup.adapter.ProductCellRender;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductOptionsActivity extends NavigateActivity {
    ListView listview = null;
    /**
     * Id of the main product whose options are shown; it stays 0 if the extra is absent.
     */
    int product_pid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_listview);

        listview = (ListView) findViewById(R.id.listview);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("product_pid")) {
                product_pid = Integer.parseInt(extras.getString("product_pid"));
                this.setTitle("商品选项");
            }
        }

        listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                // longClickPosition starts at -1, so no menu is built until a long press has
                // chosen a row.
                if (longClickPosition < 0) return;
                menu.setHeaderTitle(R.string.operation);
                // Item ids 2 (rename) and 3 (delete) are the values that onContextItemSelected
                // checks.
                menu.add(1, 2, 0, R.string.menu_rename);
                menu.add(1, 3, 0, R.string.menu_delete);
            }
        });
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                longClickPosition = position;
                // Returning true consumes the long press, so the listener alone decides when the
                // context menu opens.
                listview.showContextMenu();
                return true;
            }
        });
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are passed to the inherited onClick handler.
                onClick(view);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshing in onStart rebuilds the list whenever the user returns from the product
        // editor or the option selector.
        refresh();
    }

    void refresh(){
        JSONObject object = KuaimaBaseApplication.theOne.menu.findProductObject(product_pid);
        // If the product is not in the cached menu, the current adapter is left unchanged.
        if(object==null) return;

        try {
            // Each option row is a JSON array converted to a List, and element 0 is that option's
            // product id.
            ArrayList options_list = (ArrayList) JSONHelper.array(object.getJSONArray("set_items")).json2list();

            // Inserting the main product at index 0 shifts every option down by one, so list row n
            // matches set_items[n-1].
            options_list.add(0, JSONHelper.array(KuaimaBaseApplication.theOne.menu.getProductArray(object)).json2list());

            SingleArrayAdapter adapter = new SingleArrayAdapter<List>(this, R.layout.cell_product_setup, options_list){
                @Override
                public void renderView(View v, List list, int pos) {
                    JSONArray data = JSONHelper.toJsonArray(list);
                    JSONObject myData = KuaimaBaseApplication.theOne.menu.getProductInfo(data);

                    // The row whose id equals product_pid is drawn as the main product, and every
                    // other row is drawn as an option.
                    if((int)list.get(0)==product_pid){
                        ProductCellRender render = new ProductCellRender(ProductOptionsActivity.this);
                        render.renderProduct(myData, v, false, false);
                    }else{
                        ProductCellRender render = new ProductCellRender(ProductOptionsActivity.this);
                        render.renderProductOption(myData, v);
                    }
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    // A clickable row view would take the touch itself, so this keeps the
                    // ListView's item-click and long-click listeners firing.
                    v.setClickable(false);
                    return v;
                }
            };

            listview.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        // Besides the icon and size, this passes a label and an action string that carries
        // product_pid to the option selector.
        return new HeaderView.MenuButtonInfo(R.raw.add, 22.0F,
                "选项", String.format("option_selector?product_id=%d", product_pid)
        );
    }

    /**
     * Index of the last long-pressed row, read later by the context-menu callbacks; it is not
     * reset after use.
     */
    int longClickPosition = -1;


    /**
     * Always returns true as soon as the dialog is shown; the rename happens later, in the dialog
     * callback.
     */
    public boolean setOptionItem(String title, final int product_id, String old_name) {
        input_or_cancel_text(title, old_name, new MyDialog.IINPUTCANCEL() {
            @Override
            public boolean check(String text) {
                // Blank or whitespace-only names are rejected by the dialog before input is
                // called.
                return !text.trim().isEmpty();
            }

            @Override
            public void input(String text) {
                if (text.length() == 0) return;
                // Only the id and the new spec name are sent, so the request carries none of the
                // option's other fields.
                JSONObject data = JSONHelper.toJsonObject(new Object[][]{
                        {"product_id", product_id},
                        {"product_spec", text}
                });
                rpc(15, product_id, data, new IResponse() {
                    @Override
                    public void onResponse(boolean success, Object[] result) {
                        if(!success){
                            alert("请求失败！");
                            return;
                        }
                        if((int)result[0] != 0){
                            alert((String) result[1]);
                            return;
                        }
                        // The second argument here is 3, matching the edit screen; the delete path
                        // passes 2.
                        KuaimaBaseApplication.theOne.setHostReviseID(result, 3);
                        toast("修改成功");
                        KuaimaBaseApplication.theOne.loadMenu(0, new IOKFAILED() {
                            @Override
                            public void ok() {
                                // The list is redrawn only after the menu reload succeeds, so it
                                // shows the server's new name.
                                refresh();
                            }
                            @Override
                            public void failed(String errMessage) {
                                alert(errMessage);
                            }
                        }, ProductOptionsActivity.this);
                    }
                });
            }

            @Override
            public void cancel() {

            }
        });
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int menuItemID = item.getItemId();
        try {
            JSONObject object = KuaimaBaseApplication.theOne.menu.findProductObject(product_pid);
            // Returning true still consumes the menu selection when the product has disappeared
            // from the cache.
            if(object==null) return true;

            // Row 0 is the main product: rename opens its full editor, and delete is refused here.
            if(longClickPosition==0){
                if(menuItemID==2) {
                    //modify the main product
                    String url = String.format("product?product_id=%d", product_pid);
                    getStack().doAction(url,ProductOptionsActivity.this);
                }else if(menuItemID==3){
                    alert("主商品不能在此处删除！");
                }
                return true;
            }

            //option products
            JSONArray jaProduct = object.getJSONArray("set_items").getJSONArray(longClickPosition -1);
            int product_id = jaProduct.getInt(0);
            String product_spec = jaProduct.getString(8);

            if(menuItemID==2){
                setOptionItem("修改规格名称", product_id, product_spec);
            }else if(menuItemID==3){
                deleteOptionProduct(product_id, product_spec);
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
         // A JSON error still consumes the selection, so no other menu handler runs.
         return true;
    }

    private void deleteOptionProduct(int product_id, String product_spec) {
        // The option is deleted only after the user confirms; choosing no does nothing.
        confirm(String.format("您确定要删除[%s]吗？", product_spec), new MyDialog.IYESNO() {
            @Override
            public void yes() {
                rpc(19, product_id, new Object[][]{
                        {"product_id", product_id},
                }, new IResponse() {
                    @Override
                    public void onResponse(boolean success, Object[] result) {
                        if (!success) {
                            alert("请求失败！");
                            return;
                        }
                        if ((int) result[0] != 0) {
                            alert((String) result[1]);
                            return;
                        }
                        // On success the list is refreshed only after the menu reload, the same
                        // way as after a rename.
                        KuaimaBaseApplication.theOne.setHostReviseID(result, 2);
                        toast("删除成功");
                        KuaimaBaseApplication.theOne.loadMenu(0, new IOKFAILED() {
                            @Override
                            public void ok() {
                                refresh();
                            }

                            @Override
                            public void failed(String errMessage) {
                                alert(errMessage);
                            }
                        }, ProductOptionsActivity.this);
                    }
                });
            }
            @Override
            public void no() {

            }
        });
    }
}
