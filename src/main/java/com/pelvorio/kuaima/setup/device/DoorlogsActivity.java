package com.pelvorio.kuaima.setup.device;

import android.os.Bundle;

import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.Const;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

/**
 * Door log of the self-service shop ("door_logs", the 日志 row of SelfShopActivity), fetched from
 * the shop's screen with the GET_DOOR_LOG screen command.
 */
public class DoorlogsActivity extends NavigateActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_view);
        setTitle("门禁日志");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Screen 0, as SelfShopActivity refreshes its screen with. The arguments go in the order
        // the other screen_rpc callers use: screen first, then the SCREEN_RPC_KEY sent as "key".
        KuaimaBaseApplication.theOne.screen_rpc(0, Const.SCREEN_RPC_KEY.GET_DOOR_LOG, null, new IResponse() {
            @Override
            public void onResponse(boolean ok, Object[] result) {
                if (!ok || result == null) {
                    toast("请求失败！");
                    return;
                }
                if ((Integer) result[0] != 0) {
                    toast(result[1].toString());
                    return;
                }
                set(R.id.tv_log, String.valueOf(result[1]), getRootView());
            }
        }, this);
    }
}
