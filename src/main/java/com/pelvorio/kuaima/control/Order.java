/*
 * Holds one checkout order: a list of item rows, an agreement id and state, and the attached
 * RestInfo and PayInfo. Each row is a JSON array indexed by ITEM_COL ordinals, and may nest child
 * rows in its CHILDREN slot, which the count, amount and max-number walks recurse into. Rows enter
 * through addProduct, setOrder or setOrderingBill, counts change through onExpression and
 * reduce_item, and a negative item_order marks a row as temporary for getTempItems and
 * removeTempItems. Orders can be dumped to cache files and later uploaded together by
 * submitTempOrders, and the speak methods turn the current state into spoken text.
 */
package com.pelvorio.kuaima.control;

import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.datasource.Datatable;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.comm.utils.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.pelvorio.comm.utils.Api.datetime;
import static com.pelvorio.comm.utils.Api.ifNull;
import static com.pelvorio.comm.utils.Api.isFloatEquals;
import static com.pelvorio.comm.utils.Api.isNullOrEmpty;
import static com.pelvorio.comm.utils.Api.readFile;
import static com.pelvorio.comm.utils.Api.trimFloat;
import static java.util.Locale.getDefault;

public class Order {

    public enum RUN_MODE {
        RUN_MODE_CACHE,
        RUN_MODE_INSTANT
    }

    /**
     * Each constant's ordinal() is used directly as an array index into an item row, so the
     * constant order must stay aligned with order_item_columns and with the put order in
     * addProduct.
     */
    public enum ITEM_COL {
        PDT_ID,
        ITEM_ORDER,
        SALES_CNT,
        SALES_PRICE,
        PDT_PRICE,
        WRAP_COUNT,
        OPTIONS,
        CHILDREN,
        SENT_CNT,
        ATTACH_TYPE,
        ITEM_GROUP
    }


    private int agr_id = 0;
    /**
     * 1 means running (setRunning, isRunning); clear and a loaded agreement with another value
     * make the order not running.
     */
    private int agr_state = 0;
    /**
     * Together with out_trade_no, decides isOuterOrder; both are filled only by setOrder.
     */
    public int sod_status;
    protected String out_trade_no;
    RestInfo restInfo;
    PayInfo payInfo;
    long create_date = 0;
    public JSONObject mber_info = new JSONObject();

    /**
     * Server column names read by setOrder in ITEM_COL order, so position i of a built row holds
     * column i here.
     */
    String[] order_item_columns = new String[]{
            "product_id",
            "item_order",
            "pdt_cnt",
            "out_price",
            "pdt_price",
            "wrap_count",
            "options",
            "childs",
            "sent_cnt",
            "attach_type",
            "item_group"
    };

    /**
     * Rows in insertion order; getLastItem, addProduct and onExpression act only on the final row.
     */
    protected JSONArray orderProducts = null;

    public boolean isOuterOrder(){
        // True only when out_trade_no is non-empty and sod_status is non-zero.
        return !isNullOrEmpty(out_trade_no) && sod_status!=0;
    }

    public Order() {
        restInfo = new RestInfo();
        payInfo = new PayInfo();
        // clear replaces the info objects just built and sets the empty item list, so a new order
        // is never running.
        clear();
    }

    /**
     * Resets id, state, items and both info objects, but leaves out_trade_no, sod_status,
     * create_date and mber_info untouched.
     */
    protected void clear() {
        agr_id = 0;
        agr_state = 0;
        orderProducts = new JSONArray();
        resetRestInfo();
        resetPayInfo();
    }

    /**
     * Drops only the rows; id, state and payment are kept.
     */
    public void clearItems() {
        orderProducts = new JSONArray();
    }

    protected void setRunning() {
        agr_state = 1;
    }


    void resetRestInfo() {
        restInfo = new RestInfo();
    }


    void resetPayInfo() {
        payInfo = new PayInfo();
    }


    public JSONArray getOrderItems() {
        return orderProducts;
    }

    /**
     * Returns copies of the temporary rows with item_order made positive, e.g. a row numbered -4
     * comes back as 4; stored rows are not changed.
     */
    public JSONArray getTempItems() {
        JSONArray tmpItems = new JSONArray();
        for (int i = 0; i < this.orderProducts.length(); i++) {
            JSONArray item = this.orderProducts.optJSONArray(i);
            int itemOrder = item.optInt(ITEM_COL.ITEM_ORDER.ordinal());
            if (itemOrder < 0) {
                try {
                    // Round-tripping through a string gives an independent copy, so writing the
                    // positive number does not alter the row held in orderProducts.
                    JSONArray aTmp = new JSONArray(item.toString());
                    aTmp.put(ITEM_COL.ITEM_ORDER.ordinal(), -itemOrder);
                    tmpItems.put(aTmp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return tmpItems;
    }

    public boolean isRunning() {
        return this.agr_state == 1;
    }

    protected JSONArray getLastItem() {
        // Null on an empty order; callers such as onExpression and addProduct test for it.
        if (orderProducts.length() == 0) {
            return null;
        }
        return orderProducts.optJSONArray(orderProducts.length()-1);
    }

    /**
     * Replaces the whole order from a server agreement: header fields, payment, then one row per
     * item table row built column by column.
     */
    protected boolean setOrder(JSONObject jsonAgreement) {
        try {
            orderProducts = new JSONArray();
            agr_id = jsonAgreement.optInt("agr_id");
            agr_state = jsonAgreement.optInt("agr_state");
            out_trade_no = jsonAgreement.optString("out_trade_no");
            sod_status = jsonAgreement.optInt("sod_status");
            JSONObject payInfoObject = jsonAgreement.optJSONObject("pay_info");
            payInfo = new PayInfo(payInfoObject);
            // getJSONObject throws when "items" is absent, which lands in the catch and returns
            // false.
            JSONObject order_items = jsonAgreement.getJSONObject("items");
            Datatable item_table = new Datatable(order_items);
            for (Datatable.Datarow item_row : item_table.getRows()) {
                JSONArray item_array = new JSONArray();
                Object item_order = item_row.opt("item_order");
                // A row without item_order stops loading with false; rows already added and the
                // header fields already set stay in place.
                if (item_order == null) {
                    return false;
                }
                for (String product_column : order_item_columns) {
                    Object col_value = item_row.opt(product_column);
                    if (col_value == null) {
                        // A missing childs column becomes an empty array so the recursive walks
                        // find an array there; other missing columns are passed to put as null.
                        if (product_column.equals("childs")) {
                            col_value = new JSONArray();
                        }
                    }
                    item_array.put(col_value);
                }
                orderProducts.put(item_array);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Collects every array value of the given object in key iteration order; a value that is not
     * an array is logged and skipped.
     */
    public JSONArray getOrderItems(JSONObject restagreement) {
        Iterator<String> item_keys = restagreement.keys();
        JSONArray order_products = new JSONArray();
        while (item_keys.hasNext()) {
            String item_key = item_keys.next();
            JSONArray item;
            try {
                item = restagreement.getJSONArray(item_key);
                order_products.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return order_products;
    }

    void removeTempItems() {
        if (this.orderProducts == null) {
            this.orderProducts = new JSONArray();
        }
        // Walking from the end keeps indices of rows not yet visited valid while rows are removed.
        for (int i= this.orderProducts.length()-1; i>=0; i--) {
            JSONArray product_array = this.orderProducts.optJSONArray(i);
            if (product_array.optInt(ITEM_COL.ITEM_ORDER.ordinal()) < 0) {
                this.orderProducts = JSONHelper.array(this.orderProducts).removeJsonArrayItem(i);
            }
        }
    }

    /**
     * Takes the rows as a JSON string; on a parse failure returns false with id and items
     * unchanged, otherwise replaces both.
     */
    public boolean setOrderingBill(int table_id, String changed_products) {
        JSONArray items = null;
        try {
            items = new JSONArray(changed_products);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        this.agr_id = table_id;
        this.orderProducts = items;
        Logger.app_log("setOrderingBill: %d,%s", table_id, changed_products);
        return true;
    }

    protected Integer getMaxItemNo() {
        return getMaxItemNo(orderProducts);
    }

    private double getProductItemCount(JSONArray orderItem) {
        return orderItem.optDouble(ITEM_COL.SALES_CNT.ordinal());
    }

    /**
     * A count at or below zero removes the row from orderProducts instead of storing it.
     */
    protected void setProductItemCount(JSONArray orderItem, double new_count) {
        try {
            if (new_count <= 0.0) {
                this.orderProducts = JSONHelper.array(this.orderProducts).removeItem(orderItem);
            } else {
                orderItem.put(ITEM_COL.SALES_CNT.ordinal(), new_count);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies an operator and operand to the last row's count, e.g. "*2" on a count of 3 gives 6,
     * and "-5" on 3 gives -2, which removes the row.
     */
    protected boolean onExpression(String equation) {
        JSONArray orderItem = getLastItem();
        if (orderItem == null) {
            return false;
        }
        char operator = equation.charAt(0);
        // A bare operator such as "+" uses an operand of 1, so "+" adds one unit.
        String expression = "1";
        if (equation.length()>1) {
            expression = equation.substring(1);
        }

        try {
            Object o_count = orderItem.get(ITEM_COL.SALES_CNT.ordinal());
            double d_count = 0.0f;
            // Only Double and Integer counts are read; any other stored type leaves the starting
            // count at 0.
            if (o_count instanceof Double) {
                d_count = (Double) o_count;
            }
            if (o_count instanceof Integer) {
                d_count = (int)(o_count);
            }

            Double new_count = null;
            double d = Double.parseDouble(expression);
            if (operator == '+') {
                new_count = d_count + d;
            } else if (operator == '-') {
                new_count = d_count - d;
            } else if (operator == '*') {
                new_count = d_count * d;
            } else if (operator == '/') {
                // Division by zero is refused with false and the count is left as it was.
                if (d == 0.0f) {
                    return false;
                } else {
                    new_count = d_count / d;
                }
            } else {
                // An unknown operator leaves the row unchanged and returns false; a JSON failure
                // above still returns true.
                return false;
            }
            setProductItemCount(orderItem, new_count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    private double getProductItemPrice(JSONArray orderItem) {
        return orderItem.optDouble(ITEM_COL.SALES_PRICE.ordinal());
    }

    public String getOrderCountString() {
        double orderCount = getOrderCount();
        // A total of 2 is returned as the spoken form 两 instead of digits; other totals are
        // formatted to two decimals and passed through trimFloat.
        if (isFloatEquals(orderCount, 2.0)) {
            return "两";
        }
        return trimFloat(String.format(getDefault(), "%.2f", orderCount));
    }

    public double getOrderCount() {
        return getOrderCount(getOrderItems());
    }

    /**
     * Sums the counts of all rows and, recursively, of their child rows; a row count of 2 with one
     * child of count 1 gives 3.
     */
    public double getOrderCount(JSONArray items) {
        double count = 0;
        boolean error = false;
        for (int i = 0; i < items.length(); i++) {
            try {
                JSONArray item_array = items.getJSONArray(i);
                count += getProductItemCount(item_array);
                // Shorter rows have no children slot, so they contribute only their own count.
                if (item_array.length() > ITEM_COL.CHILDREN.ordinal()) {
                    Object childItems = item_array.opt(ITEM_COL.CHILDREN.ordinal());
                    // isNullOrEmpty filters out missing or empty children before the cast to
                    // JSONArray.
                    if (!isNullOrEmpty(childItems)) {
                        count += getOrderCount((JSONArray)childItems);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                error = true;
                break;
            }
        }
        // Any JSON failure at this level makes the whole level count 0 rather than a partial sum.
        return error ? 0 : count;
    }

    /**
     * Returns the largest absolute item_order across rows and nested children, or null when there
     * are no rows; orders 1, 2 and -3 give 3.
     */
    private Integer getMaxItemNo(JSONArray items) {
        if (items == null) {
            return null;
        }
        Integer max_order_no = null;
        for (int i = 0; i < items.length(); i++) {
            try {
                JSONArray item_array = items.getJSONArray(i);
                int num_item_order = item_array.optInt(ITEM_COL.ITEM_ORDER.ordinal());
                if (num_item_order < 0) {
                    num_item_order = -num_item_order;
                }
                if (max_order_no == null || num_item_order > max_order_no.intValue()) {
                    max_order_no = num_item_order;
                }

                JSONArray children = item_array.optJSONArray(ITEM_COL.CHILDREN.ordinal());
                if (!isNullOrEmpty(children)) {
                    Integer childMax = getMaxItemNo(children);
                    // max_order_no is non-null here because it was set from this row just above.
                    if (childMax != null && childMax > max_order_no) {
                        max_order_no = childMax;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return max_order_no;
    }

    /**
     * Returns the first row, scanning from the start, whose product id matches, or null; a JSON
     * failure also gives null.
     */
    protected JSONArray getLastProductItem(int product_id) {
        JSONArray pdt_meat_drink = null;
        try {
            for (int i = 0; i < orderProducts.length(); i++) {
                pdt_meat_drink = orderProducts.getJSONArray(i);
                if (pdt_meat_drink.getInt(ITEM_COL.PDT_ID.ordinal()) == product_id) {
                    return pdt_meat_drink;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The count is read as an int, so a fractional count such as 2.5 becomes 1 after the
     * decrement; a result of 0 removes the row.
     */
    protected boolean reduce_item(JSONArray item_array, int product_id) {
        if (item_array == null) {
            return false;
        }
        int int_count = item_array.optInt(ITEM_COL.SALES_CNT.ordinal());
        setProductItemCount(item_array, int_count-1);
        return true;
    }

    public boolean isEmpty() {
        return orderProducts == null || orderProducts.length() == 0;
    }

    /**
     * Adding a product merges into the last row only when that row is the same product and its
     * item_order is not positive; otherwise a new temporary row is appended.
     */
    protected boolean addProduct(int product_id) {
        boolean error = false;
        try {
            JSONArray last_item = getLastItem();
            if(last_item!=null) {
                if (last_item.optInt(ITEM_COL.PDT_ID.ordinal()) != product_id) {
                    last_item = null;
                } else if (last_item.optInt(ITEM_COL.ITEM_ORDER.ordinal()) > 0) {
                    last_item = null;
                }
            }
            if (last_item==null) {
                JSONArray pdt_meat_drink = new JSONArray();
                Integer max_order_no = 0;
                // With no rows max_order_no stays 0, so the first new row is numbered -1; with a
                // highest absolute number 3 the new row gets -4.
                max_order_no = ifNull(getMaxItemNo(), max_order_no);
                int order_no = -(max_order_no+1);

                // The menu supplies price and attach type; an unknown product id is logged and
                // rejected without touching the order.
                JSONObject dishObject = KuaimaBaseApplication.theOne.menu.findProductObject(product_id);
                if (dishObject==null){
                    Logger.app_log("invalid product_id: %d", product_id);
                    return false;
                }

                //item_order,对应于查询出的名称[product_id, item_order, pdt_cnt, out_price, pdt_price,
                //
                // wrap_count, options, itmes, sent_cnt,attach_type, item_group]
                pdt_meat_drink.put(product_id);     // product_id
                pdt_meat_drink.put(order_no);      // item_order
                pdt_meat_drink.put(1);        // count
                // The menu price fills both the sales price and product price columns.
                pdt_meat_drink.put(dishObject.opt("product_price"));    // product_price
                pdt_meat_drink.put(dishObject.opt("product_price"));    // product_price
                pdt_meat_drink.put(1);        // wrap_count
                pdt_meat_drink.put(new JSONObject()); // options
                pdt_meat_drink.put(new JSONArray()); // childs
                pdt_meat_drink.put(0);       //sent_cnt
                pdt_meat_drink.put(dishObject.opt("product_attach_type")); //attach_type

                orderProducts.put(pdt_meat_drink);
            } else {
                // Reading the count as an int drops any fraction before adding one.
                int int_count = last_item.optInt(ITEM_COL.SALES_CNT.ordinal());
                last_item.put(ITEM_COL.SALES_CNT.ordinal(), int_count + 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            error = true;
        }
        return !error;
    }

    public double getAmount() {
        return getAmount(orderProducts);
    }

    /**
     * Sums count times sales price for each row and its child rows; a row of count 2 at 3.5 with
     * one child of count 1 at 1 gives 8, and null input gives 0.
     */
    public double getAmount(JSONArray items) {
        if (items == null) {
            return 0.0f;
        }
        double total_amount = 0.0f;
        for (int i = 0; i < items.length(); i++) {
            try {
                JSONArray item_array = items.getJSONArray(i);
                double sales_count = item_array.optDouble(ITEM_COL.SALES_CNT.ordinal());
                double sales_price = item_array.optDouble(ITEM_COL.SALES_PRICE.ordinal());
                total_amount += sales_count * sales_price;
                JSONArray children = item_array.optJSONArray(ITEM_COL.CHILDREN.ordinal());
                // Unlike getOrderCount, a present but empty children array simply adds 0.
                if(children!=null){
                    total_amount += getAmount(children);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return total_amount;
    }

    public String getAmountString() {
        return trimFloat(getAmount());
    }


    public void setAgr_id(int agr_id) {
        this.agr_id = agr_id;
    }

    public int getAgr_id() {
        return agr_id;
    }

    /**
     * Lists every file in the cache temp_orders folder, or an empty array when the folder does not
     * exist.
     */
    static private File[] getTempOrders(){
        File temp_folder = new File(String.format(getDefault(), "%s/temp_orders", NetApp.theOne.getCacheDir().getAbsolutePath()));
        if (!temp_folder.exists()){
            return new File[0];
        }
        return temp_folder.listFiles();
    }

    /**
     * Deletes one dumped order by file name; false when it is absent or deletion fails.
     */
    boolean removeTempOrder(String fileName){
        File temp_folder = new File(String.format(getDefault(), "%s/temp_orders", NetApp.theOne.getCacheDir().getAbsolutePath()));
        File temp_file = new File(String.format(getDefault(), "%s/%s", temp_folder, fileName));
        if (!temp_file.exists()){
            return false;
        }
        return temp_file.delete();
    }

    /**
     * Reads every dumped order, keys each parsed body by its file name and sends them in one rpc
     * call; returns true without waiting for the reply.
     */
    static public boolean submitTempOrders(){

        JSONObject local_orders = new JSONObject();
        final File[] files = getTempOrders();
        for (File f : files){
            String order_name = f.getName();
            byte[] bytes = readFile(f);
            // Bytes are decoded with the platform default charset.
            String order_string = new String(bytes);
            try {
                local_orders.put(order_name, new JSONObject(order_string));
            } catch (JSONException e) {
                e.printStackTrace();
                // A file that is not JSON is left out of the upload but stays in the files list.
                Logger.app_log("%s %s", "order content is not json able", order_name);
            }
        }
        if (local_orders.length()>0){
            ShopApplication.theOne.session.rpc(58, 0, local_orders, new IResponse() {
                @Override
                public void onResponse(boolean success, Object[] data) {
                    // A transport failure or missing data leaves every file in place for a later
                    // attempt.
                    if (!success || data==null) {
                        Logger.app_log("uploadData failed");
                        return;
                    }
                    // data[0] is an error number and, when non-zero, data[1] holds the message
                    // that is logged.
                    int rpcErrno = (int) data[0];
                    if (rpcErrno != 0) {
                        Logger.app_log(data[1].toString());
                        return;
                    }
                    // Deletes every file read, including any whose content was not JSON and so was
                    // not sent.
                    for (File f : files){
                        if (!f.delete()) {
                            Logger.app_log("delete failed %s", f.getName());
                        }
                    }
                }
            }, NetApp.theOne);
        }
        return true;
    }

    /**
     * Writes toJSON plus a dump time stamp to a file in the cache temp_orders folder and returns
     * its name, or null when the folder or the file cannot be written.
     */
    String dumpToCache(){
        JSONObject jsonOrder = toJSON();
        try {
            jsonOrder.put("dump_datetime", datetime.formatDatetime(new Date()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        File temp_folder = new File(String.format(getDefault(), "%s/temp_orders", NetApp.theOne.getCacheDir().getAbsolutePath()));
        if (!temp_folder.exists()){
            if (!temp_folder.mkdirs()){
                Logger.app_log("mkdirs failed, skip dump order");
                return null;
            }
        }
        Long now = System.currentTimeMillis();
        SimpleDateFormat datatimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String now_string = datatimeFormat.format(new Date(now));
        // The name is fixed to the second, so two dumps within one second write to the same file,
        // and FileWriter replaces its content.
        String file_name = String.format(getDefault(), "temp_order_%s.log", now_string);
        File temp_file = new File(String.format(getDefault(), "%s/%s", temp_folder, file_name));
        PrintWriter out = null;
        try {
            out = new PrintWriter(new BufferedWriter(new FileWriter(temp_file)));
            out.print(jsonOrder.toString());
            out.close();
        } catch (IOException e) {
            Logger.app_log("dump to file %s failed", temp_file);
            return null;
        }
        return file_name;
    }

    /**
     * Serializes the order for upload or dumping: without payment only agr_id and items are
     * written.
     */
    public  JSONObject toJSON() {
        if (payInfo == null || payInfo.pay_method == 0){
            JSONObject json_agreement = JSONHelper.toJsonObject(new Object[][]{
                    {"agr_id",          this.agr_id},
                    {"items",           orderProducts}
            });
            return json_agreement;
        }

        JSONObject rest_info;
        // Table number and person count are included only in restaurant mode; otherwise rest_info
        // is null.
        if (KuaimaBaseApplication.theOne.isRestaurant()){
            rest_info = JSONHelper.toJsonObject(new Object[]{
                    "person_count", restInfo.person_count,
                    "tbl_no", restInfo.tbl_no
            });
        }else{
            rest_info = null;
        }

        JSONObject json_agreement = JSONHelper.toJsonObject(new Object[][]{
                {"agr_id",          this.agr_id},
                {"items",           orderProducts},
                {"pay_method",      payInfo.pay_method},
                {"pay_value",       payInfo.pay_value},
                {"pay_cash_value",  payInfo.pay_cash_value},
                {"return_cash_value",  payInfo.return_cash_value},
                {"pay_code",        payInfo.pay_code},
                {"rest_info",       rest_info},
                {"mber_info",       null}
        });

        return json_agreement;
    }

    String getPayWords() {
        return payInfo.getPayWords();
    }

    // 是否已付款
    public boolean hasPaid() {
        // Paid means a PayInfo exists with a method other than PAY_METHOD_NONE.
        return payInfo != null && payInfo.pay_method != PayInfo.PAY_METHOD_NONE;
    }

    public boolean isPayCode(String payCode) {
        // Accepts 18 digits starting 10 to 15, or a prefix 25 to 30 followed by 14 to 22 digits;
        // the anchors make the whole string match.
        Pattern pattern = Pattern.compile("^((1[0-5][\\d]{16})|(2[5-9]|30)\\d{14,22})$"); // 符合支付宝和微信的条码规则
        Matcher matcher = pattern.matcher(payCode);
        return matcher.find();
    }

    //
    // 数据显示
    //

    String getProductName(int product_id){
        // Looks the product up in the shared menu and returns an empty name when it is unknown.
        JSONObject dishObject = KuaimaBaseApplication.theOne.menu.findProductObject(product_id);
        if (dishObject == null){
            return "";
        }
        String product_name = dishObject.optString("product_name");
        return product_name;
    }

    String getProductUnit(int product_id) {

        String product_unit = null;
        JSONObject dishObject = KuaimaBaseApplication.theOne.menu.findProductObject(product_id);
        // Falls back to the unit 件 when the product is unknown or has no product_unit.
        if (dishObject == null){
            return "件";
        }
        try {
            product_unit = dishObject.getString("product_unit");
        } catch (JSONException e){
            e.printStackTrace();
            return "件";
        }
        return product_unit;
    }
    String getProductPriceString(int product_id) {
        JSONObject dishObject = KuaimaBaseApplication.theOne.menu.findProductObject(product_id);
        // An unknown product is priced "0"; otherwise the menu price is passed through trimFloat.
        if (dishObject == null){
            return "0";
        }
        double product_price = dishObject.optDouble("product_price");
        String product_price_string = trimFloat(product_price);
        return product_price_string;
    }

    /**
     * Count times sales price of the row alone, children not included.
     */
    public double getItemAmount(JSONArray item_data){
        double sale_count = item_data.optDouble(ITEM_COL.SALES_CNT.ordinal());
        double sale_price = item_data.optDouble(ITEM_COL.SALES_PRICE.ordinal());
        double item_amount = sale_count*sale_price;
        return item_amount;
    }

    /**
     * Speaks name, count, unit, line amount in yuan and the given suffix for one row; null input
     * speaks nothing and returns false.
     */
    public boolean speakOutItem(JSONArray item_data, String postFix){
        if (item_data==null){
            return false;
        }
        double double_count = item_data.optDouble(ITEM_COL.SALES_CNT.ordinal());
        String int_count_string = trimFloat(String.format(getDefault(), "%.2f", double_count));
        // Compared after formatting and trimming, so a count of 2.0 is spoken as 两.
        if (int_count_string.equals("2")) {
            int_count_string = "两";
        }
        int product_id = item_data.optInt(ITEM_COL.PDT_ID.ordinal());
        String product_name = getProductName(product_id);
        String product_unit = getProductUnit(product_id);
        double pay_amount = getItemAmount(item_data);
        String pay_amount_string = trimFloat(pay_amount);
        String speakOut = String.format(getDefault(), "%s %s%s%s元 %s", product_name, int_count_string, product_unit,pay_amount_string, postFix);

        NetApp.theOne.speak(speakOut);
        return true;
    }

    /**
     * Builds the count, unit and total text, e.g. count 2 and total 12.5 give " 两件" followed by
     * the trimmed amount and 元.
     */
    String getAmountWords() {
        String countWords = getOrderCountString();
        String totalWords = String.format(getDefault(), "%s元", getAmountString());
        return String.format(getDefault(), " %s%s%s", countWords, getOrderUnit(), totalWords);
    }

    /**
     * Empty orders get a welcome prompt; otherwise count, unit and, when allowed, the amount,
     * followed by payment words or a closed-order notice.
     */
    String getOrderSpeakWords() {
        if (KuaimaBaseApplication.theOne == null) {
            return "";
        }
        if (orderProducts.length() == 0) {
            return "欢迎光临, 请扫描商品条码！";
        }
        String amountWords = "";
        // The amount is always spoken for a stopped order, and for a running one only when the
        // voice setting, "on" by default, is on.
        if (!isRunning() || KuaimaBaseApplication.theOne.getVoiceVar("back_speak_amount_each_one", "on").equals("on")) {
            amountWords = String.format(getDefault(), "%s元", getAmountString());
        }
        String countWords = String.format(getDefault(), "%s%s%s", getOrderCountString(), getOrderUnit(), amountWords);
        if (this.hasPaid()) {
            countWords = countWords + "," + this.getPayWords();
        } else {
            // An unpaid order that is not running adds the prompt saying the order is closed.
            if (!this.isRunning()) {
                countWords = countWords + ", 订单已关闭，如需开单，请扫描商品条码！";
            }
        }
        return countWords;
    }

    /**
     * Every order is counted in the single unit 件.
     */
    String getOrderUnit() {
        return "件";
    }

    /**
     * Table number and person count, written into toJSON only in restaurant mode.
     */
    public class RestInfo {
        int person_count;
        String tbl_no;
    }
}
