/*
 * Abstract JavaScript bridge for the app's web pages. Page calls arrive on a non-UI thread, so
 * methods that touch views hand their work to MainThread.run. Replies such as onConfirm, onPrompt,
 * onScan and onCommand go back to the page through call. Subclasses supply the title and button
 * rendering, the request codes and the UserOrder behind the bill methods. The shared
 * last_h5_modify_time ties getHostBill and saveBill to resumeOrder.
 */
package com.pelvorio.kuaima.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.webkit.JavascriptInterface;

import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.device.InputDeviceListener;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.activity.StackActivity;
import com.pelvorio.comm.ui.webview.RichWebView;
import com.pelvorio.comm.ui.webview.WebAppJSInterface;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.Logger;
import com.pelvorio.comm.utils.Timer;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;
import com.pelvorio.kuaima.control.UserOrder;
import com.pelvorio.kuaima.setup.device.EZUIController;
import com.pelvorio.kuaima.setup.member.MemberActivity;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class KuaimaJSInterface extends WebAppJSInterface {
    /**
     * Activity used for dialogs, toasts, scanning, permissions and navigation.
     */
    protected StackActivity ctx;
    /**
     * Created lazily by busy and then reused. It is set back to null after any error while showing
     * or dismissing it, so the next show creates a fresh one.
     */
    ProgressDialog progressDialog=null;
    /**
     * Modify time of the bill the page last read or wrote. While it is 0, resumeOrder pushes
     * nothing.
     */
    long last_h5_modify_time=0;

    public KuaimaJSInterface(StackActivity activity, String rootUrl, RichWebView wv){
        super(rootUrl,wv);
        ctx=activity;

    }

    @JavascriptInterface
    public boolean vibrate(int milliseconds){
        return Api.vibrate(ctx, milliseconds);
    }

    @Override
    @JavascriptInterface
    public void alert(String message){
        ctx.toast(message);
    }

    @JavascriptInterface
    public void log(String logs){
        Logger.app_log(logs);
    }

    @JavascriptInterface
    public void confirm(String message){
        // The answer does not come back as a return value; it comes back later as onConfirm(true)
        // or onConfirm(false).
        BaseActivity.s_confirm(message, new MyDialog.IYESNO() {
            @Override
            public void yes() {
                call("onConfirm",true);
            }

            @Override
            public void no() {
                call("onConfirm",false);
            }
        });
    }

    @JavascriptInterface
    public void prompt(String message, String defaultText) {
        // Same as prompt_text.
        prompt_text(message,defaultText);
    }

    @JavascriptInterface
    public void prompt_text(String message, String defaultText){
        MyDialog.input_or_cancel_text(ctx,message, defaultText, new MyDialog.IINPUTCANCEL() {
            @Override
            public void input(String text) {
                call("onPrompt",text);
            }

            @Override
            public void cancel() {
                // On cancel, onPrompt is called with no argument, which is how the page can tell a
                // cancel from an entered empty string.
                call("onPrompt");
            }

            @Override
            public boolean check(String input) {
                // Every input is accepted, including an empty one.
                return true;
            }
        });
    }

    @JavascriptInterface
    public void prompt_decimal(String message, String defaultText) {
        MyDialog.input_or_cancel_decimal(ctx, message, defaultText, new MyDialog.IINPUTCANCEL() {
            @Override
            public boolean check(String input) {
                // Blank input fails the check: for example, "  " is rejected and "0" passes.
                return ! input.trim().isEmpty();
            }

            @Override
            public void input(String text) {
                call("onPrompt",text);
            }

            @Override
            public void cancel() {
                call("onPrompt");
            }
        });
    }

    @JavascriptInterface
    public void playback(String camera, String time){
        // With no cameras in the application's list, only a toast is shown.
        if(KuaimaBaseApplication.theOne.getCameraList().length()==0){
            NetApp.toast("没有摄像头！");
            return;
        }

        EZUIController.startPlayBackActivity(ctx, camera, time);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @JavascriptInterface
    public void doAction(String action){
        ((NavigateActivity)ctx).doAction(action);
    }

    @JavascriptInterface
    public void reload(){
        KuaimaBaseApplication.theOne.loadMenu(0,null,null);
    }

    // Maps an icon name to its SVG resource id, 0 if unknown.
    private int getSVG(String name){
        int SVGID=0;
        // name must not be null, because equals is called on it.
        if(name.equals("comment")) {
            SVGID = R.raw.comment_btn;
        }else if(name.equals("member")) {
            SVGID = R.raw.member_btn;
        }else if(name.equals("more")){
            SVGID = R.raw.more;
        }else if(name.equals("add")){
            SVGID = R.raw.add;
        }else if(name.equals("ok")){
            SVGID = R.raw.ok;
        }
        return SVGID;
    }
    @JavascriptInterface
    public void setBackbutton(final String text) {
        // The title and button views must change on the UI thread, not on the bridge's calling
        // thread.
        MainThread.run(ctx, new Runnable() {
            @Override
            public void run() {
                onSetBackButton(text);
            }
        });
    }

    @JavascriptInterface
    public void setReviseID(int test){
}

    @JavascriptInterface
    public void setRightbutton(final String SVGbtn, final String text) {
        MainThread.run(ctx, new Runnable() {
            @Override
            public void run() {
                // Unknown icon names reach the subclass as SVG id 0.
                onSetRightButton(getSVG(SVGbtn), text);
            }
        });
    }

    @JavascriptInterface
    public void setTitle(final String title){
        MainThread.run(ctx, new Runnable() {
            @Override
            public void run() {
            onSetTitle(title);
            }
        });
    }

    @JavascriptInterface
    public void setFullScreen(final boolean full){
        MainThread.run(ctx, new Runnable() {
            @Override
            public void run() {
                onSetFullScreen(full);
                // resize is sent only after onSetFullScreen has run, so the page measures the new
                // layout.
                call("resize");
            }
        });
    }

    /**
     * Called on the main thread by the matching set methods.
     */
    protected abstract void onSetBackButton(String text);
    protected abstract void onSetRightButton(int SVGID, String text);
    protected abstract void onSetTitle(String title);

    /**
     * Does nothing by default; subclasses override it to change full-screen state.
     */
    protected void onSetFullScreen(boolean full){

    }

    /**
     * Request codes passed on when opening the add-product and add-member screens.
     */
    protected abstract int    getAddProductRequestCode();
    protected abstract int    getAddMemberRequestCode();

    public abstract UserOrder getUserOrder();

    @Override
    @JavascriptInterface
    public void scan(String tip) {
        MainThread.run(ctx,new Runnable(){
            @Override
            public void run() {
                // tip is ignored, and the scan type is always 1. scanWhat lets the page choose the
                // type.
                ctx.scan(1);
            }
        });
    }

    @JavascriptInterface
    public String getLocation(){
        // Returns an empty string when no location controller exists.
        if(KuaimaShouyinApplication.theOne.locationController==null) return "";
        return KuaimaShouyinApplication.theOne.locationController.getLocationInfo();
    }

    @JavascriptInterface
    public boolean checkLocationPermission(boolean needGPS){
        return ctx.checkLocationPermission(needGPS,null);
    }

    @JavascriptInterface
    public void scanWhat(final int type, String tip){
        MainThread.run(ctx, new Runnable() {
            @Override
            public void run() {
                ctx.scan(type);
            }
        });
    }

    @JavascriptInterface
    public void stopScan(){
        MainThread.run(ctx, new Runnable() {
            @Override
            public void run() {
                ctx.stopScan();
            }
        });
    }

    @JavascriptInterface
    public void speak(String text){
        KuaimaBaseApplication.theOne.speak( text);
        // The text is both spoken and shown as a toast.
        KuaimaBaseApplication.toast( text);
    }

    @JavascriptInterface
    public void onRight(){
        ctx.openOptionsMenu();
    }

    @JavascriptInterface
    public void addProduct(String product_id, int count){
        KuaimaShouyinApplication.theOne.importProduct(count, product_id,  ctx, this.getAddProductRequestCode());
    }

    @JavascriptInterface
    public void addMember(){
        Bundle b = new Bundle();
        // Opens MemberActivity with mber_id "0" and the subclass's add-member request code.
        b.putString("mber_id","0");
        ctx.Goto(MemberActivity.class, false,b,this.getAddMemberRequestCode());
    }

    @JavascriptInterface
    public boolean load(){
        this.onWebLoaded();
        return true;
    }

    /**
     * Latest requested state. The runnable reads it when it runs, not when it is created, so a
     * late run uses the current value.
     */
    boolean busying=false;
    @JavascriptInterface
    public void busy(final boolean busy){
        busying=busy;
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    if(busying) {
                        if (progressDialog == null) {
                            progressDialog = new ProgressDialog(ctx);
                        }
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                    }else{
                        if(progressDialog!=null){
                            progressDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialog=null;
                }
            }
        };

        if (busy) {
            // Showing goes through a Timer while hiding runs at once. Because the runnable rereads
            // busying, a busy(false) that lands before the timer fires means the dialog is never
            // shown.
            new Timer() {
                @Override
                protected void Bomb() {
                    MainThread.run(ctx, run);
                }
            }.start(1, 0.5f);
        } else {
            MainThread.run(ctx, run);
        }
    }

    @Override
    @JavascriptInterface
    public boolean back2Root() {
        // Returns true whatever onBackFalse returns. The call is made only for its effect on the
        // activity.
        if (ctx.onBackFalse()) {
            return true;
        }
        return true;
    }

    /**
     * json is an array of rows. The first row whose item 0 is "prompt_text" opens an input dialog,
     * with item 1 as the message and item 2 as the default. After input, items 0 and 1 become
     * "text" and the entered value, and the whole array is scanned again, so prompts are asked one
     * at a time in order. For example, ["prompt_text","Table?","1"] with input 5 becomes
     * ["text","5","1"]. When no prompt rows remain, callback.input gets the final JSON. Cancelling
     * leaves the callback uncalled. The method returns false only on a JSON error.
     */
    boolean preparePrint(final String json, final Context ctx, final MyDialog.IINPUTCANCEL callback){
        try{
            final JSONArray array = new JSONArray(json);
            for(int i=0;i<array.length();i++){
                final JSONArray row = array.getJSONArray(i);

                if(row.getString(0).equals("prompt_text")){
                    MyDialog.input_or_cancel(ctx, row.getString(1),row.getString(2), false,new MyDialog.IINPUTCANCEL() {
                        @Override
                        public void input(String text) {
                            try {
                                row.put(0,"text");
                                row.put(1,text);
                                preparePrint(array.toString(),ctx,callback);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void cancel() {

                        }

                        @Override
                        public boolean check(String input) {
                            return true;
                        }
                    });
                    // Returns as soon as the first dialog is shown; the rest continues from the
                    // dialog's input callback.
                    return true;
                }
            }

            // no prompt_text rows left:
            callback.input(json);

            return true;
        }catch(JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    @Override
    @JavascriptInterface
    public boolean print(final String prints) {
        // Printing needs at least one printer id and the BLUETOOTH_CONNECT permission. If the
        // permission is missing, it is requested with code 12 and false is returned, so the page
        // must call print again after the grant.
        if (KuaimaShouyinApplication.theOne.getPrinterIDs().size() == 0) {
            NetApp.toast("未安装打印机");
            return false;
        }
        final String[] BluetoothPermission= new String[] {"android.permission.BLUETOOTH_CONNECT"};
        if(! Api.checkSelfPermissions(ctx, BluetoothPermission) ){
            ActivityCompat.requestPermissions(ctx, BluetoothPermission, 12);
            return false;
        }

        if (!preparePrint(prints, ctx, new MyDialog.IINPUTCANCEL() {
            @Override
            public void input(String s) {
                IOKFAILED o = new IOKFAILED() {
                    @Override
                    public void ok() {

                    }

                    @Override
                    public void failed(String s) {
                        NetApp.toast(s);
                    }
                };
                // A false return means the job was not queued. Errors reported after queuing
                // arrive through failed as a toast.
                if (!KuaimaBaseApplication.theOne.getDevices().printJob(s, o)) {
                    NetApp.toast("添加打印任务失败！");
                }
            }

            @Override
            public void cancel() {

            }

            @Override
            public boolean check(String input) {
                return true;
            }
        })) {
            NetApp.toast("预处理失败!");
            return false;
        }

        return true;
    }

    @JavascriptInterface
    public String getHostBill(){
        // Records which version of the bill the page now holds, for resumeOrder to compare
        // against.
        last_h5_modify_time=getUserOrder().getLastModifyTiem();
        return getUserOrder().getOrderingBill().toString();
    }

    @JavascriptInterface
    public boolean saveBill(int operation, String order) {
        Date currentTime = new Date();
        // The same wall-clock millisecond value is stored here and passed to setOrderingBill, so
        // this write is not pushed back to the page.
        last_h5_modify_time = currentTime.getTime();
        return getUserOrder().setOrderingBill(operation, order, last_h5_modify_time);
    }

    public void resumeOrder(){
        final UserOrder order=getUserOrder();
        // Pushes the bill only if the page has seen it before and the order changed since. For
        // example, with a saved stamp of 1000 and an order modified at 1500, onResume is sent and
        // the stamp becomes 1500; an immediate second call then sends nothing.
        if(last_h5_modify_time!=0 && order.getLastModifyTiem() > last_h5_modify_time) {
            call("onResume", order.getOrderingBill().toString());

            last_h5_modify_time=order.getLastModifyTiem();
        }
    }

    void onWebLoaded(){
        KuaimaBaseApplication.theOne.session.isConnectionAlive();
    }

    public boolean onKeyboardCommand(InputDeviceListener.KEYBOARD_CMD_TYPE cmd_type, String key){
        // Tried in order: a function command other than TEXT, then a product code in the menu,
        // then an expression match, and finally the page itself. The first match wins.
        String func=KuaimaBaseApplication.theOne.matchFunctionCommand(cmd_type,key);

        if(func!=null && !func.equals(KuaimaBaseApplication.FUNCTION_CODE.TEXT)){
            call("onCommand","function",func);
            return true;
        }

        if(KuaimaBaseApplication.theOne.menu.findProductByCode(key) !=null){
            call("onCommand","product_code",key);
            return true;
        }

        String exp=KuaimaBaseApplication.theOne.matchExpression(key);
        if(!Api.isNullOrEmpty(exp)){
            call("onCommand","expression",exp);
            return true;
        }

        // request waits for the page's answer. Api.isTrue decides whether the page consumed the
        // key.
        Object ret=request("onCommand","text",key);
        if(Api.isTrue(ret)){
            return true;
        }

        return false;
    }

    public  boolean onBarcodeScanned(String key){
        // Null or empty codes are not consumed. A barcode that matches a function is replaced by
        // that function before being sent to onScan.
        if(key==null || key.isEmpty()) return false;

        String find=KuaimaBaseApplication.theOne.matchFunctionBarcode(key);
        if(find!=null){
            key=find;
        }

        call("onScan",key);
        return true;
    }

    public boolean onPayValue(String payType, int payValue){
        // The value is sent as a decimal string; for example, 1250 becomes "1250".
        call("onPay", payType, String.format("%d",payValue));
        return true;
    }
}
