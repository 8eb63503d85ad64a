package com.pelvorio.kuaima.setup.supplier;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.kuaima.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits one supplier of the list (cop_id): its row from the list call (120,3) shown as rows, the
 * name editable and saved with the supplier call (120,5), which returns the whole list.
 */
public class SupplierActivity extends NavigateActivity {
    ListView listview = null;
    MultiCellAdapter adapter = null;
    JSONObject supplier = new JSONObject();
    int cop_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_listview);
        listview = (ListView) findViewById(R.id.listview);
        cop_id = Integer.parseInt(getIntent().getExtras().getString("cop_id"));
        setTitle("供应商信息");

        rpc(120, 3, new IResponse() {
            @Override
            public void onResponse(boolean success, Object[] data) {
                if (!success || null == data) {
                    toast("请求失败！");
                    return;
                }
                if ((Integer) data[0] != 0) {
                    toast(data[1].toString());
                    return;
                }
                JSONArray suppliers = (JSONArray) data[1];
                for (int i = 0; i < suppliers.length(); i++) {
                    if (suppliers.optJSONObject(i).optInt("cop_id") == cop_id)
                        supplier = suppliers.optJSONObject(i);
                }
                showSupplier();
            }
        });
    }

    void showSupplier() {
        adapter = new MultiCellAdapter(this) {
            @Override
            public Integer[] getLayoutOfRows() {
                return new Integer[]{R.layout.cell_label_edit, R.layout.cell_label_value};
            }

            @Override
            public void renderView(int row, Object data, View view) {
                if (row == 0) {
                    set(R.id.tv_name, "供应商名称:", view);
                    set(R.id.et_value, supplier.optString("cop_name"), view);
                } else {
                    set(R.id.tv_name, "供应商账号:", view);
                    set(R.id.tv_value, supplier.optString("cop_kuaima_no"), view);
                }
            }

            @Override
            protected boolean saveViewData(int row, View view) {
                try {
                    if (row == 0)
                        supplier.put("cop_name", get(R.id.et_value, view));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
        };
        listview.setAdapter(adapter);
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        return new HeaderView.MenuButtonInfo(R.raw.ok, 22.0F);
    }

    @Override
    public boolean onRightMenuClick() {
        if (null == adapter)
            return true;
        adapter.saveRowsData();
        rpc(120, 5, supplier, new IResponse() {
            @Override
            public void onResponse(boolean success, Object[] data) {
                if (!success || null == data) {
                    toast("请求失败！");
                    return;
                }
                if ((Integer) data[0] != 0) {
                    toast(data[1].toString());
                    return;
                }
                toast("保存成功！");
                finish();
            }
        });
        return true;
    }
}
