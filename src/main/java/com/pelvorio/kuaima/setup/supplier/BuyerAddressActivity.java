/*
 * Edits a delivery address held as a JSON object with "buyer", "phone" and "address" keys, passed
 * in and returned as a JSON string under the extra "address". The list has three input rows, one
 * per key. renderView fills them from buyer_address, and saveViewData writes the trimmed text
 * back. Pressing the right menu button runs onOK, which saves the rows and rejects any empty field
 * with a toast. Otherwise it finishes with RESULT_OK and the updated JSON.
 */
package com.pelvorio.kuaima.setup.supplier;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.kuaima.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyerAddressActivity extends NavigateActivity {
    ListView listview = null;
    MultiCellAdapter adapter;

    /**
     * Starts empty, so without a valid "address" extra every field opens blank with its hint.
     */
    JSONObject buyer_address = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base_listview);
        listview = (ListView) findViewById(R.id.listview);
        setTitle("收货地址");

        Bundle args = getIntent().getExtras();
        if (args != null && args.containsKey("address")) {
            try {
                // Invalid JSON is only logged, leaving the empty object in place.
                buyer_address = new JSONObject(args.getString("address"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        this.adapter = new MultiCellAdapter(this) {
            @Override
            public void renderView(int row, Object data, View convertView) {
                EditText et = (EditText) convertView.findViewById(R.id.edit_text);
                if (row == 0) {
                    et.setHint("收货人");
                    try {
                        // A missing key throws here and leaves the field empty, so the hint shows.
                        et.setText(buyer_address.getString("buyer"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (row == 1) {
                    et.setHint("电话");
                    try {
                        et.setText(buyer_address.getString("phone"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (row == 2) {
                    et.setHint("城市/地区/路/街道门牌号等详细地址");
                    try {
                        et.setText(buyer_address.getString("address"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected boolean saveViewData(int row, View el) {
                // Writes into buyer_address itself, so onOK reads the new values from it.
                JSONObject address = buyer_address;
                try {
                    if (row == 0) {
                        address.put("buyer", BuyerAddressActivity.this.get(R.id.edit_text, el).toString().trim());
                    } else if (row == 1) {
                        address.put("phone", BuyerAddressActivity.this.get(R.id.edit_text, el).toString().trim());
                    } else if (row == 2) {
                        address.put("address", BuyerAddressActivity.this.get(R.id.edit_text, el).toString().trim());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A failed put reports false for this row; every other case returns true,
                    // including rows beyond the third.
                    return false;
                }
                return true;
            }

            @Override
            public Integer[] getLayoutOfRows() {
                return new Integer[]{R.layout.cell_input, R.layout.cell_input, R.layout.cell_input};
            }
        };

        listview.setAdapter(adapter);
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        return new HeaderView.MenuButtonInfo(R.raw.ok, 18.0f);
    }

    @Override
    public boolean onRightMenuClick() {
        onOK(null);
        return true;
    }

    public void onOK(View view) {
        // Rows are saved before the checks so the checks test the edited values rather than those
        // loaded at start.
        adapter.saveRowsData();
        try {
            // Values are trimmed when saved, so a field holding only spaces counts as empty.
            if (buyer_address.getString("buyer").isEmpty()) {
                toast("收货人不能为空！");
                return;
            }

            if (buyer_address.getString("phone").isEmpty()) {
                toast("电话不能为空！");
                return;
            }

            if (buyer_address.getString("address").isEmpty()) {
                toast("地址不能为空！");
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bundle result = new Bundle();
        result.putString("address", buyer_address.toString());
        finishWithResult(RESULT_OK, result);
    }
}
