/*
 * Base activity that inflates the shared list-view layout on creation and keeps its ListView in a
 * field for subclasses to fill and configure.
 */
package com.pelvorio.kuaima.setup.device;

import android.os.Bundle;
import android.widget.ListView;

import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.kuaima.R;

public abstract class BaseListActivity extends NavigateActivity {
    ListView listView;
    @Override
    protected void onCreate(Bundle savedInstantceState) {
        super.onCreate(savedInstantceState);
        setContentView(R.layout.activity_base_listview);
        listView=(ListView)findViewById(R.id.listview);
    }
}
