/*
 * Shows the app-sharing screen with the license text from share_app_license and an OK button
 * labelled for immediate sharing. onOK opens the share popup through the navigation stack, and
 * onClick turns the session or timeline button into a shareTo call whose first argument is 1 and
 * whose third argument is 0.
 */
package com.pelvorio.kuaima.main.share;

import android.os.Bundle;
import android.view.View;

import com.pelvorio.comm.ui.activity.BannerView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

public class ShareAppActivity extends NavigateActivity{
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState) ;
        setContentView(R.layout.activity_share_app);
        this.setTitle("分享有礼") ;

        this.set(R.id.license, null);
        this.set(R.id.tv_license_desc, KuaimaBaseApplication.theOne.share_app_license);
        this.set(R.id.btn_ok, "马上分享");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Any open popup is dismissed before the share starts, so it does not stay on top of the
        // share flow.
        if(this.popup != null){
            this.popup.dismiss();
        }

        if(v.getId() == R.id.btn_share_wx_session){
            // The second argument picks the target: 1 for the session button and 2 for the
            // timeline button. ShareMenuActivity passes its selected promt_id where this screen
            // passes 0.
            KuaimaShouyinApplication.theOne.shareTo(1, 1, 0, this);
        }
        else if(v.getId() == R.id.btn_share_wx_timeline){
            KuaimaShouyinApplication.theOne.shareTo(1, 2, 0, this);
        }
    }

    public void onOK(View v){
        NavigateActivity activity = this;
        this.getStack().doAction("popup://share_weixin", activity);
    }

    @Override
    protected boolean shouldShowBanner(BannerView.BANNER_TYPE banner_type){
        // Only the two license-expiry banners are hidden on this screen; every other banner type
        // still shows.
        return !(banner_type == BannerView.BANNER_TYPE.LICENSE_WILL_BE_EXPIRED  ||
                banner_type == BannerView.BANNER_TYPE.LICENSE_EXPIRED);
    }
}
