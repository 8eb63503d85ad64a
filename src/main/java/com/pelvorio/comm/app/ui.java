package com.pelvorio.comm.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.ui.activity.StackActivity;

/**
 * Page change for activities outside StackActivity, done as StackActivity.Goto does it without
 * its history: requestCode > 0 starts for result, finishing happens before the start.
 */
public class ui {
    public static boolean Goto(Activity from, Class<?> cls, boolean finish, Bundle args, int requestCode) {
        if (from instanceof StackActivity)
            return ((StackActivity) from).Goto(cls, finish, args, requestCode);
        Intent intent = new Intent();
        if (args != null)
            intent.putExtras(args);
        if (cls != null)
            intent.setClass(from, cls);
        if (finish)
            from.finish();
        try {
            if (requestCode > 0)
                from.startActivityForResult(intent, requestCode);
            else
                from.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            BaseActivity.showToastShort(ex.toString());
            return false;
        }
        return true;
    }
}
