/*
 * Provides a LinearLayout base for page views that answer the same header, menu, click, scan,
 * file-pick and result hooks as a fragment. Most hooks default to false, null or an empty title.
 * The constructors cast the context to NavigateActivity, so the view must be built with that
 * activity as its context; any other context type throws ClassCastException. Subclasses supply
 * onCreate, onStart, refresh and onStop.
 */
package com.renmera.store.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvorio.comm.device.input.InputerControl;
import com.pelvorio.comm.ui.activity.ActivityStack;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.window.BasePopupWindow;
import com.pelvorio.comm.utils.Api;

import java.util.List;

public abstract class FrameLayoutItem extends LinearLayout implements HeaderView.IHeaderDelegate {

    /**
     * Used by alert and by onClick, which asks its ActivityStack to handle views.
     */
    protected final NavigateActivity activity;

    public FrameLayoutItem(Context context) {
        super(context);
        activity = (NavigateActivity) context;
    }

    public FrameLayoutItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        activity = (NavigateActivity) context;
    }

    public FrameLayoutItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        activity = (NavigateActivity) context;
    }

    protected void alert(String text) {
        activity.alert(text);
    }
    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }
    public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
        return false;
    }
    public abstract void onCreate(Bundle savedInstanceState);
    public abstract void onStart();
    public abstract void refresh();
    public abstract void onStop();
    public boolean onPickFile(Uri uri, Object result) {
        return false;
    }
    public String getTitle() {
        return "";
    }

    public boolean needScanInFragment() { return false; }
    public boolean onBarcodeScanned(InputerControl control, String info) {
        return false;
    }

    /**
     * Searches this view's own subtree, so matches outside it are not found.
     */
    protected <T> T findViewByClass(Class <T> cls) {
        return Api.findViewByClass(cls, this);
    }
    public boolean onBackspace() {
        return false;
    }
    /**
     * True only when the activity's stack returns a non-null result from doAction for v; a missing
     * stack counts as not handled.
     */
    public boolean onClick(View v) {
        ActivityStack stack = activity.getStack();
        if (stack == null) {
            return false;
        }
        if (stack.doAction(v, activity) != null) {
            return true;
        }
        return false;
    }

    public boolean onSelect(View v) {
        return false;
    }
    public boolean onLeftMenuClick() {
        return false;
    }
    public boolean onRightMenuClick() {
        return false;
    }
    public HeaderView.MenuButtonInfo getLeftMenu() {
        return null;
    }
    public HeaderView.MenuButtonInfo getRightMenu() {
        return null;
    }

    public void onSelectResult(BasePopupWindow popup, String id, List<?> selectedItems) {}

    public boolean onPerform(String action) {
        return false;
    }

}
