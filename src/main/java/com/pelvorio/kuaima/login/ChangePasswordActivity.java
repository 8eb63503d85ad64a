/*
 * Lets the signed-in user change their password. check validates the old password, the new one and
 * its repeat, and onOK then sends the old and new values through the application's changePassword
 * call. While the request is in flight the OK button and the clicked view are disabled; both are
 * re-enabled when any response arrives. A status-0 reply shows the server message and, once that
 * is dismissed, closes the screen with RESULT_OK.
 */
package com.pelvorio.kuaima.login;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelvorio.comm.session.IResponseContext;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

public class ChangePasswordActivity extends PasswordActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置视图
        setContentView(R.layout.activity_change_password);
        // 设置标题栏
        setTitle("修改密码");
    }

    @Override
    boolean check(){
        // Checks run in order and stop at the first problem, so only one toast shows: empty old
        // password, empty new password, empty repeat, then mismatch. The repeat field is only
        // compared, never sent.
        String pwd = get(R.id.et_password).toString();
        String pwd1 = get(R.id.et_password1).toString();
        String pwd2 = get(R.id.et_password2).toString();
        if (pwd.isEmpty()) {
            toast("老密码不能为空！");
            return false;
        }
        if (pwd1.isEmpty()) {
            toast("新密码不能为空！");
            return false;
        }
        if (pwd2.isEmpty()) {
            toast("请再次输入您的新密码！");
            return false;
        }
        if (!pwd1.equals(pwd2)) {
            toast("两次新密码不一致！");
            return false;
        }

        return true;
    }

    public void onOK(final View view){
        if (!check()) return;
        String pwd = get(R.id.et_password).toString();
        String pwd1 = get(R.id.et_password1).toString();
        final Button btnSave = (Button) findViewById(R.id.btn_ok);
        btnSave.setEnabled(false);
        view.setEnabled(false);
        KuaimaBaseApplication.theOne.changePassword(pwd, pwd1, new IResponseContext() {
            @Override
            public Context getContext() {
                return ChangePasswordActivity.this;
            }

            @Override
            public void onResponse(boolean ok, Object[] values) {
                view.setEnabled(true);
                findViewById(R.id.btn_ok).setEnabled(true);
                // A transport failure or missing values shows the network toast; a non-zero status
                // shows the server message and leaves the screen open for another try.
                if (ok && values != null) {
                    if (((Integer) values[0]).intValue() != 0) {
                        toast((String) values[1]);
                        btnSave.setEnabled(true);
                    } else {
                        alert(values[1].toString(), new IOK() {
                            @Override
                            public void onOK() {
                                finishWithResult(RESULT_OK);
                            }
                        });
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
        // Same value as ForgotActivity; DestroyActivity uses 3.
        return 2;
    }
}
