package com.pelvorio.kuaima.wxapi;

import com.pelvorio.comm.session.IResponse;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.json.JSONObject;

public class WXPayEntryActivity extends WXBaseEntryActivity implements IWXAPIEventHandler {

    /**
     * Starts a WeChat payment with the pay parameters the server signed; the result comes back
     * through onResp as [errCode, text]. Returns false when the request could not be sent.
     */
    public static boolean wxPay(JSONObject payInfo, IResponse response){
        PayReq req = new PayReq();
        req.appId = payInfo.optString("appid", WXAPPID);
        req.partnerId = payInfo.optString("partnerid");
        req.prepayId = payInfo.optString("prepayid");
        req.packageValue = payInfo.optString("package");
        req.nonceStr = payInfo.optString("noncestr");
        req.timeStamp = payInfo.optString("timestamp");
        req.sign = payInfo.optString("sign");

        iResponse=response;
        return getApi().sendReq(req);
    }

}
