/*
 * An abstract activity that shows a segment bar above a frame of FrameLayoutItem panes, and shows
 * the pane whose index matches the selected segment. It hands nearly every lifecycle, menu, input
 * and result event to an inner SegmentsControl, which passes it to the current pane. If the pane
 * does not consume the event, most handlers fall back to the NavigateActivity behaviour. When the
 * segment changes, the control calls back here so the header and title match the new pane.
 */
package com.renmera.store.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.pelvorio.comm.device.input.InputerControl;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.window.BasePopupWindow;

import java.util.List;

/***
 * 分割页面活动，用于模块化页面的状态切换。
 * 模板是这样的：页面头部 + 顶状态条 + FrameLayoutItem *
 *
 * 子类：
 * 1、实现getSegmentLayout()方法，返回一个SegmentLayout型控件的id。
 * 2、实现getFrameLayout()方法，返回容纳页面内容的FrameLayout控件id
 */
public abstract class SegmentsActivity extends NavigateActivity {
    /**
     * Inside this anonymous subclass, getTitle() resolves to SegmentsControl.getTitle(), not
     * Activity.getTitle(). The title is therefore the current pane's title, or "" when no pane is
     * selected.
     */
    protected SegmentsControl segmentsControl = new SegmentsControl() {
        @Override
        void onSegmentChanged() {
            refreshHeader();
            setTitle(getTitle());
        }

        @Override
        Bundle getCreateParam() {
            // Every pane receives the launching intent's extras in its onCreate. This is null when
            // the intent carries no extras.
            return getIntent().getExtras();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs after super.onCreate so the base class has already set up the root view that
        // the two subclass ids are looked up in.
        segmentsControl.onCreateView(getRootView(), getSegmentLayout(), getFrameLayout());
    }

    public FrameLayoutItem getCurrentLayoutItem() {
        return segmentsControl.getCurrentLayoutItem();
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        return segmentsControl.getRightMenu();
    }

    @Override
    public boolean onRightMenuClick() {
        // The click counts as handled only when the current pane consumes it. Otherwise this
        // returns false and does not defer to the base class.
        if (getCurrentLayoutItem().onRightMenuClick())
            return true;
        return false;
    }

    protected void refresh() {
        segmentsControl.refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();

        segmentsControl.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        segmentsControl.onStop();
    }

    @Override
    public boolean onPerform(String tag) {
        FrameLayoutItem layout = getCurrentLayoutItem();
        // The null check covers the case where nothing is selected yet. A tag the pane does not
        // consume goes to the base class.
        if (layout != null && layout.onPerform(tag))
            return true;

        return super.onPerform(tag);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The result comes only from the current pane, and is false when no pane is selected. The
        // base class is not consulted.
        return segmentsControl.onPrepareOptionsMenu(menu);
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
    public void onClick(View v) {
        // The click is offered to the current pane first. The base class handles it only when the
        // pane returns false or no pane is selected.
        if (segmentsControl.onClick(v))
            return;

        super.onClick(v);
    }

    @Override
    public boolean onBarcodeScanned(InputerControl sender, String inBarcode) {
        // Barcodes go only to the current pane. With no pane selected this returns false and the
        // base class never sees the scan.
        return segmentsControl.onBarcodeScanned(sender, inBarcode);
    }

    @Override
    public boolean onBackspace() {
        if (segmentsControl.onBackspace())
            return true;

        return super.onBackspace();
    }

    @Override
    public void onSelect(View v) {
        if (segmentsControl.onSelect(v))
            return;

        super.onSelect(v);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The current pane gets the first chance at the result. The base class receives it only
        // when the pane declines or none is selected.
        if (segmentsControl.onActivityResult(requestCode, resultCode, data))
            return;

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPickFile(Uri localSrc, Object param) {
        if (segmentsControl.onPickFile(localSrc, param))
            return;

        super.onPickFile(localSrc, param);
    }

    @Override
    public void onSelectResult(BasePopupWindow window, String tag, List<?> items) {
        // Here the order is reversed: the base class always sees the selection result first. The
        // current pane then also receives it, with no consumption check.
        super.onSelectResult(window, tag, items);

        FrameLayoutItem layout = segmentsControl.getCurrentLayoutItem();
        if (layout == null)
            return;
        layout.onSelectResult(window, tag, items);
    }

    /**
     * 获取段控件
     */
    protected abstract int getSegmentLayout();

    /**
     * 获取自定义内容框架
     */
    protected abstract int getFrameLayout();
}
