/*
 * Holds a shop's menu as a tree of page objects, each with a "pages" array of child pages and a
 * "products" array of positional product rows, plus an options list and the post-fee and promotion
 * payloads. setSupplierInfo or setMenu must run before any lookup, because every search and total
 * starts from rootMenu when no page is passed. Lookups walk the tree depth-first, taking each
 * page's own products before its children, and return either the raw row or an object made by
 * getProductInfo. Rows are read in two ways: by PRODUCT_COLUMNS_ID ordinals and through the
 * subclass's getColumnsMap, so both must give the same positions.
 */
package com.pelvorio.kuaima.control;

import com.pelvorio.comm.nb.IDo;
import com.pelvorio.comm.nb.ISelector;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.BarcodeCheck;
import com.pelvorio.comm.utils.JSONHelper;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract  class ShopMenu {
    private JSONObject rootMenu=null;
    /**
     * Builds a one-line summary of a set product from its set_items, optionally adding cost and
     * margin and one detail line per member. Each set item is an array whose index 1 is the member
     * product id and index 2 its count.
     */
    public String getProductSetInfo(int productID,boolean withCosts,boolean withDetails){
        JSONArray pdt=findProduct(productID);
        if(pdt==null)
            return "";
        JSONObject pdto=getProductInfo(pdt);
        if(pdto==null)
            return "";
        JSONArray set_items=pdto.optJSONArray(PRODUCT_COLUMN.set_items);
        double total_price=0.0;
        double total_cost=0.0;
        double price=pdto.optDouble(PRODUCT_COLUMN.product_price);
        int items_count=0;
        for(int i=0;i<set_items.length();++i){
            JSONArray item=set_items.optJSONArray(i);
            // optInt truncates a fractional count here, while the detail lines below print the
            // same value through optDouble with two decimals.
            int count=item.optInt(2);
            JSONObject od=findProductObject(item.optInt(1));
            // A member missing from the menu adds 0 to price and cost, but its count still goes
            // into items_count.
            double item_price=od==null?0:od.optDouble(PRODUCT_COLUMN.product_price);
            double item_cost=od==null?0:od.optDouble(PRODUCT_COLUMN.stock_price);
            total_price+=item_price*count;
            items_count+=count;
            total_cost+=item_cost*count;
        }
        String bjs = "-";//不打折
        // The guard keeps the ratio from dividing by zero. Example: set price 18, members 2×5 and
        // 1×10 give total_price 20 and a ratio of 0.9.
        if(total_price>0) {
            bjs = Api.trimDouble(price / total_price, 2);
        }
        String cbs="";
        if(withCosts){
            String chengben=total_cost>0?Api.trimDouble(total_cost,2):"-";//不计算成本
            // Margin is a percentage of the set's selling price. Example: price 18 and total cost
            // 12 give 100×6/18 = 33.33.
            String mlr=total_cost>0?Api.trimDouble(100*(price-total_cost)/price,2):"-";
            cbs=String.format(", 成本:%s, 毛利:%s%%",chengben, mlr);

        }
        StringBuilder sb = new StringBuilder();
        // The first number counts set_items entries and the second counts pieces, so 2×A plus 1×B
        // reads as 2 entries and 3 pieces.
        sb.append(String.format("套餐内容 (共%d项%d件, 原价:¥%s, 折扣:%s%s)",
                set_items.length(),items_count,
                Api.trimFloat(total_price),bjs,cbs
                ));
        if(withDetails){
            for(int i=0;i<set_items.length();++i) {
                JSONArray item = set_items.optJSONArray(i);

                JSONArray pito = findProduct(item.optInt(1));
                // Members that are no longer in the menu are left out of the detail lines without
                // any notice.
                if(pito==null) continue;
                String pname = pito.optString(PRODUCT_COLUMNS_ID.product_name.ordinal());
                String punit = pito.optString(PRODUCT_COLUMNS_ID.product_unit.ordinal());
                sb.append("\n" + String.format("%s -- %s%s", pname, Api.trimDouble(item.optDouble(2),2), punit));
            }
        }
        return sb.toString();
    }
    /**
     * Maps each column name to its index in a product row; the values are cast to int, so they
     * must be Integers.
     */
    abstract protected Map<String, Object> getColumnsMap();
    private JSONObject post_fee_info=null;
    private JSONObject promt_info=null;
    /**
     * Inverts the column map into an array indexed by row position, e.g. {product_id:0,
     * product_name:1} gives ["product_id","product_name"]. The indices must be distinct and lie in
     * 0..size-1: a gap leaves a null name and an index outside that range throws.
     */
    private String[] getProductColumns(){
        Map<String, Object> cmaps=getColumnsMap();
        String[] ps=new String[cmaps.size()];
        for(String k:cmaps.keySet())
            ps[(int)cmaps.get(k)]=k;
        return ps;
    }
    /**
     * Returns null for a null row, a column the subclass does not map or a negative index;
     * otherwise JSONArray.opt, which also gives null past the end of the row.
     */
    public Object optProductValue(JSONArray pdtArr,String Column){
        if(pdtArr==null)
            return null;
        Map<String, Object> cmaps=getColumnsMap();
        if(!cmaps.containsKey(Column))
            return null;
        int idx=(int)cmaps.get(Column);
        if(idx<0)
            return null;
        return pdtArr.opt(idx);
    }
    /**
     * Same checks as optProductValue, but the final optString yields "" rather than null when the
     * row has no value at that index.
     */
    public String optProductStringValue(JSONArray pdtArr,String Column){
        if(pdtArr==null)
            return null;
        Map<String, Object> cmaps=getColumnsMap();
        if(!cmaps.containsKey(Column))
            return null;
        int idx=(int)cmaps.get(Column);
        if(idx<0)
            return null;
        return pdtArr.optString(idx);
    }
    //无论什么menu 子menu中才有这个 方法 只要直接递归找 就可以了
    public JSONObject findParentMenuPageOf(int page_id, JSONObject frm){
        // Page 0 stands for the root, which has no parent.
        if(page_id==0)
            return null;//默认
        if(frm==null) frm=rootMenu;
        if(frm==null)  return null;
        try {
            // A leaf page without "pages" throws here; the catch below ends that branch with null,
            // and the caller's loop goes on to the next sibling.
            JSONArray pages=frm.getJSONArray("pages");
            for (int i = 0; i < pages.length(); ++i) {
                JSONObject po=pages.getJSONObject(i);
                // A sibling without an integer id throws and stops the scan of the rest of this
                // level.
                int pid=po.getInt("id");
                if(pid==page_id)
                    return frm;
                JSONObject menu=findParentMenuPageOf(page_id,po);
                if(menu!=null)
                    return menu;
            }
        }
        catch (JSONException excp){
            excp.printStackTrace();
        }
        return null;

    }
    /**
     * Returns the page with the given id, checking frm itself before its children, so with
     * repeated ids the first one in pre-order wins. Page 0 always returns rootMenu, whatever frm
     * is.
     */
    public JSONObject findMenuPage(int page_id,JSONObject frm){
        if(page_id==0)
            return rootMenu;//默认
        if(frm==null) frm=rootMenu;
        if(frm==null)  return null;
        try {
            if(frm.has("id")&& frm.getInt("id")==page_id)
                return frm;
        }
        catch (JSONException excp){
            excp.printStackTrace();
        }
        try {
            // Leaf pages without "pages" throw here; the exception is printed and null returned,
            // which the parent loop treats as "not below this page".
            JSONArray pages=frm.getJSONArray("pages");
            for (int i = 0; i < pages.length(); ++i) {
                JSONObject po=pages.getJSONObject(i);
                JSONObject menu=findMenuPage(page_id,po);
                if(menu!=null)
                    return menu;
            }
        }
        catch (JSONException excp){
            excp.printStackTrace();
        }
        return null;

    }
    /**
     * optJSONObject gives null for a missing key, so a payload without "menu" clears the current
     * menu.
     */
    public void setSupplierInfo(JSONObject payload){
        setMenu(payload.optJSONObject("menu"));
        post_fee_info=payload.optJSONObject("post_info");
        promt_info=payload.optJSONObject("promt_info");
    }

    public void setMenu(JSONObject menu){
        rootMenu=menu;
    }
    private JSONArray options=null;
    /**
     * Sorts options by Api.ifNull(opt_order, opt_id) cast to int, so those values must be
     * Integers. List.sort exists only from Android API 24 (N); older devices keep the order they
     * were given.
     */
    void setOptions(JSONArray opts){
        List<JSONObject> items= JSONHelper.toList( opts);
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.N){
            items.sort(new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject jsonObject, JSONObject t1) {
                    return (int)Api.ifNull(jsonObject.opt("opt_order"),jsonObject.opt("opt_id"))-(int)Api.ifNull(t1.opt("opt_order"),t1.opt("opt_id"));
                }
            });
            options= JSONHelper.toJsonArray(items);
        }
        else{
            options=opts;
        }
    }
    public JSONArray getOptions(){
        // The empty array is stored, so later calls return the same instance.
        if(options==null) options=new JSONArray();
        return options;
    }
    /**
     * Only top-level pages are searched, and the first one with type 100 is returned.
     */
    public JSONObject getAttachmentPage(){
        if(rootMenu==null) return null;
        JSONArray pages= rootMenu.optJSONArray("pages");
        for (int i=0;i<pages.length();++i){
            JSONObject page=pages.optJSONObject(i);
            if(page.optInt("type")==100){//附加页面
                return page;
            }
        }
        return null;

    }

    /**
     * An option without an integer opt_id throws inside match; it is logged and counts as no
     * match, so the search goes on.
     */
    public JSONObject findOption(int opt_id){
        return JSONHelper.array(options).findInArray(new JSONHelper.IFinder<JSONObject>() {
            @Override
            public boolean match(JSONObject o) {
                try {
                    return o.getInt("opt_id")==opt_id;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        });
    }
    /**
     * Exact, case-sensitive match on opt_name; the first option in the current order wins.
     */
    public JSONObject findOption(String opt_name){
        return JSONHelper.array(options).findInArray(new JSONHelper.IFinder<JSONObject>() {
            @Override
            public boolean match(JSONObject o) {
                try {
                    return opt_name.equals(o.getString("opt_name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        });
    }
    /**
     * Attachments are product rows of the attachment page, matched by the text in their
     * product_name column.
     */
    public JSONArray findAttachment(String attachment_name){
        JSONObject attachmentsPage=getAttachmentPage();
        if(attachmentsPage==null) return null;
        JSONArray list=attachmentsPage.optJSONArray("products");
        if(list==null)
            return null;
        return JSONHelper.array(list).findInArray(new JSONHelper.IFinder<JSONArray>() {
            @Override
            public boolean match(JSONArray o) {
                try {
                    return attachment_name.equals(o.getString(ShopMenu.PRODUCT_COLUMNS_ID.product_name.ordinal()));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        });
    }
    /**
     * oCode is matched against opt_name through findOption(String). A JSONException while reading
     * items stops the scan and the method answers false.
     */
    public boolean hasOptionItem(String oCode,String itemName){
        JSONObject opt=findOption(oCode);
        if(opt==null) return false;
        try {
            JSONArray items=opt.getJSONArray("items");
            for (int i=0;i<items.length();++i){
                JSONObject it=items.getJSONObject(i);
                String iname= it.getString("item_name");
                if(itemName.equals(iname))
                    return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
    //获得 某个页面的 产品数目
    public int getProductCount(int page_id){
        JSONObject page=findMenuPage(page_id,null);
       if(page==null) return -1;
       return getProductCount(page);
    }
    /**
     * Counts the products of this page and of all pages below it. has() guards both keys, so leaf
     * pages add nothing instead of throwing.
     */
    public int getProductCount(JSONObject menuPage){
        try {
            int nCount=0;
            if(menuPage.has("pages")){
                JSONArray jas= menuPage.getJSONArray("pages");
                for (int i=0;i<jas.length();++i){
                    JSONObject page=jas.getJSONObject(i);
                    nCount+=getProductCount(page);
                }
            }
            if(menuPage.has("products")){
                JSONArray jas= menuPage.getJSONArray("products");
                nCount+=jas.length();
            }
            return nCount;
        }
        catch (JSONException excp){
            excp.printStackTrace();;
        }
        return 0;
    }
    //获得库存剩余数量/成本/临期金额
    public Double[] getProductStockRemainCountAndValue(int page_id){
        JSONObject page=findMenuPage(page_id, null);
        if(page==null)
            return new Double[]{null,null,null};
        return getProductStockRemainCountAndValue(page);
    }
    /**
     * Sums the three values over this page and all pages below it. Both "pages" and "products"
     * must exist: if either is missing, getJSONArray throws and the totals gathered so far are
     * returned.
     */
    public Double[] getProductStockRemainCountAndValue(JSONObject menuPage) {
        double stock_remain_count = 0;
        double stock_total_price = 0;
        double will_exp_value = 0;
        try {
            JSONArray jas = menuPage.getJSONArray("pages");
            for (int i = 0; i < jas.length(); ++i) {
                JSONObject page = jas.getJSONObject(i);
                Double[] rs_v_p = getProductStockRemainCountAndValue(page);
                stock_remain_count += Api.ifNull(rs_v_p[0], 0d);
                stock_total_price += Api.ifNull(rs_v_p[1], 0d);
                will_exp_value += Api.ifNull(rs_v_p[2], 0d);
            }
            JSONArray jps = menuPage.getJSONArray("products");
            for (int i = 0; i < jps.length(); ++i) {
                JSONArray prdt = jps.getJSONArray(i);
                // Column 0 is product_id; the cast needs the value to be stored as an Integer.
                int product_id = (int) prdt.get(0);
                if(product_id==17){
                    ++product_id;
                    --product_id;
                }
                // dst is {sales, stock count, stock cost, near-expiry value}; sales (index 0) is
                // not used here.
                Double[] dst = getProductSalesAndStockCount(product_id);
                // optDouble gives NaN for non-numeric values; zeroing them keeps one bad row from
                // turning the page totals into NaN.
                if (dst[1]!=null&&dst[1].isNaN()) dst[1] = 0d;
                if (dst[2]!=null&&dst[2].isNaN()) dst[2] = 0d;
                if (dst[3]!=null&&dst[3].isNaN()) dst[3] = 0d;
                stock_remain_count += Api.ifNull(dst[1],0d);
                stock_total_price += Api.ifNull(dst[2],0d);
                will_exp_value+=Api.ifNull(dst[3],0d);
            }
        } catch (JSONException excp) {
            excp.printStackTrace();
        }
        return new Double[]{stock_remain_count, stock_total_price,will_exp_value};
    }
    /**
     * Returns {sales count, stock count, stock cost, near-expiry value}, with null for each field
     * that Api.isNullOrEmpty rejects and four nulls when the product is missing.
     */
    public Double[] getProductSalesAndStockCount(int product_id){
        JSONObject  po= findProductObject(product_id);
        if(po==null)
            return new Double[]{null,null,null,null};
        double stock_count=0,total_cost=0,will_exp_value=0,sales_count=0;
        boolean hasSales=false,has_stock=false,hasExp=false;
        try {
            // JSONObject.get throws for an absent key; the catch then leaves that value and every
            // later one null.
            if(!Api.isNullOrEmpty(po.get(PRODUCT_COLUMN.sales_count))) {
                sales_count = po.optDouble(PRODUCT_COLUMN.sales_count);
                hasSales=true;
            }
            if(!Api.isNullOrEmpty(po.get(PRODUCT_COLUMN.stock_count))) {
                stock_count = po.optDouble(PRODUCT_COLUMN.stock_count);
                has_stock = true;
                // Cost is counted only for positive stock, so zero or negative stock reports cost
                // 0, not null. Example: stock 4 at stock_price 2.5 gives 10.
                if (stock_count > 0 && !Api.isNullOrEmpty(po.get(PRODUCT_COLUMN.stock_price)))

                    total_cost = po.optDouble(PRODUCT_COLUMN.stock_price) * stock_count;
            }
            if(!Api.isNullOrEmpty(po.get(PRODUCT_COLUMN.will_exp_value))){
                will_exp_value=po.optDouble(PRODUCT_COLUMN.will_exp_value);
                hasExp=true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new Double[]{hasSales?sales_count:null,has_stock?stock_count:null,has_stock?total_cost:null,hasExp ?will_exp_value:null};
    }
    /**
     * Converts the first row accepted by the selector into its keyed object form.
     */
    public JSONObject findProductObject(ISelector<JSONArray> crt, JSONObject frm){
        JSONArray jprdt= findProduct(crt,frm);
        if(jprdt==null)
            return null;
        return getProductInfo(jprdt);
    }
    /**
     * Depth-first: this page's rows are checked before its child pages. The selector gets the
     * row's index within its own page. If "products" is missing, the exception also skips this
     * page's children, while a missing "pages" only ends the search below this page.
     */
    public JSONArray findProduct(ISelector<JSONArray> crt,JSONObject frm){
        if(frm==null){
            frm=rootMenu;
            if(frm==null)
                return null;
        }
        try {
            JSONArray jps= frm.getJSONArray("products");
            for (int i=0;i<jps.length();++i){
                JSONArray jp=jps.getJSONArray(i);
                if(crt.check(i,jp))
                    return jp;
            }
            JSONArray pages= frm.getJSONArray("pages");
            for (int i=0;i<pages.length();++i){
                JSONArray jp=findProduct(crt,pages.getJSONObject(i));
                if(jp!=null)
                    return jp;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Visits every row in the same order as findProduct and passes hparam unchanged to each call.
     * The same missing-key behaviour applies, so a page without "products" hides its child pages.
     */
    public void foreachProduct(IDo<JSONArray> hd,JSONObject frm,Object hparam){
        if(frm==null){
            frm=rootMenu;
            if(frm==null)
                return ;
        }
        try {
            JSONArray jps= frm.getJSONArray("products");
            for (int i=0;i<jps.length();++i){
                JSONArray jp=jps.getJSONArray(i);
                hd.doWhat(jp,hparam);
            }
            JSONArray pages= frm.getJSONArray("pages");
            for (int i=0;i<pages.length();++i){
                 foreachProduct(hd,pages.getJSONObject(i),hparam);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public JSONObject findProductObject(int product_id){
        JSONArray jprdt= findProduct(product_id);
        if(jprdt==null)
            return null;
        return getProductInfo(jprdt);
    }
    /**
     * Matches the product_id column, which is column 0 of every row.
     */
    public JSONArray findProduct(int product_id){
        return findProduct(new ISelector<JSONArray>() {
            @Override
            public boolean check(int i, JSONArray obj) {
                return Integer.valueOf(obj.optInt(PRODUCT_COLUMNS_ID.product_id.ordinal()))==product_id;
            }
        },null);
    }
    public JSONObject findProductByBarcode(String barcode){
        // A row matches if its barcode equals the normalized code, the normalized code with a
        // leading "0", or the raw input; rows with an empty barcode never match.
        final String fixed_barcode= BarcodeCheck.fixProductBarcode(0,barcode,'6');
        JSONObject  po1=findProductObject(new ISelector<JSONArray>() {
            @Override
            public boolean check(int i, JSONArray obj) {
                String bc=obj.optString(PRODUCT_COLUMNS_ID.product_barcode.ordinal());
                if(bc.isEmpty())
                    return false;
                if( bc.equals(fixed_barcode))
                    return true;
                if( bc.equals("0"+fixed_barcode))
                    return true;
                if (bc.equals(barcode))
                    return true;
                return false;
            }
        },null);
        if(po1!=null) return po1;
        return null;
    }
    /**
     * Key names for the object form of a product; the keys an object actually has come from
     * getColumnsMap, not from this class.
     */
    public static final class PRODUCT_COLUMN {
        public static final String product_id="product_id";
        public static final String product_name="product_name";
        public static final String product_code="product_code";
        public static final String product_price="product_price";
        public static final String product_unit="product_unit";

        public static final String product_barcode="product_barcode";
        public static final String product_attach_type="product_attach_type";
        public static final String product_status="product_status";
        public static final String product_image="product_image";

        public static final String product_spec="product_spec";
        public static final String product_brand="product_brand";
        public static final String product_options="product_options";
        public static final String product_attachments="product_attachments";
        public static final String product_options_items="product_options_items";
        public static final String product_sales_wrap_unit="product_sales_wrap_unit";

        public static final String sales_count="sales_count";
        public static final String stock_count="stock_count";
        public static final String stock_price="stock_price";

        public static final String set_items="set_items";
        public static final String exp_date="exp_date";
        public static final String product_cate="product_cate";
        public static final String product_pid="product_pid";
        public static final String product_exp_days="product_exp_days";

        public static final String product_orgin_count="product_orgin_count";
        public static final String product_orgin_in_price="product_orgin_in_price";
        public static final String warning_type="warning_type";
        public static final String will_exp_value="will_exp_value";
        public static final String product_cms_formula="product_cms_formula";
        public static final String pdt_order="pdt_order";
        public static final String product_limit_count="product_limit_count";
        public static final String product_params="product_params";
    };
    /**
     * Each constant's ordinal is its index in a product row, and the trailing numbers mark
     * ordinals 10, 15, 20, 25 and 30. Inserting or reordering constants shifts every later index
     * used to read and write rows.
     */
    public enum PRODUCT_COLUMNS_ID {
        product_id,
        product_name,
        product_unit,
        product_price,
        product_attach_type,
        product_image,
        product_status,
        product_code ,
        product_spec,
        product_brand,
        product_barcode,//(10)
        sales_count,
        stock_count,
        stock_price,
        product_pid,
        set_items,//(15)
        product_options,
        product_cate,
        product_exp_days,
        product_cms_formula,
        product_params,//(20)
        product_orgin_count,
        product_orgin_in_price,
        warning_type,
        exp_date,
        will_exp_value,//(25)
        product_sales_wrap_unit,
        product_attachments,
        pdt_order,
        product_limit_count,
        product_options_items,//(30)
    };
    /**
     * Pairs each row value with the name at the same position from getProductColumns, so the
     * subclass's map decides the keys.
     */
    public  JSONObject getProductInfo(JSONArray pobj){
        return JSONHelper.array(pobj).toJsonObject(getProductColumns());
    }
    /**
     * The reverse of getProductInfo, placing the object's values in row order by column name.
     */
    public JSONArray getProductArray(JSONObject pobj){
       return  JSONHelper.object(pobj).selectToJsonArray(getProductColumns());
    }
    /**
     * Exact match on product_code; rows with an empty code never match.
     */
    public JSONObject  findProductByCode(final String code){
        JSONObject  po=findProductObject(new ISelector<JSONArray>() {
            @Override
            public boolean check(int i, JSONArray obj) {
                String bc=obj.optString(PRODUCT_COLUMNS_ID.product_code.ordinal());
                if(bc.isEmpty())
                    return false;
                if( bc.equals(code))
                    return true;
                return false;
            }
        },null);
        if(po!=null) return po;
        return null;
    }

    /**
     * findProduct returns the row held inside the menu tree, so the put changes the menu itself
     * and later lookups see the new value. JSONArray.put pads a shorter row with nulls up to the
     * index.
     */
    public boolean updateProductOptions(int product_id,Object value){
        JSONArray rcd=findProduct(product_id);
        if(rcd==null) return false;
        try {
            rcd.put(PRODUCT_COLUMNS_ID.product_options.ordinal(),value);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Writes in place at the product_options_items index, like updateProductOptions.
     */
    public boolean updateProductOptionsItems(int product_id,Object value){
        JSONArray rcd=findProduct(product_id);
        if(rcd==null) return false;
        try {
            rcd.put(PRODUCT_COLUMNS_ID.product_options_items.ordinal(),value);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Writes in place at the product_attachments index, like updateProductOptions.
     */
    public boolean updateProductAttachments(int product_id,Object value){
        JSONArray rcd=findProduct(product_id);
        if(rcd==null) return false;
        try {
            rcd.put(PRODUCT_COLUMNS_ID.product_attachments.ordinal(),value);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the post-fee entry in object form with id 0 and attach type 60, the type
     * findPostFeeProduct looks for. It is returned only and not added to the menu.
     */
    public JSONObject createPostFeeProduct() {
        JSONObject post_fee_pdt=new JSONObject();
        try {
            post_fee_pdt.put(PRODUCT_COLUMN.product_id,0);
            post_fee_pdt.put(PRODUCT_COLUMN.product_name,"配送费/邮费");
            post_fee_pdt.put(PRODUCT_COLUMN.product_status,1);
            post_fee_pdt.put(PRODUCT_COLUMN.product_cate,2);
            post_fee_pdt.put("page_id",0);
            post_fee_pdt.put(PRODUCT_COLUMN.product_unit,"单");
            post_fee_pdt.put(PRODUCT_COLUMN.product_attach_type,60);//===60
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return post_fee_pdt;
    }
    /**
     * Returns the first row in menu order whose attach type column is 60, in object form, or null
     * when there is none.
     */
    public JSONObject findPostFeeProduct() {
        JSONObject po = findProductObject(new ISelector<JSONArray>() {
            @Override
            //fee的product_attach_type 目前为60
            public boolean check(int i, JSONArray obj) {
                return obj.optInt(PRODUCT_COLUMNS_ID.product_attach_type.ordinal())==60;
            }
        }, null);
        if (po == null) {

            return null;
        }
        return po;
    }

}
