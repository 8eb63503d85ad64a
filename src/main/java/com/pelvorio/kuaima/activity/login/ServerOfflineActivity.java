/*
 * Shown while the local server or the session is unavailable, and keeps retrying the login.
 * onResume and onDataChanged call showServerInfo, which reads the LocalServer state and sets the
 * title, info text, shop rows and server address. While the session is connected, it then
 * schedules retryLater. retryLater runs a 15-step countdown and then calls onRetry, which logs in
 * again or restarts the session. A failed login schedules another retry. All retries share
 * retry_timer; cancelRetry clears it before every new schedule and on pause, stop and destroy.
 */
package com.pelvorio.kuaima.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelvorio.comm.box.LocalServer;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.session.ISession;
import com.pelvorio.comm.ui.activity.BannerView;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.Logger;
import com.pelvorio.comm.utils.Timer;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaimacommon.R;

public class ServerOfflineActivity extends NavigateActivity{
    protected Button btnAction;
    protected Button btnRetryLogin;

    /**
     * Button labels handed to setButtonStatus, protected so they can be reused or changed outside
     * this class.
     */
    protected String strStartApp="启 动";
    protected String strStopApp="停 止";
    protected String strRefresh="刷 新";
    protected String strFindServer = "搜 寻";
    protected String strRetryLogin = "重 试";
    protected String strLogin = "登 入";
    protected String strCheckOut = "签 出";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_localserver_offline);
        btnAction= (Button) findViewById(R.id.btn_action);
        btnRetryLogin=(Button)findViewById(R.id.btn_try_login);
    }

    protected void cancelRetry()
    {
        if (retry_timer!=null)
        {
            retry_timer.cancel();
            retry_timer=null;
        }
    }

    @Override
    public boolean isNeedSession() {
        return false;
    }


    @Override
    public void onSessionLog(ISession oneSession,final String log)
    {
        super.onSessionLog(oneSession, log);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                set(R.id.tv_info,log);
            }
        });


    }

    /**
     * True only when the application singleton, its session and a live connection all exist.
     */
    protected boolean isServerConnected()
    {
        return KuaimaBaseApplication.theOne!=null && KuaimaBaseApplication.theOne.session!=null
                && KuaimaBaseApplication.theOne.session.isConnectionAlive();
    }


    /**
     * Pending retry countdown. cancelRetry stops it and resets it to null, so a new one can always
     * replace it.
     */
    Timer retry_timer=null;

    protected void retryLater(final String tip)
    {
        setTip(tip+"，稍后重试！");

        // Only app type 4 also reads the message aloud.
        if (KuaimaBaseApplication.theOne.getAppType() == 4)
        {
            KuaimaBaseApplication.theOne.speak(tip+"，稍后重试！");
        }

        cancelRetry();
        retry_timer = new Timer()
        {
            @Override
            protected void Bomb() {
                MainThread.run(ServerOfflineActivity.this,new Runnable()
                {
                    @Override
                    public void run() {
                        // The timer can fire after the activity has finished, so the retry is
                        // dropped unless it is still alive.
                        if (!Api.isActivityAlive(ServerOfflineActivity.this))
                        {
                            Logger.app_log("not activity");
                            return;
                        }
                        onRetry();
                    }
                });

            }
            @Override
            protected void onStick(final int nStepRemain)
            {
                MainThread.run(ServerOfflineActivity.this,new Runnable()
                {
                    @Override
                    public void run() {
                        // The countdown is written out only for the last 10 steps, one step per
                        // second in the text. For example, with 7 remaining, the info line reads
                        // the tip followed by "，7秒后重试！".
                        if (nStepRemain<=10)
                            set(R.id.tv_info,String.format("%s，%d秒后重试！",tip,nStepRemain));
                    }
                });

            }
        };
        retry_timer.start(15, 1F);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming refreshes the screen, and if the session is connected this also starts a new
        // retry countdown.
        showServerInfo();
    }

    protected boolean isAppHasLogin()
    {
        return KuaimaBaseApplication.theOne!=null && KuaimaBaseApplication.theOne.hasLogin();
    }

    @Override
    protected void onStop() {
        super.onStop();
        cancelRetry();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling on pause and stop means no retry fires while the screen is hidden; onResume
        // schedules a fresh one.
        cancelRetry();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelRetry();
    }
    @Override
    protected void onDataChanged()
    {
        super.onDataChanged();
        // Posted through MainThread.run because showServerInfo updates views.
        MainThread.run(this,new Runnable()
        {
            @Override
            public void run() {
                showServerInfo();
            }
        });

    }

    /**
     * Address shown in the server row. Every showServerInfo call sets it again, from dvc_info or
     * the "<云服>" placeholder.
     */
    protected String server_ip=null;

    protected void showServerInfo()
    {

        if (KuaimaBaseApplication.theOne==null)
            return;

        LocalServer localServer=KuaimaBaseApplication.theOne.getLocalServer();

        // Any missing link means offline: no live session, no LocalServer, app_run_mode 2, or no
        // device info. Without device info there is no address, so the placeholder is shown.
        if (!isServerConnected() || localServer ==null || localServer.app_run_mode==2 || localServer.dvc_info==null )
        {
            setTitle("服务器掉线");

            if (localServer!=null && localServer.dvc_info!=null) {
                server_ip = localServer.dvc_info.dvc_lip;
            }else
            {
                server_ip = "<云服>";
            }

            setButtonStatus(btnAction, null);
            setButtonStatus(btnRetryLogin, strRetryLogin);

        }
        else if (localServer.dvc_info.box_info == null)
        {

            // Device info is known but box_info is not, so the screen still reads offline but
            // keeps the device address.
            setTitle("服务器掉线");
            server_ip=localServer.dvc_info.dvc_lip;
            set(R.id.tv_info,getTitle());
            setButtonStatus(btnAction,strFindServer);
            setButtonStatus(btnRetryLogin,strRefresh);
        }
        else {
            server_ip=localServer.dvc_info.dvc_lip;
            // The running status selects the title and labels for codes 0 through 5. Any other
            // code leaves the title and buttons as they were.
            int code= localServer.getRunningStatus();
            if (code==0)
            {
                // For status 0, has_checked_out decides between a stopped service and one still
                // waiting to be checked out.
                if (localServer.dvc_info.box_info.appInfo.has_checked_out)
                {
                    //已签出
                    setTitle("服务中断");
                    set(R.id.tv_info,getTitle());
                    setButtonStatus(btnAction, strStartApp);
                    setButtonStatus(btnRetryLogin, strRefresh);
                }
                else
                {
                    //未签出
                    setTitle("未签出");
                    set(R.id.tv_info,"本地服务是不可用，因尚未签出到本地服务器");
                    setButtonStatus(btnAction, strCheckOut);
                    setButtonStatus(btnRetryLogin, strRefresh);
                }

            }
            else if (code==1)
            {
                setTitle("服务启动中...");
                set(R.id.tv_info,getTitle());
                setButtonStatus(btnAction, strStopApp);
                setButtonStatus(btnRetryLogin, strRefresh);
            }
            else if (code==2)
            {
                setTitle("服务运行中");
                set(R.id.tv_info,getTitle());
                setButtonStatus(btnAction, strStopApp);
                setButtonStatus(btnRetryLogin, strLogin);
            }
            else if (code==3)
            {
                setTitle("服务签入中...");
                set(R.id.tv_info,getTitle());
                setButtonStatus(btnAction, null);
                setButtonStatus(btnRetryLogin, strRefresh);
            }
            else if (code==4)
            {
                setTitle("签出中...");
                set(R.id.tv_info,getTitle());
                setButtonStatus(btnAction, null);
                setButtonStatus(btnRetryLogin, strRefresh);
            }
            else if (code==5)
            {
                setTitle("升级中...");
                set(R.id.tv_info,getTitle());
                setButtonStatus(btnAction, null);
                setButtonStatus(btnRetryLogin, strRefresh);
            }

        }

        set(R.id.tv_name, "商户名称:", R.id.shop_name_group);
        set(R.id.tv_value, KuaimaBaseApplication.theOne.space_name, R.id.shop_name_group);

        set(R.id.tv_name, "商户账号:", R.id.shop_account_group);
        set(R.id.tv_value, "-", R.id.shop_account_group);
        // The arrow icon is hidden in the shop-name row, and the account row is hidden entirely.
        findViewById(R.id.shop_name_group).findViewById(R.id.svg_jiantou).setVisibility(View.INVISIBLE);
        findViewById(R.id.shop_account_group).setVisibility(View.GONE);

        set(R.id.tv_name, "服务器地址:", R.id.shop_server_address_group);
        set(R.id.tv_value, server_ip, R.id.shop_server_address_group);
        findViewById(R.id.shop_server_address_group).findViewById(R.id.svg_jiantou).setVisibility(View.INVISIBLE);
        View shop_server_address_group=findViewById(R.id.shop_server_address_group);
        if (shop_server_address_group != null) {
            // The tag holds an "input" URL built by Api.buildURL with name server_address, the
            // current address and request code 1005. That code is one of the two onActivityResult
            // accepts.
            shop_server_address_group.setTag(Api.buildURL("input", new Object[]{"name", "server_address", "title", "修改地址", "value", server_ip, "request_code", 1005}));
        }
        // The retry uses the title just set as its tip. Each refresh while connected restarts the
        // 15-step countdown.
        if (isServerConnected())
        {
            retryLater(getTitle().toString());
        }
        else {
            Logger.app_log("网络未连接");
        }
    }

    protected void setButtonStatus(Button button,String title){
        // Every call hides the button in this class, and the title is not used here.
        button.setVisibility(View.GONE);
    }

    protected void setTip(String tip){
        set(R.id.tv_info,tip);
    }
    /**
     * Any pending countdown is dropped first so a manual and a timed retry cannot overlap.
     */
    public void onRetry()
    {
        cancelRetry();
        //重新创建连接
        setTip("连接中...");
        if (isServerConnected())
        {
            // loginUser gets this activity and false. Success does nothing here; failure retries
            // with the reason as the tip, but only while the session is still connected.
            KuaimaBaseApplication.theOne.loginUser(new IOKFAILED() {
                @Override
                public void ok() {
                }

                @Override
                public void failed(String reason) {

                    if (isServerConnected()) {
                        retryLater(reason);
                    }
                }
            } ,this,false);
        }
        else
        {
            // With no live connection, the session is started instead of attempting a login.
            KuaimaBaseApplication.theOne.session.start();
        }
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        return new HeaderView.MenuButtonInfo(com.renmera.store.R.raw.menu,26);
    }

    @Override
    public boolean onRightMenuClick() {
        popupWindow(R.layout.popup_exit,null);
        return true;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Any click closes an open popup before the clicked view is handled.
        if (popup!=null) {
            popup.dismiss();
            popup=null;
        }
        if (view.getId() == R.id.btn_exit) {
            confirm("您确定要退出吗？", new IOK() {
                @Override
                public void onOK() {
                    // The token is cleared before exit, so the next start does not reuse it.
                    KuaimaBaseApplication.theOne.clearToken();
                    KuaimaBaseApplication.theOne.exit();
                }
            });
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Accepts results for request codes 1005 and 6 with RESULT_OK. Only an extra named
        // server_address (case ignored) changes server_ip, and the next showServerInfo replaces
        // that value again.
        if ((requestCode==1005 || requestCode==6) && resultCode==RESULT_OK)
        {
            Bundle bundle=data.getExtras();
            if (bundle.containsKey("name"))
            {
                String name=bundle.getString("name");
                String value=bundle.getString("value");
                if (name.equalsIgnoreCase("server_address")){
                    server_ip=value;
                }
            }
        }
    }

    @Override
    protected boolean shouldShowBanner(BannerView.BANNER_TYPE type) {
        return false;
    }
}
