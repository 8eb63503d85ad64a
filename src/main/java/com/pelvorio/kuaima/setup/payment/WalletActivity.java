/*
 * Shows the merchant wallet: the total balance, the Alipay and WeChat balances, and a list of
 * income records. refresh() fetches WalletInfo from KuaimaShouyinApplication, fills the balance
 * views, and then loads the income list over rpc(70, 2). The list controller and any returning
 * activity both trigger refresh(). The options menu offers recharge, which takes an amount, gets
 * payment sign data over rpc(120, 7) and starts WeChat Pay, and the other actions go through
 * doAction.
 */
package com.pelvorio.kuaima.setup.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.Waiter;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;
import com.pelvorio.kuaima.setup.adapter.IncomeListViewController;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalletActivity extends NavigateActivity {

    /**
     * Set only by a successful refresh(); the payout button reads balance_available from it.
     */
    KuaimaShouyinApplication.WalletInfo walletInfo;
    IncomeListViewController lvc=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wallet);

        setTitle("钱包余额");
        set(R.id.btn_save,"手动结算");
        // A refresh requested by the controller reloads the balances too, not just the income
        // rows.
        lvc=new IncomeListViewController(this,(ListView)findViewById(R.id.listview)){
            @Override
            protected void onIncomeRefresh() {
                refresh();
            }
        };

        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A payout is refused locally when nothing is available, even if the total balance
                // is above zero.
                if(Api.getNumber(walletInfo.balance_available)<=0){
                    toast("可用余额为0,无法提现！");
                    return;
                }
                doAction("payoff");
            }
        });


        refresh();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return lvc.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Refreshes after any returning screen, whatever the request or result code, so payouts or
        // setting changes made there show up.
        refresh();
    }

    void refresh(){
        KuaimaShouyinApplication.theOne.getWalletInfo(new Waiter.IWaitListener<KuaimaShouyinApplication.WalletInfo>() {
            @Override
            public void onResult(KuaimaShouyinApplication.WalletInfo result) {
                // A null result leaves the last shown values and the income list as they were.
                if(result==null)
                {
                    return;
                }
                walletInfo=result;
                // A channel with zero balance shows only "¥ 0.00". Otherwise both figures use two
                // decimals, e.g. balance 12.5 and available 10 give "余额: 12.50, 可用: 10.00".
                if (result.ali_balance==0)
                    set(R.id.tv_ali_balance,"¥ 0.00");
                else
                    set(R.id.tv_ali_balance,String.format("余额: %.2f, 可用: %.2f",result.ali_balance,result.ali_available));
                if (result.wx_balance==0)
                    set(R.id.tv_wx_balance,"¥ 0.00");
                else
                    set(R.id.tv_wx_balance,String.format("余额: %.2f, 可用: %.2f",result.wx_balance,result.wx_available));
                set(R.id.tv_balance,String.format("¥ %.2f",result.balance));

                // With a zero total the amount is centred and the available line is hidden.
                // Further down, the payout button's container is hidden too.
                if(result.balance==0){
                    ((TextView)findViewById(R.id.tv_balance)).setGravity(Gravity.CENTER);
                    findViewById(R.id.tv_available).setVisibility(View.GONE);
                }
                else {
                    ((TextView)findViewById(R.id.tv_balance)).setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
                    set(R.id.tv_available,String.format("可用: %.2f",result.balance_available));
                    findViewById(R.id.tv_available).setVisibility(View.VISIBLE);
                }

                ((ViewGroup) findViewById(R.id.btn_save).getParent()).setVisibility(result.balance==0?View.GONE:View.VISIBLE);
                // Incomes load only after the wallet info arrives, so a null wallet result also
                // skips the list.
                loadIncomes();
            }
        },this);

    }

    void loadIncomes(){
        rpc(70, 2, new IResponse() {
            @Override
            public void onResponse(boolean ok, Object[] datas) {
                if (!ok||datas==null) {
                    toast("请求失败！");
                    return;
                }
                if ((int)datas[0] != 0) {
                    toast(datas[1].toString());
                    return;
                }

                // On success the reply is {0, message, rows}, and the rows array goes straight to
                // the list controller.
                JSONArray rows = (JSONArray)datas[2];
                lvc.showIncomes(rows);
            }
        });
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu(){
        return new HeaderView.MenuButtonInfo(R.raw.menu,32);
    }
    @Override
    public boolean onRightMenuClick(){
        openOptionsMenu();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        createOptionsMenu(new Object[][]{
                {"商户充值",R.raw.add_product,"recharge"},
                {"收支明细",R.raw.list,"incomes"},
                {"结算设置",R.raw.setup,"payoff_setup"},
        }, new Waiter.IWaitListener<String>() {
            @Override
            public void onResult(String action) {
                // Recharge is handled here with an amount prompt; every other menu action is
                // passed to doAction by its name.
                if(action.equals("recharge")){
                    input_or_cancel_decimal("请输入要充值的金额", "", new MyDialog.IINPUTCANCEL() {
                        @Override
                        public boolean check(String value) {
                            // Returning false rejects empty or non-numeric input, so parseDouble
                            // below only gets values that Api.isNumber accepted.
                            if(Api.isNullOrEmpty(value)||!Api.isNumber(value)){
                                return false;
                            }
                            return true;
                        }

                        @Override
                        public void input(String value) {
                            requestRechange(Double.parseDouble(value));
                        }
                        @Override
                        public void cancel() {

                        }
                    });
                    return;
                }
                doAction(action);
            }
        });

        return true;
    }

    void requestRechange(double value){
        rpc(120, 7,new Object[]{
                "recharge_value",value
        }, new IResponse() {
            @Override
            public void onResponse(boolean ok, Object[] datas) {
                if(!ok){
                    toast("提交失败");
                    return;
                }
                // Only a negative code counts as an error here. Otherwise datas[2] must hold the
                // WeChat Pay sign data.
                if((int)datas[0]<0){
                    toast(datas[1].toString());
                    return;
                }
                JSONObject signdata=(JSONObject) datas[2];
                // After the payment succeeds, refresh() reloads the balances and the income list
                // to include the recharge.
                KuaimaShouyinApplication.theOne.startWXPay(signdata, new IOKFAILED() {
                    @Override
                    public void ok() {
                        refresh();
                        alert("充值成功");
                    }

                    @Override
                    public void failed(String error) {
                        alert(error);
                    }
                }, WalletActivity.this);
            }
        });
    }
}
