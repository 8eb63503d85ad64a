/*
 * requestOpenID starts a WeChat login authorization: it stores the caller's callback in the shared
 * static iResponse, then sends a request whose "query_openid" state routes it to the openid
 * exchange in onResp.
 */
package com.pelvorio.kuaima.wxapi;

import com.pelvorio.comm.session.IResponse;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends WXBaseEntryActivity implements IWXAPIEventHandler {

    public static void requestOpenID(IResponse response){
        //微信授权
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "query_openid";//用于标识自己的请求，自己加的，不是sdk

        iResponse=response;
        getApi().sendReq(req);

    }

}
