/*
 * Hosts the stock screens as segments through SegmentsFragment and keeps the segment control so it
 * can derive the title and decide whether scanning is handled inside the fragment. onStart
 * compares the stored revise ID with the application's host revise ID. When the stored ID is
 * stale, it reloads menu 0 first and records the new ID on success.
 */
package com.pelvorio.kuaima.main.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renmera.store.ui.SegmentLayout;
import com.renmera.store.ui.SegmentsFragment;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

public class StockFragment extends SegmentsFragment {
    SegmentLayout seg_stock_type;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        seg_stock_type = (SegmentLayout) view.findViewById(getSegmentLayout());
        return view;
    }

    @Override
    public String getTitle() {
        String[] strs = {"库存预警","产品查询", "产品目录"};
        int pos = -1;
        // Before onCreateView runs there is no segment control, so a generic title is used; an
        // index outside 0..2 gives null.
        if(seg_stock_type == null)return "库存";
        pos = seg_stock_type.getSelectedItem();
        if(pos < 0 || pos >= 3)return null;
        return strs[pos];
    }

    @Override
    public void onStart() {
        // A stored ID of 0 means a first start, which only records the ID; on a failed menu load
        // the ID stays stale, so the next onStart tries again. super.onStart is also called below
        // whatever the load does.
        if(frame_revise_id > 0 && frame_revise_id < KuaimaBaseApplication.theOne.getHostReviseID()){
            KuaimaBaseApplication.theOne.loadMenu(0, new IOKFAILED() {
                @Override
                public void ok() {
                    frame_revise_id = KuaimaBaseApplication.theOne.getHostReviseID();
                    StockFragment.super.onStart();
                }

                @Override
                public void failed(String errors) {
                }
            },getHostActivity());
        }
        else frame_revise_id = KuaimaBaseApplication.theOne.getHostReviseID();
        super.onStart();

    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_stock;
    }

    @Override
    protected int getSegmentLayout() {
        return R.id.seg_stock_type;
    }

    @Override
    protected int getFrameLayout() {
        return R.id.fl_items;
    }

    @Override
    public boolean needScanInFragment() {
        // Only the segment at index 1 handles scanning inside the fragment.
        if(seg_stock_type.getSelectedItem() == 1)return true;
        return false;
    }
}
