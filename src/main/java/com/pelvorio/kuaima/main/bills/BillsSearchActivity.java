/*
 * Supplies the base SingleFragmentActivity with a new BillsSearchFragment, reusing the
 * activity_bills_mngt layout and its fragment_container id, so both bills screens share one host
 * layout and differ only in their fragment.
 */
package com.pelvorio.kuaima.main.bills;

import com.renmera.store.ui.SingleFragmentActivity;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.main.fragments.BillsSearchFragment;

public class BillsSearchActivity extends SingleFragmentActivity<BillsSearchFragment> {
    @Override
    protected BillsSearchFragment createFragment() {
        return new BillsSearchFragment();
    }

    @Override
    protected int getContentViewLayout() {
        return R.layout.activity_bills_mngt;
    }

    @Override
    protected int getFragmentViewLayout() {
        return R.id.fragment_container;
    }
}
