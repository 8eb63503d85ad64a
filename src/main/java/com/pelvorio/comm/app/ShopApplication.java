/*
 * Keeps the process-wide state of a shop client and drives its login over a WebSocket session.
 * onCreate reads saved credentials from app.dat in the files directory, then starts the session.
 * When the session reports CONNECT_OK, a background thread calls loginUser, which sends either a
 * token login or an app check as an RPC. onLoginResult turns the reply into a LOGIN_STATUS plus
 * user, shop and app settings (setUserInfo, setAppInfo), and those setters write app.dat back
 * through save. setLoginStatus hands each change to the current activity or, with none, to
 * onLoginStatusChanged, which picks the next screen; further RPC helpers cover registration, SMS,
 * passwords, shop data and a dot-path tree of server variables in sys_vars.
 */
package com.pelvorio.comm.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.InputDevice;

import com.veltatix.jni.DocumentInfo;
import com.pelvorio.comm.box.LocalServer;
import com.pelvorio.comm.device.InputDeviceListener;
import com.pelvorio.comm.nb.Document;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.session.IResponseContext;
import com.pelvorio.comm.session.ISession;
import com.pelvorio.comm.session.IWebSocketSession;
import com.pelvorio.comm.session.Session;
import com.pelvorio.comm.session.WebSocketSession;
import com.pelvorio.comm.session.connection.HttpHelper;
import com.pelvorio.comm.ui.activity.ActivityStack;
import com.pelvorio.comm.ui.activity.AppBaseActivity;
import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.ui.activity.StartupActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.Config;
import com.pelvorio.comm.utils.CrashHandler;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.comm.utils.Logger;
import com.pelvorio.comm.utils.Param;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the activity classes, notification icon, startup layout, document info and PIN
 * handling through the abstract methods. The session calls back into this object as its handler
 * for status changes, server address, proxy port and kick-out events.
 */
public abstract class ShopApplication extends NetApp implements IWebSocketSession.IWebSocketSessionHandler {
    public class APP_BLOCK_MODE {
        public static final int BLOCK_LOGIN = 1;
        public static final int BLOCK_NONE = 0;
        public static final int BLOCK_UNTILL_ATTEST = 2;
        public static final int BLOCK_WHILE_DESTROYED = 12;
        public static final int BLOCK_WHILE_DESTROYING = 11;
    }

    /**
     * App type codes passed to the constructor; getDefaultRole maps them to DVC_ROLE values and
     * logout picks its RPC operation from them.
     */
    public class APP_TYPE {
        public static final int BEAUTYROOM = 6;
        public static final int KUAIMA = 3;
        public static final int KUAIMA_SCREEN = 4;
        public static final int MINBOX = 5;
        public static final int UNKNOWN = 0;
        public static final int WAGES_MASTER = 1;
        public static final int WAGES_WORKER = 2;
        public static final int WEISHANG = 8;
        public static final int YIBU = 7;
    }

    public class ATTEST_STATUS {
        public static final int ATTEST_ING = 2;
        public static final int ATTEST_OK = 10;
        public static final int ATTEST_REJECT = 3;
        public static final int NOT_ATTEST = 0;
    }

    /**
     * Device role codes sent as "role" in login requests; getDefaultRole gives the default per app
     * type, and hasLogin treats KUAIMA (10) on its own.
     */
    public class DVC_ROLE {
        public static final int HAOHAODIAN = 20;
        public static final int KUAIMA = 10;
        public static final int KUAIMA_SCREEN = 11;
        public static final int MASSAGE = 30;
        public static final int MINBOX = 1;
        public static final int UNKNOWN = 0;
        public static final int WAGES_MASTER = 6;
        public static final int WAGES_WORKER = 7;
        public static final int YIBU = 40;
    }

    /**
     * Login state values; LOGIN_STATUS_STRING is indexed by ordinal, so reordering or adding a
     * constant needs the matching text at the same position.
     */
    public enum LOGIN_STATUS {
        UNKNOWN,
        SLEEPING,
        NO_ACCOUNT,
        LOGOUT,
        CONNECTING,
        CONNECT_OK,
        CONNECT_FAILED,
        CONNECTION_INTERRUPT,
        CONNECTION_CLOSED,
        LOGIN_ING,
        LOGIN_FAILED,
        LOGIN_MASTER_OK,
        LOGIN_WORKER_OK,
        LOAD_FAILED,
        APP_NEED_UPGRADE,
        APP_NEED_REDIRECT,
        KICKED_OUT,
        LOGIN_CHECK_FAILED,
        LOGIN_EXPIRED,
        NOT_REGIST,
        LOGIN_OK,
        WAITING_IN_LOBBY,
        NOT_CONFIG,
        APP_SERVER_OFFLINE,
        APP_LICENSE_EXPIRED,
        WAITING_FOR_ACTIVATION;
    }

    /**
     * Reply codes read from results[0] by the non-wages branch of onLoginResult, which switches on
     * the literal values rather than these names.
     */
    public class LOGIN_APP_RESULT {
        public static final int APP_BLOCKING = 101;
        public static final int APP_BLOCK_BECAUSE_DESTROYED = 103;
        public static final int APP_BLOCK_BECAUSE_DESTROYING = 102;
        public static final int APP_LICENSE_EXPIRED = 120;
        public static final int APP_NEED_REDIRECT = 4;
        public static final int APP_NEED_UPGRADE = 3;
        public static final int APP_SERVER_OFFLINE = 111;
        public static final int CHOOSE_A_SHOP = 2;
        public static final int INVALID_ACCOUNT = 20;
        public static final int INVALID_ACCOUNT_OR_PASSWORD = 40;
        public static final int INVALID_PASSWORD = 30;
        public static final int INVALID_SHOP_CASE = 70;
        public static final int INVALID_TOKEN = 60;
        public static final int LOGIN_FAILED = 90;
        public static final int LOGIN_OK = 0;
        public static final int NOT_REGIST = 10;
        public static final int TOKEN_EXPIRED = 50;
        public static final int WAITING_FOR_ACTIVATION = 1;
    }

    /**
     * Reply codes for the wages branch of onLoginResult, which also handles -2 and -6 and treats
     * any other code as a failed login.
     */
    public class LOGIN_WAGES_RESULT {
        public static final int APP_NEED_REDIRECT = 4;
        public static final int APP_NEED_UPGRADE = 3;
        public static final int LOGIN_OK_WAGES_CARD = 2;
        public static final int LOGIN_OK_WAGES_SHEET = 1;
        public static final int NO_ACCOUNT = 0;
    }

    /**
     * Written by updateLastPauseTime together with gLastPauseTime.
     */
    public static Activity gLastActivity = null;
    public static long gLastPauseTime = 0;
    /**
     * Static, so it is shared across instances; setBackgroundMode changes it and notifies theOne
     * only on a real change.
     */
    private static boolean is_background_mode = false;
    /**
     * Set by the constructor and cleared by exit; static helpers and callbacks reach the live
     * application through it, so it is null before construction and after exit.
     */
    public static ShopApplication theOne = null;
    /**
     * Created and started in onCreate and set to null by exit; most methods call it without a null
     * check, so they need onCreate to have run and exit not to have run.
     */
    public IWebSocketSession session;
    /**
     * Filled by setUpgradeInfo with title, msg, url and exit keys, and read by the
     * APP_NEED_UPGRADE branch of onLoginStatusChanged.
     */
    private JSONObject upgrade_info;
    /**
     * Changed only through setLoginStatus, so that every change reaches a handler.
     */
    private LOGIN_STATUS _login_status;
    public String[] LOGIN_STATUS_STRING;
    public String account = null;
    protected ActivityStack activityStack;
    public int app_type;
    public int ver;
    public int app_id;
    /**
     * Highest revision id reported by the server. setHostReviseID only raises it, while clearToken
     * and the password login reset it to 0; token logins send it as "rid".
     */
    private int host_revise_id;
    public boolean is_admin;
    public JSONArray passports;
    public String admin_attest_comment;
    public int admin_attest_status;
    public String app_bind_phone;
    public int app_block_mode;
    public String app_buy_desc;
    public String app_buy_url;
    public int app_latest_version;
    public String app_latest_version_url;
    public boolean app_license_accepted;
    public String app_license_url;
    public String app_privacy_url;
    public String app_share_logo_fmt;
    public String shop_media_url_fmt_v1;
    public String share_app_license;
    public String share_menu_license;
    public String app_payoff_tip;
    public JSONObject app_pay_methods;
    public String app_pay_rate;
    public String app_pay_limit_once;
    public String app_pay_limit_day;
    public String app_support_phone;
    public String app_support_url;
    public String app_uid;
    public JSONObject app_valid_ble_scanners;
    public Date app_valid_date;
    private JSONObject app_valid_keyboards;
    private JSONObject app_valid_printers;
    private JSONObject app_valid_scanners;
    public String app_yingshi_key;
    public String app_yingshi_token;
    protected String[] default_units;
    protected String dvc_no;
    /**
     * Set from getDefaultRole in the constructor, replaced by a saved value in load and by the
     * role argument of the password login.
     */
    protected int dvc_role;
    boolean is_license_accept;
    boolean is_privacy_accept;
    public String lan;
    public LocalServer local_server;
    public String market;
    public int minbox_latest_version;
    public String minbox_latest_version_url;
    public String pin;
    public JSONArray promotions;
    public JSONArray vouchers;
    /**
     * One-shot server address: setRedirectInfo stores it and getCloudServer clears it on its next
     * call, whether or not it parses.
     */
    protected String redirectURI;
    private JSONArray users;
    public String user_name;
    public int wek_attest_status;
    public String wek_attest_comment;
    public JSONObject weks_attest_info;
    public JSONObject wek_attestation;
    public JSONObject shop_info;
    public JSONObject sys_vars;
    public String user;
    public int space;
    public int user_id;
    public String space_name;
    public String token;
    public boolean token_expired;
    /**
     * Port returned by getProxyPort for every identify value.
     */
    int ssl_proxy_port;

    public abstract boolean checkPin(String str);

    protected abstract DocumentInfo getDocInfo(Context context);

    public abstract Class<?> getLicenseActivity();

    public abstract Class<?> getLoginActivity();

    public abstract Class<?> getMainActivity();

    public abstract int getNotifyIcon();

    public abstract Class<?> getRegistActivity();

    public abstract int getStartupLayout();

    public abstract boolean updatePin(String str, IResponseContext iResponseContext);

    /**
     * Maps an APP_TYPE value to its DVC_ROLE default; for example MINBOX (5) gives role 1 and YIBU
     * (7) gives 40, while WEISHANG (8), UNKNOWN and any other value give 0. save and load compare
     * dvc_role against this value to decide whether it is written or restored.
     */
    static int getDefaultRole(int app_type) {
        if (app_type == 6) {
            return 30;
        }
        if (app_type == 5) {
            return 1;
        }
        if (app_type == 3) {
            return 10;
        }
        if (app_type == 4) {
            return 11;
        }
        if (app_type == 1) {
            return 6;
        }
        if (app_type == 2) {
            return 7;
        }
        if (app_type == 7) {
            return 40;
        }
        return 0;
    }

    {
        // Instance field defaults run before the constructor body, so the constructor and a later
        // load can overwrite them.
        this._login_status = LOGIN_STATUS.UNKNOWN;
        this.activityStack = new ActivityStack();
        // One text per LOGIN_STATUS constant in declaration order, 26 each. onLoginStatusChanged
        // logs LOGIN_STATUS_STRING[ordinal], so a missing entry would throw
        // ArrayIndexOutOfBoundsException.
        this.LOGIN_STATUS_STRING = new String[]{"未知", "睡眠中", "账号无效", "退出登入", "连接中", "已连接", "连接失败",
                "连接中断", "连接关闭", "登入中", "登入失败", "登入工资表成功", "登入员工工资表成功", "加载失败", "程序需要升级",
                "服务器重定向", "登入被踢出", "登入验证失败", "登入已失效", "账号未登记", "登入成功", "登入等待", "账号未完成配置",
                "应用服务器掉线", "应用许可已失效", "等待激活"};
        this.redirectURI = null;
        this.local_server = null;
        this.app_type = 0;
        this.ver = 1;
        this.app_id = 5;
        this.host_revise_id = 0;
        this.is_admin = false;
        this.passports = new JSONArray();
        // The server-driven settings below start with built-in values; setAppInfo replaces each
        // one whose key appears in the app info object.
        this.app_buy_url = String.format("http://%s/books/buy.html", new Object[]{"www.shophost.example"});
        this.app_buy_desc = "";
        this.app_yingshi_key = "";
        this.app_yingshi_token = "";
        this.app_license_accepted = false;
        this.app_share_logo_fmt = "http://shophost.example/menu/share_logos/%s";
        this.shop_media_url_fmt_v1 = "";
        this.app_support_url = String.format("http://%s/support/kuaima.html", new Object[]{Config.SERVER_PORT});
        this.app_license_url = String.format("http://%s/kuaima/kuaima-license-statement.html", new Object[]{Config.SERVER_PORT});
        this.app_privacy_url = String.format("http://%s/kuaima/kuaima-privacy-statement.html", new Object[]{Config.SERVER_PORT});
        this.app_support_phone = "400-000-0000";
        this.app_latest_version_url = "";
        this.share_app_license = "将APP通过微信分享给您的好友，每一次推荐成功（注册成功），好友和您都将获赠现金抵用券¥10元，快快来分享这款方便又好用的手机收银机吧！";
        this.share_menu_license = "将产品目录分享至微信，开启线上销售与推广！";
        this.app_latest_version = 0;
        this.minbox_latest_version = 0;
        this.minbox_latest_version_url = "";
        this.app_bind_phone = null;
        this.app_uid = "";
        this.app_valid_date = null;
        this.admin_attest_status = 0;
        this.admin_attest_comment = "";
        this.wek_attest_status = 0;
        this.wek_attest_comment = "";
        this.weks_attest_info = new JSONObject();
        this.wek_attestation = new JSONObject();
        this.app_pay_methods = new JSONObject();
        this.app_block_mode = 0;
        this.user_name = "";
        this.users = new JSONArray();
        this.vouchers = new JSONArray();
        this.promotions = new JSONArray();
        this.app_valid_printers = new JSONObject();
        // Default scanner list used until setAppInfo receives app_valid_scanners;
        // isScannerDeviceValid checks device names against its keys.
        this.app_valid_scanners = JSONHelper.toJsonObject(new Object[]{"BarCode Scanner HID", "0000"});
        this.app_valid_ble_scanners = JSONHelper.toJsonObject(new Object[]{"BarCode Scanner BLE", "0000"});
        this.app_valid_keyboards = new JSONObject();
        this.default_units = new String[]{"包", "瓶", "袋", "个", "盒", "件", "斤", "公斤"};
        this.app_pay_rate = "2%";
        this.app_pay_limit_once = "200";
        this.app_pay_limit_day = "5000";
        this.app_payoff_tip = "备注：\n  1、来自微信的收入需隔日才能结算。\n  2、结算至微信，每日限额200元。\n  3、结算至支付宝，最低0.1元，结算限额5万元。";
        this.shop_info = new JSONObject();
        this.sys_vars = new JSONObject();
        this.user = "";
        this.space = 0;
        this.user_id = 0;
        this.space_name = "";
        this.market = "";
        this.token = "";
        this.token_expired = false;
        this.pin = "";
        this.lan = "";
        this.is_license_accept = false;
        this.is_privacy_accept = false;
        this.dvc_no = "";
    }

    /**
     * Receives the saved "config" object in load, which can be null when the file has none; it
     * pairs with getConfig, whose result save writes under the same key.
     */
    protected void onLoadConfig(JSONObject config) {
    }

    /**
     * Config object written by save; subclasses override it together with onLoadConfig so the two
     * round-trip.
     */
    protected JSONObject getConfig() {
        return new JSONObject();
    }

    public String getToken() {
        return this.token;
    }

    public LOGIN_STATUS getLoginStatus() {
        return this._login_status;
    }

    /**
     * Registers this instance as theOne and derives dvc_role from app_type before onCreate loads
     * the saved state that may replace it.
     */
    public ShopApplication(int app_type, int ssl_proxy_port) {
        theOne = this;
        this.app_id = 5;
        this.app_type = app_type;
        this.dvc_role = getDefaultRole(app_type);
        this.ssl_proxy_port = ssl_proxy_port;
    }

    public ActivityStack getActivityStack() {
        return this.activityStack;
    }

    public int getDeviceRole() {
        return this.dvc_role;
    }

    /**
     * Stores the address and asks the session to reconnect; getCloudServer consumes the stored URI
     * on its next call.
     */
    public void setRedirectInfo(String uri) {
        this.redirectURI = uri;
        this.session.reconnect();
    }

    public static boolean isBackFromHome(BaseActivity current) {
        if (current != gLastActivity || (gLastPauseTime == 0 && gLastPauseTime + 2000 >= new Date().getTime())) {
            return false;
        }
        return true;
    }

    /**
     * Records the activity being paused and the wall-clock time in milliseconds.
     */
    public static void updateLastPauseTime(Activity activity) {
        gLastActivity = activity;
        gLastPauseTime = new Date().getTime();
    }

    public int getAppType() {
        return this.app_type;
    }

    /**
     * Cancels the notification posted with id 0.
     */
    private void clearNotification() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
    }

    public static boolean isInBackgroundMode() {
        return is_background_mode;
    }

    /**
     * Leaving background mode removes the pending notification; entering it changes nothing here.
     */
    protected void onBackgroundModeChanged() {
        if (!is_background_mode) {
            clearNotification();
        }
    }

    /**
     * Repeated values are ignored, so onBackgroundModeChanged runs once per change; theOne may be
     * null before construction or after exit, in which case only the flag changes.
     */
    public static void setBackgroundMode(boolean is_background) {
        if (is_background_mode != is_background) {
            is_background_mode = is_background;
            if (theOne != null) {
                theOne.onBackgroundModeChanged();
            }
        }
    }

    /**
     * The language is read before load, and the session starts only after load. The login that
     * follows a connection uses the token, account and device number that load restores.
     */
    public void onCreate() {
        super.onCreate();
        this.lan = getResources().getConfiguration().locale.getLanguage();
        load();
        this.session = new WebSocketSession(this);
        this.session.start();
    }

    /**
     * Logs each message and forwards it to the current activity when there is one.
     */
    public void onSessionLog(ISession session, String msg) {
        Logger.app_log("session:%s", msg);
        if (BaseActivity.getTheCurrentActivity() != null) {
            BaseActivity.getTheCurrentActivity().onSessionLog(session, msg);
        }
    }

    /**
     * Logs in on a new thread, with this application as the waiting context and callbacks that
     * ignore the outcome. The result shows only through the login status that onLoginResult sets.
     */
    protected void onSessionConnected(final ISession session) {
        new Thread(new Runnable() {
            public void run() {
                ShopApplication.this.loginUser((IOKFAILED) new IOKFAILED() {
                    public void ok() {
                    }

                    public void failed(String reason) {
                    }
                }, (Context) ShopApplication.this, false);
            }
        }).start();
    }

    /**
     * Mirrors each session state into the matching login status. Only CONNECT_OK also starts a
     * login, and session states not listed leave the login status unchanged.
     */
    public void onSessionStatusChanged(ISession session, ISession.SESSION_STATUS previous_status, ISession.SESSION_STATUS new_status) {
        if (new_status == ISession.SESSION_STATUS.CONNECTING) {
            setLoginStatus(LOGIN_STATUS.CONNECTING);
        } else if (new_status == ISession.SESSION_STATUS.CONNECT_FAILED) {
            setLoginStatus(LOGIN_STATUS.CONNECT_FAILED);
        } else if (new_status == ISession.SESSION_STATUS.CONNECT_OK) {
            setLoginStatus(LOGIN_STATUS.CONNECT_OK);
            onSessionConnected(session);
        } else if (new_status == ISession.SESSION_STATUS.CONNECTION_INTERRUPT) {
            setLoginStatus(LOGIN_STATUS.CONNECTION_INTERRUPT);
        } else if (new_status == ISession.SESSION_STATUS.CONNECTION_CLOSED) {
            setLoginStatus(LOGIN_STATUS.CONNECTION_CLOSED);
        }
    }

    /**
     * Returns to the login activity whatever autoconnect and message hold.
     */
    public void onKickout(IWebSocketSession session, int autoconnect, String message) {
        this.activityStack.gobackTo(getLoginActivity());
    }

    public int getProxyPort(IWebSocketSession session, int identify) {
        return getProxyPort(identify);
    }

    /**
     * Every identify value gets the same port, ssl_proxy_port, given to the constructor.
     */
    public int getProxyPort(int identify) {
        return this.ssl_proxy_port;
    }

    /**
     * Probes port 80 of server with a timeout argument of 500. Only if the probe succeeds does it
     * fill serverInfo for a plain connection to /login; on failure serverInfo is left as it was.
     */
    public boolean tryConnectServer(String server, ServerInfo serverInfo) {
        if (!Api.connectTest(server, 80, 500)) {
            return false;
        }
        serverInfo.server = server;
        serverInfo.port = 80;
        serverInfo.is_ssl = false;
        serverInfo.path = "/login";
        serverInfo.session_id = getSessionId();
        return true;
    }

    /**
     * Default server choice for the session; subclasses may override it to pick another source
     * than getCloudServer.
     */
    protected int getServer(ServerInfo serverInfo) {
        return getCloudServer(serverInfo);
    }

    protected String getSessionId() {
        return null;
    }

    public boolean isReadIpPermitted() {
        return false;
    }

    /**
     * Port table: SSL gives 8092 for the server side and 8082 otherwise; plain connections give 90
     * and 80.
     */
    protected int getPort(boolean forServer, boolean is_ssl) {
        if (is_ssl) {
            return forServer ? 8092 : 8082;
        }
        return forServer ? 90 : 80;
    }

    protected boolean isCustomVersion() {
        return false;
    }

    /**
     * Returns 0 with serverInfo filled, or -1 when the stored redirect URI does not parse. A
     * pending redirect wins and is cleared in both cases, so after a bad URI the next call falls
     * back to the default host. Without a redirect the host depends on isCustomVersion and the
     * port comes from getPort(true, false), which is 90.
     */
    public int getCloudServer(ServerInfo serverInfo) {
        if (this.redirectURI != null) {
            try {
                serverInfo.loadByUri(new URI(this.redirectURI));
                this.redirectURI = null;
                return 0;
            } catch (URISyntaxException e) {
                this.redirectURI = null;
                e.printStackTrace();
                return -1;
            }
        } else {
            serverInfo.server = isCustomVersion() ? "c1.customhost.example" : "www.shophost.example";
            serverInfo.path = "/login";
            serverInfo.is_ssl = false;
            serverInfo.port = getPort(true, serverInfo.is_ssl);
            serverInfo.session_id = getSessionId();
            return 0;
        }
    }

    public boolean onSessionRequest(Session.Request request) {
        return false;
    }

    public void wrapObject(IWebSocketSession session, JSONObject object) {
    }

    public int getServer(IWebSocketSession session, ServerInfo serverInfo) {
        return getServer(serverInfo);
    }

    public void startLocation() {
    }

    /**
     * Closes and drops the session before stopping the service and clearing theOne, so later calls
     * through theOne see null.
     */
    public void exit() {
        if (this.session != null) {
            this.session.close(0);
            this.session = null;
        }
        if (getServiceClass() != null) {
            stopService(new Intent(this, getServiceClass()));
        }
        theOne = null;
        super.exit();
    }

    public Class<?> getStartupActivity() {
        return StartupActivity.class;
    }

    public Class<?> getOfflineActivity() {
        return null;
    }

    public LocalServer getLocalServer() {
        return this.local_server;
    }

    /**
     * Null when no local server is known; otherwise the Bluetooth address from its device info.
     */
    public String getLocalServerBTAddress() {
        if (this.local_server == null) {
            return null;
        }
        return this.local_server.dvc_info.dvc_bt_addr;
    }

    /**
     * An absent or empty value, as judged by Api.isNullOrEmpty, clears local_server. Any other
     * value is cast to JSONObject, so callers must pass one. Its "session" entry, when present,
     * replaces the live session's session id.
     */
    public void setLocalServer(Object local_server_info) {
        if (Api.isNullOrEmpty(local_server_info)) {
            this.local_server = null;
            return;
        }
        JSONObject local_server_obj = (JSONObject) local_server_info;
        this.local_server = new LocalServer(local_server_obj);
        if (this.session != null) {
            if (local_server_obj.has("session")) {
                this.session.getServerInfo().session_id = local_server_obj.optString("session");
            }
        }
    }

    /**
     * Looks up printers first, then scanners, by exact name, so a name present in both returns the
     * printer entry. Returns null when the name is in neither or its value is not an array.
     */
    public JSONArray getDeviceInfo(String name, String oper) {
        try {
            if (this.app_valid_printers.has(name)) {
                return this.app_valid_printers.getJSONArray(name);
            }
            if (this.app_valid_scanners.has(name)) {
                return this.app_valid_scanners.getJSONArray(name);
            }
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Tries an exact key match first, then tries each key as a regular expression against the
     * whole name. For example, the key "PT-.*" matches the name "PT-58". A key that is not valid
     * regex syntax makes String.matches throw.
     */
    public boolean isPrinterAvailable(String name, String type) {
        if (this.app_valid_printers.has(name)) {
            return true;
        }
        Iterator<String> iterator = this.app_valid_printers.keys();
        while (iterator.hasNext()) {
            if (name.matches(iterator.next())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Validity depends only on the device name being a key of app_valid_scanners.
     */
    public boolean isScannerDeviceValid(int id, String device_name) {
        return this.app_valid_scanners.has(device_name);
    }

    public boolean isKeyboardDeviceValid(int id, String device_name) {
        return this.app_valid_keyboards.has(device_name);
    }

    /**
     * Accepts only devices that report an alphabetic keyboard (keyboard type 2).
     * InputDevice.isVirtual exists from API 16, so older systems skip the virtual check and newer
     * ones reject virtual devices.
     */
    public boolean isScannerDeviceValid(InputDevice inputDevice) {
        if (inputDevice == null || inputDevice.getKeyboardType() != 2) {
            return false;
        }
        if (Build.VERSION.SDK_INT < 16 || !inputDevice.isVirtual()) {
            return isScannerDeviceValid(inputDevice.getId(), inputDevice.getName());
        }
        return false;
    }

    /**
     * Same filter as the scanner check, but matched against app_valid_keyboards.
     */
    public boolean isKeyboardDeviceValid(InputDevice inputDevice) {
        if (inputDevice == null || inputDevice.getKeyboardType() != 2) {
            return false;
        }
        if (Build.VERSION.SDK_INT < 16 || !inputDevice.isVirtual()) {
            return isKeyboardDeviceValid(inputDevice.getId(), inputDevice.getName());
        }
        return false;
    }

    public boolean onKeyboardExpression(InputDeviceListener.KEYBOARD_CMD_TYPE cmd_type, String cmd) {
        return false;
    }

    /**
     * Keeps the maximum seen, so a reply carrying an older rid never lowers it.
     */
    public void setHostReviseID(int rid) {
        if (rid > this.host_revise_id) {
            this.host_revise_id = rid;
        }
    }

    public int getHostReviseID() {
        return this.host_revise_id;
    }

    /**
     * Copies server settings into fields and returns false only for a null or empty object. Most
     * keys are applied only when present. The minbox version and URL are always overwritten (0 and
     * empty when missing), and local_server is cleared when absent or null.
     */
    public boolean setAppInfo(JSONObject appinfo) {
        if (Api.isNullOrEmpty(appinfo)) {
            return false;
        }
        if (appinfo.has("share_app_license")) {
            this.share_app_license = appinfo.optString("share_app_license");
        }
        if (appinfo.has("share_menu_license")) {
            this.share_menu_license = appinfo.optString("share_menu_license");
        }
        if (appinfo.has("app_uid")) {
            this.app_uid = appinfo.optString("app_uid");
        }
        if (appinfo.has("rid")) {
            setHostReviseID(appinfo.optInt("rid"));
        }
        if (appinfo.has("app_yingshi_key")) {
            this.app_yingshi_key = appinfo.optString("app_yingshi_key");
        }
        if (appinfo.has("app_yingshi_token")) {
            this.app_yingshi_token = appinfo.optString("app_yingshi_token");
        }
        if (appinfo.has("app_buy_url")) {
            this.app_buy_url = appinfo.optString("app_buy_url");
        }
        if (appinfo.has("app_buy_desc")) {
            this.app_buy_desc = appinfo.optString("app_buy_desc");
        }
        if (appinfo.has("app_latest_version")) {
            this.app_latest_version = appinfo.optInt("app_latest_version");
        }
        if (appinfo.has("app_latest_version_url")) {
            this.app_latest_version_url = appinfo.optString("app_latest_version_url");
        }
        // Unlike the keys around them, these two are reset when the server omits them.
        this.minbox_latest_version = appinfo.optInt("minbox_latest_version", 0);
        this.minbox_latest_version_url = appinfo.optString("minbox_latest_version_url", "");
        if (appinfo.has("app_support_url")) {
            this.app_support_url = appinfo.optString("app_support_url");
        }
        if (appinfo.has("app_support_phone")) {
            this.app_support_phone = appinfo.optString("app_support_phone");
        }
        if (appinfo.has("app_license_url")) {
            this.app_license_url = appinfo.optString("app_license_url");
        }
        if (appinfo.has("app_share_logo_fmt")) {
            this.app_share_logo_fmt = appinfo.optString("app_share_logo_fmt");
        }
        if (appinfo.has("shop_media_url_fmt_v1")) {
            this.shop_media_url_fmt_v1 = appinfo.optString("shop_media_url_fmt_v1");
        }
        if (appinfo.has("app_privacy_url")) {
            this.app_privacy_url = appinfo.optString("app_privacy_url");
        }
        if (appinfo.has("app_valid_date")) {
            this.app_valid_date = Api.datetime.parseDatetime(appinfo.optString("app_valid_date"), null);
        }
        if (appinfo.has("app_pay_methods")) {
            this.app_pay_methods = appinfo.optJSONObject("app_pay_methods");
        }
        if (appinfo.has("app_block_mode")) {
            this.app_block_mode = appinfo.optInt("app_block_mode");
        }
        if (appinfo.has("attest_status")) {
            this.admin_attest_status = appinfo.optInt("attest_status");
        }
        if (appinfo.has("attest_comment")) {
            this.admin_attest_comment = appinfo.optString("attest_comment");
        }
        if (appinfo.has("app_valid_printers")) {
            this.app_valid_printers = appinfo.optJSONObject("app_valid_printers");
        }
        if (appinfo.has("default_units")) {
            this.default_units = JSONHelper.array(appinfo.optJSONArray("default_units")).toStrings();
        }
        if (appinfo.has("app_valid_scanners")) {
            this.app_valid_scanners = appinfo.optJSONObject("app_valid_scanners");
        }
        if (appinfo.has("app_valid_keyboards")) {
            this.app_valid_keyboards = appinfo.optJSONObject("app_valid_keyboards");
        }
        // Writes straight into the live session's server info, so this key needs session to be
        // non-null.
        if (appinfo.has("sid")) {
            this.session.getServerInfo().session_id = appinfo.optString("sid");
        }
        if (appinfo.has("app_payoff_tip")) {
            this.app_payoff_tip = appinfo.optString("app_payoff_tip");
        }
        if (appinfo.has("app_pay_rate")) {
            this.app_pay_rate = appinfo.optString("app_pay_rate");
        }
        if (appinfo.has("app_pay_limit_once")) {
            this.app_pay_limit_once = appinfo.optString("app_pay_limit_once");
        }
        if (appinfo.has("app_pay_limit_day")) {
            this.app_pay_limit_day = appinfo.optString("app_pay_limit_day");
        }
        // An explicit JSON null is stored as a Java null rather than going through optString.
        if (appinfo.has("app_bind_phone")) {
            if (appinfo.opt("app_bind_phone") == JSONObject.NULL) {
                this.app_bind_phone = null;
            } else {
                this.app_bind_phone = appinfo.optString("app_bind_phone");
            }
        }
        if (appinfo.has("shop_info")) {
            this.shop_info = appinfo.optJSONObject("shop_info");
        }
        if (appinfo.has("sys_vars")) {
            this.sys_vars = appinfo.optJSONObject("sys_vars");
        }
        if (appinfo.has("passports")) {
            try {
                this.passports = appinfo.getJSONArray("passports");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (appinfo.has("weks_attest_info")) {
            this.weks_attest_info = appinfo.optJSONObject("weks_attest_info");
        }
        if (appinfo.has("is_admin")) {
            this.is_admin = appinfo.optBoolean("is_admin");
        }
        // The is_admin value just read, or the previous one when the key is missing, decides which
        // group applies. Admins take the user list; others take their own name and attestation
        // data.
        if (this.is_admin) {
            if (appinfo.has("users")) {
                setUsers(appinfo.optJSONArray("users"));
            }
        } else {
            if (appinfo.has("user_name")) {
                this.user_name = appinfo.optString("user_name");
            }
            if (appinfo.has("wek_attest_status")) {
                this.wek_attest_status = appinfo.optInt("wek_attest_status");
            }
            if (appinfo.has("wek_attest_comment")) {
                this.wek_attest_comment = appinfo.optString("wek_attest_comment");
            }
            if (appinfo.has("wek_attestation")) {
                this.wek_attestation = appinfo.optJSONObject("wek_attestation");
            }
        }
        // A missing or null local_server clears the cached local server, so every app info reply
        // has to restate it to keep it.
        if (!appinfo.has("local_server") || Api.isNull(appinfo.opt("local_server"))) {
            setLocalServer(null);
        } else {
            setLocalServer(appinfo.opt("local_server"));
        }
        return true;
    }

    protected void setUsers(JSONArray users) {
        this.users = users;
    }

    /**
     * Replaces a null list with an empty one so callers can iterate without a check.
     */
    public JSONArray getUsers() {
        if (this.users == null) {
            this.users = new JSONArray();
        }
        return this.users;
    }

    /**
     * True only with a live connection and a status that fits the role. Role 10 needs LOGIN_OK;
     * every other role needs LOGIN_MASTER_OK or LOGIN_WORKER_OK.
     */
    public boolean hasLogin() {
        if (this.session == null) {
            return false;
        }
        if (!this.session.isConnectionAlive()) {
            return false;
        }
        if (this.dvc_role == 10) {
            if (getLoginStatus() == LOGIN_STATUS.LOGIN_OK) {
                return true;
            }
            return false;
        } else if (getLoginStatus() == LOGIN_STATUS.LOGIN_MASTER_OK || getLoginStatus() == LOGIN_STATUS.LOGIN_WORKER_OK) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts whole days left, rounded up by adding one to the truncated quotient. With 36 hours
     * left, 129600000 / 86400000 = 1, plus 1 gives 2. A past date gives 0 and no date gives
     * 1000000.
     */
    public int getDaysOfAppWillExpire() {
        if (this.app_valid_date == null) {
            return 1000000;
        }
        if (this.app_valid_date.before(new Date())) {
            return 0;
        }
        return (int) (((this.app_valid_date.getTime() - new Date().getTime()) / 86400000) + 1);
    }

    /**
     * Fills dvc_no from the platform device identifier only when it is empty and market is not one
     * specific value; for that market it stays empty.
     */
    protected String getDeviceNo() {
        if (Api.isNullOrEmpty(this.dvc_no) && !this.market.equals("huawei")) {
            this.dvc_no = Api.getDeviceIdentify(NetApp.theOne);
        }
        return this.dvc_no;
    }

    /**
     * Reads app.dat from the files directory as JSON and returns true only when it parsed. A
     * missing file takes market from the app's "Market" metadata and writes a new file.
     */
    protected boolean load() {
        String file_full_path = String.format("%s/app.dat", new Object[]{getFilesDir()});
        byte[] bytes = Api.readFile(new File(file_full_path));
        if (bytes == null) {
            this.market = Api.getMetaData(this, "Market", "");
            save();
            return false;
        }
        try {
            String json_string = new String(bytes);
            JSONObject jsonObject = new JSONObject(json_string);
            // The value is discarded; this is a format check only. A missing or non-numeric ver
            // throws before any field is read and sends control to the catch block.
            jsonObject.getInt("ver");
            this.space = jsonObject.optInt("space");
            this.space_name = jsonObject.optString("space_name", "");
            this.pin = jsonObject.optString("pin");
            this.token = jsonObject.optString("token");
            this.token_expired = jsonObject.optBoolean("token_expired");
            this.dvc_no = jsonObject.optString("dvc_no");
            // A stored role of 0 falls back to the default for app_type. When the key is absent,
            // the constructor's default stays, which matches save writing the role only when it
            // differs.
            if (jsonObject.has("dvc_role")) {
                this.dvc_role = jsonObject.optInt("dvc_role");
                if (this.dvc_role == 0) {
                    this.dvc_role = getDefaultRole(this.app_type);
                }
            }
            this.user = jsonObject.optString("user");
            this.account = jsonObject.optString("account");
            this.market = jsonObject.optString("market");
            this.is_license_accept = jsonObject.optBoolean("is_license_accept");
            this.is_privacy_accept = jsonObject.optBoolean("is_privacy_accept");
            this.app_license_accepted = jsonObject.optBoolean("app_license_accepted");
            setLocalServer(jsonObject.opt("local_server"));
            onLoadConfig(jsonObject.optJSONObject("config"));
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            if (this.dvc_no == null || this.dvc_no.isEmpty()) {
                this.dvc_no = getDeviceNo();
            }
            if (Api.isNullOrEmpty(this.market)) {
                this.market = Api.getMetaData(this, "Market", "");
                save();
            }
            return false;
        }
    }

    /**
     * Overwrites app.dat with the persisted fields as one JSON text and returns false on any file
     * or JSON error. dvc_role is stored only when it differs from getDefaultRole(app_type), and
     * local_server only when one is set.
     */
    public boolean save() {
        String file_full_path = String.format("%s/app.dat", new Object[]{getFilesDir()});
        File file = new File(file_full_path);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("app", this.app_id);
            jsonObject.put("ver", this.ver);
            jsonObject.put("space", this.space);
            jsonObject.put("space_name", this.space_name);
            jsonObject.put("market", this.market);
            if (getDefaultRole(this.app_type) != this.dvc_role) {
                jsonObject.put("dvc_role", this.dvc_role);
            }
            jsonObject.put("user", this.user);
            jsonObject.put("account", this.account);
            jsonObject.put("dvc_no", this.dvc_no);
            jsonObject.put("token", this.token);
            jsonObject.put("token_expired", this.token_expired);
            jsonObject.put("pin", this.pin);
            jsonObject.put("app_license_accepted", this.app_license_accepted);
            if (this.local_server != null) {
                jsonObject.put("local_server", this.local_server.toJSONObject());
            }
            jsonObject.put("config", getConfig());
            // String.getBytes uses the platform default charset, the same one new String(bytes)
            // uses when load reads the file back.
            fos.write(jsonObject.toString().getBytes());
            fos.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isLicenseAccept() {
        return this.is_license_accept;
    }

    public boolean isPrivacyAccept() {
        return this.is_privacy_accept;
    }

    /**
     * Sets the flag and, when save is true, returns the result of save; otherwise it always
     * returns true.
     */
    public boolean acceptLicense(boolean save) {
        this.is_license_accept = true;
        if (save) {
            return save();
        }
        return true;
    }

    public boolean acceptPrivacy(boolean save) {
        this.is_privacy_accept = true;
        if (save) {
            return save();
        }
        return true;
    }

    /**
     * Forgets the shop, device number, token, PIN, local server and revision id, then saves.
     * account and user stay, but hasToken turns false because token is empty; ver becomes 0 and is
     * written that way.
     */
    public void clearToken() {
        this.ver = 0;
        this.space = 0;
        this.space_name = "";
        this.dvc_no = "";
        this.token = "";
        this.pin = "";
        this.local_server = null;
        this.host_revise_id = 0;
        save();
    }

    protected void onLogout() {
        clearToken();
    }

    /**
     * A null class only logs. If the current activity already is of that class, it is refreshed.
     * Otherwise gobackTo is called with the current activity when the stack history holds no
     * instance of that class; if it holds one, only a log line is written.
     */
    protected void startNewActivity(Class<?> next_activity_class) {
        if (next_activity_class == null) {
            Logger.app_log("next is null", new Object[0]);
            return;
        }
        BaseActivity current_activity = BaseActivity.getTheCurrentActivity();
        if (current_activity == null || !next_activity_class.isInstance(current_activity)) {
            if (getActivityStack().hasHistory(next_activity_class)) {
                Logger.app_log("activity of this class already exists %s", next_activity_class.toString());
            } else {
                getActivityStack().gobackTo(next_activity_class, BaseActivity.getTheCurrentActivity());
            }
        } else {
            Logger.app_log("refresh current activity %s", current_activity.getClass().toString());
            BaseActivity.refreshCurrentActivity();
        }
    }

    /**
     * Shows the message only when the current activity is alive; on OK every activity is finished.
     * With no live activity nothing happens.
     */
    void alertAndExit(String message) {
        if (Api.isActivityAlive(BaseActivity.getTheCurrentActivity())) {
            BaseActivity.s_alert(message, new IOK() {
                public void onOK() {
                    BaseActivity.finishAll(true);
                }
            });
        }
    }

    /**
     * Returns at once when the current activity does not need a session. An empty message opens
     * the login activity immediately; any other message first shows a fixed alert and opens the
     * login activity on OK, so the message text only picks the path.
     */
    void startLogin(String message) {
        if (BaseActivity.getTheCurrentActivity() != null && !BaseActivity.getTheCurrentActivity().isNeedSession()) {
            return;
        }
        if (Api.isNullOrEmpty(message)) {
            startNewActivity(getLoginActivity());
        } else {
            BaseActivity.s_alert("账号无效，您需要重新验证！", new IOK() {
                public void onOK() {
                    ShopApplication.this.startNewActivity(ShopApplication.this.getLoginActivity());
                }
            });
        }
    }

    /**
     * In background mode the device is woken and no screen is opened. Otherwise the main activity
     * is started on the main thread, since login replies can arrive on another thread. Always
     * returns true.
     */
    protected boolean onLoginOK() {
        CrashHandler.account = this.account;
        if (isInBackgroundMode()) {
            Logger.app_log("In background mode, pass!", new Object[0]);
            Api.wakeUp(this);
            return true;
        }
        MainThread.run(this, new Runnable() {
            public void run() {
                ShopApplication.this.startNewActivity(ShopApplication.this.getMainActivity());
            }
        });
        return true;
    }

    /**
     * Tells the session the login failed, then shows an alert whose OK finishes all activities.
     */
    protected boolean onLoginFailed() {
        this.session.onLoginResult(false);
        alertAndExit("请退出后重新登入!");
        return true;
    }

    /**
     * Default handler for status changes, used by setLoginStatus when no activity is current; it
     * returns true when the status was acted on. Passive connection and login states return false.
     * SLEEPING, LOAD_FAILED, APP_NEED_REDIRECT and WAITING_FOR_ACTIVATION reach the default
     * branch.
     */
    public boolean onLoginStatusChanged(LOGIN_STATUS new_status, LOGIN_STATUS previous_status, Object data) {
        onSessionLog(this.session, this.LOGIN_STATUS_STRING[new_status.ordinal()]);
        switch (new_status) {
            case UNKNOWN:
            case CONNECTING:
            case CONNECT_OK:
            case CONNECTION_CLOSED:
            case LOGIN_ING:
            case LOGOUT:
            case WAITING_IN_LOBBY:
                return false;
            case CONNECT_FAILED:
                return false;
            case CONNECTION_INTERRUPT:
                Logger.app_log("连接中断!", new Object[0]);
                return false;
            // A missing account or configuration opens the login screen without an alert, since
            // startLogin gets an empty message.
            case NO_ACCOUNT:
            case NOT_CONFIG:
                startLogin("");
                return true;
            case APP_SERVER_OFFLINE:
                startNewActivity(getOfflineActivity());
                return true;
            case APP_LICENSE_EXPIRED:
                startNewActivity(getLicenseActivity());
                return true;
            case LOGIN_FAILED:
                return onLoginFailed();
            // Relies on setUpgradeInfo having run before this status was set, as onLoginResult
            // does. A missing key only logs the JSONException, and no prompt appears.
            case APP_NEED_UPGRADE:
                JSONObject info = theOne.getUpgradeInfo();
                try {
                    String title = info.getString("title");
                    String msg = info.getString("msg");
                    String url = info.getString("url");
                    AppHelper.requestUpgrade(title, msg, "马上升级", "取消", url, info.getBoolean("exit"), false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            // Both cases pass a non-empty message, so startLogin shows its alert before the login
            // screen.
            case NOT_REGIST:
            case LOGIN_CHECK_FAILED:
                startLogin(new_status == LOGIN_STATUS.NOT_REGIST ? "账号无效，您需要验证登入" : "验证失败!");
                return true;
            case LOGIN_EXPIRED:
                startLogin("登入失效，您需要验证登入");
                return true;
            // Each kind of successful login is confirmed to the session before onLoginOK changes
            // the screen.
            case LOGIN_MASTER_OK:
            case LOGIN_WORKER_OK:
            case LOGIN_OK:
                this.session.onLoginResult(true);
                return onLoginOK();
            case KICKED_OUT:
                alertAndExit("登入冲突！您的帐号在另一设备登入，您将被迫下线。");
                return true;
            // Shows the ordinal in the toast; for example WAITING_FOR_ACTIVATION gives "(25)".
            default:
                toast(String.format("未知状态(%d)", new Object[]{Integer.valueOf(new_status.ordinal())}));
                return false;
        }
    }

    public void setLoginStatus(LOGIN_STATUS status) {
        setLoginStatus(status, null);
    }

    /**
     * Does nothing when the status is unchanged. The field is updated before notifying, so
     * handlers read the new value through getLoginStatus. A current activity that is not an
     * AppBaseActivity receives nothing, and the application's own handler runs only when no
     * activity is current.
     */
    public void setLoginStatus(LOGIN_STATUS status, Object data) {
        if (status != this._login_status) {
            LOGIN_STATUS previous_status = getLoginStatus();
            this._login_status = status;
            BaseActivity base_activity = BaseActivity.getTheCurrentActivity();
            if (base_activity != null) {
                if (base_activity instanceof AppBaseActivity) {
                    ((AppBaseActivity) base_activity).onLoginStatusChanged(status, previous_status, data);
                }
            } else {
                onLoginStatusChanged(status, previous_status, data);
            }
        }
    }

    /**
     * Wages builds are recognised by package name, and this switches onLoginResult and loginUser
     * to the wages protocol.
     */
    boolean isWages() {
        String package_name = NetApp.getApplication().getPackageName();
        return package_name.equals("com.pelvorio.wages_card") || package_name.equals("com.pelvorio.wages_sheet");
    }

    /**
     * Returns the first entry whose user_id equals the argument; entries without an integer
     * user_id are skipped after the exception is logged.
     */
    public JSONObject findUser(final int user_id) {
        return JSONHelper.array(this.users).findInArray(new JSONHelper.IFinder<JSONObject>() {
            public boolean match(JSONObject user) {
                try {
                    if (user.getInt("user_id") == user_id) {
                        return true;
                    }
                    return false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        });
    }

    /**
     * Same search as findUser, over promotions keyed by promt_id.
     */
    public JSONObject findPromotion(final int promt_id) {
        return JSONHelper.array(this.promotions).findInArray(new JSONHelper.IFinder<JSONObject>() {
            public boolean match(JSONObject promotion) {
                try {
                    if (promotion.getInt("promt_id") == promt_id) {
                        return true;
                    }
                    return false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        });
    }

    /**
     * Turns an RPC reply into state and a LOGIN_STATUS. results[0] is the Integer code, and
     * depending on the code results[1], results[2] and results[3] hold a message, URL, payload or
     * flag. is_check marks checkApp replies, where code 0 only confirms the app, and force_token
     * lets setUserInfo replace a stored token. Returns true when the caller should report success.
     */
    private boolean onLoginResult(Object[] results, boolean is_check, boolean force_token) {
        if (isWages()) {
            int code = ((Integer) results[0]).intValue();
            // Wages code 0: a login reply means no account. A check reply succeeds if a shop was
            // chosen before; otherwise it still returns true after setting NO_ACCOUNT.
            if (code == 0) {
                if (!is_check) {
                    setLoginStatus(LOGIN_STATUS.NO_ACCOUNT);
                    return false;
                } else if (this.space != 0) {
                    return true;
                } else {
                    setLoginStatus(LOGIN_STATUS.NO_ACCOUNT);
                    return true;
                }
            } else if (1 == code || 2 == code) {
                if (!onCreateDocument(1 == code, (JSONObject) results[3], results[2])) {
                    return false;
                }
                if (!setUserInfo((JSONObject) results[3], force_token)) {
                    return false;
                }
                return setAppInfo((JSONObject) results[3]);
            } else if (3 == code) {
                // Upgrade replies put the message, URL and exit flag in results[1], results[2] and
                // results[3]. The info is stored before the status change so that the handler can
                // read it.
                setUpgradeInfo("升级提醒", (String) results[1], (String) results[2], ((Boolean) results[3]).booleanValue());
                setLoginStatus(LOGIN_STATUS.APP_NEED_UPGRADE);
                return false;
            } else if (4 == code) {
                // results[1] is the new server address; setRedirectInfo also triggers the
                // reconnect.
                setRedirectInfo(results[1].toString());
                setLoginStatus(LOGIN_STATUS.APP_NEED_REDIRECT);
                return false;
            } else if (-6 == code) {
                setLoginStatus(LOGIN_STATUS.LOGIN_CHECK_FAILED);
                return false;
            } else if (-2 == code) {
                setLoginStatus(LOGIN_STATUS.NOT_REGIST);
                return false;
            } else {
                setLoginStatus(LOGIN_STATUS.LOGIN_FAILED);
                Log.e("loginUser failed", (String) results[1]);
                return false;
            }
        } else {
            int code = ((Integer) results[0]).intValue();
            switch (code) {
                // In a login reply, code 0 needs a non-empty payload in results[2]. User info is
                // saved before app info, and only then is LOGIN_OK set, so the handler sees the
                // new data. In a check reply a stored token counts as success; without one,
                // NO_ACCOUNT is set but true is still returned.
                case 0:
                    if (!is_check) {
                        if (results.length > 2 && Api.isNullOrEmpty(results[2])) {
                            setLoginStatus(LOGIN_STATUS.LOGIN_FAILED);
                            return false;
                        } else if (!setUserInfo((JSONObject) results[2], force_token)) {
                            return false;
                        } else {
                            if (!setAppInfo((JSONObject) results[2])) {
                                return false;
                            }
                            setLoginStatus(LOGIN_STATUS.LOGIN_OK);
                            return true;
                        }
                    } else if (hasToken()) {
                        return true;
                    } else {
                        setLoginStatus(LOGIN_STATUS.NO_ACCOUNT);
                        return true;
                    }
                // The whole results array travels with the WAITING_FOR_ACTIVATION status as its
                // data.
                case 1:
                    setLoginStatus(LOGIN_STATUS.WAITING_FOR_ACTIVATION, results);
                    return false;
                // Stores user and app info as a login would, then passes the results along with
                // WAITING_IN_LOBBY and reports success.
                case 2:
                    if (!setUserInfo((JSONObject) results[2], force_token)) {
                        return false;
                    }
                    if (!setAppInfo((JSONObject) results[2])) {
                        return false;
                    }
                    setLoginStatus(LOGIN_STATUS.WAITING_IN_LOBBY, results);
                    return true;
                case 3:
                    setUpgradeInfo("升级提醒", (String) results[1], (String) results[2], ((Boolean) results[3]).booleanValue());
                    setLoginStatus(LOGIN_STATUS.APP_NEED_UPGRADE);
                    return false;
                case 4:
                    setRedirectInfo(results[1].toString());
                    setLoginStatus(LOGIN_STATUS.APP_NEED_REDIRECT);
                    return false;
                default:
                    switch (code) {
                        // Codes 10 and 20 mean no usable account; 30, 40 and 70 mean a failed
                        // check.
                        case 10:
                        case 20:
                            setLoginStatus(LOGIN_STATUS.NO_ACCOUNT);
                            return false;
                        case 30:
                        case 40:
                        case 70:
                            setLoginStatus(LOGIN_STATUS.LOGIN_CHECK_FAILED);
                            return false;
                        // A rejected or expired token is saved as token_expired before the status
                        // change, so the flag survives a restart.
                        case 50:
                        case 60:
                            this.token_expired = true;
                            save();
                            setLoginStatus(LOGIN_STATUS.LOGIN_EXPIRED);
                            return false;
                        case 90:
                            setLoginStatus(LOGIN_STATUS.LOGIN_FAILED);
                            return false;
                        // The local server from results[2] is stored, or cleared when empty,
                        // before the offline status is set.
                        case 111:
                            setLocalServer(results[2]);
                            setLoginStatus(LOGIN_STATUS.APP_SERVER_OFFLINE);
                            return false;
                        // An expired license still saves the user and app data and returns true,
                        // so callers see success while the status points to the license screen.
                        case 120:
                            if (!setUserInfo((JSONObject) results[2], force_token)) {
                                return false;
                            }
                            if (!setAppInfo((JSONObject) results[2])) {
                                return false;
                            }
                            setLoginStatus(LOGIN_STATUS.APP_LICENSE_EXPIRED);
                            return true;
                        default:
                            setLoginStatus(LOGIN_STATUS.LOGIN_FAILED);
                            return false;
                    }
            }
        }
    }

    /**
     * Default for wages builds: it ignores the payload and marks the login OK; subclasses override
     * it to build their document.
     */
    protected boolean onCreateDocument(boolean is_card, JSONObject result, Object sheets) {
        setLoginStatus(LOGIN_STATUS.LOGIN_OK);
        return true;
    }

    /**
     * Returns false only when a put fails; upgrade_info has already been replaced by then.
     */
    public boolean setUpgradeInfo(String title, String msg, String url, boolean must_exit) {
        this.upgrade_info = new JSONObject();
        try {
            this.upgrade_info.put("title", title);
            this.upgrade_info.put("msg", msg);
            this.upgrade_info.put("url", url);
            this.upgrade_info.put("exit", must_exit);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public JSONObject getUpgradeInfo() {
        return this.upgrade_info;
    }

    /**
     * Both account and token must be non-empty.
     */
    public boolean hasToken() {
        return (Api.isNullOrEmpty(this.account) || Api.isNullOrEmpty(this.token)) ? false : true;
    }

    /**
     * Sends operation 4 with subcode 1 and the app, device and clock details; onLoginResult reads
     * the reply in check mode. With a live session the return value is the rpc result, and
     * response must be non-null. Without one, response, if given, gets a failure and false is
     * returned.
     */
    public boolean checkApp(final IOKFAILED response, Context waitor) {
        if (this.session != null && this.session.isConnectionAlive()) {
            return this.session.rpc(4, 1, new Object[][]{new Object[]{"os", String.format("android %d", new Object[]{Integer.valueOf(Api.getAPIVersion())})}, new Object[]{"app_name", NetApp.getApplication().getPackageName()}, new Object[]{"app_ver", String.format("%d", new Object[]{Integer.valueOf(Api.getAppVersionCode(NetApp.getApplication()))})}, new Object[]{"app_ver_name", Api.getAppVersionName(NetApp.getApplication())}, new Object[]{"market", this.market}, new Object[]{"app_lan", this.lan}, new Object[]{"app_time", Api.datetime.formatDatetime(new Date(), "yyyy-MM-dd HH:mm:ss Z")}, new Object[]{"dvc_no", this.dvc_no}}, new IResponse() {
                public void onResponse(boolean success, Object[] results) {
                    String message = null;
                    if (!success) {
                        if (results == null || results.length <= 0) {
                            response.failed("请求失败！");
                        } else {
                            response.failed(results[0].toString());
                        }
                        // A request that did not go through moves the status to CONNECT_FAILED
                        // after the callback.
                        ShopApplication.this.setLoginStatus(LOGIN_STATUS.CONNECT_FAILED);
                    } else if (ShopApplication.this.onLoginResult(results, true, false)) {
                        response.ok();
                    } else {
                        if (results != null && results.length > 1) {
                            message = results[1].toString();
                        }
                        response.failed(message);
                    }
                }
            }, waitor);
        }
        if (response != null) {
            response.failed("无连接");
        }
        return false;
    }

    /**
     * Token login. Without a stored token it falls back to checkApp. It returns false without
     * sending while the status is LOGIN_ING or LOGIN_OK. Otherwise it marks LOGIN_ING and sends
     * operation 4 subcode 0 with the saved space, role, user, account, token, document revision
     * and rid.
     */
    public boolean loginUser(final IOKFAILED response, Context waitor, boolean force_token) {
        if (!hasToken()) {
            return checkApp(response, waitor);
        }
        if (getLoginStatus() == LOGIN_STATUS.LOGIN_ING || getLoginStatus() == LOGIN_STATUS.LOGIN_OK) {
            return false;
        }
        DocumentInfo doc_info = getDocInfo(waitor);
        // Wages builds either drop the cached document (force_token) or send the cached document's
        // revision. A null info becomes a default DocumentInfo before its ids are read.
        if (isWages()) {
            if (force_token) {
                Document.clearCachedDocument(waitor.getFilesDir().getAbsolutePath());
            } else {
                doc_info = Document.getCachedDocumentInfo(waitor.getFilesDir().getAbsolutePath());
            }
        }
        if (doc_info == null) {
            doc_info = new DocumentInfo();
        }
        setLoginStatus(LOGIN_STATUS.LOGIN_ING);
        return this.session.rpc(4, 0, new Object[][]{new Object[]{"os", String.format("android %d", new Object[]{Integer.valueOf(Api.getAPIVersion())})}, new Object[]{"app_name", NetApp.getApplication().getPackageName()}, new Object[]{"app_ver", String.format("%d", new Object[]{Integer.valueOf(Api.getAppVersionCode(NetApp.getApplication()))})}, new Object[]{"app_ver_name", Api.getAppVersionName(NetApp.getApplication())}, new Object[]{"market", this.market}, new Object[]{"app_lan", this.lan}, new Object[]{"app_time", Api.datetime.formatDatetime(new Date(), "yyyy-MM-dd HH:mm:ss Z")}, new Object[]{"dvc_no", this.dvc_no}, new Object[]{"space", Integer.valueOf(this.space)}, new Object[]{"app", Integer.valueOf(this.app_id)}, new Object[]{"role", Integer.valueOf(this.dvc_role)}, new Object[]{"user", this.user}, new Object[]{"account", this.account}, new Object[]{"token", this.token}, new Object[]{"doc_rev_id", Integer.valueOf(doc_info.rev_id)}, new Object[]{"doc_app_build_id", Integer.valueOf(doc_info.app_build_id)}, new Object[]{"rid", Integer.valueOf(this.host_revise_id)}}, new IResponse() {
            public void onResponse(boolean success, Object[] results) {
                String message = null;
                if (!success) {
                    if (results == null || results.length <= 0) {
                        response.failed("请求失败！");
                    } else {
                        response.failed(results[0].toString());
                    }
                    // A request that did not go through sets LOGIN_FAILED, which also releases the
                    // LOGIN_ING guard for the next attempt.
                    ShopApplication.this.setLoginStatus(LOGIN_STATUS.LOGIN_FAILED);
                } else if (ShopApplication.this.onLoginResult(results, false, false)) {
                    response.ok();
                } else {
                    if (results != null && results.length > 1) {
                        message = results[1].toString();
                    }
                    response.failed(message);
                }
            }
        }, waitor);
    }

    /**
     * Password login with operation 15. Shop, role and revision id are reset first, and the
     * request sends zero document ids. On a reply, the account goes into both user and account
     * before onLoginResult runs with force_token true, so the new token replaces the old one; a
     * failed request sets CONNECT_FAILED instead.
     */
    public void loginUser(final int role, final String account, final String password, final IOKFAILED response, Context waitor) {
        setLoginStatus(LOGIN_STATUS.LOGIN_ING);
        this.space = 0;
        this.dvc_role = role;
        this.host_revise_id = 0;
        this.session.rpc(15, 0, new Object[][]{new Object[]{"os", String.format("android %d", new Object[]{Integer.valueOf(Api.getAPIVersion())})}, new Object[]{"app_name", NetApp.getApplication().getPackageName()}, new Object[]{"app_ver", String.format("%d", new Object[]{Integer.valueOf(Api.getAppVersionCode(NetApp.getApplication()))})}, new Object[]{"app_ver_name", Api.getAppVersionName(NetApp.getApplication())}, new Object[]{"market", this.market}, new Object[]{"app_lan", this.lan}, new Object[]{"app_time", Api.datetime.formatDatetime(new Date(), "yyyy-MM-dd HH:mm:ss Z")}, new Object[]{"dvc_no", this.dvc_no}, new Object[]{"space", Integer.valueOf(this.space)}, new Object[]{"app", Integer.valueOf(this.app_id)}, new Object[]{"role", Integer.valueOf(this.dvc_role)}, new Object[]{"user", account}, new Object[]{"account", account}, new Object[]{"password", password}, new Object[]{"doc_rev_id", Integer.valueOf(0)}, new Object[]{"doc_app_build_id", Integer.valueOf(0)}, new Object[]{"rid", Integer.valueOf(0)}}, new IResponse() {
            public void onResponse(boolean success, Object[] results) {
                String message = null;
                if (!success) {
                    if (results == null || results.length <= 0) {
                        response.failed("请求失败！");
                    } else {
                        response.failed(results[0].toString());
                    }
                    ShopApplication.this.setLoginStatus(LOGIN_STATUS.CONNECT_FAILED);
                    return;
                }
                ShopApplication.this.user = account;
                ShopApplication.this.account = account;
                if (ShopApplication.this.onLoginResult(results, false, true)) {
                    response.ok();
                } else {
                    if (results != null && results.length > 1) {
                        message = results[1].toString();
                    }
                    response.failed(message);
                }
            }
        }, waitor);
    }

    /**
     * Writes the new space through theOne and logs in again with the saved token, which sends that
     * space.
     */
    public void turnShop(int space, IOKFAILED _response, Context activity, boolean force_token) {
        theOne.space = space;
        loginUser(_response, activity, force_token);
    }

    /**
     * Operation 17 with the current session identity. A reply with code 0 stores the new space and
     * app id from results[1] and saves. The caller always receives the raw reply afterwards,
     * failures included.
     */
    public void createNewShop(final IResponse response, Context context) {
        this.session.rpc(17, 0, new Object[][]{new Object[]{"os", String.format("android %d", new Object[]{Integer.valueOf(Api.getAPIVersion())})}, new Object[]{"app_name", NetApp.getApplication().getPackageName()}, new Object[]{"app_ver", String.format("%d", new Object[]{Integer.valueOf(Api.getAppVersionCode(NetApp.getApplication()))})}, new Object[]{"app_ver_name", Api.getAppVersionName(NetApp.getApplication())}, new Object[]{"market", this.market}, new Object[]{"app_lan", this.lan}, new Object[]{"app_time", Api.datetime.formatDatetime(new Date(), "yyyy-MM-dd HH:mm:ss Z")}, new Object[]{"space", Integer.valueOf(this.space)}, new Object[]{"app", Integer.valueOf(this.app_id)}, new Object[]{"role", Integer.valueOf(this.dvc_role)}, new Object[]{"dvc_no", this.dvc_no}, new Object[]{"user", this.user}, new Object[]{"account", this.account}, new Object[]{"token", this.token}}, new IResponse() {
            public void onResponse(boolean success, Object[] results) {
                if (success && ((Integer) results[0]).intValue() == 0) {
                    JSONObject result = (JSONObject) results[1];
                    try {
                        ShopApplication.this.space = result.getInt("space");
                        ShopApplication.this.app_id = result.getInt("app");
                        ShopApplication.this.save();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                response.onResponse(success, results);
            }
        }, context);
    }

    public JSONObject getSysPath(String paths, JSONObject root, boolean create_path) {
        return getSysPath(paths, root, create_path, false);
    }

    /**
     * Removes the last node of the path and returns it, or null when it is missing.
     */
    public JSONObject removeSysPath(String paths, JSONObject root) {
        return getSysPath(paths, root, false, true);
    }

    // Resolves a dot-separated path below root (sys_vars when null), optionally creating or removing the last node.
    public JSONObject getSysPath(String paths, JSONObject root, boolean create_path, boolean remove_it) {
        // For "a.b.c", the parent "a.b" is resolved first by recursion, never removing and
        // creating only when create_path is set, and then "c" is looked up in it. A single-segment
        // path uses root, or sys_vars when root is null. A missing node is created empty when
        // create_path is true, even with remove_it. A node that is not a JSONObject gives null.
        String[] path = paths.split("\\.");
        if (path.length > 1) {
            JSONObject base_pointer = getSysPath(Api.join(path, ".", path.length - 1), root, create_path, false);
            if (base_pointer == null) {
                return null;
            }
            try {
                String path_item = path[path.length - 1];
                if (!base_pointer.has(path_item)) {
                    if (!create_path) {
                        return null;
                    }
                    JSONObject obj = new JSONObject();
                    base_pointer.put(path_item, obj);
                    return obj;
                } else if (remove_it) {
                    // Only the final segment is removed, and the removed value is cast to
                    // JSONObject.
                    return (JSONObject) base_pointer.remove(path_item);
                } else {
                    return base_pointer.getJSONObject(path_item);
                }
            } catch (JSONException e) {
                return null;
            }
        } else {
            if (root == null) {
                root = this.sys_vars;
                if (root == null) {
                    return null;
                }
            }
            try {
                String path_item = path[0];
                if (!root.has(path_item)) {
                    if (!create_path) {
                        return null;
                    }
                    JSONObject obj = new JSONObject();
                    root.put(path_item, obj);
                    return obj;
                } else if (remove_it) {
                    return (JSONObject) root.remove(path_item);
                } else {
                    return root.getJSONObject(path_item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Returns false for a null or empty object and otherwise the result of save. An empty stored
     * token is always filled (empty when missing); a stored one is replaced only with force_token
     * and a "token" key. user_id is overwritten, becoming 0 when absent.
     */
    public boolean setUserInfo(JSONObject userinfo, boolean force_token) {
        if (Api.isNullOrEmpty(userinfo)) {
            return false;
        }
        if (userinfo.has("space")) {
            this.space = userinfo.optInt("space");
        }
        if (Api.isNullOrEmpty(this.token)) {
            this.token = userinfo.optString("token", "");
        } else if (force_token && userinfo.has("token")) {
            this.token = userinfo.optString("token", "");
        }
        this.user_id = userinfo.optInt("user_id");
        JSONObject shop = userinfo.optJSONObject("shop_info");
        if (shop != null) {
            this.space_name = shop.optString("shop_name", "");
        }
        return save();
    }

    /**
     * Chooses the logout operation from app_type: 30 for types 3 and 4, 12 for types 1 and 2. Any
     * other type returns without a request and without calling context.
     */
    public void logout(final IResponseContext context) {
        int logout_op = 0;
        if (this.app_type == 3 || this.app_type == 4) {
            logout_op = 30;
        } else if (this.app_type == 1 || this.app_type == 2) {
            logout_op = 12;
        } else {
            return;
        }
        this.session.rpc(logout_op, 0, new Object[][]{new Object[]{"to", "/login"}}, new IResponse() {
            public void onResponse(boolean success, Object[] results) {
                // Local state is cleared only when the server answers code 0, and onLogout runs
                // before LOGOUT is announced so handlers see the cleared token.
                if (success && ((Integer) results[0]).intValue() == 0) {
                    ShopApplication.this.onLogout();
                    ShopApplication.this.setLoginStatus(LOGIN_STATUS.LOGOUT);
                }
                if (context != null) {
                    context.onResponse(success, results);
                }
            }
        }, context != null ? context.getContext() : null);
    }

    /**
     * Operation 11 with req_type as subcode. A reply with code 3 sets APP_NEED_UPGRADE and opens
     * the upgrade prompt from results[1], results[2] and results[3] without calling
     * iResponseContext; every other reply is forwarded.
     */
    public void requestSMS(String phone, int req_type, final IResponseContext iResponseContext) {
        Context context = null;
        if (iResponseContext != null) {
            context = iResponseContext.getContext();
        }
        this.session.rpc(11, req_type, new String[][]{new String[]{"phone", phone}, new String[]{"dvc_no", this.dvc_no}}, new IResponse() {
            public void onResponse(boolean success, Object[] results) {
                if (!success || ((Integer) results[0]).intValue() != 3) {
                    if (iResponseContext != null) {
                        iResponseContext.onResponse(success, results);
                        return;
                    }
                    return;
                }
                ShopApplication.this.setLoginStatus(LOGIN_STATUS.APP_NEED_UPGRADE);
                AppHelper.requestUpgrade("升级提醒", (String) results[1], "马上升级", "取消", (String) results[2], ((Boolean) results[3]).booleanValue(), false);
            }
        }, context);
    }

    /**
     * Operation 13, with subcode 0 for app type 1 and 1 otherwise; the language is refreshed from
     * the caller's context. Code 0 takes token and space from results[1] and code 1 only the token
     * from results[2], both saved. Code 3 opens the upgrade prompt and returns without calling
     * back.
     */
    public void registApp(String phone, String password, String sms_code, final IResponseContext iResponseContext) {
        Context context = null;
        Param<Boolean> outside = new Param<>(Boolean.valueOf(false));
        String dvc_lip = Api.getLocalIpAddress(outside, null);
        if (iResponseContext != null) {
            context = iResponseContext.getContext();
            this.lan = context.getResources().getConfiguration().locale.getLanguage();
        }
        this.session.rpc(13, this.app_type != 1 ? 1 : 0, new Object[][]{new Object[]{"bind_phone", phone}, new Object[]{"sms", sms_code}, new Object[]{"password", password}, new Object[]{"dvc_lip", dvc_lip}, new Object[]{"dvc_no", this.dvc_no}, new Object[]{"os", String.format("android %d", new Object[]{Integer.valueOf(Api.getAPIVersion())})}, new Object[]{"app_ver", String.format("%d", new Object[]{Integer.valueOf(Api.getAppVersionCode(NetApp.getApplication()))})}, new Object[]{"app_ver_name", Api.getAppVersionName(NetApp.getApplication())}, new Object[]{"market", this.market}, new Object[]{"app_lan", this.lan}, new Object[]{"app_time", Api.datetime.formatDatetime(new Date(), "yyyy-MM-dd HH:mm:ss Z")}}, new IResponse() {
            public void onResponse(boolean success, Object[] results) {
                if (success) {
                    if (((Integer) results[0]).intValue() == 0) {
                        JSONObject result_obj = (JSONObject) results[1];
                        ShopApplication.this.token = result_obj.optString("token");
                        ShopApplication.this.space = result_obj.optInt("space");
                        ShopApplication.this.save();
                    } else if (((Integer) results[0]).intValue() == 1) {
                        ShopApplication.this.token = ((JSONObject) results[2]).optString("token");
                        ShopApplication.this.save();
                    } else if (((Integer) results[0]).intValue() == 3) {
                        ShopApplication.this.setLoginStatus(LOGIN_STATUS.APP_NEED_UPGRADE);
                        AppHelper.requestUpgrade("升级提醒", (String) results[1], "马上升级", "取消", (String) results[2], ((Boolean) results[3]).booleanValue(), false);
                        return;
                    }
                }
                if (iResponseContext != null) {
                    iResponseContext.onResponse(success, results);
                }
            }
        }, context);
    }

    public void createApp(String phone, String password, String sms_code, IResponseContext iResponseContext) {
        registApp(phone, password, sms_code, iResponseContext);
    }

    /**
     * Operation 16. The reply goes straight to iResponseContext, which must be non-null because
     * its context is read for the call.
     */
    public boolean resetPassword(String phone, String password, String sms_code, IResponseContext iResponseContext) {
        String dvc_lip = Api.getLocalIpAddress(new Param<>(Boolean.valueOf(false)), null);
        if (iResponseContext != null) {
            this.lan = iResponseContext.getContext().getResources().getConfiguration().locale.getLanguage();
        }
        this.session.rpc(16, 0, new Object[][]{new Object[]{"bind_phone", phone}, new Object[]{"sms", sms_code}, new Object[]{"password", password}, new Object[]{"dvc_lip", dvc_lip}, new Object[]{"dvc_no", this.dvc_no}, new Object[]{"os", String.format("android %d", new Object[]{Integer.valueOf(Api.getAPIVersion())})}, new Object[]{"app_ver", String.format("%d", new Object[]{Integer.valueOf(Api.getAppVersionCode(NetApp.getApplication()))})}, new Object[]{"app_ver_name", Api.getAppVersionName(NetApp.getApplication())}, new Object[]{"market", this.market}, new Object[]{"app_lan", this.lan}, new Object[]{"app_time", Api.datetime.formatDatetime(new Date(), "yyyy-MM-dd HH:mm:ss Z")}}, iResponseContext, iResponseContext.getContext());
        return true;
    }

    /**
     * Operation 29 with the old and new password; iResponseContext must be non-null for the same
     * reason.
     */
    public boolean changePassword(String old_password, String password, IResponseContext iResponseContext) {
        this.session.rpc(29, 0, new String[][]{new String[]{"old", old_password}, new String[]{"new", password}}, iResponseContext, iResponseContext.getContext());
        return true;
    }

    /**
     * Operation 28 sets one shop field by name. The reply goes straight to the caller, and no
     * local field changes here.
     */
    public boolean updateShopInfo(String key, Object obj, IResponseContext iResponseContext) {
        this.session.rpc(28, 0, new Object[][]{new Object[]{"name", key}, new Object[]{"value", obj}}, iResponseContext, iResponseContext.getContext());
        return true;
    }

    /**
     * Operation 31: subcode 0 sets a variable under a dotted name, subcode 1 removes it. The local
     * sys_vars copy is left as it is.
     */
    private boolean updateSysVar(String key, Object obj, IResponseContext iResponseContext) {
        this.session.rpc(31, 0, new Object[][]{new Object[]{"name", key}, new Object[]{"value", obj}}, iResponseContext, iResponseContext.getContext());
        return true;
    }

    protected boolean removeSysVar(String key, IResponseContext iResponseContext) {
        this.session.rpc(31, 1, new Object[][]{new Object[]{"name", key}}, iResponseContext, iResponseContext.getContext());
        return true;
    }

    public Object getVar(String var_type, String key) {
        return getVar(var_type, key, null);
    }

    /**
     * Reads sys_vars.<var_type>.<key>; a missing path, a missing key and JSON null all give
     * default_value. The cast is unchecked, so a stored type that differs from T fails only where
     * the caller uses the value.
     */
    public <T> T getVar(String var_type, String key, T default_value) {
        JSONObject var_vars = getSysPath(var_type, null, false);
        if (var_vars == null || !var_vars.has(key)) {
            return default_value;
        }
        Object vv = var_vars.opt(key);
        if (vv == null || vv == JSONObject.NULL) {
            return default_value;
        }
        return (T) vv;
    }

    /**
     * Reverse lookup returning the first key whose string value equals value, in the JSONObject's
     * key order. With fuzzy, a value longer than 3 characters also matches a stored value exactly
     * one character longer that ends with it; for example, "1234" matches "X1234".
     */
    public String findVarByValue(String var_type, String value, boolean fuzzy) {
        JSONObject var_vars = getSysPath(var_type, null, false);
        if (var_vars == null) {
            return null;
        }
        Iterator<String> iterator = var_vars.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                String vv = var_vars.getString(key);
                if (vv.equals(value)) {
                    return key;
                }
                if (fuzzy && value.length() > 3 && value.length() + 1 == vv.length() && vv.endsWith(value)) {
                    return key;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Rejects an empty name before sending. The server is updated first at "var_path.name", for
     * example "units.box". Only a reply with code 0 creates the local path if needed and stores
     * the value in sys_vars, and then callback.ok runs on the main thread. A server error passes
     * results[1] to failed; a network failure passes a fixed text.
     */
    public boolean setVar(final String var_path, final String name, final Object value, final IOKFAILED callback) {
        if (name == null || name.isEmpty()) {
            if (callback != null) {
                callback.failed("名称不能为空!");
            }
            return false;
        }
        updateSysVar(String.format("%s.%s", new Object[]{var_path, name}), value, new IResponseContext() {
            public void onResponse(boolean success, Object[] results) {
                if (!success || ((Integer) results[0]).intValue() != 0) {
                    if (callback != null) {
                        if (success) {
                            callback.failed(results[1].toString());
                        } else {
                            callback.failed("网络请求失败!");
                        }
                    }
                    return;
                }
                JSONObject sys_value_obj = ShopApplication.this.getSysPath(var_path, null, true);
                try {
                    sys_value_obj.put(name, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    MainThread.run(getContext(), new Runnable() {
                        public void run() {
                            callback.ok();
                        }
                    });
                }
            }

            // Gives the RPC and MainThread.run the application as context, since no activity is
            // involved.
            public Context getContext() {
                return ShopApplication.this;
            }
        });
        return true;
    }

    /**
     * Posts to /box.aspx on the cloud server with type, key and obj as alternating name/value
     * pairs and the live session's id, and returns the reply text. Calling getCloudServer here
     * also consumes a pending redirect URI.
     */
    public String box_call(String name, String method, String body) {
        ServerInfo serverInfo = new ServerInfo();
        getCloudServer(serverInfo);
        return HttpHelper.http_request(serverInfo.getAbsoluteUrl("/box.aspx"), null, new String[]{"type", name, "key", method, "obj", body}, this.session.getServerInfo().session_id);
    }
}
