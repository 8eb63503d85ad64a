/*
 * Titled activity that gives the segment host its layout, frame and segment ids and calls refresh
 * on every start.
 */
package com.pelvorio.kuaima.setup.esales.SalesMngt;

import android.os.Bundle;

import com.renmera.store.ui.SegmentsActivity;
import com.pelvorio.kuaima.R;

public class SalesMngtActivity extends SegmentsActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitle("销售管理");
    }

    @Override
    public void onStart(){
        super.onStart();

        // refresh runs in onStart rather than onCreate, so it repeats each time the activity comes
        // back into view.
        refresh();
    }

    @Override
    protected int getActivityLayout() { return R.layout.activity_sales_mngt; }
    @Override
    protected int getFrameLayout()  { return R.id.fl_items; }
    @Override
    protected int getSegmentLayout() { return R.id.sl_items; }

}
