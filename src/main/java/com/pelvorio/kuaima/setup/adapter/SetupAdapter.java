/*
 * Builds the list of setup function keys for FunctionAdapter from application-wide state.
 * Non-admin users get only device_info and app_info. Admins get a longer list whose layout depends
 * on the business category and on whether the app is a restaurant, with empty strings between
 * groups. Four entries depend on getECommerceType(0): bit 1 adds sales_mngt, bit 2 adds suppliers,
 * and any non-zero value adds wallet and the empty entry before them. A condition that does not
 * hold leaves null in its slot.
 */
package com.pelvorio.kuaima.setup.adapter;

import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

import java.util.ArrayList;

public class SetupAdapter extends FunctionAdapter {
    public SetupAdapter(BaseActivity activity) {
        super(activity);
    }

    @Override
    protected String[] getMap() {
        ArrayList<String> result = new ArrayList<String>();

        if (!KuaimaBaseApplication.theOne.is_admin) {
            if (KuaimaBaseApplication.theOne.app_block_mode == 2 && KuaimaBaseApplication.theOne.admin_attest_status != 10) {
                return new String[] {
                        "device_info",
                        "app_info",
                };
            }
            return new String[]{
                    "device_info",
                    "app_info",
            };
        } else {
            // Business category 10 gets the shortest admin list, which has no options, no comments
            // and no empty entry after page.
            if (KuaimaBaseApplication.theOne.getBussinessCate(0) != 10) {
                if(KuaimaBaseApplication.theOne.isRestaurant()) {
                    // With getECommerceType(0) equal to 2, the four conditional slots become an
                    // empty string, null, suppliers and wallet. With 0, all four are null, so the
                    // array has the same length in every case.
                    return new String[]{
                            "page",
                            "options",
                            "comments",
                            "",
                            "members",
                            "",
                            "pay_methods",
                            KuaimaShouyinApplication.theOne.getECommerceType(0) != 0 ? "" : null,
                            (KuaimaShouyinApplication.theOne.getECommerceType(0) & 1) != 0 ? "sales_mngt" : null,
                            (KuaimaShouyinApplication.theOne.getECommerceType(0) & 2) != 0 ? "suppliers" : null,
                            (KuaimaShouyinApplication.theOne.getECommerceType(0) != 0) ? "wallet" : null,
                            "",
                            "users",
                            "",
                            "device_info",
                            "function_setup",
                            "",
                            "app_info"
                    };
                }else {
                    // The same as the restaurant list, except that no empty entry separates
                    // members from pay_methods.
                    return new String[] {
                            "page",
                            "options",
                            "comments",
                            "",
                            "members",
                            "pay_methods",
                            KuaimaShouyinApplication.theOne.getECommerceType(0) != 0 ? "" : null,
                            (KuaimaShouyinApplication.theOne.getECommerceType(0) & 1) != 0 ? "sales_mngt" : null,
                            (KuaimaShouyinApplication.theOne.getECommerceType(0) & 2) != 0 ? "suppliers" : null,
                            (KuaimaShouyinApplication.theOne.getECommerceType(0) != 0) ? "wallet" : null,
                            "",
                            "users",
                            "",
                            "device_info",
                            "function_setup",
                            "",
                            "app_info"
                    };
                }
            } else {
                return new String[] {
                        "page",
                        "members",
                        "pay_methods",
                        KuaimaShouyinApplication.theOne.getECommerceType(0) != 0 ? "" : null,
                        (KuaimaShouyinApplication.theOne.getECommerceType(0) & 1) != 0 ? "sales_mngt" : null,
                        (KuaimaShouyinApplication.theOne.getECommerceType(0) & 2) != 0 ? "suppliers" : null,
                        (KuaimaShouyinApplication.theOne.getECommerceType(0) != 0) ? "wallet" : null,
                        "",
                        "users",
                        "",
                        "device_info",
                        "function_setup",
                        "",
                        "app_info"
                };
            }
        }


    }

}
