/*
 * Provides an abstract base for fragments hosted by a FragmentsActivity. It inflates the subclass
 * layout once and hands the same view back on later onCreateView calls. It offers helpers that set
 * text colour, a background or a value on a child view found by id. Its header, key, menu and
 * selection hooks default to doing nothing, and the host forwards those events to it. Clicks are
 * passed to the host activity's ActivityStack, and onDataChanged replays onStart and onResume so
 * that a subclass reloads through its usual lifecycle code.
 */
package com.renmera.store.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.pelvorio.comm.ui.activity.ActivityStack;
import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.view.SVGView;
import com.pelvorio.comm.utils.Api;

public abstract class BaseFragment extends Fragment implements HeaderView.IHeaderDelegate {

    /**
     * Returns false so the key is not consumed; subclasses override it to claim keys.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
    public boolean needScanInFragment() { return false; }
    public String onSessionRequest(int requestCode, int resultCode, Object result) { return null; }

    /**
     * Kept across onCreateView calls so the inflated hierarchy, and any state held in its views,
     * survives the fragment's view being rebuilt, for example after a replace and a back-stack
     * return.
     */
    protected View rootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // reuse the already inflated view, detaching it from its previous parent
        if (rootView != null) {
            // A view can have only one parent, so returning it while it is still attached to the
            // old container would throw when the framework adds it again.
            ViewParent parent = rootView.getParent();
            if (parent != null) {
                ((ViewGroup)parent).removeView(rootView);
            }
            return rootView;
        }

        // With attachToRoot false, container only supplies layout params, and the framework
        // attaches the returned view itself.
        rootView = inflater.inflate(getFragmentLayout(), container, false);
        return rootView;
    }

    protected abstract int getFragmentLayout();

    /**
     * Only grows: setFrameReviseID ignores ids not above the current value, so calls with 5, then
     * 3, then 8 leave 8.
     */
    protected int frame_revise_id = 0;

    public void setFrameReviseID(int id) {
        if (id > frame_revise_id) {
            frame_revise_id = id;
        }
    }

    /**
     * Uses the fragment's own view when view is null. The clr resource becomes a ColorStateList so
     * that state-dependent colours apply. Returns false when the id is missing or does not belong
     * to a TextView.
     */
    protected boolean setColor(int id, int clr, View view){
        if (view == null) {
            view = getView();
        }
        View textView = view.findViewById(id);
        if (textView instanceof TextView) {
            ColorStateList color = getResources().getColorStateList(clr);
            ((TextView) textView).setTextColor(color);
            return true;
        }
        return false;
    }

    /**
     * Unlike setColor, clr goes to setBackgroundResource, so any drawable or colour resource id
     * works. Returns false only when no child has the id.
     */
    protected boolean setBackgroundColor(int id, int clr, View view) {
        if (view == null) {
            view = getView();
        }
        view = view.findViewById(id);
        if (view == null) {
            return false;
        }
        view.setBackgroundResource(clr);
        return true;
    }

    public abstract String getTitle();
    public abstract void refresh();
    public void openOptionsMenu() {
    }

    /**
     * Calls onStart and then onResume directly, so subclasses that load data there refresh without
     * a real lifecycle change.
     */
    public void onDataChanged() {
        onStart();
        onResume();
    }

    public boolean onBackspace() {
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

    protected boolean onSelect(View view) {
        return false;
    }
    public Object onMenu() {
        return null;
    }

    /**
     * Null when the fragment is detached or hosted by another activity type, which is why onClick
     * checks it before use.
     */
    protected FragmentsActivity getHostActivity() {
        Activity activity = super.getActivity();
        if (activity instanceof FragmentsActivity) {
            return (FragmentsActivity) activity;
        }

        return null;
    }
    /**
     * True only when the host's ActivityStack returns a non-null result from doAction;
     * FragmentsActivity.onClick reads that as handled and skips its own handling.
     */
    protected boolean onClick(View v) {
        if (getHostActivity() != null && Api.isActivityAlive(getHostActivity())) {
            ActivityStack stack = getHostActivity().getStack();
            if (stack == null) {
                return false;
            }
            if (stack.doAction(v, getHostActivity()) != null) {
                return true;
            }
        }
        return false;
    }

    public boolean set(int viewId, Object value) {
        return set(viewId, value, null);
    }

    /**
     * First tries BaseActivity.set_view_value. If that fails and the target is an SVGView, value
     * must be an Integer raw resource id. Returns false when there is no view to search or neither
     * path applied.
     */
    public boolean set(int viewId, Object value, View view) {
        boolean rc = true;
        if (view == null) {
            view = getView();
            if (view == null) {
                return false;
            }
        }
        if (!BaseActivity.set_view_value(viewId, value, view)) {
            view = view.findViewById(viewId);
            if (view instanceof SVGView) {
                ((SVGView) view).setImageRawResource(((Integer) value).intValue(), null);
            } else {
                rc = false;
            }
        }

        return rc;
    }
}
