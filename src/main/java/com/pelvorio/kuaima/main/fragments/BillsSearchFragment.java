/*
 * Order search built on SegmentsFragment, using the same segment bar and frame ids as the
 * management screen but its own page layout. Title, menu selection and activity results go to the
 * frame item currently shown. The fixed title is used only when no item is shown. Selection and
 * results fall back to the base class when no item is shown or the item returns false.
 */
package com.pelvorio.kuaima.main.fragments;

import android.content.Intent;
import android.view.View;

import com.renmera.store.ui.FrameLayoutItem;
import com.renmera.store.ui.SegmentsFragment;
import com.pelvorio.kuaima.R;

public class BillsSearchFragment extends SegmentsFragment {
    @Override
    protected int getSegmentLayout() {
        // Same segment and frame ids as BillsMngtFragment; the two screens differ only in page
        // layout.
        return R.id.seg_bill_mngt;
    }

    @Override
    protected int getFrameLayout() {
        return R.id.fl_items;
    }

    @Override
    public String getTitle() {
        FrameLayoutItem fli = getCurrentLayoutItem();
        if(fli != null)
            return fli.getTitle();

        return "订单查询";
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_bills_search;
    }

    @Override
    protected boolean onSelect(View item) {
        FrameLayoutItem fli = getCurrentLayoutItem();
        if(fli != null && fli.onSelect(item))
            return true;

        return super.onSelect(item);
    }

    @Override
    public boolean needScanInFragment() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        FrameLayoutItem fli = getCurrentLayoutItem();
        if(fli != null && fli.onActivityResult_2(requestCode, resultCode, data))
            return;

        super.onActivityResult(requestCode, resultCode, data);
    }
}
