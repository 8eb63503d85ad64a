/*
 * Shows a browsable list over a JSON menu tree whose nodes carry a "tag", a "childs" array and an
 * "attributes" object. The list shows the children of the current node and, below the root, puts
 * the parent node first as a ".." row. Tapping a non-product row makes it current after a short
 * delay. Checkbox icons add products to or remove them from selected_products, which is kept apart
 * from the tree and so survives navigation; a page-level checkbox selects or clears every product
 * beneath it. The price editor writes into a node's attributes in place, and updatePathOfMenu
 * writes "path" attributes onto products.
 */
package com.pelvorio.kuaima.setup.adapter;

import android.view.View;
import android.widget.Button;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.ui.activity.StackActivity;
import com.pelvorio.comm.ui.view.SVGView;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportMenuAdapter extends MultiCellAdapter {
    StackActivity activity;
    //记录已选中的产品
    List<JSONObject> selected_products = new ArrayList<JSONObject>();

    /**
     * root is the whole tree and current is the node whose children are listed. Whenever current
     * differs from root, getRows adds the parent as row 0.
     */
    JSONObject root;
    JSONObject current;
    public ImportMenuAdapter(StackActivity activity,JSONObject root){
        super(activity.getLayoutInflater(),R.layout.cell_page,R.layout.cell_product_import);
        this.activity = activity;
        this.root = root;
        setNode(root);
    }
    /**
     * All navigation goes through here so the list reloads rows and layouts for the new node.
     */
    void setNode(JSONObject node){
        this.current = node;
        notifyDataSetChanged();
    }
    //选中的产品
    public List<JSONObject> getSelectedProducts(){
        // Returns the adapter's own list, so callers see the same selection that the checkboxes
        // edit and share it with them.
        return selected_products;
    }

    //统计节点下的产品个数，is_selected为true时只统计选中的产品
    int getProductCount(JSONObject node,boolean is_selected){
        // Product children count 1, or only when selected if is_selected is set; any other tag
        // recurses into its own childs. For example, a page with products A and B plus a cate
        // holding C, with A and C selected, gives 3 in total and 2 selected. contains compares by
        // reference, since JSONObject does not override equals.
        JSONArray childs = node.optJSONArray("childs");
        if(childs==null) return 0;
        int count=0;
        JSONObject child;
        for(int i=0;i<childs.length();i++){
            child = childs.optJSONObject(i);
            if(child==null) continue;
            if(child.optString("tag").equals("product")){
                if(is_selected && !selected_products.contains(child))
                    continue;
                count++;
            }
            else{
                count+=getProductCount(child,is_selected);
            }
        }
        return count;

    }

    //选中（或反选）某个菜谱下所有产品
    void dealAllProducts(JSONObject node,boolean is_select){
        // The contains checks keep each product at most once in the list when selecting and skip
        // products that are not there when clearing.
        JSONArray childs = node.optJSONArray("childs");
        if(childs==null) return;
        JSONObject child;
        for(int i=0;i<childs.length();i++){
            child = childs.optJSONObject(i);
            if(child==null) continue;
            if(child.optString("tag").equals("product")){
                if(is_select){
                    if(!selected_products.contains(child)){
                        selected_products.add(child);
                    }
                }
                else{
                    if(selected_products.contains(child)){
                        selected_products.remove(child);
                    }
                }
            }
            else{
                dealAllProducts(child,is_select);
            }
        }
    }


    protected void renderView(int position,Object value,View view)
    {
        JSONObject node = (JSONObject)value;
        // A node with no tag gives an empty string and matches neither branch, so its row is left
        // unbound.
        String tag = node.optString("tag");

        if(tag.equals("cate")||tag.equals("menu")||tag.equals("page"))
        {
            view.setClickable(false);
            //处理上级目录
            if(position==0&&current!=root){
                activity.set(R.id.tv_title,"..", view);
                activity.setVisibility(R.id.svg_go, View.INVISIBLE,view);
            }
            else{
                String name = getAttributeOfNode(node,"name");
                activity.set(R.id.tv_title,name, view);
                activity.set(R.id.svg_view,R.raw.page,view);
                activity.setVisibility(R.id.svg_go, View.VISIBLE,view);
            }
            activity.setVisibility(R.id.tv_info, View.GONE,view);

            //set product count
            String subject = "";
            SVGView svgView = (SVGView) view.findViewById(R.id.svg_view);
            // For the parent row this count covers the parent's whole subtree, not just the
            // current node.
            int select_count = getProductCount(node,true);
            //是菜谱
            if(tag.equals("page")){
                int product_count = getProductCount(node,false);
                subject = String.format("%d/%d",select_count,product_count);
                // For example, 2 of 5 products selected shows "2/5" with the partly-checked icon;
                // 0 shows the empty checkbox; 5 of 5 shows it checked.
                svgView.setImageRawResource(select_count==0?R.raw.checkbox:(select_count<product_count?R.raw.checked_some:R.raw.checked));
                // The position is stored on the icon so the listener can look the row up again
                // through getItem when clicked, which copes with views recycled onto other rows.
                svgView.setTag(position);
                svgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        JSONObject cate_node = (JSONObject)getItem((Integer)view.getTag());
                        if(cate_node==null) return;
                        // If anything under the page is unselected, the tap selects all of it; if
                        // all is selected, it clears all; a page with no products does nothing.
                        if(getProductCount(cate_node,true)<getProductCount(cate_node,false)){
                            dealAllProducts(cate_node,true);
                        }
                        else if(getProductCount(cate_node,true)>0){
                            dealAllProducts(cate_node,false);
                        }

                        notifyDataSetChanged();
                    }
                });
            }
            //不是菜谱
            else{
                // The listener is cleared because a recycled view may still carry a page row's
                // select-all listener.
                svgView.setOnClickListener(null);
                svgView.setImageRawResource(R.raw.page);
                //已选中产品数量
                if(select_count>0){
                    subject = String.format("%d", select_count);
                }
            }
            //是上级目录项
            if(position==0&&current!=root){
                // The parent row replaces the icon with a back arrow after the generic icon was
                // set above.
                activity.set(R.id.svg_view,R.raw.back2,view);
            }

            activity.set(R.id.tv_value,subject,view);
            // The row view's tag holds the node itself.
            view.setTag(node);

            return;
        }
        //产品
        else if(tag.equals("product")){
            String name = getAttributeOfNode(node,"name");
            String spec = getAttributeOfNode(node,"spec");
            String price = getAttributeOfNode(node,"price");
            String unit = getAttributeOfNode(node,"unit");
            activity.set(R.id.tv_name, name,view);
            activity.set(R.id.tv_spec, spec,view);
            // The spec line is hidden when the spec is null or empty.
            activity.setVisibility(R.id.tv_spec,Api.isNullOrEmpty(spec)?View.GONE:View.VISIBLE,view);
            if(!Api.isNullOrEmpty(unit)){
                // For example, price "12" with unit "kg" shows "12 / kg".
                price = String.format("%s / %s",price,unit);
            }
            SVGView svgView = (SVGView)view.findViewById(R.id.svg_view);
            svgView.setTag(position);
            // Both the icon and the selected state come from membership in selected_products. The
            // edit button's visibility below reads isSelected, so setSelected must run first.
            svgView.setImageRawResource(selected_products.contains(node)?R.raw.checked:R.raw.checkbox);
            svgView.setSelected(selected_products.contains(node));
            svgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JSONObject item = (JSONObject)getItem((Integer)view.getTag());
                    if(item==null) return;
                    // Each tap toggles the product in or out of the selection, and the refresh
                    // redraws both this row and the page counts.
                    if(!selected_products.contains(item)){
                        selected_products.add(item);
                    }
                    else{
                        selected_products.remove(item);
                    }
                    notifyDataSetChanged();
                }
            });
            activity.set(R.id.tv_price, price,view);

            //set Editor
            Button btn_modify = (Button)view.findViewById(R.id.btn_modify);
            //修改价格按钮只在选中的产品上显示
            btn_modify.setVisibility(svgView.isSelected()?View.VISIBLE:View.INVISIBLE);
            // The listener reads the position from the button's own tag, which is set at the end
            // of this branch; it only needs to be in place before a click.
            btn_modify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JSONObject item = (JSONObject)getItem((Integer)view.getTag());
                    if(item==null) return;
                    final JSONObject attributes = item.optJSONObject("attributes");
                    if(attributes==null) return;
                    String old_price = attributes.optString("price");
                    // check rejects empty input. An accepted value is stored as a string into the
                    // node's attributes object in place, so the new price stays with the same node
                    // object held in selected_products.
                    activity.input_or_cancel_decimal("修改价格", old_price, new MyDialog.IINPUTCANCEL() {
                        @Override
                        public boolean check(String input) {
                            return !Api.isNullOrEmpty(input);
                        }

                        @Override
                        public void input(String value) {
                            try {
                                attributes.put("price",value);
                                notifyDataSetChanged();
                            }catch (JSONException e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void cancel() {
                        }
                    });
                }
            });
            btn_modify.setTag(position);

        }
    }

    public boolean onItemClick(View view,int position)
    {
        // Product rows return false, leaving their taps unhandled. Any other node, including the
        // parent row, becomes current after a 100 ms delay and the method returns true.
        final JSONObject obj = (JSONObject)getItem(position);
        if(obj!=null){
            if(obj.optString("tag").equals("product")) return false;
            MainThread.runDelay(activity, new Runnable() {
                @Override
                public void run() {
                    setNode(obj);
                }
            },100);
            return true;
        }
        return false;
    }

    /**
     * Depth-first search by reference for the node whose childs directly contain child. It returns
     * null when child is root itself or is not under root.
     */
    static JSONObject findParentOfItem(JSONObject root,JSONObject child)
    {
        JSONObject result = null;
        JSONObject obj;
        JSONArray childs = root.optJSONArray("childs");
        if(childs==null) return null;
        for(int i=0;i<childs.length();i++){
            obj = (JSONObject)childs.opt(i);
            if(obj==child)
                return root;
            else{
                result = findParentOfItem(obj,child);
                if(result!=null) return result;
            }
        }
        return null;
    }
    /**
     * Rebuilt on every call, including each getItem and getCount. Below the root, each call
     * searches the tree from root for the parent row.
     */
    JSONArray getRows(){
        if(current==null) return new JSONArray();
        JSONArray result = current.optJSONArray("childs");
        if(result==null) result = new JSONArray();

        //添加上层目录
        if(current!=root) result = JSONHelper.array(result).insert(0,findParentOfItem(root,current));

        return result;
    }
    public Object getItem(int position)
    {
        return getRows().opt(position);
    }

    /**
     * Runs parallel to getRows: page-like tags get cell_page and every other node gets
     * cell_product_import, so index i matches the row at position i.
     */
    protected Integer[] getLayoutOfRows(){
        if(current==null) return new Integer[]{};

        Integer[] layouts;

        JSONObject item;
        String tag;

        JSONArray values = getRows();
        layouts = new Integer[values.length()];

        for(int i=0;i<values.length();i++){
            item = values.optJSONObject(i);
            tag = item.optString("tag");
            if(tag.equals("cate")||tag.equals("menu")||tag.equals("page")){
                layouts[i] = R.layout.cell_page;
            }
            else{
                layouts[i] = R.layout.cell_product_import;
            }
        }

        return layouts;

    }
    public int getCount() {
        if(current==null) return 0;
        return getRows().length();
    }

    /**
     * Returns null when the node has no attributes object. A name missing from an existing object
     * gives the empty string from optString.
     */
    String getAttributeOfNode(JSONObject node,String name){
        JSONObject attributes = node.optJSONObject("attributes");
        if(attributes==null) return null;
        return attributes.optString(name);
    }
    /**
     * Creates and attaches the attributes object when it is missing. Returns false only if put
     * throws.
     */
    boolean setAttributeOfNode(JSONObject node,String name,String value){
        try{
            JSONObject attributes = node.optJSONObject("attributes");
            if(attributes==null) {
                attributes=new JSONObject();
                node.put("attributes",attributes);
            }
            attributes.put(name,value);
            return true;
        }catch (JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    //更新节点的path
    public void updatePathOfMenu(JSONObject node,String parent_path){
        // Only page names add to the path; cate and menu nodes add nothing. For example, menu →
        // page "Drinks" → page "Hot" → product sets that product's path to "/Drinks/Hot/". A null
        // parent_path starts from "/", and the prefix is extended once before the loop, so all
        // children of a page share it.
        String tag = node.optString("tag");

        if(parent_path==null) parent_path="/";
        if(tag.equals("product")){
            setAttributeOfNode(node,"path",parent_path);
        }else{
            JSONArray childs = node.optJSONArray("childs");
            if(childs==null) return;
            if(tag.equals("page")){
                String page_name = getAttributeOfNode(node,"name");
                parent_path+=(page_name==null?"":page_name)+"/";
            }
            for(int i=0;i<childs.length();i++){
                updatePathOfMenu(childs.optJSONObject(i),parent_path);
            }

        }
    }
}
