/*
 * Provides the same segment-and-pane arrangement inside a fragment, using its own SegmentsControl.
 * The control's callbacks redraw the host activity's header and take pane parameters from
 * getCreateParam, which is null unless overridden. The view is built only on the first
 * onCreateView. Later calls return the cached rootView, so panes are created and given onCreate
 * once. Events go straight to the control and return the current pane's answer, with a fallback to
 * the base fragment only for activity results.
 */
package com.renmera.store.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelvorio.comm.device.input.InputerControl;
import com.pelvorio.comm.ui.activity.HeaderView;

public abstract class SegmentsFragment extends BaseFragment {

    SegmentsControl segmentsControl = new SegmentsControl() {
        @Override
        void onSegmentChanged() {
            // Only the header is refreshed here; unlike the activity version, no title is set.
            getHostActivity().refreshHeader();
        }

        @Override
        Bundle getCreateParam() {
            return SegmentsFragment.this.getCreateParam();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Reusing the kept rootView preserves the panes and their selection, and keeps them from
        // being created again.
        if (rootView != null) {// 重用
            return rootView;
        }

        // The base call must fill rootView before the control looks up the two ids in it.
        super.onCreateView(inflater, container, savedInstanceState);
        segmentsControl.onCreateView(rootView, getSegmentLayout(), getFrameLayout());

        return rootView;
    }

    public FrameLayoutItem getCurrentLayoutItem() {
        return segmentsControl.getCurrentLayoutItem();
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        return segmentsControl.getRightMenu();
    }

    @Override
    public void refresh() {
        segmentsControl.refresh();
    }

    @Override
    public void onStart() {
        super.onStart();

        segmentsControl.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        segmentsControl.onStop();
    }

    @Override
    public boolean needScanInFragment() {
        // This is false when no pane is selected.
        return segmentsControl.needScanInFragment();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The control's boolean is dropped because this override returns void.
        segmentsControl.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return segmentsControl.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return segmentsControl.onContextItemSelected(item);
    }

    @Override
    public boolean onClick(View v) {
        return segmentsControl.onClick(v);
    }

    @Override
    public String getTitle() {
        return segmentsControl.getTitle();
    }

    public boolean onBarcodeScanned(InputerControl sender, String inBarcode) {
        return segmentsControl.onBarcodeScanned(sender, inBarcode);
    }

    /**
     * @return 处理返回键 true:已处理，false:以下层为准
     */
    @Override
    public boolean onBackspace() {
        return segmentsControl.onBackspace();
    }

    @Override
    protected boolean onSelect(View v) {
        // This has no fallback to the base fragment; false when no pane is selected.
        return segmentsControl.onSelect(v);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results are the only event that falls back to the base fragment when the
        // current pane declines.
        if (segmentsControl.onActivityResult(requestCode, resultCode, data))
            return;

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 获取创建FrameLayout参数
     */
    protected Bundle getCreateParam() {
        // With this default, every pane receives null in onCreate.
        return null;
    }

    /**
     * 获取段控件
     */
    abstract protected int getSegmentLayout();

    /**
     * 获取自定义内容框架
     */
    abstract protected int getFrameLayout();
}
