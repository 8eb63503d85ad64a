/*
 * Pairs a SegmentLayout selector with a FrameLayout whose children are FrameLayoutItem panes,
 * using the selected index as the child index so that segment i shows pane i. onCreateView must be
 * called first. It wires the change listener, calls onCreate on each pane, and auto-selects the
 * pane when there is exactly one. The started flag tracks the host's onStart/onStop, so panes
 * switched in or out while the host runs get started or stopped. Each event method looks up the
 * current pane and returns false, null or "" when none is selected, which lets hosts use their own
 * handling.
 */
package com.renmera.store.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.pelvorio.comm.device.input.InputerControl;
import com.pelvorio.comm.ui.activity.HeaderView;

/**
 * 包含着顶状态栏和底框架布局的内容控件
 */

public abstract class SegmentsControl {
    /**
     * This stays null when the segment id is not found in the root view. In that case
     * getCurrentLayoutItem returns null and every forwarder gives its neutral value.
     */
    public SegmentLayout segmentLayout;
    /**
     * Every child is cast to FrameLayoutItem, so any other child type would throw
     * ClassCastException.
     */
    private FrameLayout frameLayout;
    /**
     * True only between onStart and onStop of the host.
     */
    private boolean started;

    public SegmentsControl() {
    }

    // 初始化段控件与内容框架，并对每个子项调用onCreate()
    public void onCreateView(View rootView, int segmentLayoutId, int frameLayoutId) {
        segmentLayout = (SegmentLayout) rootView.findViewById(segmentLayoutId);
        // With no segment layout, this returns before the listener is set or the frame is looked
        // up, so no pane gets onCreate.
        if (segmentLayout == null) {
            return;
        }
        segmentLayout.setListener(new SegmentLayout.IStateListener() {
            @Override
            public void onChanged(int oldIndex, int newIndex, Object oldData, Object newData) {

                // A negative index is treated as "no pane" on that side. Only the leaving pane is
                // hidden and only the entering pane is shown.
                if (oldIndex >= 0) {
                    FrameLayoutItem item = (FrameLayoutItem) frameLayout.getChildAt(oldIndex);
                    item.setVisibility(View.GONE);
                    // Pane lifecycle calls happen only while the host is started. A switch made
                    // before onStart is covered later, because the host's onStart starts whatever
                    // pane is then current.
                    if (started)
                        item.onStop();
                }
                if (newIndex >= 0) {
                    FrameLayoutItem item = (FrameLayoutItem) frameLayout.getChildAt(newIndex);
                    item.setVisibility(View.VISIBLE);
                    if (started)
                        item.onStart();
                }
                // The host is notified after visibility and lifecycle updates, so its header
                // refresh already sees the new pane as current.
                onSegmentChanged();
            }

            @Override
            public boolean onWillChange(int oldIndex, int newIndex, Object oldData, Object newData) {
                // No switch is ever vetoed.
                return true;
            }
        });

        frameLayout = (FrameLayout) rootView.findViewById(frameLayoutId);
        // A missing frame stops setup here: no pane gets onCreate and no default selection is
        // made.
        if (frameLayout == null)
            return;

        // 初始化每一个子框架
        Bundle param = getCreateParam();
        final int layoutCount = frameLayout.getChildCount();
        for (int i = 0; i < layoutCount; ++i) {
            FrameLayoutItem layout = (FrameLayoutItem) frameLayout.getChildAt(i);
            layout.onCreate(param);
        }

        // 只有一个界面的时候直接选中它
        if (layoutCount == 1)
            segmentLayout.selectSegment(0, "");
    }

    public FrameLayoutItem getCurrentLayoutItem() {
        if (segmentLayout == null)
            return null;

        int position = segmentLayout.getSelectedItem();
        // The range check uses the segment layout's child count before indexing into the frame.
        // For example, with 3 segments and selection 2, frame child 2 is returned.
        if (position < 0 || position >= segmentLayout.getChildCount())
            return null;
        return (FrameLayoutItem) frameLayout.getChildAt(position);
    }

    public void setCurrentLayoutItem(int layoutIndex, Object param) {
        // param becomes the segment data for the new selection.
        segmentLayout.selectSegment(layoutIndex, param);
    }

    public HeaderView.MenuButtonInfo getRightMenu() {
        FrameLayoutItem layout = getCurrentLayoutItem();
        if (layout == null)
            return null;

        return layout.getRightMenu();
    }

    public void refresh() {
        FrameLayoutItem layout = getCurrentLayoutItem();
        if (layout == null)
            return;

        layout.refresh();
    }

    public void onStart() {
        // The flag is set before starting the current pane, so later segment switches also start
        // their panes.
        started = true;
        FrameLayoutItem layout = getCurrentLayoutItem();
        if (layout != null)
            layout.onStart();
    }

    public void onStop() {
        // The flag is cleared so that switches made while stopped do not start panes.
        started = false;
        FrameLayoutItem layout = getCurrentLayoutItem();
        if (layout != null)
            layout.onStop();
    }

    public boolean needScanInFragment() {
        FrameLayoutItem layout = getCurrentLayoutItem();
        if (layout == null)
            return false;
        return layout.needScanInFragment();
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        FrameLayoutItem layout = getCurrentLayoutItem();
        if (layout == null)
            return false;

        return layout.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        FrameLayoutItem layout = getCurrentLayoutItem();
        if (layout == null)
            return false;
        return layout.onOptionsItemSelected(item);
    }

    public boolean onContextItemSelected(MenuItem item) {
        FrameLayoutItem layout = getCurrentLayoutItem();
        if (layout == null)
            return false;
        return layout.onContextItemSelected(item);
    }

    public boolean onClick(View v) {
        FrameLayoutItem layout = getCurrentLayoutItem();
        if (layout == null)
            return false;

        return layout.onClick(v);
    }

    public String getTitle() {
        FrameLayoutItem layout = getCurrentLayoutItem();
        if (layout == null)
            return "";
        return layout.getTitle();
    }

    public boolean onBarcodeScanned(InputerControl sender, String inBarcode) {
        FrameLayoutItem layout = getCurrentLayoutItem();
        if (layout == null)
            return false;
        return layout.onBarcodeScanned(sender, inBarcode);
    }

    /**
     * @return 处理返回键 true:已处理，false:以下层为准
     */
    public boolean onBackspace() {
        FrameLayoutItem layout = getCurrentLayoutItem();
        if (layout == null)
            return false;

        return layout.onBackspace();
    }

    protected boolean onSelect(View sender) {
        FrameLayoutItem item = getCurrentLayoutItem();
        // Short-circuiting skips the pane call when no pane is selected, and then returns false.
        return item != null && item.onSelect(sender);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        FrameLayoutItem item = getCurrentLayoutItem();
        // Results go to the pane's onActivityResult_2 method.
        return item != null && item.onActivityResult_2(requestCode, resultCode, data);
    }

    public boolean onPickFile(Uri local, Object param) {
        FrameLayoutItem item = getCurrentLayoutItem();
        return item != null && item.onPickFile(local, param);
    }

    /**
     * Both hooks are package-private abstract, so subclasses must live in this package.
     */
    abstract void onSegmentChanged();

    /**
     * 获取创建FrameLayout参数
     */
    abstract Bundle getCreateParam();
}
