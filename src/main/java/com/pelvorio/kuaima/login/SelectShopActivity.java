/*
 * Shop picker for accounts with several shops, with a header button for creating a new shop.
 * Choosing an option stores value in KuaimaBaseApplication.theOne.space and logs in. Creating a
 * shop needs two confirmations and a successful createNewShop before the same login runs. A
 * successful login unwinds the stack back to the main activity.
 */
package com.pelvorio.kuaima.login;

import android.os.Bundle;

import com.renmera.store.SelectActivity;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.BannerView;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

public class SelectShopActivity extends SelectActivity {
    @Override
    protected boolean shouldShowBanner(BannerView.BANNER_TYPE type) {
        return type != BannerView.BANNER_TYPE.LICENSE_WILL_BE_EXPIRED &&
               type != BannerView.BANNER_TYPE.LICENSE_EXPIRED;
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        return new HeaderView.MenuButtonInfo(R.raw.add, 25.0f, "新店");
    }

    @Override
    public boolean onRightMenuClick() {
        // Two dialogs guard creation: the first offers a way to back out and keep an existing
        // shop, and createShop runs only if the second is accepted too.
        confirm("您确定要创建新的店铺吗？如果您是店员，请点击现有店铺直接进入即可。", new IOK() {
            @Override
            public void onOK() {
                confirm("您确定要为自己创建一家新店吗", new IOK() {
                    @Override
                    public void onOK() {
                        createShop();
                    }
                }, new String[] {"确定", "取消"});
            }
        }, new String[] {"我是店主，要建新店", "我是店员，取消开店"});
        return true;
    }

    void createShop() {
        KuaimaBaseApplication.theOne.createNewShop(new IResponse() {
            @Override
            public void onResponse(boolean success, Object[] objs) {
                // A null objs counts as failure. A nonzero objs[0] shows objs[1]. Code 0 logs in
                // without changing space.
                if (!success || objs == null)
                    alert("请求失败！");
                else if ((Integer)objs[0] != 0)
                    alert(objs[1].toString());
                else
                    login();
            }
        }, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onOK() {
        // The chosen option's value is cast to Integer and stored in space before login() is
        // called.
        KuaimaBaseApplication.theOne.space = (Integer)value;
        toast("登入中...");
        login();
    }

    @Override
    public boolean isNeedSession() {
        return false;
    }

    void login() {
        KuaimaBaseApplication.theOne.loginUser(new IOKFAILED() {
            @Override
            public void ok() {
                getStack().gobackTo(
                    KuaimaShouyinApplication.theOne.getMainActivity(),
                    SelectShopActivity.this);
            }

            @Override
            public void failed(String reason) {
                alert(reason);
            }
        }, this, true);
    }
}
