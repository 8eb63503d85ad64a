/*
 * Shows a list of payout settings and fills each cell from the payment and attestation values on
 * KuaimaBaseApplication.theOne. getRows() fixes the row order and each row's layout, and the
 * adapter's renderView fills a cell by the variable name in column 1. Editable cells carry a tag
 * URL built by Api.buildURL with request code 1005 or 1006. onActivityResult takes the returned
 * name and value and stores them with setPaymentVar, then redraws the list. refresh() loads
 * balance figures over rpc(70, 0) and redraws when they arrive.
 */
package com.pelvorio.kuaima.setup.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.wxapi.WXEntryActivity;

public class PayoffSetupActivity extends NavigateActivity {

    ListView listview=null;
    MultiCellAdapter adapter=null;
    /**
     * Balance fields start at 0.0 and are only written by refresh() after a successful reply.
     */
    Double balance=0.0;
    Double ali_balance=0.0;
    Double wx_balance=0.0;
    Double balance_available=0.0;
    Double wx_available=0.0;
    Double ali_available=0.0;

    /**
     * Personal fields can be edited unless the attestation status is 10 or 2. While they are
     * locked, the real-name rows use a layout without the access mark, show the attested name and
     * get no input tag.
     */
    boolean isPersonModifyAble(){
        return KuaimaBaseApplication.theOne.admin_attest_status!=10&&KuaimaBaseApplication.theOne.admin_attest_status!=2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base_listview_with_tip);
        listview=(ListView)findViewById(R.id.listview);
        setTitle("结算设置");

        // Each row from getRows() is {layout id, variable name}, or just {layout id} for
        // separators. renderView picks its branch by the name, so adding a setting needs both a
        // row and a matching branch here.
        adapter=new MultiCellAdapter(this) {
            @Override
            public void renderView(int position, Object data, View view) {
                Object[] cellRow=getRows()[position];
                // Separator rows have only a layout id and nothing to fill.
                if(cellRow.length<2){
                    return;
                }
                String pvarname=(String)cellRow[1];

                if(pvarname.equals("auto_payoff_realtime")){
                    // The default decides what an unset variable shows: realtime settlement reads
                    // as off until the server value says "on".
                    String value=KuaimaBaseApplication.theOne.getPaymentVar(pvarname,"off");
                    set(new Object[]{
                            R.id.svg_view,R.raw.realtime,
                            R.id.tv_title,"实时自动结算",
                            R.id.tv_info,"自动将支付宝收入转入结算账号",
                            R.id.tv_value,value.equals("on")?"开启":"关闭"
                    },view);

                    // The tag carries everything the check screen needs: variable name, title,
                    // current value and the on/off option pairs. Request code 1006 brings the
                    // choice back to onActivityResult.
                    view.setTag(Api.buildURL("check",new Object[]{
                            "name",cellRow[1].toString(),
                            "title","实时自动结算",
                            "value",value,
                            "options",JSONHelper.toJsonArraysByPairs("on","开启","off","关闭").toString(),
                            "request_code",1006
                    }));
                }
                else if(pvarname.equals("auto_payoff_nextday")){
                    // Unlike the other two switches, next-day settlement defaults to "on", so an
                    // unset value shows as enabled.
                    String value=KuaimaBaseApplication.theOne.getPaymentVar(pvarname,"on");
                    set(new Object[]{
                            R.id.svg_view,R.raw.oneplus,
                            R.id.tv_title,"隔日自动结算",
                            R.id.tv_info,"隔日自动将余额转入结算账号",
                            R.id.tv_value,value.equals("on")?"开启":"关闭"
                            },view);

                    view.setTag(Api.buildURL("check",new Object[]{
                            "name",cellRow[1].toString(),
                            "title","隔日自动结算",
                            "value",value,
                            "options",JSONHelper.toJsonArraysByPairs("on","开启","off","关闭").toString(),
                            "request_code",1006
                    }));
                }
                else if(pvarname.equals("auto_payoff_cross")){
                    // No row in getRows() carries this name, so this branch only runs if such a
                    // row is added.
                    String value=KuaimaBaseApplication.theOne.getPaymentVar(pvarname,"off");
                    set(new Object[]{
                            R.id.svg_view,R.raw.cross,
                            R.id.tv_title,"自动交叉结算",
                            R.id.tv_info,"将支付宝和微信的收入自动相互交叉结算",
                            R.id.tv_value,value.equals("on")?"开启":"关闭"
                            },view);

                    view.setTag(Api.buildURL("check",new Object[]{
                            "name",cellRow[1].toString(),
                            "title","自动交叉结算",
                            "value",value,
                            "options",JSONHelper.toJsonArraysByPairs("on","开启","off","关闭").toString(),
                            "request_code",1006
                    }));
                }
                else if(pvarname.equals("pay_rate"))
                {
                    set(new Object[]{R.id.svg_view,R.raw.rate,R.id.tv_name,"支付费率",R.id.tv_value,KuaimaBaseApplication.theOne.app_pay_rate},view);
                }
                else if(pvarname.equals("pay_limit_once"))
                {
                    set(new Object[]{R.id.svg_view,R.raw.once,R.id.tv_name,"单笔限额",R.id.tv_value,KuaimaBaseApplication.theOne.app_pay_limit_once},view);
                }
                else if(pvarname.equals("pay_limit_day"))
                {
                    set(new Object[]{R.id.svg_view,R.raw.day,R.id.tv_name,"每日限额",R.id.tv_value,KuaimaBaseApplication.theOne.app_pay_limit_day},view);
                }
                else if(pvarname.equals("ali_payoff_account"))
                {
                    // The raw value, which may be empty, goes into the input default before the
                    // display placeholder replaces it below.
                    String value=KuaimaBaseApplication.theOne.getPaymentVar(pvarname, "");
                    view.setTag(Api.buildURL("input",
                            new Object[]{
                                    "name",pvarname,
                                    "title","结算账号(支付宝)",
                                    "request_code",1005,
                                    "hint","请设定结算用支付宝收款账号。",
                                    "default",value
                            }
                    ));
                    // The placeholder only changes the cell text; the tag above already holds the
                    // real value.
                    if(Api.isNullOrEmpty(value)){
                        value="未设定";
                    }
                    set(new Object[]{
                            R.id.svg_view,R.raw.alipay,
                            R.id.tv_name,"支付宝结算账号",
                            R.id.tv_value,value}, view);
                }
                else if(pvarname.equals("ali_payoff_account_realname"))
                {
                    String value=KuaimaBaseApplication.theOne.getPaymentVar(pvarname,"");
                    // A locked name is taken from attestation data instead of the payment
                    // variable.
                    if(isPersonModifyAble()==false){
                        value=KuaimaBaseApplication.theOne.getAttestationVar("person_name","");
                    }
                    else {
                        view.setTag(Api.buildURL("input",
                                new Object[]{
                                        "name", pvarname,
                                        "title", "收款人真实姓名",
                                        "request_code", 1005,
                                        "hint", "请设定结算用支付宝收款人真实姓名。",
                                        "default", value
                                }
                        ));
                    }
                    if(Api.isNullOrEmpty(value)){
                        value="未设定";
                    }

                    set(new Object[]{
                            R.id.svg_view,0,
                            R.id.tv_name,"收款人真实姓名",
                            R.id.tv_value,value}, view);
                }
                else if(pvarname.equals("wx_payoff_account"))
                {
                    String value=KuaimaBaseApplication.theOne.getPaymentVar(pvarname, "");
                    String accountname="";
                    // An empty id turns the button into a bind prompt; otherwise it shows a masked
                    // id.
                    if(value==null||value.isEmpty()){
                        accountname="绑定本机微信";
                    }
                    else {
                        // Masks the stored id to its first and last three characters, e.g.
                        // "abcdefghij" becomes "已绑定：abc***hij". Shorter values keep what they have
                        // in each part.
                        accountname = String.format("已绑定：%s***%s", value.substring(0, Math.min(3, value.length())), value.substring(Math.max(0, value.length() - 3), value.length()));
                    }
                    // The input default is the raw stored id, not the masked label.
                    view.setTag(Api.buildURL("input",
                            new Object[]{
                                    "name",pvarname,
                                    "title","微信结算账号",
                                    "request_code",1005,
                                    "hint","请设定结算用微信收款账号。",
                                    "default",value
                            }
                    ));
                    if(Api.isNullOrEmpty(accountname)){
                        accountname="未设定";
                    }
                    set(new Object[]{
                    R.id.svg_view,R.raw.weixin,
                    R.id.tv_name,"微信结算账号",
                    R.id.btn_value,accountname}, view);
                    // The button binds this device's WeChat account directly. It asks for an open
                    // id and saves it as the payout account, without going through an input
                    // screen.
                    view.findViewById(R.id.btn_value).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            WXEntryActivity.requestOpenID(new IResponse() {
                                @Override
                                public void onResponse(boolean success, Object[] datas) {
                                    // The reply is read as {code, message or open id}; a code
                                    // other than 0 shows the message as an error.
                                    if (!success||datas==null) {
                                        toast("请求失败！");
                                        return;
                                    }

                                    if ((int)datas[0] != 0) {
                                        toast(datas[1].toString());
                                        return;
                                    }
                                    String openid = datas[1].toString();
                                    // Once the server accepts the value, the redraw reads the new
                                    // id back through getPaymentVar and masks it.
                                    KuaimaBaseApplication.theOne.setPaymentVar("wx_payoff_account", openid, new IOKFAILED() {
                                        @Override
                                        public void ok() {
                                            adapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void failed(String error) {
                                            toast(error);
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
                else if(pvarname.equals("wx_payoff_account_realname"))
                {
                    String value=KuaimaBaseApplication.theOne.getPaymentVar(pvarname,"");
                    // Same lock rule as the Alipay real-name row: the attested name is shown and
                    // no input tag is set.
                    if(isPersonModifyAble()==false){
                        value=KuaimaBaseApplication.theOne.getAttestationVar("person_name","");
                    }
                    else {
                        view.setTag(Api.buildURL("input",
                                new Object[]{
                                        "name", pvarname,
                                        "title", "收款人真实姓名",
                                        "request_code", 1005,
                                        "hint", "请设定结算用微信收款人真实姓名。",
                                        "default", value
                                }
                        ));
                    }


                    if(Api.isNullOrEmpty(value)){
                        value="未设定";
                    }
                    set(new Object[]{
                            R.id.svg_view,0,
                            R.id.tv_name,"收款人真实姓名",
                            R.id.tv_value,value}, view);
                }
            }
            @Override
            public Integer[] getLayoutOfRows() {
                // Takes the layout id from column 0 of every row, separators included, so the
                // adapter knows each row's cell type.
                return JSONHelper.matrix(getRows()).toIntegerArray(0);
            }
        };

        listview.setAdapter(adapter);
        set(R.id.txt_tip,KuaimaBaseApplication.theOne.app_payoff_tip);
        // The first balance fetch starts once the adapter is attached, because the reply handler
        // calls adapter.notifyDataSetChanged().
        refresh();
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        // Status 10 hides the attestation shortcut. Any other status, including 2, shows a text
        // button whose action is "attest_info".
        if(KuaimaBaseApplication.theOne.admin_attest_status==10){
            return null;
        }
        return new HeaderView.MenuButtonInfo(0,18,"去实名认证","attest_info");
    }

    void refresh(){
        // A usable reply is {0, message, balance, ali, wx} with an optional available triple after
        // it. Any other code shows datas[1] as a toast.
        rpc(70, 0, new IResponse() {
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

                balance=Api.getNumber(datas[2]);
                ali_balance=Api.getNumber(datas[3]);
                wx_balance=Api.getNumber(datas[4]);
                // With a reply of only five entries, the available fields keep their previous
                // values, which is 0.0 on the first load.
                if(datas.length>5) {
                    balance_available = Api.getNumber(datas[5]);
                    ali_available = Api.getNumber(datas[6]);
                    wx_available = Api.getNumber(datas[7]);
                }

                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The rows are rebuilt on each call, so the real-name layouts follow the current attestation
     * status every time the adapter asks for them.
     */
    Object[][] getRows(){
        Object[][] rows=new Object[][]{
                {R.layout.cell_image_label_value,"pay_rate"},
                {R.layout.cell_image_label_value,"pay_limit_once"},
                {R.layout.cell_image_label_value,"pay_limit_day"},
                {R.layout.cell_sep},
                {R.layout.cell_image_label_value_access,"ali_payoff_account"},
                {isPersonModifyAble()?R.layout.cell_image_label_value_access:R.layout.cell_image_label_value,"ali_payoff_account_realname"},
                {R.layout.cell_sep},
                {R.layout.cell_image_label_button,"wx_payoff_account"},
                {isPersonModifyAble()?R.layout.cell_image_label_value_access:R.layout.cell_image_label_value,"wx_payoff_account_realname"},
                {R.layout.cell_sep},
                {R.layout.cell_image_title_info_value_access,"auto_payoff_realtime"},
                {R.layout.cell_image_title_info_value_access,"auto_payoff_nextday"},

        };

        return rows;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==RESULT_OK)
        {
            // Codes 1005 (input) and 1006 (switch) come back from the screens named in the cell
            // tags. Any other code, or a cancelled result, changes nothing.
            if(requestCode==1005||requestCode==1006){
                Bundle b=data.getExtras();
                // A result without a "name" extra is ignored, because the variable to write would
                // be unknown.
                if(b.containsKey("name")) {
                    String name = b.getString("name");
                    String value=b.getString("value");
                    // The cell shows the new value only after the server accepts it. On failure
                    // the old value stays and the error is toasted.
                    KuaimaBaseApplication.theOne.setPaymentVar(name, value,new IOKFAILED() {
                        @Override
                        public void ok() {
                            adapter.notifyDataSetChanged();
                        }
                        @Override
                        public void failed(String error) {
                            toast(error);
                        }
                    });
                }
                return;
            }
        }
        return;
    }
}
