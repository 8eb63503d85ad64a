/*
 * Deletes an account in two steps. onGetSMS requests a verification code for the current account's
 * phone, and onOK, after a confirm dialog, sends that phone together with the entered code. Both
 * requests go through rpc with code 103, using second argument 0 for the code request and 1 for
 * the deletion. On a status-0 deletion reply the server message is shown, and dismissing it calls
 * logout(true).
 */
package com.pelvorio.kuaima.login;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

public class DestroyActivity extends PasswordActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置视图
        setContentView(R.layout.activity_destroy_account);
        // 设置标题栏
        setTitle("账号注销");
        set(R.id.et_phone, Api.ifNull(KuaimaBaseApplication.theOne.account, ""));
        set(R.id.et_password, "");
        setEditTextReadOnly((EditText) findViewById(R.id.et_phone));
    }

    /**
     * Greys the text and removes the cursor and focus, so the field can't be edited by touch or
     * keyboard.
     */
    public static void setEditTextReadOnly(EditText editText) {
        editText.setTextColor(Color.GRAY);
        if (editText instanceof EditText) {
            editText.setCursorVisible(false);
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
        }
    }

    @Override
    public void onGetSMS(View view) {
        rpc(103, 0, new Object[][]{
                {"phone", Api.ifNull(get(R.id.et_phone), "").toString()},
        }, new IResponse() {
            @Override
            public void onResponse(boolean ok, Object[] values) {
                if (!ok) {
                    toast("请求失败！");
                    return;
                }
                // Both branches show the server message, so success and failure differ only in the
                // text the server sends.
                if (((Integer) values[0]).intValue() != 0) {
                    alert(values[1].toString());
                } else {
                    alert(values[1].toString());
                }
            }
        });
    }

    @Override
    boolean check() {
        return true;
    }

    public void onOK(final View view) {
        final String phone = Api.ifNull(get(R.id.et_phone), "").toString();
        final String sms = Api.ifNull(get(R.id.et_sms_code), "").toString();
        if (Api.isNullOrEmpty(sms)) {
            toast("请输入短信验证码！");
            return;
        }
        confirm("您确定要注销本账号吗？", new MyDialog.IYESNO() {
            @Override
            public void yes() {
                // Runs only when the user picks the first button. The phone and code captured
                // before the dialog are the ones sent, even if the fields change while it is open.
                rpc(103, 1, new Object[][]{
                        {"phone", phone},
                        {"sms", sms},
                }, new IResponse() {
                    @Override
                    public void onResponse(boolean ok, Object[] values) {
                        if (!ok) {
                            toast("请求失败！");
                            return;
                        }
                        if (((Integer) values[0]).intValue() != 0) {
                            alert(values[1].toString());
                        } else {
                            alert(values[1].toString(), new IOK() {
                                @Override
                                public void onOK() {
                                    logout(true);
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void no() {
            }
        }, new String[]{"确定注销", "放弃注销"});
    }

    @Override
    protected int getSMSType() {
        return 3;
    }
}
