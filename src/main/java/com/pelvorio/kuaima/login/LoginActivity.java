/*
 * Login screen built on PasswordActivity. It prefills the phone field with the stored account and
 * shows the register button. On create, it opens the license window when the license is not
 * accepted, the accept checkbox is unticked and no popup is open. That window's OK and exit
 * buttons come back through onClick and set or clear the acceptance. onLogin checks acceptance,
 * phone and password before handing off to doLogin.
 */
package com.pelvorio.kuaima.login;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.activity.login.LoginByBarcodeActivity;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

//登录注册界面
public class LoginActivity extends PasswordActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle("用户登入");

        set(R.id.et_phone, Api.ifNull(KuaimaBaseApplication.theOne.account, ""));
        set(R.id.et_password, "");
        findViewById(R.id.btn_regist).setVisibility(View.VISIBLE);

        if (ShopApplication.theOne != null) {
            // get returns the checkbox state, which is cast to int, and 0 means unticked. The
            // popup check avoids stacking a second window.
            if (!ShopApplication.theOne.app_license_accepted && (int) get(R.id.cb_accept_license) == 0 && popup == null) {
                hideKeyBoard(findViewById(R.id.et_phone));
                onPopupLicenseAndPrivacy(null);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_license)
            onViewLicense(v);
        else if (v.getId() == R.id.btn_privacy)
            onViewPrivacy(v);
        else if (v.getId() == R.id.btn_exit) {
            dismiss();  //关闭消息窗口
            // Exit clears both the application flag and the checkbox, so onLogin will refuse until
            // the user accepts.
            ShopApplication.theOne.app_license_accepted = false;
            set(R.id.cb_accept_license, false);
        } else if (v.getId() == R.id.btn_ok) {
            dismiss();  //关闭消息窗口
            // When market is "huawei", OK only closes the window and leaves the box unticked, so
            // the user must tick it by hand before onLogin passes.
            if (!(KuaimaBaseApplication.theOne.market.equals("huawei"))) {
                ShopApplication.theOne.app_license_accepted = true;
                set(R.id.cb_accept_license, true);
            }
        } else {
            super.onClick(v);
        }
    }


    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        // The header action opens barcode login through onRightMenuClick.
        return new HeaderView.MenuButtonInfo(R.raw.device, 24, "扫码登入");
    }


    @Override
    public boolean onRightMenuClick() {
        Goto(LoginByBarcodeActivity.class, false, null, 0);
        return true;
    }


    public void onPopupLicenseAndPrivacy(View v) {
        popupWindow(LicenseAcceptWindow.class, null, Gravity.CENTER, false);
    }

    /**
     * The license and privacy pages link to each other through next_url and next_title. Both are
     * started with request code 1.
     */
    @Override
    public void onViewLicense(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("url", KuaimaBaseApplication.theOne.app_license_url);
        bundle.putString("title", "用户许可协议");
        bundle.putString("next_url", KuaimaBaseApplication.theOne.app_privacy_url);
        bundle.putString("next_title", "个人隐私条款");
        Goto(LicenseWebActivity.class, false, bundle, 1);
    }

    @Override
    public void onViewPrivacy(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("url", KuaimaBaseApplication.theOne.app_privacy_url);
        bundle.putString("title", "个人隐私条款");
        bundle.putString("next_url", KuaimaBaseApplication.theOne.app_license_url);
        bundle.putString("next_title", "用户许可协议");
        Goto(LicenseWebActivity.class, false, bundle, 1);
    }


    /**
     * The checks run in this order: license ticked, phone not empty, exactly 11 characters,
     * Api.checkPhone, then password not empty. The first failure shows its toast and returns. For
     * example, "1234567890" has 10 digits and gets the 11-digit message.
     */
    public void onLogin(View v) {
        String phone = Api.ifNull(get(R.id.et_phone), "").toString();
        String password = Api.ifNull(get(R.id.et_password), "").toString();

        if ((int) get(R.id.cb_accept_license) == 0) {
            toast("请阅读并同意《用户协议与隐私条款》");
            return;
        }

        if (phone.isEmpty()) {
            toast("手机号不能为空！");
            return;
        } else if (phone.length() != 11) {
            toast("请输入11位手机号！");
            return;
        } else if (!Api.checkPhone(phone)) {
            toast("请输入准确有效的手机号码！");
            return;
        }

        if (password.isEmpty()) {
            toast("密码不能为空！");
            return;
        }

        doLogin(phone, password, v);
    }

    /**
     * Returns 0 for this screen, while LogoutActivity returns 2 for the same hook.
     */
    @Override
    protected int getSMSType() {
        return 0;
    }
}
