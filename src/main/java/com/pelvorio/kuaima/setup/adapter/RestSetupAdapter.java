/*
 * Supplies FunctionAdapter with a fixed list of three setup function keys: attachment, options and
 * comments.
 */
package com.pelvorio.kuaima.setup.adapter;

import com.pelvorio.comm.ui.activity.BaseActivity;

public class RestSetupAdapter extends FunctionAdapter {
    public RestSetupAdapter(BaseActivity activity) {
        super(activity);
    }

    @Override
    protected String[] getMap() {
        return new String[] {
                "attachment",
                "options",
                "comments"
        };
    }
}
