/*
 * Contract for pages kept in an ActivityStack. It covers finishing, back handling through
 * onBackspace, string commands through onPerform, navigation with Goto, and showing layouts or
 * page classes as floating popups, optionally hiding the current page.
 */
package com.pelvorio.comm.ui.activity;

import android.os.Bundle;

@SuppressWarnings({"EmptyMethod", "UnusedReturnValue", "SameParameterValue"})
public interface IStackActivity {
    void finish();
    ActivityStack getStack();
    boolean onBackspace();
    boolean onPerform(String cmd);

    CharSequence getTitle();

    boolean Goto(Class<?> pageClass, boolean bFinishCurrent, Bundle bundle, int requestCode);
    void dismiss(); // 关闭所有浮动的页面。如果没有浮动的页面，则什么都不做
    boolean popupWindow(int layout, Bundle args);
    boolean popupWindow(Class<?> pageClass, Bundle args, int requestCode, boolean hide_current_page);
    boolean popupWindowAt(int layout, Bundle args, int pos, boolean hide_current_page);
}
