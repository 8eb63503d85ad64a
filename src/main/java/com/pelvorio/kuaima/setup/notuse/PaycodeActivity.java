/*
 * Shows payment balances and starts a manual payoff. onStart calls refresh, which fetches the
 * totals with rpc 70 into the balance fields and asks the adapter to redraw, and renderView then
 * formats each row from those fields. The rows come from getRows, each an array of a layout id and
 * a row name. renderView picks a row's content by that name, while getLayoutOfRows supplies the
 * layouts. Setting rows read their values from the payment vars of KuaimaBaseApplication.theOne,
 * and onActivityResult writes edited values back through setPaymentVar before redrawing.
 */
package com.pelvorio.kuaima.setup.notuse;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.wxapi.WXEntryActivity;

public class PaycodeActivity extends NavigateActivity{
    ListView listview = null;
    MultiCellAdapter adapter = null;
    /**
     * Balances from the last rpc 70 reply; all start at 0.0, and the available amounts keep their
     * old values when a reply lacks those fields.
     */
    Double balance = 0.0;
    Double ali_balance = 0.0;
    Double wx_balance = 0.0;
    Double balance_available = 0.0;
    Double wx_available = 0.0;
    Double ali_available = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_listview_with_button);
        listview = findViewById(R.id.listview);
        setTitle("收款余额");

        set(R.id.btn_save, "手动结算");
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // A payoff needs a positive available balance and a stored Alipay account; only
                // when both hold is the payoff action run.
                if(Api.getNumber(balance_available) <= 0){
                    toast("可用余额为0,无法提现！");
                    return;
                }

                // The account is read with an empty default, so an unset account counts as empty
                // and blocks the payoff.
                String ali_payoff_account = KuaimaBaseApplication.theOne.getPaymentVar("ali_payoff_account", "");
                if(ali_payoff_account.isEmpty()){
                    PaycodeActivity.this.toast("收款账号为空，请先设置您的支付宝收款账号！");
                    return;
                }

                PaycodeActivity.this.doAction("payoff");
            }
        });

        adapter = new MultiCellAdapter(this){
            @Override
            public void renderView(int position, Object item, View v){
                // Each row is {layout id, name}; a row without a name is left as inflated.
                Object[] line = getRows()[position];
                if(line.length < 2) return;
                String name = (String) line[1];
                if(name.equals("incomes")){
                    String value = "";

                    // A null balance, e.g. from a reply without a usable value, shows a dash
                    // instead of an amount.
                    if(balance == null) value = String.format("余额：-");
                    else value = String.format("余额：¥%.2f，可用: ¥%.2f。", Api.getNumber(balance), balance_available);

                    set(new Object[]{R.id.svg_view, R.raw.details, R.id.tv_title, "余额明细", R.id.tv_info, value}, v);
                    v.setTag(name);
                }
                else if(name.equals("ali_payoff")){
                    set(new Object[]{R.id.svg_view, R.raw.alipay, R.id.tv_title, "支付宝", R.id.tv_info, String.format("余额：¥%.2f，可用: ¥%.2f。", Api.getNumber(ali_balance), ali_available), R.id.sv_jiantou, 0}, v);
                }
                else if(name.equals("wx_payoff")){
                    set(new Object[]{R.id.svg_view, R.raw.weixin, R.id.tv_title, "微信", R.id.tv_info, String.format("余额：¥%.2f，可用: ¥%.2f。", Api.getNumber(wx_balance), wx_available), R.id.sv_jiantou, 0}, v);
                }
                else if(name.equals("realtime_payoff")){
                    // An unset switch reads as "on", so the row shows 开启 until the var is stored.
                    String value = KuaimaBaseApplication.theOne.getPaymentVar(name, "on");
                    set(new Object[]{R.id.svg_view, R.raw.realtime, R.id.tv_title, "实时到帐", R.id.tv_info, "将支付宝或微信收入实时转入各自结算账号", R.id.tv_value, value.equals("on") ? "开启" : "关闭"}, v);
                    // The tag is a URL built from an action name and parameter pairs, carrying the
                    // var name, its current value, the on/off options as a JSON array and request
                    // code 1006.
                    v.setTag(Api.buildURL("check", new Object[]{"name", line[1].toString(), "title", "自动转帐", "value", value, "options", JSONHelper.toJsonArraysByPairs("on", "开启", "off", "关闭").toString(), "request_code", 1006}));
                }
                else if(name.equals("auto_payoff")){
                    String value = KuaimaBaseApplication.theOne.getPaymentVar(name, "on");
                    set(new Object[]{R.id.svg_view, R.raw.realtime, R.id.tv_title, "隔日自动结算", R.id.tv_info, "隔日自动将余额转入结算账号", R.id.tv_value, value.equals("on") ? "开启" : "关闭"}, v);
                    v.setTag(Api.buildURL("check", new Object[]{"name", line[1].toString(), "title", "自动结算", "value", value, "options", JSONHelper.toJsonArraysByPairs("on", "开启", "off", "关闭").toString(), "request_code", 1005}));
                }
                else if(name.equals("pay_rate")){
                    set(new Object[]{R.id.svg_view, R.raw.rate, R.id.tv_name, "支付费率", R.id.tv_value, "1%"}, v);
                }
                else if(name.equals("payoff_account")){
                    String value = KuaimaBaseApplication.theOne.getPaymentVar(name, "");
                    v.setTag(Api.buildURL("input", new Object[]{"name", name, "title", "结算账号(支付宝)", "request_code", 1005, "hint", "请设定结算用支付宝收款账号。", "default", value}));
                    // The tag is built before the placeholder replaces an empty value, so the
                    // editor's default stays the stored value rather than 未设定.
                    if(Api.isNullOrEmpty(value)) value = "未设定";
                    set(new Object[]{R.id.svg_view, 0, R.id.tv_name, "结算账号(支付宝)", R.id.tv_value, value}, v);
                }
                else if(name.equals("ali_payoff_account_realname")){
                    String value = KuaimaBaseApplication.theOne.getPaymentVar(name, "");
                    v.setTag(Api.buildURL("input", new Object[]{"name", name, "title", "收款人真实姓名", "request_code", 1005, "hint", "请设定结算用支付宝收款人真实姓名。", "default", value}));
                    if(Api.isNullOrEmpty(value)) value = "未设定";
                    set(new Object[]{R.id.svg_view, 0, R.id.tv_name, "收款人真实姓名", R.id.tv_value, value}, v);
                }
                else if(name.equals("wx_payoff_account")){
                    String value = KuaimaBaseApplication.theOne.getPaymentVar(name, "");
                    String show_value = "";
                    // A stored openid is shown masked to its first and last three characters. For
                    // example, "abcdefghij" becomes "已绑定：abc***hij". Shorter values keep what they
                    // have in each part.
                    if(value.isEmpty()) show_value = "绑定本机微信";
                    else show_value = String.format("已绑定：%s***%s", value.substring(0,Math.min(3, value.length())), value.substring(Math.max(0, value.length()-3), value.length()));
                    // The default here is the stored openid, not the masked display text.
                    v.setTag(Api.buildURL("input", new Object[]{"name", name, "title", "微信结算账号", "request_code", 1005, "hint", "请设定结算用微信收款账号。", "default", value}));
                    if(Api.isNullOrEmpty(show_value)) show_value = "未设定";
                    set(new Object[]{R.id.svg_view, 0, R.id.tv_name, "微信结算账号", R.id.btn_value, show_value}, v);
                    // Tapping the button asks WeChat for an openid; on a 0 status it is stored as
                    // wx_payoff_account and the list redraws with the masked id, otherwise the
                    // returned message or a failure text is toasted.
                    v.findViewById(R.id.btn_value).setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                            WXEntryActivity.requestOpenID(new IResponse(){
                                @Override
                                public void onResponse(boolean ok, Object[] rets){
                                    if(!ok || rets == null){
                                        PaycodeActivity.this.toast("请求失败！");
                                        return;
                                    }
                                    if((int)rets[0] != 0){
                                        PaycodeActivity.this.toast(rets[1].toString());
                                        return;
                                    }

                                    String openId = rets[1].toString();
                                    KuaimaBaseApplication.theOne.setPaymentVar("wx_payoff_account", openId, new IOKFAILED(){

                                        @Override
                                        public void ok(){
                                            adapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void failed(String msg){
                                            toast(msg);
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
                else if(name.equals("wx_payoff_account_realname")){
                    String value = KuaimaBaseApplication.theOne.getPaymentVar(name, "");
                    v.setTag(Api.buildURL("input", new Object[]{"name", name, "title", "收款人真实姓名", "request_code", 1005, "hint", "请设定结算用微信收款人真实姓名。", "default", value}));
                    if(Api.isNullOrEmpty(value)) value = "未设定";
                    set(new Object[]{R.id.svg_view, 0, R.id.tv_name, "收款人真实姓名", R.id.tv_value, value}, v);
                }
            }

            @Override
            public Integer[] getLayoutOfRows(){
                // Column 0 of each getRows entry is the layout id, so this yields one layout per
                // row, in row order.
                return JSONHelper.matrix(getRows()).toIntegerArray(0);
            }
        };

        listview.setAdapter(adapter);
    }

    @Override
    protected void onStart(){
        super.onStart();
        refresh();
    }

    void refresh(){
        // request the current balances
        rpc(70, 0, new IResponse(){
            @Override
            public void onResponse(boolean ok, Object[] rets){
                if(!ok || rets == null){
                    PaycodeActivity.this.toast("请求失败！");
                    return;
                }
                if((int)rets[0] != 0){
                    PaycodeActivity.this.toast(rets[1].toString());
                    return;
                }

                // Reply layout: rets[2] to rets[4] hold the total, Alipay and WeChat balances, and
                // rets[5] to rets[7], when present, hold the matching available amounts.
                balance = Api.getNumber(rets[2]);
                ali_balance = Api.getNumber(rets[3]);
                wx_balance = Api.getNumber(rets[4]);
                // A reply of five entries leaves the available amounts unchanged, so with the
                // initial 0.0 the payoff button refuses to proceed.
                if(rets.length > 5){
                    balance_available = Api.getNumber(rets[5]);
                    ali_available = Api.getNumber(rets[6]);
                    wx_available = Api.getNumber(rets[7]);
                }

                // The redraw makes renderView format the new values.
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The row order here is the display order, and the name in position 1 chooses the renderView
     * branch for that row.
     */
    Object[][] getRows(){
        return new Object[][]{
                {R.layout.cell_image_title_info_value_access, "incomes"},
                {R.layout.cell_image_title_info_value_access, "ali_payoff"},
                {R.layout.cell_image_title_info_value_access, "wx_payoff"}
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1005 with RESULT_OK is handled; the returned extras give the var name and
        // its new value, and the list redraws once the save succeeds, or a toast shows the failure
        // message.
        if(requestCode == 1005 && resultCode == RESULT_OK){
            Bundle extras = data.getExtras();
            if(extras.containsKey("name")){
                final String name = extras.getString("name");
                String value = extras.getString("value");
                KuaimaBaseApplication.theOne.setPaymentVar(name, value, new IOKFAILED(){

                    @Override
                    public void ok(){
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void failed(String msg){
                        PaycodeActivity.this.toast(msg);
                    }
                });
            }
        }
    }
}
