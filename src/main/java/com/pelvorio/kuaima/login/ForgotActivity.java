/*
 * Resets a forgotten password. After check passes and an SMS code is entered, onOK sends the
 * phone, the new password and the code through resetPassword. A status-0 reply logs straight in
 * with the same phone and new password via doLogin. Any other outcome shows a message and
 * re-enables the OK button for another attempt.
 */
package com.pelvorio.kuaima.login;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelvorio.comm.session.IResponseContext;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

public class ForgotActivity extends PasswordActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置视图
        setContentView(R.layout.activity_forgot);
        // 设置标题栏
        setTitle("重置密码");
    }

    public void onOK(final View view) {
        if (!check()) return;
        String sms = Api.ifNull(get(R.id.et_sms_code), "").toString();
        if (sms.isEmpty()) {
            toast("请输入您收到的短信验证码！");
            return;
        }
        final String phone = Api.ifNull(get(R.id.et_phone), "").toString();
        // The new password comes from et_password1; the repeat field is not read here.
        final String pwd = Api.ifNull(get(R.id.et_password1), "").toString();
        final Button btnSave = (Button) findViewById(R.id.btn_ok);
        btnSave.setEnabled(false);
        KuaimaBaseApplication.theOne.resetPassword(phone, pwd, sms, new IResponseContext() {
            @Override
            public Context getContext() {
                return ForgotActivity.this;
            }

            @Override
            public void onResponse(boolean ok, Object[] values) {
                // Re-enabled on every response, including the success path that goes on to log in.
                findViewById(R.id.btn_ok).setEnabled(true);
                if (ok && values != null) {
                    if (((Integer) values[0]).intValue() != 0) {
                        toast((String) values[1]);
                        btnSave.setEnabled(true);
                    } else {
                        toast("登入中...");
                        doLogin(phone, pwd, view);
                    }
                } else {
                    toast("请求失败，请检查网络是否正常!");
                    btnSave.setEnabled(true);
                }
            }
        });
    }

    @Override
    protected int getSMSType() {
        // Same value as ChangePasswordActivity.
        return 2;
    }
}
