/*
 * Shows a QR code that another device scans to log in. requestNewCode asks the cloud for a login
 * code through rpc(18, 11). On success it stores the code on the application singleton and draws
 * it as a QR bitmap. On failure it shows a message instead. The code is requested again when the
 * activity is created, when the image is tapped, and each time the refresh timer fires; onStop
 * cancels that timer.
 */
package com.pelvorio.kuaima.activity.login;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.Timer;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaimacommon.R;

public class LoginByBarcodeActivity extends NavigateActivity{
    ImageView iv_barcode;
    /**
     * Refresh timer for the current code. Only one exists at a time, and it is null after onStop.
     */
    Timer timer=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_by_barcode);
        setTitle("扫码登入");

        iv_barcode=(ImageView)findViewById(R.id.iv_barcode);
        iv_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestNewCode();
            }
        });
        requestNewCode();
    }

    @Override
    protected boolean isForcePortrait() {
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (timer!=null)
        {
            timer.cancel();
            timer=null;
        }
    }
    void requestNewCode()
    {
        //通知云平台创建一个登入码
        if (timer!=null)
            timer.cancel();
        rpc(18, 11, new IResponse() {
            @Override
            public void onResponse(boolean isOK, Object[] body) {
                if (isOK && body!=null)
                {
                    // A nonzero status in body[0] means body[1] is an error text to show; zero
                    // means body[1] is the login code.
                    if ((int)body[0]!=0)
                    {
                        set(com.renmera.store.R.id.tv_info,body[1].toString());
                    }
                    else {
                        //创建二维码
                        set(com.renmera.store.R.id.tv_info,"请通过快码收银扫描上方二维码登入");
                        // Kept on the shared application object rather than in this activity.
                        KuaimaBaseApplication.theOne.invite_code=body[1].toString();
                        // dp2px converts 200dp to pixels for both sides, so the code is square at
                        // the same physical size on any screen density.
                        Bitmap bitmap = Api.createZxingqrCode(KuaimaBaseApplication.theOne.invite_code, Api.dp2px(LoginByBarcodeActivity.this, 200), Api.dp2px(LoginByBarcodeActivity.this, 200));
                        iv_barcode.setImageBitmap(bitmap);
                    }
                }
                else
                {
                    set(com.renmera.store.R.id.tv_info,"请求登入二维码失败！");
                }
            }
        });

        //每60秒自动创建一次
        timer=new Timer() {
            @Override
            protected void Bomb() {
                // Re-entered through MainThread.run because requestNewCode updates views and
                // replaces the timer.
                MainThread.run(LoginByBarcodeActivity.this,new Runnable(){
                    @Override
                    public void run() {
                        requestNewCode();
                    }
                });
            }
        };
        timer.start(60,1);

    }

}
