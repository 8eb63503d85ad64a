/*
 * Lists payout destinations for the account balance and lets the user withdraw to one of them.
 * onCreate builds a list adapter whose rows come from getRows, and each rendered row reads its
 * account details from the application's payment variables. Tapping a row calls onPayOff with a
 * type code, which asks the server via rpc 70 for the current balance, shows a confirmation, and
 * on OK calls doPayoff to send rpc 77. A successful payout calls refresh, which repeats rpc 70 and
 * redraws the list.
 */
package com.pelvorio.kuaima.setup.payment;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

public class PayoffMethodActivity extends NavigateActivity {
    /**
     * Assigned in onCreate; refresh and its rpc callback rely on the adapter already being set
     * there.
     */
    ListView listview = null;
    MultiCellAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_listview_with_tip);

        listview = (ListView) findViewById(R.id.listview);
        setTitle("结算至账号");
        // The row layouts come from getLayoutOfRows, and renderView fills each inflated view and
        // attaches a click handler that decides which payout type the row starts.
        adapter = new MultiCellAdapter(PayoffMethodActivity.this) {
            @Override
            public void renderView(int position, Object data, View view) {
                // The row is looked up by position in getRows rather than taken from the data
                // argument, so column 1 of that table is the variable name that picks the branch
                // below.
                Object[] row = getRows()[position];
                // Rows without a variable name column are left unrendered instead of failing on
                // row[1].
                if (row.length < 2) return;
                String varName = (String) row[1];
                if (varName.equals("ali_payoff")) {
                    // Shown as account and real name joined with a comma; both default to an empty
                    // string when the payment variable is unset.
                    String info = Api.join(new String[]{
                            KuaimaBaseApplication.theOne.getPaymentVar("ali_payoff_account", ""),
                            KuaimaBaseApplication.theOne.getPaymentVar("ali_payoff_account_realname", "")
                    }, ",");

                    set(new Object[]{
                            R.id.svg_view, R.raw.alipay,
                            R.id.tv_title, "支付宝",
                            R.id.tv_info, info
                    }, view);
                    // The listener is set again every time the view is rendered, so a recycled
                    // view always starts the payout type of its current row.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onPayOff(1);
                        }
                    });
                } else if (varName.equals("wx_payoff")) {
                    String wx_account = KuaimaBaseApplication.theOne.getPaymentVar("wx_payoff_account", "");
                    String info = "未设定微信账号";
                    // Accounts longer than six characters are masked to their first and last three
                    // characters, e.g. "abcdef1234" is shown as "abc***234".
                    if (wx_account != null && !wx_account.isEmpty()) {
                        // Exactly six characters or fewer are shown unmasked; "abcdefg" has seven
                        // and becomes "abc***efg".
                        if (wx_account.length() > 6) {
                            wx_account = String.format("%s***%s", wx_account.substring(0, 3), wx_account.substring(wx_account.length() - 3, wx_account.length()));
                        }
                        info = Api.join(new String[]{wx_account, KuaimaBaseApplication.theOne.getPaymentVar("wx_payoff_account_realname", "")}, ",");
                    }
                    set(new Object[]{
                            R.id.svg_view, R.raw.weixin,
                            R.id.tv_title, "微信",
                            R.id.tv_info, info
                    }, view);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onPayOff(2);
                        }
                    });
                } else if (varName.equals("across_payoff")) {
                    KuaimaBaseApplication.theOne.getPaymentVar(varName, "off");
                    set(new Object[]{
                            R.id.svg_view, R.raw.cross,
                            R.id.tv_title, "交叉结算",
                            R.id.tv_info, "将支付宝和微信的收入自动相互交叉结算"
                    }, view);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onPayOff(3);
                        }
                    });
                }


            }

            @Override
            public Integer[] getLayoutOfRows() {
                // Column 0 of each getRows entry holds the layout id, so this yields one layout
                // per row in list order.
                return JSONHelper.matrix(getRows()).toIntegerArray(0);
            }
        };
        listview.setAdapter(adapter);
        // Issues the first balance request; the list still renders from getRows before the
        // response arrives.
        refresh();
    }
    /**
     * type is 1 for Alipay, 2 for WeChat and 3 for cross settlement; other values fetch the
     * balance but show nothing.
     */
    void onPayOff(final int type) {
        rpc(70, 0, new IResponse() {
            @Override
            public void onResponse(boolean isOK, Object[] rows) {
                if (isOK && rows != null) {
                    // The response is expected to carry an Integer error code first, with the
                    // message at index 1 when it is non-zero.
                    int errorCode = (Integer)rows[0];
                    if (errorCode != 0) {
                        toast(rows[1].toString());
                    }
                    else {
                        // Index 5 of the response is read as the available balance and is the
                        // amount offered for withdrawal.
                        final Double balance_available = Api.getNumber(rows[5]);
                        if (type == 1) { //ali
                            final String info = Api.join(new String[]{
                                    KuaimaBaseApplication.theOne.getPaymentVar("ali_payoff_account", ""),
                                    KuaimaBaseApplication.theOne.getPaymentVar("ali_payoff_account_realname", "")
                            }, ",");
                            // %.2f prints the balance with two decimals, so 12.5 appears as 12.50.
                            confirm(String.format("您确定要将余额%.2f元提现到支付宝[%s]吗?", balance_available, info), new IOK() {
                                @Override
                                public void onOK() {
                                    doPayoff(balance_available, 1, info);
                                }
                            });
                        } else if (type == 2) { //wx
                            String info = KuaimaBaseApplication.theOne.getPaymentVar("wx_payoff_account", "");
                            // Masked with the same rule as the WeChat row in the list, so the
                            // dialog matches what the user tapped.
                            if(info != null && info.length() > 6){
                                info = String.format("%s***%s", info.substring(0, 3), info.substring(info.length() - 3, info.length()));
                            }
                            info = Api.join(new String[] {info, KuaimaBaseApplication.theOne.getPaymentVar("wx_payoff_account_realname", "")}, ",");
                            // info holds the masked account for display, so the anonymous IOK gets
                            // this final copy with the real account.
                            final String info1 = Api.join(new String[] {KuaimaBaseApplication.theOne.getPaymentVar("wx_payoff_account", ""), KuaimaBaseApplication.theOne.getPaymentVar("wx_payoff_account_realname", "")}, ",");
                            confirm(String.format("您确定要将余额%.2f元提现到微信[%s]吗?", balance_available, info), new IOK() {
                                @Override
                                public void onOK() {
                                    doPayoff(balance_available, 2, info1);
                                }
                            });
                        } else if (type == 3) { //交叉
                            // Cross settlement has no target account, so an empty string is sent
                            // as the account.
                            confirm(String.format("您确定要将余额%.2f元交叉结算吗?", balance_available), new IOK() {
                                @Override
                                public void onOK() {
                                    doPayoff(balance_available, 3, "");
                                }
                            });
                        }

                    }
                }
                else {
                    toast("请求失败！");
                }
            }
        });
    }
    /**
     * Sends the payout; method is the same type code as onPayOff and goes as the second rpc
     * argument, with the amount and account passed as named values.
     */
    void doPayoff(Double value, int method, String payoff_account) {
        rpc(77, method, new Object[][]{{"payoff_value", value}, {"payoff_account", payoff_account}}, new IResponse() {
            @Override
            public void onResponse(boolean isOK, Object[] rows) {
                if (isOK && rows != null) {
                    int errorCode = (Integer) rows[0];
                    if (errorCode != 0) {
                        // Server errors appear as a dialog here, while the balance request in
                        // onPayOff uses a toast.
                        alert(rows[1].toString());
                    } else {
                        // Redraws the list after a payout so the rows reread the payment
                        // variables.
                        refresh();
                        alert("提现成功， 请查收！");
                    }
                } else alert("请求失败");
            }
        });
    }
    /**
     * Refresh only redraws the list on success; the rows themselves still come from getRows and
     * the payment variables.
     */
    void refresh() {
        rpc(70, 0, new IResponse() {
            @Override
            public void onResponse(boolean isOK, Object[] rows) {
                if (isOK && rows != null) {
                    int errorCode = (Integer)rows[0];
                    if (errorCode != 0) {
                        toast(rows[1].toString());
                    }
                    else {
                        // Triggers renderView again for every visible row.
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    toast("请求失败！");
                }
            }
        });
    }
    /**
     * Each entry is a layout id followed by the payment variable name that renderView switches on;
     * a new destination needs a matching branch in renderView.
     */
    Object[][] getRows() {
        Object[][] rows = new Object[][]{
                {R.layout.cell_image_title_info_value_access, "ali_payoff"},
                {R.layout.cell_image_title_info_value_access, "wx_payoff"}
        };
        return rows;
    }
}
