/*
 * Popup whose layout id comes from the caller. It inflates that layout with no parent, as the base
 * class does, and leaves content setup, clicks and dismissal to subclasses.
 */
package com.pelvorio.comm.ui.window;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.pelvorio.comm.ui.activity.StackActivity;

public abstract class SinglePopupWindow extends BasePopupWindow {

    public SinglePopupWindow(StackActivity context, int layout_id, Bundle bundle) {
        super(context, layout_id, bundle);
    }

    @Override
    protected View createContentView(Context context, int layout_id){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popView = inflater.inflate(layout_id, null);
        return  popView;
    }
}
