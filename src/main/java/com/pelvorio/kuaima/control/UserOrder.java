/*
 * Runs one checkout order at a cash-register style terminal: it turns keyboard and barcode input
 * into order actions, sends them to the server, and speaks feedback for each step. Input enters
 * through onKeyboardCommand or onBarcodeScan and is resolved to a function name that onFunction
 * dispatches to addProduct, payOff, onOK or the confirmation starters. Server replies come back
 * through setOrder, which recomputes user_status and restarts the 30-second idle reminder.
 * Confirmations keep their state in confirm_waiter and before_wait_status: startWaitConfirm must
 * run before completeConfirm, and confirm_listener applies the outcome. In instant run mode each
 * product change is an rpc; in cache mode changes stay local until submit.
 */
package com.pelvorio.kuaima.control;

import android.content.Context;

import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.device.InputDeviceListener;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.BarcodeCheck;
import com.pelvorio.comm.utils.IOF;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.Logger;
import com.pelvorio.comm.utils.TimeoutWatcher;
import com.pelvorio.comm.utils.Waiter;

import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The object registers itself with TimeoutWatcher in updateWatcher, so its own onTimeout is the
 * idle reminder for an open order.
 */
public class UserOrder extends Order implements TimeoutWatcher.ITimeout {
    /**
     * Read only by isInstantMode. It decides whether addProduct and deleteLastOne call the server
     * at once or change the local item list.
     */
    private RUN_MODE run_mode = RUN_MODE.RUN_MODE_CACHE;
    /**
     * Holds one of the USER_STATUS values. The constructor's clear() sets it to STATUS_READY, so
     * the initial ORDERING value is never seen from outside.
     */
    private int user_status = USER_STATUS.STATUS_ORDERING;
    /**
     * Both flags are reset by clear(), so each new order gets at most one welcome and one goodbye.
     */
    boolean has_said_welcome = false;
    boolean has_said_goodbye = false;
    /**
     * confirm_listener compares results against these three values. While deleting, any other
     * Integer is taken as the product id to remove.
     */
    final public static Integer CONFIRM_RESULT_TIMEOUT = null;
    final public static Integer CONFIRM_RESULT_CANCEL = Integer.valueOf(0);
    final public static Integer CONFIRM_RESULT_OK = Integer.valueOf(-1);
    /**
     * Set back to zero by clear() and read through getPrintOKTimes.
     */
    private int print_ok_times = 0;
    private boolean is_printing = false;
    public long last_web_menu_time = 0;
    /**
     * Epoch milliseconds of the latest change to the order. It is set on local edits, on each
     * submit, and from the caller in setOrderingBill, and is read back by getLastModifyTiem.
     */
    long last_host_modify_time = 0;

    public void onOrderPaid(){
        // The sales setting paid_next_action picks the print mode: "print" gives 3, "print_works"
        // gives 2, "print_items" gives 1, and any other value prints nothing. It runs silently
        // because speak is false.
        String action = KuaimaBaseApplication.theOne.getSalesOrderVar("paid_next_action", "none");
        if(action.equals("print")){
            print(3, false);
        }else if(action.equals("print_works")){
            print(2, false);
        }else if(action.equals("print_items")){
            print(1, false);
        }
    }

    public boolean onKeyboardCommand(InputDeviceListener.KEYBOARD_CMD_TYPE code, String text) {
        String function_name;
        if(KuaimaBaseApplication.theOne == null){
            // application is destroyed
            Logger.app_log("app exit");
            return false;
        }
        // A null function name makes onFunction return false, so unmatched keys report as not
        // handled.
        function_name = KuaimaBaseApplication.theOne.matchFunctionCommand(code, text);
        if(onFunction(function_name, text))
            return true;
        else
            return false;
    }

    public void updateOuterOrderStatus(final int status, Context context) {
        // Operation 56/4 sends the new sod_status for this agr_id. The local sod_status changes
        // only after a zero result code; a transport failure or a non-zero code only shows a
        // toast.
        KuaimaBaseApplication.theOne.session.rpc(56, 4,
            new Object[]{"agr_id", getAgr_id(), "sod_status" ,status},
            new IResponse(){
                @Override
                public void onResponse(boolean ok, Object[] data) {
                    if (!ok){
                        KuaimaBaseApplication.toast("请求失败！");
                        return;
                    }
                    int code = (Integer)data[0];
                    if(code != 0){
                        KuaimaBaseApplication.toast(data[1].toString());
                        return;
                    }
                    sod_status = status;
                    BaseActivity.refreshCurrentActivity();
                }
            }, context
        );
    }

    public void speakComplete(){
        if(isComplete()) {
            // The order's summary words are spoken, with the bye_words voice setting appended
            // after a comma when it is set.
            String speak_text = getOrderSpeakWords();
            String out_speak = KuaimaBaseApplication.theOne.getVoiceVar("bye_words",  "");
            if(!out_speak.isEmpty())
                speak_text += "," + out_speak;
            this.speak(speak_text);
        }
    }
    ////////////////////////////////////////////////////////////////////////////////
    private boolean isInstantMode(){
        return run_mode == Order.RUN_MODE.RUN_MODE_INSTANT;
    }

    public void setRunMode(RUN_MODE mode){
        run_mode = mode;
    }

    public boolean isPrinting(){return this.is_printing;}

    public UserOrder(){
        // clear() in the constructor puts a new order in STATUS_READY with fresh timestamps.
        super();
        this.clear();
    }

    @Override
    public void clear(){
        super.clear();
        // create_date and last_host_modify_time share the same millisecond value, so a freshly
        // cleared order counts as modified when it was created.
        create_date = new Date().getTime();
        last_host_modify_time = create_date;
        has_said_welcome = false;
        has_said_goodbye = false;
        is_printing = false;
        print_ok_times = 0;
        user_status = USER_STATUS.STATUS_READY;
    }

    public boolean addProduct(final int product_id, final boolean scan_or_input) {
        last_host_modify_time = new Date().getTime();
        // An order that is not started, already complete, or not running in the base class has to
        // be opened first. With back_auto_start_order on it opens silently; otherwise the product
        // is refused. The method still returns true, so the input counts as handled.
        if(user_status == USER_STATUS.STATUS_READY || user_status == USER_STATUS.STATUS_COMPLETE || !isRunning()){
            if(isAutoStartOrdering()){
                startOrdering(false);
            }else{
                speak("尚未开单！");
                return true;
            }
        }

        if (isInstantMode()) {
            // One handler serves both rpc variants. The server returns the whole order in data[2],
            // and setOrder replaces the local copy with it.
            final IResponse response_handler = new IResponse() {
                @Override
                public void onResponse(boolean ok, Object[] data) {
                    if (!ok) {
                        speak("请求失败！", true);
                        return;
                    }
                    int status = (Integer) data[0];
                    if (status != 0) {
                        speak(data[1].toString(), true);
                        return;
                    }

                    JSONObject order = (JSONObject) data[2];
                    setOrder(order);
                    // scan_or_input true speaks the order summary; false speaks the product's
                    // name, count and unit through speakOutProductItem.
                    if (scan_or_input)
                        speak(true);
                    else
                        speakOutProductItem(product_id);
                    BaseActivity.refreshCurrentActivity();
                }
            };

            // agr_id 0 means the order has not been created on the server, so operation 3 creates
            // it with this product. Operation 4 adds the product to the existing agr_id.
            if(getAgr_id() == 0){   // temp_order
                KuaimaBaseApplication.theOne.session.rpc(3, 0,
                    new Object[][]{
                        {"product_id", product_id},
                    },
                    response_handler, null
                );
            }else{                                      // existing order
                KuaimaBaseApplication.theOne.session.rpc(4, 0,
                    new Object[][]{
                        {"product_id", product_id},
                        {"agr_id", getAgr_id()}
                    },
                    response_handler, null
                );
            }
        }else{
            // Cache mode adds the product through the base class overload that takes only the id,
            // with no server call.
            addProduct(product_id);
            if(scan_or_input)
                speak(true);
            else
                speakOutProductItem(product_id);
        }
        // Runs right after an instant-mode rpc is sent, not after its reply. The amount is read
        // only when the reminder fires 6000 ms later.
        this.speakPayAmount(6000);
        return true;
    }

    /**
     * Holds the pending pay reminder so a new call can cancel it. For example, three scans two
     * seconds apart give a single "请付款" six seconds after the last scan.
     */
    TimeoutWatcher.ITimeout add_product_timeout = null;
    public void speakPayAmount(int delay) {
        if(add_product_timeout != null)
            TimeoutWatcher.remove(add_product_timeout);
        // Zero or a negative delay speaks at once and leaves no pending reminder; a positive delay
        // schedules one through TimeoutWatcher.
        if(delay <= 0)
            speak(String.format(Locale.getDefault(), "请付款%s元", getAmountString()));
        else
        add_product_timeout = TimeoutWatcher.setTimeout(new TimeoutWatcher.ITimeout(){
            @Override
            public void onTimeout() {
                // Clears the field before speaking, so a later speakPayAmount does not try to
                // remove a reminder that has already fired.
                add_product_timeout = null;
                speak(String.format(Locale.getDefault(), "请付款%s元", getAmountString()));
            }
        }, delay);
    }

    private boolean speakOutProductItem(int product_id){
        // The name and unit come from the menu entry, and the count comes from the last order line
        // for this product.
        JSONObject product_info = KuaimaBaseApplication.theOne.menu.findProductObject(product_id);
        String product_name = product_info.optString("product_name");
        String product_unit = product_info.optString("product_unit");
        JSONArray product_item = getLastProductItem(product_id);
        if(product_item == null)
            return false;

        // The count is trimmed to at most two decimals. For example, name 可乐, count 2 and unit 瓶
        // give the spoken text "可乐两瓶".
        String sales_count = Api.trimDouble(Api.getNumber(product_item.opt(ITEM_COL.SALES_CNT.ordinal())), 2);
        if(sales_count.equals("2"))   // speak "两" instead of "2"
            sales_count = "两";
        speak(String.format("%s%s%s", product_name, sales_count, product_unit));
        return true;
    }

    private void updateWatcher(){
        // Removing first keeps at most one registration of this object. Because every speak ends
        // here, each spoken message restarts the 30000 ms idle countdown.
        TimeoutWatcher.getInstance().removeObj(this);
        if(!isComplete() && orderProducts.length() > 0)
            TimeoutWatcher.resume(this, 30000);
    }

    final int timeout_millis = 30000;
    @Override
    public void onTimeout() {
        // Fires only for an open order that has items, and speaks the waiting message without
        // delay.
        if(user_status != USER_STATUS.STATUS_COMPLETE && orderProducts.length() > 0)
            this.speak("收银等待中," + getOrderSpeakWords(), 0);
    }

    @Override
    public boolean setOrder(JSONObject order){
        super.setOrder(order);
        // Running and unpaid maps to ORDERING; everything else, including a paid order, maps to
        // COMPLETE. setUserStatus also refreshes the current screen.
        setUserStatus((isRunning() && !hasPaid()) ? USER_STATUS.STATUS_ORDERING : USER_STATUS.STATUS_COMPLETE);
        updateWatcher();
        return true;
    }

    public boolean setOrderingBill(int agr_id, String json_items, long modify_time){
        // The bill must load in the base class before any local state changes, so a failed load
        // leaves pay info and status as they were.
        if(!super.setOrderingBill(agr_id, json_items)){
            Logger.app_log("set bill failed:%d,%s", agr_id, json_items);
            return false;
        }
        resetPayInfo();
        setUserStatus(USER_STATUS.STATUS_ORDERING);
        // Takes the caller's modify time instead of the current clock.
        last_host_modify_time = modify_time;
        return true;
    }
    public JSONObject getOrderingBill(){
        // Outside ORDERING the bill is agr_id 0 with an empty item array. A null return happens
        // only when a put throws JSONException.
        int agr_id = 0;
        JSONArray items = new JSONArray();
        if(isOrdering()){
            agr_id = getAgr_id();
            items = getTempItems();
        }
        JSONObject bill = new JSONObject();
        try {
            bill.put("agr_id", agr_id);
            bill.put("items", items);
            Logger.app_log("get bill:%d,%s", agr_id, items.toString());
            return bill;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Plain int codes kept in user_status. The WAIT_ values are entered through startWaitConfirm,
     * and confirm_listener handles the result for each of them.
     */
    public class USER_STATUS{
        final public static int    STATUS_READY = 0;
        final public static int    STATUS_ORDERING = 1;
        final public static int    STATUS_WAIT_PERSON_COUNT = 2;
        final public static int    STATUS_WAIT_DELETE = 3;
        final public static int    STATUS_WAIT_CLEAR = 4;
        final public static int    STATUS_WAIT_CLOSE = 5;
        final public static int    STATUS_WAIT_PRINT = 6;
        final public static int    STATUS_WAIT_OPEN = 7;

        final public static int    STATUS_PAYING = 9;
        final public static int    STATUS_COMPLETE = 10;
    }

    public void startWithMember(JSONObject member_info){
        startOrdering(true);
        // A null member_info only starts the order. A member without wek_info gets an empty
        // JSONObject.
        if(member_info != null){
            if(member_info.has("wek_info"))
                mber_info = member_info.optJSONObject("wek_info");
            else
                mber_info = new JSONObject();
        }
    }
    void setUserStatus(int new_status){
        // Only ORDERING also marks the base order as running. Every call refreshes the UI through
        // onOrderUpdate. startWaitConfirm and payOff assign user_status directly and skip both
        // steps.
        user_status = new_status;
        if(user_status == USER_STATUS.STATUS_ORDERING)
            super.setRunning();
        onOrderUpdate();
    }

    /**
     * Overridable hook for reacting to a status change; here it only refreshes the current
     * activity.
     */
    protected void onOrderUpdate(){
        BaseActivity.refreshCurrentActivity();
    };

    public void startOrdering(boolean with_welcome){
        // clear() runs first so items, pay state and welcome flags from the previous order are
        // discarded before status becomes ORDERING.
        clear();
        setUserStatus(USER_STATUS.STATUS_ORDERING);
        if(with_welcome)
            sayWelcome();
    }

    public boolean onBarcodeScan(String text) {
        try {
            String function = KuaimaBaseApplication.theOne.matchFunctionBarcode(text);
            // Barcodes with no configured function are handled as plain text input. Any exception
            // during matching or handling is printed, and the method returns false.
            onFunction(function != null ? function : "text", text);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * @param function 匹配到的功能名，普通输入为 "text"
     * @param text 扫描或输入的文本
     * @return 是否已处理
     */
    public boolean onFunction(String function, String text){
        // Two branches follow. While a confirmation is pending, only ok, delete/cancel and text
        // input matter, and the result is true. Otherwise the function name is dispatched to an
        // order action.
        if(function == null)
            return false;
        if(isConfirming()){
            if(function.equals("ok")){
                // The head count has to be typed as text, so a bare ok while waiting for it is
                // rejected and the confirmation stays open.
                if(user_status == USER_STATUS.STATUS_WAIT_PERSON_COUNT){
                    this.speak("人数无效");
                    return true;
                }
                completeConfirm(CONFIRM_RESULT_OK);
            }
            else if(function.equals("delete") || function.equals("cancel"))
                completeConfirm(CONFIRM_RESULT_CANCEL);
            else{
                if(function == "text"){
                    if(user_status == USER_STATUS.STATUS_WAIT_PERSON_COUNT) {
                        // Unparsable text gives 0 and is rejected. For example, "4" sets
                        // person_count to 4, speaks "4位，开始点单！" and confirms OK, and
                        // confirm_listener then starts ordering.
                        Integer count = Api.getInt(text, 0);
                        if(count == 0) {
                            this.speak("人数无效");
                            return true;
                        }
                        restInfo.person_count = count;
                        speak(String.format("%d位，开始点单！", restInfo.person_count));
                        completeConfirm(CONFIRM_RESULT_OK);
                    }else if(user_status == USER_STATUS.STATUS_WAIT_DELETE){
                        // In delete confirmation the typed text is a product code, and its
                        // product_id becomes the confirmation result that confirm_listener
                        // deletes.
                        JSONObject product_info = KuaimaBaseApplication.theOne.menu.findProductByCode(text);
                        if(product_info == null){
                            this.speak("商品码无效");
                            return true;
                        }
                        int product_id = product_info.optInt("product_id");
                        completeConfirm(product_id);
                    }
                }
            }
            return true;
        }else{
            if(function.equals("delete") || function.equals("cancel")){
                // Nothing can be removed while a payment is in flight.
                if(isPaying()){
                    speak("订单支付中...");
                    return true;
                }
                // With an empty order, a READY terminal goes back to the previous order; any other
                // status simply clears. A non-empty order goes to the delete confirmation instead.
                if(isEmpty()){
                    if(isReady()){
                        // nothing to cancel: go back to the last order
                        KuaimaBaseApplication.theOne.loadLastOrder(new IOF(){
                            @Override
                            public void onFailed(String err) {
                                KuaimaBaseApplication.theOne.speak(err);
                                BaseActivity.refreshCurrentActivity();
                            }
                            @Override
                            public void onOK() {
                                KuaimaBaseApplication.theOne.speak("返回上一单");
                                UserOrder.this.speak(true);
                                BaseActivity.refreshCurrentActivity();
                            }
                        }, null);
                    }else{
                        clear();
                        speak("取消收银");
                    }
                    return true;
                }
                startDeleting();
                return true;
            }else if(function.equals("delete")){
                if(isOrdering()){
                    deleteLastOne();
                    return true;
                }
            }else if(function.equals("ok") ){
                onOK(true);
            }else if(function.equals("double_ok")){
                // A closed order is cleared; a running one repeats its summary.
                if(!isRunning()){
                    clear();
                    speak("订单关闭");
                }else
                    speak(true);
            }else if(function.equals("pay_cash")) {
                // The pay functions always charge the full amount. The method codes are 1 for
                // cash, 10 for card, 60 for alipay and 70 for weixin.
                this.onPayValue(1, getAmount());
            }else if(function.equals("pay_card")) {
                this.onPayValue(10, getAmount());
            }else if(function.equals("pay_alipay")) {
                this.onPayValue(60, getAmount());
            }else if(function.equals("pay_weixin")) {
                this.onPayValue(70, getAmount());
            } else if (function.equals("close")) {
                // Only a submitted order can be closed here, and it is closed by clearing the
                // local copy without any rpc.
                if(getAgr_id() == 0)
                    speak("订单不能关闭，请先提交或取消订单。");
                else
                    clear();
            }else if(function.equals("open_cash_box")){
                KuaimaBaseApplication.theOne.getDevices().openCashBox(null);
            }else if(function.equals("print")){
                // Printing needs a server-side agr_id, so an unsubmitted order is refused and the
                // method returns false.
                if(getAgr_id() == 0){
                    speak("不能打印，订单尚未提交。");
                    return false;
                }else
                    print(3, true);
            }else if(function.equals("pay_cash_mode")){
                speak("命令无效");
            }else if(KuaimaBaseApplication.theOne.getCashCodeValue(function) != null){
                // A configured cash code arrives as its function name, such as "cash_50".
                this.onPayValue(1, KuaimaBaseApplication.theOne.getCashCodeValue(function));
                // Cash codes go through the cash branch of payOff, so the change is computed
                // against the configured value.
                return true;
            }else if(function.equals("text")){
                if(isPayCode(text)) {
                    // A payment code settles the whole amount with method 2 and passes the code
                    // along. A zero or negative amount is refused before anything is sent.
                    final double value = getAmount();
                    if(getAmount() <= 0){
                        speak("订单金额为零，不能支付！");
                        return true;
                    }
                    return this.payOff(2, value, text);
                }else {    // analyse product code or text
                    if (BarcodeCheck.isValidBarcode(text)) {
                        // A valid barcode is first matched against the local menu. If it is found,
                        // the product is added with scan_or_input true.
                        JSONObject product_info = KuaimaBaseApplication.theOne.menu.findProductByBarcode(text);
                        if (product_info != null) {
                            return addProduct(product_info.optInt("product_id"), true);
                        } else {
                            // find by web
                            KuaimaBaseApplication.theOne.findProductByBarcode(text,
                                new IResponse() {
                                    @Override
                                    public void onResponse(boolean ok, Object[] data) {
                                        if(!ok){
                                            // The web lookup never adds a product. It only reports
                                            // whether the barcode is unknown or known but not yet
                                            // registered, and the method returns true before the
                                            // reply arrives.
                                            String err = (data == null || data.length == 0) ? "请求失败" : data[0].toString();
                                            NetApp.theOne.speak(err);
                                            return;
                                        }
                                        int code = (Integer)data[0];
                                        if(code != 0){
                                            NetApp.toast(data[1].toString());
                                            Logger.app_log("条码未识别:%s", text);
                                            NetApp.theOne.speak("条码未识别");
                                            return;
                                        }
                                        JSONObject result = (JSONObject)data[1];
                                        JSONObject new_product = result.optJSONObject("new_product");
                                        if(new_product == null || new_product == JSONObject.NULL) {
                                            Logger.app_log("条码未识别:%s", text);
                                            NetApp.theOne.speak("条码未识别");
                                        }else
                                            NetApp.theOne.speak("条码未登记,请打开手机登记");
                                    }
                                },
                                NetApp.theOne, true
                            );
                            return true;
                        }
                    } else {
                        // find by product code
                        JSONObject product_info = KuaimaBaseApplication.theOne.menu.findProductByCode(text);
                        if (product_info != null)
                            return addProduct(product_info.optInt("product_id"), false);

                        //find by expression
                        String expr = KuaimaBaseApplication.theOne.matchExpression(text);
                        if(!Api.isNullOrEmpty(expr)) {
                            if(!this.onExpression(expr)) {
                                speak("命令无效!");
                                return false;
                            }
                            return true;
                        }

                        // A bare number on a non-empty open order is taken as cash tendered. For
                        // example, "100" pays 100.0 in cash and "0.5" is accepted, while "05" is
                        // ignored without any message.
                        if(Api.isNumber(text) && isOrdering() && !isEmpty()){
                            if(!text.startsWith("0") || text.startsWith("0.")) {
                                this.onPayValue(1, Double.parseDouble(text));
                                return true;
                            }
                        }else{
                            speak("命令无效");
                        }
                    }
                }
            }

            return false;
        }
    }
    public void speak(boolean speak_product_name){
        // While confirming, only the name of the pending confirmation is spoken; a pending
        // person-count prompt says nothing.
        if(isConfirming()){
            if(isDeleting())
                speak("删除确认中");
            else if(isClosing())
                speak("关闭确认中");
            else if(isCleaning())
                speak("清空确认中");
            else if(user_status == USER_STATUS.STATUS_WAIT_PRINT)
                speak("打印确认中");
            return;
        }
        // The boolean goes to the speak parameter of the three-argument overload, so false skips
        // speech and only re-arms the idle watcher.
        this.speak(getOrderSpeakWords(), speak_product_name, 0);
    }
    private void speak(String words){
        // The one-argument form passes delay -1, while the overload taking an int passes the given
        // delay. Both always speak.
        this.speak(words, true, -1);
    }
    private void speak(String words, int delay){
        this.speak(words, true, delay);
    }
    private void speak(String title, boolean speak, int delay){
        // The flag gates speech only. updateWatcher runs either way, so every call restarts the
        // idle reminder.
        if(speak) {
            NetApp.theOne.speak(title, delay);
        }
        updateWatcher();
    }

    public long getLastModifyTiem(){
        return last_host_modify_time;
    }
    public int getUserStatus(){
        return user_status;
    }
    public boolean isDeleting(){
        return user_status == USER_STATUS.STATUS_WAIT_DELETE;
    }
    public boolean isClosing(){
        return user_status == USER_STATUS.STATUS_WAIT_CLOSE;
    }
    public boolean isCleaning(){
        return user_status == USER_STATUS.STATUS_WAIT_CLEAR;
    }
    public boolean isOrdering(){
        return user_status == USER_STATUS.STATUS_ORDERING;
    }
    public boolean isPaying(){
        return user_status == USER_STATUS.STATUS_PAYING;
    }
    public boolean isComplete(){
        return user_status == USER_STATUS.STATUS_COMPLETE;
    }

    private boolean closeOrder(final IOKFAILED callback){
        // Operation 56/1 sends agr_state 2 for this agr_id. The result arrives asynchronously, and
        // the true return only means the request was sent.
        ShopApplication.theOne.session.rpc(56, 1,
                new Object[][]{
                    {"agr_state", 2},
                    {"agr_id", getAgr_id()}
                },
                new IResponse(){
                    @Override
                    public void onResponse(boolean ok, Object[] data) {
                        if (!ok){
                            String err = "提交失败";
                            if(data != null && data.length>0)
                                err = data[0].toString();
                            // With a callback the error goes to it; without one it is spoken, and
                            // a server-side error is also shown as a toast.
                            if(callback != null)
                                callback.failed(err);
                            else
                                speak(err);
                            return;
                        }
                        int status = (Integer)data[0];
                        if(status != 0){
                            String err = data[1].toString();
                            if(callback != null)
                                callback.failed(err);
                            else {
                                NetApp.toast(err);
                                speak(err);
                            }
                            return;
                        }
                        // On success the server's order replaces the local one before callback.ok,
                        // so the callback sees the updated status.
                        JSONObject order = (JSONObject)data[2];
                        setOrder(order);
                        if(callback != null)
                            callback.ok();
                    }
                }, null
        );
        return true;
    }
    private boolean clearOrder(final IOKFAILED callback){
        // Same reply handling as closeOrder, for operation 56/2, which needs only the agr_id.
        ShopApplication.theOne.session.rpc(56, 2,
                new Object[][]{
                    {"agr_id", getAgr_id()}
                },
                new IResponse(){
                    @Override
                    public void onResponse(boolean ok, Object[] data) {
                        if (!ok){
                            String err = "提交失败";
                            if(data != null && data.length>0)
                                err = data[0].toString();
                            if(callback != null)
                                callback.failed(err);
                            else
                                speak(err);
                            return;
                        }
                        int status = (Integer)data[0];
                        if(status != 0){
                            String err = data[1].toString();
                            if(callback != null)
                                callback.failed(err);
                            else {
                                NetApp.toast(err);
                                speak(err);
                            }
                            return;
                        }
                        JSONObject order = (JSONObject)data[2];
                        setOrder(order);
                        if(callback != null)
                            callback.ok();
                    }
                }, null
        );
        return true;
    }
    public boolean startDeleting(){
        // Complete and empty orders are refused before any confirmation starts. Delete waits 10000
        // ms, longer than the 5000 ms used by close, clear and print.
        if(isComplete()){
            speak("已完成。");
            return false;
        }
        if(isEmpty()){
            speak("空单!");
            return false;
        }
        startWaitConfirm(USER_STATUS.STATUS_WAIT_DELETE, 10000);
        speak("删除等待，按确认删除上一件，或输入要删除的商品!");
        return true;
    }
    public boolean startClosing(){
        if(isComplete()){
            speak("订单已完成。");
            return false;
        }
        if(isEmpty()){
            speak("空单不能关闭");
            return false;
        }
        startWaitConfirm(USER_STATUS.STATUS_WAIT_CLOSE, 5000);
        speak("关闭等待，确认关闭请按左键，取消请按右键!", true, -1);
        return true;
    }
    public boolean startCleaning(){
        if(isComplete()){
            speak("订单已完成不能清空。");
            return false;
        }
        if(isEmpty()){
            speak("空单不能清空");
            return false;
        }
        startWaitConfirm(USER_STATUS.STATUS_WAIT_CLEAR, 5000);
        speak("清空等待，确认清空请按左键，取消请按右键!", true, -1);
        return true;
    }
    public boolean startPrint(){
        // Only complete orders print. A refusal still returns true and speaks through the
        // application directly, so the idle watcher is not touched.
        if(!isComplete()){
            NetApp.theOne.speak("不能打印，订单尚未完成。");
            return true;
        }
        startWaitConfirm(USER_STATUS.STATUS_WAIT_PRINT, 5000);
        speak("打印等待，确认打印请按左键，取消请按右键!", true, -1);
        return true;
    }
    /**
     * Non-null exactly while a confirmation is pending; isConfirming and completeConfirm depend on
     * this.
     */
    Waiter<Integer> confirm_waiter = null;
    // handles the result of a confirmation: timeout, cancel, ok or a product id to delete
    Waiter.IWaitListener confirm_listener = new Waiter.IWaitListener(){
        @Override
        public void onResult(Object o) {
            // A result that arrives after the confirmation has already been handled only speaks
            // "确认已完成".
            if(confirm_waiter == null){
                speak("确认已完成");
                return;
            }
            // Cleared before acting, so actions below such as startOrdering and speak no longer
            // see a pending confirmation.
            confirm_waiter = null;
            Integer result = (Integer)o;
            // A timeout result is null and a cancel is 0. Both restore the status saved by
            // startWaitConfirm.
            if(result == CONFIRM_RESULT_TIMEOUT){
                speak("输入超时，命令已取消！");
                setUserStatus(before_wait_status);
            }else if(result == CONFIRM_RESULT_CANCEL){
                speak("命令取消！");
                setUserStatus(before_wait_status);
            }else if(result == CONFIRM_RESULT_OK){
                // The branch is chosen by the WAIT_ status that is still in user_status. Delete
                // returns to ORDERING first so deleteLastOne runs on an open order.
                if(user_status == USER_STATUS.STATUS_WAIT_DELETE){
                    setUserStatus(USER_STATUS.STATUS_ORDERING);
                    deleteLastOne();
                }else if(user_status == USER_STATUS.STATUS_WAIT_CLOSE){
                    // The status stays WAIT_CLOSE until the server answers. Success then sets the
                    // status through setOrder, while failure restores the saved status.
                    closeOrder(new IOKFAILED(){
                        @Override
                        public void ok() {
                            speak("订单关闭！");
                        }
                        @Override
                        public void failed(String msg) {
                            setUserStatus(before_wait_status);
                            speak(msg);
                        }
                    });
                }else if(user_status == USER_STATUS.STATUS_WAIT_CLEAR){
                    clearOrder(new IOKFAILED(){
                        @Override
                        public void ok() {
                            speak("订单已清空！");
                        }
                        @Override
                        public void failed(String msg) {
                            setUserStatus(before_wait_status);
                            speak(msg);
                        }
                    });
                }else if(user_status == USER_STATUS.STATUS_WAIT_PRINT){
                    // The saved status is restored before printing, so the print runs on the order
                    // as it was before the prompt.
                    setUserStatus(before_wait_status);
                    print(3, true);
                }else if(user_status == USER_STATUS.STATUS_WAIT_PERSON_COUNT){
                    startOrdering(false);
                }else if(user_status == USER_STATUS.STATUS_WAIT_OPEN){
                    startOrdering(true);
                }
            }else if(isDeleting()){
                setUserStatus(USER_STATUS.STATUS_ORDERING);
                final int product_id = result;
                deleteProduct(product_id, new IOF(){
                    @Override
                    public void onFailed(String err) {
                        speak(err, true);
                    }
                    @Override
                    public void onOK() {
                        String count_text = "";
                        // back_speak_amount_each_one defaults to on, which appends the remaining
                        // amount, such as "12.5元", to the message.
                        if(KuaimaBaseApplication.theOne.getVoiceVar("back_speak_amount_each_one",  "on").equals("on"))
                            count_text = String.format(Locale.getDefault(), "%s元", getAmountString());
                        speak(String.format(Locale.getDefault(), "删除%s 1%s，剩%s%s%s！",
                                getProductName(product_id), getProductUnit(product_id),
                                getOrderCountString(), getOrderUnit(), count_text
                            ), true, -1
                        );
                    }
                });
            }
        }
    };
    ////////////////////////////////////////////////////////////////////////////
    boolean startWaitConfirm(int wait_status, int timeout){
        // The current status is saved so that cancel, timeout and failed actions can return to it.
        // The WAIT_ status is assigned directly, without a UI refresh.
        before_wait_status = user_status;
        user_status = wait_status;
        confirm_waiter = new Waiter<>();
        // The Waiter delivers either a result passed to completeConfirm or the timeout outcome
        // after the given milliseconds to confirm_listener.
        confirm_waiter.startWait(timeout, confirm_listener);
        return true;
    }
    public boolean isConfirming(){
        return confirm_waiter != null;
    }
    public boolean completeConfirm(Integer result){
        // Returns false when no confirmation is pending, so stray ok or cancel input is ignored.
        if(confirm_waiter == null)
            return false;
        confirm_waiter.setResult(result);
        return true;
    }
    /**
     * Stays -1 until the first confirmation starts.
     */
    int before_wait_status = -1;
    private void speak(String text, boolean append_product){
        this.speak(text, append_product, 0);
    }

    void submitToServer(final String temp_order_file){
        final UserOrder host_this = this;
        submit(new IOKFAILED() {
            @Override
            public void ok() {
                // The temp order file is deleted only after the server has accepted the order; a
                // failed delete is logged, not reported to the user.
                if (temp_order_file != null){
                    if(!host_this.removeTempOrder(temp_order_file))
                        Logger.app_log("remove file failed %s", temp_order_file);
                }
            }
            @Override
            public void failed(String msg) {
                speak(msg);
            }
        });
    }
    public int getPrintOKTimes(){
        return this.print_ok_times;
    }

    public boolean isReady() {
        return user_status == USER_STATUS.STATUS_READY;
    }

    public void print(int print_method, final boolean speak){
        // printBill returning false means the print could not start, and that is spoken at once.
        // Otherwise the outcome arrives in the callback: success speaks only when speak is true,
        // and failure is always spoken.
        if(!KuaimaBaseApplication.theOne.printBill(getAgr_id(), print_method, new IOKFAILED(){
                    @Override
                    public void ok() {
                        if(speak)
                            speak("打印成功！");
                    }
                    @Override
                    public void failed(String msg) {
                        NetApp.theOne.speak(msg);
                    }
                }
            )
        )
        speak("打印失败！");
        else if(speak)
            speak("打印中...", 0);
    }

    ////////////////////////////////////////////////////////////////////////////
    public boolean onPayValue(int pay_method, Double pay_value){
        // Payments started this way carry no pay code.
        return payOff(pay_method, pay_value, null);
    }
    public boolean payOff(int pay_method){
        return onPayValue(pay_method, getAmount());
    }
    public boolean payOff(final int pay_method, final Double pay_value, final String pay_code) {
        // Guards run in order: empty returns true, complete returns true, and already paying
        // returns false.
        int status = getUserStatus();
        if(isEmpty()){
            speak("空单，不能支付!");
            return true;
        }
        if(status == USER_STATUS.STATUS_COMPLETE){
            speak("订单已完成,请不要重复支付!");
            return true;
        }
        if(isPaying()){
            speak("付款中,请不要重复支付!");
            return false;
        }

        // An unsubmitted order is submitted first. On success payment is retried with the same
        // arguments. A failed submit ends the attempt and its message is spoken.
        if(getAgr_id() == 0) {    // no agr_id
            submit(new IOKFAILED() {
                @Override
                public void ok() {
                    payOff(pay_method, pay_value, pay_code);
                }
                @Override
                public void failed(String msg) {
                    speak(msg);
                }
            });
            return true;
        }
        if(pay_method == 1){    // cash
            final double cash_pay = pay_value;
            // For example, an amount of 37.5 with 50 tendered gives cash_return 12.5. Tendering
            // less than the amount is refused.
            final double cash_return = pay_value - getAmount();
            if(cash_pay < getAmount()){
                speak("金额不足");
                return false;
            }
            payInfo.setPayCashInfo(getAmount(), cash_pay, cash_return);
        }else {
            // Non-cash payments must match the amount exactly.
            if(pay_value != getAmount()){
                speak("金额不匹配");
                return false;
            }
            payInfo.setPayInfo(pay_method, pay_value, pay_code);
        }

        // The cash box opens as soon as the cash passes validation, before the connection check
        // and before the server confirms.
        if(pay_method == 1)
            KuaimaBaseApplication.theOne.getDevices().openCashBox(null);

        // A dropped connection restarts the session. Payment goes on to submit unless the restart fails.
        if(!ShopApplication.theOne.session.isConnectionAlive()) {
            Logger.app_log("网络中断");
            IOKFAILED callback = new IOKFAILED() {
                @Override
                public void ok() {
                    user_status = USER_STATUS.STATUS_ORDERING;
                    speak("网络中断，重新付款！");
                }
                @Override
                public void failed(String msg) {
                    resetPayInfo();
                    speak(msg + "，请重新付款！");
                }
            };
            // Only a failed start() aborts the payment and clears the pay info; a successful
            // restart lets the payment go on.
            if(!ShopApplication.theOne.session.start()) {
                resetPayInfo();
                speak("网络不可用,请重新付款！");
                return false;
            }
        }

        Logger.app_log("支付中,%d,%f", pay_method, pay_value);
        // Assigned directly, so isPaying blocks a second payment until submit answers.
        user_status = USER_STATUS.STATUS_PAYING;
        if(pay_method == 2)
            speak("收款中...");

        submit(new IOKFAILED() {
            @Override
            public void ok() {
                Logger.app_log("支付成功！");
                // Success marks the order COMPLETE, speaks the pay words and bye_words, then runs
                // the paid action unless submit already ran it.
                user_status = USER_STATUS.STATUS_COMPLETE;
                String speak_text = getPayWords();
                String out_speak = KuaimaBaseApplication.theOne.getVoiceVar("bye_words",  "");
                if(!Api.isNullOrEmpty(out_speak)) {
                    speak_text += "," + out_speak;
                }
                speak(speak_text, 0);
                if(!hasPaid())
                    onOrderPaid();
                // printers with auto_print on print the receipt
                KuaimaBaseApplication.theOne.onOrderComplete(UserOrder.this);
                BaseActivity.refreshCurrentActivity();
            }
            @Override
            public void failed(String msg) {
                // A failed payment clears the pay info and reopens the order without speaking.
                Logger.app_log("支付失败！%s", msg);
                resetPayInfo();
                user_status = USER_STATUS.STATUS_ORDERING;
            }
        });
        return true;
    }

    boolean isAutoStartOrdering(){
        // back_auto_start_order defaults to off, so by default the order must be opened
        // explicitly.
        return KuaimaBaseApplication.theOne.getSalesOrderVar("back_auto_start_order", "off").equals("on");
    }
    public boolean onOK(final boolean with_welcome) {
        // In restaurant mode a missing head count is asked for first, whatever the status, when
        // rest_sign_person_count is on (its default).
        if(KuaimaBaseApplication.theOne.isRestaurant() && restInfo.person_count == 0 && KuaimaBaseApplication.theOne.getSalesOrderVar("rest_sign_person_count", "on").equals("on")){
            startWaitConfirm(USER_STATUS.STATUS_WAIT_PERSON_COUNT, 5000);
            speak("请输入用餐人数");
            return true;
        }
        if(user_status == USER_STATUS.STATUS_READY) {
            if(isAutoStartOrdering()){
                startOrdering(with_welcome);
            }else{
                speak("尚未开单！");
                return true;
            }
        }else if (user_status == USER_STATUS.STATUS_ORDERING){
            if(orderProducts.length() == 0) {
                if(KuaimaBaseApplication.theOne.isRestaurant())
                    speak("空单, 请输入商品码！");
                else
                    speak("空单, 请扫描商品条码！");
                return true;
            }
            // Records whether this submit creates the order, so submit_next_action prints only on
            // first creation.
            final boolean is_new_order = getAgr_id() == 0 ? true : false;
            submit(new IOKFAILED(){
                @Override
                public void ok() {
                    speak(String.format(Locale.getDefault(), "请付款%s元", getAmountString()));
                    if(is_new_order){
                        String action = KuaimaBaseApplication.theOne.getSalesOrderVar("submit_next_action", "none");
                        if(action.equals("print")){
                            print(3, true);
                        }else if(action.equals("print_works")){
                            print(2, true);
                        }else if(action.equals("print_items")){
                            print(1, true);
                        }
                    }
                }
                @Override
                public void failed(String msg) {
                    speak(msg);
                }
            });
        } else if(user_status == USER_STATUS.STATUS_PAYING) {
            if(orderProducts.length() == 0) {
                speak("空单！");
                return true;
            }
            // For example, an amount of 30 with 20 cash already recorded asks for 10 more;
            // otherwise the plain amount due is repeated.
            if(payInfo.isPayCash() && payInfo.pay_cash_value < getAmount())
                speak(String.format(Locale.getDefault(), "现金付款不足，应付%s元，已付%s元，请再付%s元",
                    getAmountString(), Api.trimFloat(payInfo.pay_cash_value), Api.trimFloat(getAmount() - payInfo.pay_cash_value)));
            else
                this.speak(String.format(Locale.getDefault(), "请付款%s元", getAmountString()));
        }else if(user_status == USER_STATUS.STATUS_COMPLETE){
            final String speak_text = getOrderSpeakWords();
            String out_speak = KuaimaBaseApplication.theOne.getVoiceVar("bye_words",  "");
            if(!Api.isNullOrEmpty(out_speak)) {
                out_speak = speak_text + "," + out_speak;
            }else
                out_speak = speak_text;
            this.speak(out_speak);
        }else{
            // Wait and other statuses reject ok. The method returns true in every branch.
            speak("命令无效！");
        }
        return true;
    }

    public void submit(final IOKFAILED callback){
        // An empty order calls neither callback.ok nor callback.failed, so callers waiting on it
        // get no answer.
        if(orderProducts.length() == 0){
            speak("空单！");
            return;
        }
        // retry the submit once the connection is back
        if(!ShopApplication.theOne.session.checkConnection(new IOF(){
            @Override
            public void onFailed(String err) {
                speak(err);
            }
            @Override
            public void onOK() {
                submit(callback);
            }
        }))
            return;
        last_host_modify_time = new Date().getTime();
        // The order JSON carries the temp items under "items". If the put throws, the exception is
        // printed and the order is sent without them.
        JSONObject order_json = toJSON();
        try {
            order_json.put("items", getTempItems());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The agr_id is sent with the order; 0 is the unsubmitted case seen throughout this class.
        ShopApplication.theOne.session.rpc(32, getAgr_id(), order_json,
                new IResponse(){
                    @Override
                    public void onResponse(boolean ok, Object[] data) {
                        if (!ok){
                            String err = "提交失败";
                            if(data != null && data.length>0)
                                err = data[0].toString();
                            if(callback != null)
                                callback.failed(err);
                            else
                                speak(err);
                            return;
                        }
                        int status = (Integer)data[0];
                        if(status != 0){
                            String err = data[1].toString();
                            if(callback != null)
                                callback.failed(err);
                            else {
                                NetApp.toast(err);
                                speak(err);
                            }
                            return;
                        }
                        JSONObject order = (JSONObject)data[2];
                        setOrder(order);
                        // A reply showing the order as paid runs the paid action here, so the pay
                        // success path in payOff skips it.
                        if(hasPaid())
                            onOrderPaid();
                        if(callback != null)
                            callback.ok();
                    }
                }, null
        );
    }

    public boolean onOK() {
       return onOK(true);
    }

    public void sayWelcome(){
        // Speaks through the application rather than this.speak, so the idle watcher is not
        // affected.
        if(has_said_welcome)
            return;
        KuaimaBaseApplication.theOne.speak("开始收银！");
        has_said_welcome = true;
    }
    public void sayGoodbye() {
        if(has_said_goodbye)
            return;
        KuaimaBaseApplication.theOne.speak("谢谢光临！");
        has_said_goodbye = true;
    }
    public boolean deleteLastOne(){
        if(orderProducts.length() == 0) {
            speak("空单,不能回退！");
            return true;
        }
        // The last line gives the product id and its item_order, which the instant-mode rpc uses
        // to identify the exact line to reduce.
        JSONArray last_item = getLastItem();
        final int product_id = last_item.optInt(ITEM_COL.PDT_ID.ordinal());
        final int item_order = last_item.optInt(ITEM_COL.ITEM_ORDER.ordinal());

        if(isInstantMode()){    // instant mode
            // Operation 4/2 removes one unit on the server, and the returned order replaces the
            // local one before the message is built.
            KuaimaBaseApplication.theOne.session.rpc(4, 2,
                new Object[][]{
                    {"product_id", product_id},
                    {"agr_id", getAgr_id()},
                    {"item_order", item_order}
                },
                new IResponse(){
                    @Override
                    public void onResponse(boolean ok, Object[] data) {
                        if(!ok){
                            speak("请求失败!");
                            return;
                        }
                        int status = (Integer)data[0];
                        if(status != 0){
                            speak(data[1].toString());
                            return;
                        }
                        last_host_modify_time = new Date().getTime();
                        setOrder((JSONObject)data[2]);
                        String count_text = "";
                        if(KuaimaBaseApplication.theOne.getVoiceVar("back_speak_amount_each_one",  "on").equals("on"))
                            count_text = String.format(Locale.getDefault(), "%s元", getAmountString());
                        speak(String.format(Locale.getDefault(), "回退1件%s元，剩%s%s%s",
                                 getProductPriceString(product_id), getOrderCountString(), getOrderUnit(), count_text
                              ), true, -1
                        );
                        BaseActivity.refreshCurrentActivity();
                    }
                }, null
            );
        }else{  // cache run mode
            // Cache mode reduces the line locally, and a failed reduction returns false.
            if(!reduce_item(last_item, product_id)){
                speak("回退失败！");
                return false;
            }
            last_host_modify_time = new Date().getTime();
            String count_text = "";
            if(KuaimaBaseApplication.theOne.getVoiceVar("back_speak_amount_each_one",  "on").equals("on"))
                count_text = String.format(Locale.getDefault(), "%s元", getAmountString());
            speak(String.format(Locale.getDefault(), "回退1件%s元，剩%s%s%s",
                    getProductPriceString(product_id), getOrderCountString(), getOrderUnit(), count_text
                )
            );
        }
        return true;
    }

    public boolean onBackspace(){
        // Complete and paying orders are protected. Only an ORDERING order is changed, and the
        // method returns true in every case.
        if(isComplete()){
            speak("订单已完成。");
            return true;
        }
        if(isPaying()){
            speak("订单支付中...");
            return true;
        }
        if(isOrdering())
            deleteLastOne();
        return true;
    }

    @Override
    public boolean onExpression(String text){
        // Expressions apply only to a non-empty, unfinished order; otherwise the base class is
        // never called.
        if(Api.isNullOrEmpty(text))
            return false;
        if(isComplete()){
            speak("已完成不能取消。");
            return false;
        }
        if(orderProducts.length() == 0){
            speak("空单不能操作");
            return false;
        }
        return super.onExpression(text);
    }

    public boolean deleteProduct(final int product_id, final IOF on_call){
        last_host_modify_time = new Date().getTime();

        // The most recent line for the product is the one reduced. A product that is not in the
        // order fails at once through on_call.
        final JSONArray product_item = getLastProductItem(product_id);
        if(product_item == null){
            on_call.onFailed("商品未选购,请扫描已选购商品");
            return false;
        }
        // A submitted order is reduced on the server first with reduce_one and the line's
        // item_order, and the local line changes only after a zero result code.
        if(getAgr_id() > 0){    // submitted
            ShopApplication.theOne.session.rpc(34, getAgr_id(),
                new Object[][]{
                    {"product_id", product_id},
                    {"mode", "reduce_one"},
                    {"item_order", product_item.optInt(ITEM_COL.ITEM_ORDER.ordinal())}
                },
                new IResponse(){
                    @Override
                    public void onResponse(boolean ok, Object[] data) {
                        if(!ok){
                            on_call.onFailed("请求失败！");
                            return;
                        }
                        int status = (Integer)data[0];
                        if(status != 0){
                            on_call.onFailed(data[1].toString());
                            return;
                        }
                        if(!reduce_item(product_item, product_id)){
                            on_call.onFailed("删除失败！");
                            return;
                        }
                        on_call.onOK();
                    }
                }, null
            );
        }else{
            // An unsubmitted order changes only locally. A failed reduction returns false without
            // calling on_call.
            if(!reduce_item(product_item, product_id))
                return false;
            if(on_call != null)
                on_call.onOK();
        }
        return true;
    }
}
