/*
 * Logout screen. onOK disables its button, confirms, and calls logout(false) on yes.
 * Administrators also get a header action labelled "注销账号" with the tag "destroy".
 */
package com.pelvorio.kuaima.login;

import android.os.Bundle;
import android.view.View;

import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

//登出注销界面
public class LogoutActivity extends PasswordActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logout);
        setTitle("退出登入");
    }


    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        // Non-administrators get no right menu.
        if(!KuaimaBaseApplication.theOne.is_admin) return null;
        return new HeaderView.MenuButtonInfo(0, 0, "注销账号", "destroy");
    }


    public void onOK(View view) {
        //确定用户点击不了两次
        view.setEnabled(false);
        confirm("您确定要退出登入吗？", new MyDialog.IYESNO() {
            @Override
            public void yes() {
                // The button is re-enabled only on no. After yes it stays disabled.
                logout(false);
            }

            @Override
            public void no() {
                view.setEnabled(true);
            }
        });
    }

    @Override
    protected int getSMSType() {
        return 2;
    }
}
