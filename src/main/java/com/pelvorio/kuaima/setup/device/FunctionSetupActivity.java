package com.pelvorio.kuaima.setup.device;

import android.os.Bundle;
import android.widget.ListView;

import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.setup.adapter.FunctionAdapter;

/**
 * Feature settings ("function_setup"): the FunctionAdapter entries that the setup list itself
 * does not show. Restaurants also get their dinner settings.
 */
public class FunctionSetupActivity extends NavigateActivity {
    ListView listview = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base_listview);
        setTitle("功能设置");

        listview = (ListView) findViewById(R.id.listview);
        listview.setAdapter(new FunctionAdapter(this) {
            @Override
            protected String[] getMap() {
                boolean restaurant = KuaimaBaseApplication.theOne.isRestaurant();
                return new String[] {
                        "shop_info",
                        "payments",
                        "e-sales",
                        restaurant ? "" : null,
                        restaurant ? "rest_setup" : null,
                        restaurant ? "dinner_tables" : null,
                };
            }
        });
    }

}
