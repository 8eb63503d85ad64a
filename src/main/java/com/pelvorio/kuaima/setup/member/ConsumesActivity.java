/*
 * Lists the consumption records for an agreement and product passed in as string extras, and
 * deletes one through a long-press context menu. onStart calls refresh, which sends RPC 81 with
 * agr_id and product_id, stores the returned array in rows and rebuilds the list. A long press
 * records the position and opens the context menu. Choosing delete reads csum_id from rows at that
 * position, asks for confirmation, sends RPC 82 and then refreshes. The adapter and the delete
 * lookup index the same rows array, so list positions match rows entries.
 */
package com.pelvorio.kuaima.setup.member;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.adapter.SingleArrayAdapter;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsumesActivity  extends NavigateActivity {

    /**
     * Both stay 0 when the matching extra is absent.
     */
    int agr_id, product_id;
    ListView listview = null;
    /**
     * -1 means nothing has been long-pressed yet, and the context menu builds no items in that
     * state.
     */
    int longClickPosition = -1;
    /**
     * Starts empty so that length checks and lookups never see null before the first response.
     */
    JSONArray rows = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base_listview);

        listview = (ListView) this.findViewById(R.id.listview);

        listview.setOnCreateContextMenuListener(new AdapterView.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {

                // Without a recorded position there is no row to act on, so the menu is left
                // empty.
                if( longClickPosition < 0 )
                    return;

                menu.setHeaderTitle(R.string.operation);

                // Item id 3 is the value onContextItemSelected checks to start a delete.
                menu.add(1, 3 , 0, R.string.menu_delete);

            }

        });

        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) {
                // position就是长按的item的位置
                longClickPosition = position;

                // The menu is opened here by hand. Returning true consumes the long press.
                listview.showContextMenu();
                return true;
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // The extras are strings that are parsed to int. A non-numeric value makes
            // Integer.parseInt throw NumberFormatException.
            if (extras.containsKey("agr_id") )
                agr_id = Integer.parseInt(extras.getString("agr_id"));

            if (extras.containsKey("product_id") )
                product_id = Integer.parseInt(extras.getString("product_id"));
        }

        setTitle("项目消减记录");

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reloading in onStart refreshes the list every time the activity becomes visible again.
        refresh();

    }

    void refresh() {

        rpc( 81, 0,
                new Object [][] {
                        { "agr_id", agr_id },
                        { "product_id", product_id },
                }, new IResponse() {
                    @Override
                    public void onResponse(boolean ok, Object[] response) {

                        if (ok == false   ) {
                            alert("请求失败！");
                            return;
                        }

                        // Index 0 is a status code, and a non-zero value carries an error message
                        // at index 1.
                        if( ( Integer ) response[0] != 0 ) {
                            alert((String)response[1] );
                            return;
                        }

                        rows = (JSONArray) response[1];

                        showConsumes();

                    }}
        );
    }

    private void showConsumes() {

        // When there are rows, the tip is cleared; with zero rows, the current tip is left
        // unchanged.
        if( rows.length() != 0 )
            showTip(null, null);

        SingleArrayAdapter adapter = new SingleArrayAdapter<Map <String, Object>>(ConsumesActivity.this, R.layout.cell_label_value, (java.util.List) JSONHelper.array(rows).json2list()  ) {

            @Override
            public void renderView(View view, Map <String, Object> item, int position) {

                set( R.id.tv_name, item.get("csum_date"), view );
                // The count must arrive as an Integer in the map for this cast to work. For
                // example, 3 is shown as "3次 ".
                int csum_number_of_times = (int ) item.get("csum_number_of_times");
                set( R.id.tv_value, String.format("%d次 ",csum_number_of_times), view);

            }


            //override the cell clickable
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View cur_view = super.getView(position, convertView,parent);
                cur_view.setClickable(false);
                return cur_view;
            }

        };

        listview.setAdapter(adapter);
    }

    private void deleteConsume(final int csum_id ) {

        // Only the yes branch sends the delete; no does nothing.
        confirm(String.format("您确定要删除该消减记录吗？"), new MyDialog.IYESNO() {
            @Override
            public void yes() {
                rpc(82, csum_id, new IResponse() {
                    @Override
                    public void onResponse(boolean ok, Object[] response) {

                        if (ok == false  ) {
                            alert("请求失败！");
                            return;
                        }

                        if( ( Integer ) response[0] != 0 ) {
                            alert((String)response[1]);
                            return;
                        }

                        toast("删除成功");
                        // Reloading removes the deleted record and keeps list positions aligned
                        // with rows.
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

        item.getGroupId();
        int itemId = item.getItemId();
        try {
            // longClickPosition indexes rows directly, because the adapter lists rows in the same
            // order. If the row or csum_id is missing, the JSONException is printed and the click
            // is still reported as handled.
            final JSONObject obj = rows.getJSONObject(longClickPosition);

            int csum_id = obj.getInt("csum_id");

            // Only item id 3 is acted on.
            if (itemId == 3)
                deleteConsume(csum_id);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

}
