/*
 * Registration screen built on PasswordActivity. It prefills the title, phone and button text from
 * optional extras, adds a license-acceptance rule to the inherited form check, and creates the
 * account with the SMS code. It then signs in through the inherited doLogin. The extra keys match
 * the bundle PasswordActivity builds for error code 1.
 */
package com.pelvorio.kuaima.login;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.session.IResponseContext;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.kuaima.R;

public class RegistActivity extends PasswordActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist);
        setTitle("注册新用户");

        // Every extra is optional; without a title extra, the default title set just above stays.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("title"))
                setTitle(extras.getString("title"));
            if (extras.containsKey("phone"))
                set(R.id.et_phone, extras.getString("phone"));
            if (extras.containsKey("button"))
                set(R.id.btn_ok, extras.getString("button"));
        }
    }

    @Override
    boolean check() {
        if (!super.check())
            return false;

        // The license checkbox reads as an Integer, where 0 means unchecked; registration is
        // blocked until it is ticked.
        if ((Integer)get(R.id.cb_accept_license) == 0) {
            toast("注册用户需要您阅读并同意《用户协议与隐私条款》");
            return false;
        }

        return true;
    }

    public void onOK(final View view) {
        if (!check())
            return;

        // The SMS code is checked here rather than in check(), because onGetSMS also calls check()
        // before any code has arrived.
        String sms_code = Api.ifNull(get(R.id.et_sms_code), "").toString();
        if (sms_code.isEmpty()) {
            toast("请输入您收到的短信验证码！");
            return;
        }

        final String phone = Api.ifNull(get(R.id.et_phone), "").toString();
        final String pwd = Api.ifNull(get(R.id.et_password1), "").toString();

        view.setEnabled(false);

        ShopApplication.theOne.createApp(phone, pwd, sms_code,
            new IResponseContext() {
                @Override
                public Context getContext() { return RegistActivity.this; }

                @Override
                public void onResponse(boolean success, Object[] objs) {
                    // A failed request re-enables both btn_ok and the passed view, which may be
                    // the same button.
                    if (!success || objs == null) {
                        toast("请求失败，请检查网络是否正常!");
                        findViewById(R.id.btn_ok).setEnabled(true);
                        view.setEnabled(true);
                        return ;
                    }

                    int error_code = (Integer)objs[0];
                    // Only codes 0 and 1 continue to doLogin; any other code shows the server
                    // message and lets the user try again.
                    if (error_code != 0 && error_code != 1) {
                        toast((String)objs[1]);
                        findViewById(R.id.btn_ok).setEnabled(true);
                        view.setEnabled(true);
                        return ;
                    }

                    toast("登入中...");
                    doLogin(phone, pwd, view);
                }
            });
    }

    @Override
    protected int getSMSType() {
        return 1;
    }
}
