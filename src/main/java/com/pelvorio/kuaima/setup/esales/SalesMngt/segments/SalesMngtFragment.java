/*
 * Hosts the sales management segments: it gives the base segments fragment its layout, frame and
 * segment bar ids, and supplies a default title when the inherited one is null or empty.
 */
package com.pelvorio.kuaima.setup.esales.SalesMngt.segments;

import com.renmera.store.ui.SegmentsFragment;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.kuaima.R;

public class SalesMngtFragment extends SegmentsFragment {

    @Override
    public String getTitle() {
        String title = super.getTitle();
        return Api.isNullOrEmpty(title) ?  "销售管理" : title;
    }
    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_bills_mngt;
    }

    @Override
    protected int getFrameLayout() {
        return R.id.fl_items;
    }

    @Override
    protected int getSegmentLayout() {
        return R.id.seg_bill_mngt;
    }

}
