/*
 * WebActivity whose isNeedSession always returns true.
 */
package com.pelvorio.kuaima.common;

import com.renmera.store.ui.WebActivity;

public class UserWebActivity extends WebActivity {
    @Override
    public boolean isNeedSession() {
        return true;
    }
}
