/*
 * Supplies the order-management segment bar, item frame and page layout ids to SegmentsFragment,
 * and titles itself "订单管理" when the inherited title is null or empty.
 */
package com.pelvorio.kuaima.main.fragments;

import com.renmera.store.ui.SegmentsFragment;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.kuaima.R;

public class BillsMngtFragment extends SegmentsFragment {
    @Override
    public String getTitle() {
        String sTitle = super.getTitle();
        // A non-empty inherited title always wins over the fixed one.
        if(Api.isNullOrEmpty(sTitle))
            return "订单管理";

        return sTitle;
    }

    @Override
    protected int getSegmentLayout() {
        return R.id.seg_bill_mngt;
    }

    @Override
    protected int getFrameLayout() {
        return R.id.fl_items;
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_bills_mngt;
    }
}
