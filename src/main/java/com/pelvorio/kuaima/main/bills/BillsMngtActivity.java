/*
 * Supplies the base SingleFragmentActivity with a new BillsMngtFragment, the activity_bills_mngt
 * layout for the content view and the fragment_container id as the view that holds the fragment.
 */
package com.pelvorio.kuaima.main.bills;

import com.renmera.store.ui.SingleFragmentActivity;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.main.fragments.BillsMngtFragment;

public class BillsMngtActivity extends SingleFragmentActivity<BillsMngtFragment> {
    @Override
    protected BillsMngtFragment createFragment() {
        return new BillsMngtFragment();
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
