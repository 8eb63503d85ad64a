/*
 * Base screen for the phone-and-password flows: it validates the form, requests an SMS code, runs
 * the resend countdown, reacts to login results, and logs out, all through
 * KuaimaBaseApplication.theOne. onGetSMS runs check(), then requests a code of the subclass's
 * getSMSType(). On success it disables the form and starts a Timer whose ticks write the remaining
 * count on the SMS button; when the Timer fires, the form is enabled again. onLoginStatusChanged
 * turns server error code 1 into a jump to the registration screen, and code 2 into either a shop
 * list or a direct login to the only shop. View changes made from callbacks are posted through
 * MainThread.run.
 */
package com.pelvorio.kuaima.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.session.IResponseContext;
import com.pelvorio.comm.ui.activity.BannerView;
import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.Timer;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply getSMSType and a layout with et_phone, et_password1, et_password2 and
 * btn_get_sms, because check and enableWidgets look these views up without null checks.
 */
public abstract class PasswordActivity extends NavigateActivity {
    @Override
    public boolean isNeedSession() {
        return false;
    }

    @Override
    protected boolean shouldShowBanner(BannerView.BANNER_TYPE type) {
        return type != BannerView.BANNER_TYPE.LICENSE_WILL_BE_EXPIRED &&
               type != BannerView.BANNER_TYPE.LICENSE_EXPIRED;
    }

    /**
     * Type code sent with the SMS request; RegistActivity returns 1.
     */
    protected abstract int  getSMSType();

    public void onGetSMS(View view) {
        // The full form check runs first, so a code is requested only for a valid phone with two
        // matching, non-empty passwords.
        if (!check())
            return;
        String phone = get(R.id.et_phone).toString();
        KuaimaBaseApplication.theOne.requestSMS(phone, getSMSType(), new IResponseContext() {
            @Override
            public Context getContext() { return PasswordActivity.this; }

            @Override
            public void onResponse(boolean success, Object[] rets) {
                // A transport failure shows a generic network alert and leaves the form unchanged.
                if (!success) {
                    alert("网络访问故障!", null);
                    return;
                }
                // rets[0] is an error code where 0 means success, rets[1] is the message shown in
                // both cases, and on success rets[2] is the step count handed to
                // onRequestSMSSucceeds.
                int error = (Integer)rets[0];
                if (error != 0) {
                    alert((String)rets[1], null);
                    return;
                }
                // The form is locked and the countdown started only after the user dismisses the
                // success alert.
                alert((String)rets[1], new IOK(){
                    @Override
                    public void onOK() {
                        // Disabling is posted to the main thread, while onRequestSMSSucceeds is
                        // called directly from onOK.
                        MainThread.run(PasswordActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                Button btn = (Button)findViewById(R.id.btn_get_sms);
                                enableWidgets(false);
                            }
                        });
                        onRequestSMSSucceeds((Integer) rets[2]);
                    }
                });
            }
        });
    }

    /**
     * Checks in order and stops at the first failure with a toast: phone not empty, exactly 11
     * characters, accepted by Api.checkPhone, both passwords filled, and the two equal. For
     * example, a 10-digit phone fails the length check before Api.checkPhone is ever called.
     */
    boolean check() {
        String phone = get(R.id.et_phone).toString();
        String pwd1  = get(R.id.et_password1).toString();
        String pwd2  = get(R.id.et_password2).toString();

        if (phone.isEmpty()) {
            toast("手机号不能为空！");
            return false;
        }
        if (phone.length() != 11) {
            toast("请输入11位手机号！");
            return false;
        }
        if (!Api.checkPhone(phone)) {
            toast("请输入准确有效的手机号码！");
            return false;
        }
        if (pwd1.isEmpty()) {
            toast("密码不能为空！");
            return false;
        }
        if (pwd2.isEmpty()) {
            toast("请再次输入您的密码！");
            return false;
        }
        if (!pwd1.equals(pwd2)) {
            toast("两次密码不一致！");
            return false;
        }
        return true;
    }

    /**
     * Toggles the phone, both password fields and the SMS button together, so nothing can be
     * edited or re-requested while a countdown runs.
     */
    void enableWidgets(boolean enable) {
        findViewById(R.id.et_phone).setEnabled(enable);
        findViewById(R.id.et_password1).setEnabled(enable);
        findViewById(R.id.et_password2).setEnabled(enable);
        findViewById(R.id.btn_get_sms).setEnabled(enable);
    }

    /**
     * step sets how many ticks the countdown lasts. Each onStick shows nStepRemain with an "s"
     * suffix, so a remaining count of 42 reads "42s". Bomb re-enables the form and restores the
     * button's original label.
     */
    void onRequestSMSSucceeds(int step) {
        Timer timer = new Timer() {
            @Override
            protected void Bomb() {
                MainThread.run(PasswordActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        enableWidgets(true);
                        Button btn = (Button)findViewById(R.id.btn_get_sms);
                        btn.setText("获取短信");
                    }
                });
            }

            @Override
            protected void onStick(final int nStepRemain) {
                MainThread.run(PasswordActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        set(R.id.btn_get_sms, String.format("%ds", nStepRemain));
                    }
                });
            }
        };

        timer.start(step, 1.0f);
    }

    /**
     * Returns true when the superclass or this method handles the event. A null data, or an error
     * code other than 1 or 2, returns false. data is cast to an Object[] holding the error code
     * and a message, plus a JSONObject in slot 2 for code 2.
     */
    @Override
    public boolean onLoginStatusChanged(ShopApplication.LOGIN_STATUS old_status,
                                        ShopApplication.LOGIN_STATUS status, Object data) {
        if (super.onLoginStatusChanged(old_status, status, data))
            return true;
        if (data == null)
            return false;
        Object[] objs = (Object[])data;

        int error_code = (Integer)objs[0];
        // Code 1: once the message is acknowledged, opens the registration activity with the
        // entered phone and with the title and button texts that RegistActivity reads from its
        // extras.
        if (error_code == 1) {
            alert(objs[1].toString(), new IOK() {
                @Override
                public void onOK() {
                    final Bundle bundle = new Bundle();
                    bundle.putString("title", "注册激活");
                    bundle.putString("phone", get(R.id.et_phone).toString());
                    bundle.putString("button", "注册激活并登入");
                    Goto(ShopApplication.theOne.getRegistActivity(),
                        false, bundle, 0);
                }
            });
        }
        else if (error_code == 2) {
            // 多于一家店时显示店家列表供选择，否则直接登入第一家店
            Bundle bundle = new Bundle();
            bundle.putString("title", objs[1].toString());
            bundle.putString("name", "select_shop");

            // Stays 0 until a shop with a readable shop_id is seen, so it records the first shop
            // whose id parses.
            int first_shop_id = 0;
            final JSONArray opts = new JSONArray();
            JSONObject data_json = (JSONObject)objs[2];
            try {
                JSONArray shops = data_json.getJSONArray("shops");
                // Each option is a two-element array of shop_id and "name (phone)". A shop whose
                // fields fail to parse is logged and skipped, and the loop goes on.
                for (int i = 0; i < shops.length(); ++i) {
                    try {
                        JSONObject shop = shops.getJSONObject(i);
                        JSONArray item  = new JSONArray();

                        if (first_shop_id == 0)
                            first_shop_id = shop.getInt("shop_id");
                        item.put(shop.getInt("shop_id"));
                        item.put(String.format("%s (%s)", shop.getString("shop_name"), shop.getString("app_bind_phone")));
                        opts.put(item);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (JSONException e) {
                // A missing shops array shows an alert but still returns true, so the event counts
                // as handled.
                e.printStackTrace();
                alert("no shops");
                return true;
            }

            // With two or more parsed shops, the user picks one in SelectShopActivity. With one
            // shop, or none, first_shop_id is used directly, and it is 0 when no id parsed.
            if (opts.length() > 1) {
                bundle.putString("options", opts.toString());
                Goto(SelectShopActivity.class, true, bundle, 0);
            }
            else {
                // space is set before loginUser, the same order SelectShopActivity.onOK uses
                // before its own login.
                KuaimaBaseApplication.theOne.space = first_shop_id;
                KuaimaBaseApplication.theOne.loginUser(new IOKFAILED() {
                    @Override
                    public void ok() {
                        getStack().gobackTo(ShopApplication.theOne.getMainActivity(),
                            PasswordActivity.this);
                    }

                    @Override
                    public void failed(String reason) {
                        alert(reason);
                    }
                }, this, true);
            }
        }
        else
            return false;


        return true;
    }

    /**
     * Disables the triggering view for the length of the request and re-enables it only on
     * failure. On success it returns to the main activity only when the status is LOGIN_OK;
     * otherwise the view stays disabled.
     */
    protected void doLogin(String phone, String pwd, final View view) {
        view.setEnabled(false);
        KuaimaBaseApplication.theOne.loginUser(10, phone, pwd, new IOKFAILED() {
            @Override
            public void ok() {
                if (KuaimaShouyinApplication.theOne.getLoginStatus() == ShopApplication.LOGIN_STATUS.LOGIN_OK) {
                    getStack().gobackTo(ShopApplication.theOne.getMainActivity(),
                        PasswordActivity.this);
                }
            }

            @Override
            public void failed(String reason) {
                view.setEnabled(true);
                toast(reason);
            }
        }, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one onViewLicense and onViewPrivacy pass to Goto, so an OK result
        // from LicenseWebActivity leads to dismiss().
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    dismiss();
                    break;
                case 2:
                    data.getExtras().get("value");
                    break;
            }
        }
    }

    /**
     * Opens the license page with the privacy page as its next page; onViewPrivacy is the mirror
     * image.
     */
    public void onViewLicense(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("url", KuaimaBaseApplication.theOne.app_license_url);
        bundle.putString("title", "用户许可协议");
        bundle.putString("next_url", KuaimaBaseApplication.theOne.app_privacy_url);
        bundle.putString("next_title", "个人隐私条款");
        Goto(LicenseWebActivity.class, false, bundle, 1);
    }

    public void onViewPrivacy(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("url", KuaimaBaseApplication.theOne.app_privacy_url);
        bundle.putString("title", "个人隐私条款");
        bundle.putString("next_url", KuaimaBaseApplication.theOne.app_license_url);
        bundle.putString("next_title", "用户许可协议");
        Goto(LicenseWebActivity.class, false, bundle, 1);
    }

    /**
     * On response code 0 it clears the stored account if asked, finishes every activity and exits
     * the app. A failed request, a null objs or a nonzero code shows a toast and leaves btn_ok
     * enabled for a retry.
     */
    protected void logout(final boolean need_clear_pwd) {
        KuaimaBaseApplication.theOne.logout(new IResponseContext() {
            @Override
            public void onResponse(boolean success, Object[] objs) {
                View ok_button = findViewById(R.id.btn_ok);
                ok_button.setEnabled(true);
                if (!success || objs == null) {
                    toast("请求失败，请检查网络是否正常!");
                    ok_button.setEnabled(true);
                    return ;
                }

                if ((Integer)objs[0] != 0) {
                    toast((String)objs[1]);
                    ok_button.setEnabled(true);
                    return;
                }

                if (need_clear_pwd) {
                    KuaimaBaseApplication.theOne.clearAccountInfo();
                }
                BaseActivity.finishAll(false);
                NetApp.theOne.exit();
            }

            @Override
            public Context getContext() { return PasswordActivity.this; }
        });
    }
}
