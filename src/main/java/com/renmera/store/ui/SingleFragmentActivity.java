/*
 * A FragmentsActivity specialised to exactly one fragment. onCreateFragments creates it and
 * registers it under key 0, and the current fragment is always that one. The activity reports no
 * tab buttons, no forced portrait and no full screen. onCreate finishes at once when the
 * application has no live session. Otherwise it sets the content layout and copies the fragment's
 * title into the header.
 */
package com.renmera.store.ui;

import android.os.Bundle;

import com.pelvorio.comm.app.ShopApplication;

import java.util.Map;

/**
 * 带有一个独立界面的应用程序容器
 */
public abstract class SingleFragmentActivity<T extends BaseFragment> extends FragmentsActivity {

    BaseFragment singleFragment;

    @Override
    protected int onCreateFragments(Map<Integer, BaseFragment> fragments) {
        singleFragment = createFragment();
        // Key 0 is the only entry. The returned id is the layout the fragment view uses.
        fragments.put(0, singleFragment);
        return getFragmentViewLayout();
    }

    @Override
    protected int getTabButtonsId() {
        // Returning 0 means there is no tab button bar.
        return 0;
    }

    @Override
    protected boolean isForcePortrait() {
        return false;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public void setFullScreen(boolean full) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The checks run in order and stop at the first failure. Finishing returns before
        // setContentView, so no content is ever set.
        if (ShopApplication.theOne == null
                || ShopApplication.theOne.session == null
                || !ShopApplication.theOne.session.isConnectionAlive()) {
            finish();
            return;
        }

        setContentView(getContentViewLayout());
        setCurrentFragment(singleFragment);
    }

    @Override
    protected BaseFragment getCurrentFragment() {
        return singleFragment;
    }

    @Override
    protected void setCurrentFragment(BaseFragment fragment) {
        // Nothing is swapped: the argument only supplies the title, and the current fragment stays
        // singleFragment.
        setTitle(fragment.getTitle());
        refreshHeader();
    }

    /**
     * 创建应用的唯一内容界面
     */
    abstract protected T createFragment();

    /**
     * 获取框架宿主界面布局
     */
    abstract protected int getContentViewLayout();

    /**
     * 获取框架界面布局
     */
    abstract protected int getFragmentViewLayout();
}
