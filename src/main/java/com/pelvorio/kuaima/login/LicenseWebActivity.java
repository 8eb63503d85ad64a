/*
 * Shows a web page with an agree button in the header and can chain to one further agreement page
 * given by the next_url and next_title extras. Agreeing on a page with no next URL finishes with
 * RESULT_OK. Otherwise it opens the next page with request code 1, and when that page reports
 * RESULT_OK this one finishes with RESULT_OK as well, so the result only propagates once the last
 * page in the chain is agreed.
 */
package com.pelvorio.kuaima.login;

import android.content.Intent;
import android.os.Bundle;

import com.renmera.store.ui.WebActivity;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.kuaima.R;

public class LicenseWebActivity extends WebActivity {
    String next_url;
    String next_title;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getIntent().getExtras();
        if (data!=null){
            if (data.containsKey("next_url")){
                next_url = data.getString("next_url");
            }
            if (data.containsKey("next_title")){
                next_title = data.getString("next_title");
            }
        }
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu(){
        return new HeaderView.MenuButtonInfo(R.raw.ok, 18, "我同意");
    }
    @Override
    public boolean onRightMenuClick(){
        if (!Api.isNullOrEmpty(next_url)) {
            Bundle data = new Bundle();
            data.putString("url", next_url);
            data.putString("title", next_title);
            Goto(LicenseWebActivity.class, false, data, 1);
        } else {
            finishWithResult(RESULT_OK);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode==RESULT_OK){
            // Any request code counts here, not only 1.
            finishWithResult(RESULT_OK);
        }
    }
}
