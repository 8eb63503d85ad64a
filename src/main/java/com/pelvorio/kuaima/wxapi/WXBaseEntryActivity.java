/*
 * Receives the WeChat SDK's callbacks for login authorization, payment and sharing. onCreate
 * passes the launching intent to one shared IWXAPI, which dispatches it to onReq or onResp here.
 * onResp picks a branch by response type and reports the outcome to the static iResponse, which a
 * caller must register before sending the request. Most branches then clear that callback so it
 * fires at most once. onResp finishes the activity on every path.
 */
package com.pelvorio.kuaima.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.session.IResponse;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXBaseEntryActivity extends Activity implements IWXAPIEventHandler {

    public final static String WXAPPID="YOUR_WX_APP_ID";
    /**
     * Static so a sender (see WXEntryActivity.requestOpenID) can register it before the SDK starts
     * this activity; it holds one pending callback, and a new registration replaces the old one.
     */
    protected static IResponse iResponse=null;
    private static IWXAPI api = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent parses the intent the SDK delivered and calls back onReq or onResp on this
        // handler.
        api = getApi();
        api.handleIntent(getIntent(), this);
    }

    public static IWXAPI getApi(){
        if (api==null){
            // Created lazily with the app id and cached in the static field, so request senders
            // and this activity share one instance.
            api = WXAPIFactory.createWXAPI(NetApp.theOne,WXAPPID);
        }
        return api;
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Incoming requests only toast the openId; unlike onResp this does not finish the
        // activity.
        NetApp.toast(baseReq.openId);
    }

    @Override
    public void onResp(BaseResp resp) {

        if (resp instanceof SendAuth.Resp){

            //授权登录
            switch (resp.errCode){
                case BaseResp.ErrCode.ERR_OK://用户同意

                    //微信授权
                    SendAuth.Resp s = (SendAuth.Resp)resp;
                    // Only an authorization sent with state "query_openid" is exchanged with the
                    // server; any other state finishes without calling iResponse.
                    if (s.state.equals("query_openid")) {
                        // The auth code goes to session rpc 78 as a single key/value pair, and the
                        // server's reply is forwarded to iResponse, which is then cleared; being
                        // static, the callback is still reachable after this activity finishes.
                        ShopApplication.theOne.session.rpc(78, 0, new String[][]{{"code", s.code}}, new IResponse() {
                            @Override
                            public void onResponse(boolean success, Object[] replies) {
                                if (iResponse!=null) {
                                    iResponse.onResponse(success, replies);
                                    iResponse=null;
                                }
                            }
                        }, this);
                    }
                    // Returns early, so the shared finish() at the end is not reached twice.
                    finish();
                    return;

                // Denied, cancelled and communication failures report success=true with {errCode,
                // errStr}, so callers must judge the outcome by the code, not by the flag.
                case BaseResp.ErrCode.ERR_AUTH_DENIED://用户拒绝授权
                case BaseResp.ErrCode.ERR_USER_CANCEL://用户取消
                case BaseResp.ErrCode.ERR_COMM:
                    if (iResponse!=null) {
                        iResponse.onResponse(true,new Object[]{resp.errCode, resp.errStr});
                    }
                    break;

                default:
                    //其他返回
                    Log.i("savedInstanceState", "发送返回");
                    if (iResponse!=null) {
                        iResponse.onResponse(true,new Object[]{resp.errCode, resp.errStr});
                        iResponse=null;
                    }
                    finish();
                    return;
            }
        }else if (resp instanceof PayResp){

            //微信支付
            //这里就是微信支付返回信息的回调，和服务器没有关系
            PayResp payResp = (PayResp) resp;

            String s = payResp.extData;
            // Payment results are delivered only when the response type is COMMAND_PAY_BY_WX and a
            // callback is registered; every reply has the form {code, text}, and on code 0 the
            // text is the extData carried back from the pay request.
            if(payResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && iResponse != null) {
                switch (payResp.errCode) {
                    case 0:  //0为成功
                        iResponse.onResponse(true, new Object[]{0, s});
                        break;
                    case -1:
                        iResponse.onResponse(true,new Object[]{-1,"支付错误"});
                        break;
                    case -2: //用户取消
                        iResponse.onResponse(true,new Object[]{-2,"支付尚未完成"});
                        break;
                    default:
                        iResponse.onResponse(true,new Object[]{payResp.errCode, payResp.errStr});
                        break;
                }
                iResponse=null;//回调后设为null，防止回调两次
            }
        }else if (resp instanceof SendMessageToWX.Resp) {
            SendMessageToWX.Resp response = (SendMessageToWX.Resp) resp;
            // A share result never touches iResponse; only a nonzero code shows a toast with
            // errStr and the transaction id.
            if (response.errCode != 0) {
                Toast.makeText(this, "分享失败!" + response.errStr + response.transaction, Toast.LENGTH_SHORT).show();
            }
        }
        // Reached by the auth error codes, payment, share and any other response type.
        finish();
    }
}
