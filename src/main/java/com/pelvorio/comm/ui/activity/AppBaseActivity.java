/*
 * Adds a PIN lock, a header refresh hook, a status banner and RPC forwarding on top of
 * BaseActivity, all backed by the shared ShopApplication instance. On start after a return from
 * the home screen it asks the application to check the PIN and, on failure, lays a PinControl over
 * the root view and sets a static lock flag that keeps the options menu from opening. The same
 * overlay handles creating, changing and clearing the PIN. Banner type and text come from the
 * login status and the days left on the licence, and tapping a licence banner opens the licence
 * activity.
 */
package com.pelvorio.comm.ui.activity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.app.ShopApplication.LOGIN_STATUS;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.session.IResponseContext;
import com.pelvorio.comm.session.ISession;
import com.pelvorio.comm.ui.activity.BannerView.BANNER_TYPE;
import com.pelvorio.comm.ui.activity.PinControl.CHECK_TYPE;
import com.pelvorio.comm.utils.IOF;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.comm.utils.Param;

import org.json.JSONObject;

import java.util.List;

public abstract class AppBaseActivity extends BaseActivity {

    /**
     * Called on every resume and after each session log message.
     */
    protected abstract void refreshHeader();

    /**
     * Hook for subclasses: returning false makes updateBanner show NONE for that type.
     */
    protected boolean shouldShowBanner(BannerView.BANNER_TYPE bt) {
        return true;
    }
    
    /**
     * Static, so shared by every activity of this type: set when a PIN check fails and cleared
     * only when the PIN overlay succeeds; while set, onCreateOptionsMenu refuses the menu.
     */
    private static boolean gLocked = false;
    
    /**
     * Returns false and shows a lock overlay when the application's checkPin(null) fails; returns
     * true when it passes or when no application instance exists.
     */
    protected boolean checkPin() {
        
        if (ShopApplication.theOne != null) {
            if (ShopApplication.theOne.checkPin(null) == false) {
                gLocked = true;
                showPin((ViewGroup) getRootView(), CHECK_TYPE.CT_LOCK, new IOF(){

                    @Override
                    public void onOK() {
                        gLocked = false;
                    }

                    @Override
                    public void onFailed(String errmsg) {
                    }});
                
                return false;
            }
        }
        
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // The PIN is only checked when isBackFromHome reports a return from the home screen.
        if (ShopApplication.isBackFromHome(this)) {
            if (checkPin() == false) {
                return;
            }
        }
    }
    
    @Override
    protected void onResume () {
        super.onResume();
        refreshHeader();
    }
    
    protected void onLeftPressed() {
        // onWillBack can veto the back action.
        if (!onWillBack())
            return ;
        onBackPressed();
    }
    
    protected void onMenuPressed() {
        
    }


    
    
    @Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();

        // Screens whose size bits exceed LARGE are reported as LARGE only while the framework
        // opens the menu; the live configuration is restored right after so nothing else sees the
        // change.
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {

            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;

        } else {
            super.openOptionsMenu();
        }

    }


    @Override
    protected void onPause() {
        super.onPause();

        closeOptionsMenu();
    }
    
    /**
     * Non-null while an overlay is shown; showPin ignores further calls until onComplete clears
     * it.
     */
    PinControl pinView;
    protected void showPin(ViewGroup rootView, final CHECK_TYPE ct, final IOF iof) {
        if (pinView != null)
            return ;

        if (rootView == null) {
            toast("not root view");
            return;
        }
        
        pinView = new PinControl() {
            
            @Override
            protected void onComplete(final CHECK_TYPE ctype, boolean rc, String pin) {
                // Cleared first so the callbacks below may open a new overlay.
                pinView = null;
                if (!rc) {
                    if (iof != null)
                        iof.onFailed(null);
                    return ;
                }
                
                // Clear, create and update send the PIN to the application, a clear sending null;
                // any other type, such as the lock, reports straight to iof.
                if (ctype == CHECK_TYPE.CT_CLEAR_PIN || ctype == CHECK_TYPE.CT_CREATE_PIN || ctype == CHECK_TYPE.CT_UPDATE_PIN) {
                    ShopApplication.theOne.updatePin(ctype == CHECK_TYPE.CT_CLEAR_PIN ? null : pin, new IResponseContext(){

                        @Override
                        public void onResponse(boolean ok, Object[] response) {
                            if (ok){

                            	// Success and failure both alert, and dismissing the alert records
                            	// a new pause time and reruns onStart, which repeats the PIN check
                            	// if the app still counts as back from home.
                            	AppBaseActivity.this.alert(ctype == CHECK_TYPE.CT_CLEAR_PIN ? "密码已被取消." : ctype == CHECK_TYPE.CT_CREATE_PIN ? "密码创建成功，请牢记！" : "密码修改成功，请牢记！", new IOK() {
                                    @Override
                                    public void onOK() {
                                        ShopApplication.updateLastPauseTime(AppBaseActivity.this);
                                        AppBaseActivity.this.onStart();
                                    }
                                });
                            } else {
                            	AppBaseActivity.this.alert(ctype == CHECK_TYPE.CT_CLEAR_PIN ? "密码取消失败！" : ctype == CHECK_TYPE.CT_CREATE_PIN ? "密码创建失败！" : "密码修改失败！", new IOK() {
                                    @Override
                                    public void onOK() {
                                        ShopApplication.updateLastPauseTime(AppBaseActivity.this);
                                        AppBaseActivity.this.onStart();
                                    }
                                });
                            }
                        }

                        @Override
                        public Context getContext() {
                            return AppBaseActivity.this;
                        }});
                } else {
                    if (iof != null)
                        iof.onOK();
                }
            }

            @Override
            protected boolean checkPin(String pin) {
                // Entered PINs are validated by the application.
                return ShopApplication.theOne.checkPin(pin);
            }};

            pinView.show(rootView, ct);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        if(!super.onCreateOptionsMenu(menu)){
            return false;
        }
        if (gLocked)
            return false;
        return true;
    }
    
    /**
     * Foreground means the process named after the package has IMPORTANCE_FOREGROUND; no such
     * process gives false.
     */
    public boolean isForeground() {
        RunningAppProcessInfo appProcess = getRunningAppProcessInfo(getPackageName());

        if (appProcess == null) {
            return false;
        }

        return RunningAppProcessInfo.IMPORTANCE_FOREGROUND == appProcess.importance;
    }
    
    private RunningAppProcessInfo getRunningAppProcessInfo(String pkgName) {

        ActivityManager activityManager = (ActivityManager) this
                .getSystemService(ACTIVITY_SERVICE);

        // get running application processes
        List<RunningAppProcessInfo> processList = activityManager
                .getRunningAppProcesses();

        for (RunningAppProcessInfo appProcess : processList) {

            if (appProcess.processName.equals(pkgName)) {
                return appProcess;
            }
        }

        return null;
    }
    
    public boolean onLoginStatusChanged(LOGIN_STATUS prev, LOGIN_STATUS current, Object extra) {
        if (ShopApplication.theOne == null)
            return false;
        // Returns false when no application instance exists, otherwise the application's own
        // answer.
        return ShopApplication.theOne.onLoginStatusChanged(prev, current, extra);
    }
    
    @Override
    public void onSessionLog(ISession sender, String message) {
        // refreshHeader goes through MainThread.run, the same route ActivityStack uses to reach
        // the UI from a worker thread.
        MainThread.run(this, new Runnable(){
            @Override
            public void run() {
                refreshHeader();
            }});
    }
    
    /**
     * All rpc overloads forward to the shared session, adding this activity as the last argument.
     */
    public void rpc(int id, int command, Object[][] args, IResponse context) {
        ShopApplication.theOne.session.rpc(id, command, args, context, this);
    }

    public void rpc(int id, int command, Object[] args, IResponse context) {
        ShopApplication.theOne.session.rpc(id, command, args, context, this);
    }
    
    public void rpc(final int id, final int command, final JSONObject args, final IResponse context) {
        ShopApplication.theOne.session.rpc(id, command, args, context, this);
    }

    public void rpc(final int id, final int command, final IResponse context) {
        ShopApplication.theOne.session.rpc(id, command, context, this);
    }
    
    /**
     * Connection failure wins, but only once the login status is known; then licence days decide:
     * 0 or less is expired, 1 to 7 warns (5 days gives a text with 5), and 8 or more shows
     * nothing. The message comes back through text.
     */
    protected BANNER_TYPE getBanner(Param<String> text) {
        if (ShopApplication.theOne == null)
            return BANNER_TYPE.NONE;

        if (ShopApplication.theOne.getLoginStatus() != LOGIN_STATUS.UNKNOWN){
            if (ShopApplication.theOne.getLoginStatus() == LOGIN_STATUS.CONNECT_FAILED) {
                // The text differs by whether a session exists.
                text.set(ShopApplication.theOne.session == null ? "无网络连接！":"无法连接服务器，请检查你的网络设置");
                return BANNER_TYPE.CONNECT_FAILED;
            }
        }

        int days = ShopApplication.theOne.getDaysOfAppWillExpire();
        if (days <= 0){
            text.set("程序已过期，点击购买。");
            return BANNER_TYPE.LICENSE_EXPIRED;
        }else if (days < 8) {
            text.set(String.format("程序将在%d天后到期，点击购买。", days));
            return BANNER_TYPE.LICENSE_WILL_BE_EXPIRED;
        }
        
        return BANNER_TYPE.NONE;
    }
    
    protected void updateBanner(final BannerView banner) {

        if (banner == null)
            return;
        
        Param<String> text = new Param<String>();
        BANNER_TYPE bt = getBanner(text);
        // The click reads banner.bannerType at tap time, so a later showBanner changes what the
        // tap does.
        banner.showBanner(!shouldShowBanner(bt) ? BANNER_TYPE.NONE : bt, text.get(), new OnClickListener(){
            @Override
            public void onClick(View v) {
                onTapBanner(banner.bannerType);
            }});
    }
    
    protected boolean onTapBanner(BANNER_TYPE bt) {
        
        if (bt == BANNER_TYPE.LICENSE_WILL_BE_EXPIRED || bt == BANNER_TYPE.LICENSE_EXPIRED) {
            Bundle param = new Bundle();
            // The page number is the enum ordinal, so reordering BANNER_TYPE changes what the
            // licence activity receives.
            param.putInt("page", bt.ordinal());
            Goto(ShopApplication.theOne.getLicenseActivity(), false, param, 0);
            return true;
        }
        return false;
    }
    
    /**
     * Returns text as given.
     */
    protected String $(String text) {
        return text;
    }


}
