/*
 * Shows one product option item as a fixed list of labelled rows and lets the user edit it and
 * save it. The item arrives as a JSON string in the "item_info" extra, with a display name in
 * "items_name". Each refresh builds a MultiCellAdapter whose rows come from a table of layout and
 * key pairs, and renderView fills each row from the JSON object. Editable rows are tagged with a
 * "check" or "input" URL carrying request code 1006 or 1005. Edited values come back through
 * onActivityResult, which writes them into the same JSON object and re-renders the list, and the
 * right menu button sends the whole object to the application.
 */
package com.pelvorio.kuaima.setup.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.ShopMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductOptionsItemActivity extends NavigateActivity {
    ListView listview=null;
    /**
     * The option item being edited: every row reads from it, onActivityResult writes into it, and
     * onRightMenuClick saves its full string form.
     */
    JSONObject product_options_item;
    /**
     * Only displayed in the option_items_name row; it is never edited or saved, and it stays null
     * if the extra is absent.
     */
    String items_name;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_listview);

        listview=findViewById(R.id.listview);

        Bundle bundle=getIntent().getExtras();
        // Without "item_info" the screen closes at once; "items_name" is not required.
        if(bundle!=null && bundle.containsKey("item_info")) {
            try {
                product_options_item=new JSONObject(bundle.getString("item_info"));
                items_name=bundle.getString("items_name");
            } catch (JSONException e) {
                // Finishing and returning here keeps refresh from running with a null
                // product_options_item.
                toast("invalid param");
                finish();
                e.printStackTrace();
                return;
            }
        }
        else{
            toast("param missing");
            finish();
            return;
        }


        setTitle("选项设置");
        refresh();
    }
    /**
     * Replacing the adapter makes every row render again from the current JSON, so a change to one
     * key also updates the rows that depend on it.
     */
    void refresh(){
        listview.setAdapter(createAdapter());
    }
    private ListAdapter createAdapter(){
        return new MultiCellAdapter(this){
            // each row: layout id, row key, optional extra data
            Object[][] getMap(){
                // Rebuilt on every call, and its row order is the list order: index i here matches
                // index i in renderView and getLayoutOfRows. Only the sep row uses a third entry,
                // which is its title.
                return new Object[][]{
                        {R.layout.cell_label_value,"product_name"},
                        {R.layout.cell_label_value,"option_items_name"},
                        {R.layout.cell_sep_title_sub,"sep","设置"},
                        {R.layout.cell_label_value_access,"item_default"},
                        {R.layout.cell_label_value_access,"item_available"},
                        {R.layout.cell_label_value_access,"item_price_type"},
                        {R.layout.cell_label_value_access,"item_price_value"},
                        {R.layout.cell_label_value_access,"item_limit_value"},
                        {R.layout.cell_label_image_access,"item_pic"},
                };
            }


            @Override
            public void renderView(int index, Object data, View row) {
                Object[][] map=getMap();
                // Skips any index past the end of the table.
                if(index>=map.length)return;
                Object[] cell=map[index];
                if(cell==null)return;
                // Read for every row because the price type row and both value rows depend on it;
                // a missing key counts as 0, which shows "-".
                int item_price_type=product_options_item.optInt("item_price_type",0);

                String name=cell[1].toString();
                if(name.equals("sep")){
                    set(R.id.tv_title,cell[2],row);

                }
                else if(name.equals("product_name")){
                    set(R.id.tv_name,"产品名称:",row);
                    // The name comes from the app-wide menu by product_id; if the menu has no such
                    // product, the value field is not set.
                    int product_id=product_options_item.optInt("product_id");
                    JSONArray product=KuaimaBaseApplication.theOne.menu.findProduct(product_id);
                    if(product!=null)
                        set(R.id.tv_value,product.optString(ShopMenu.PRODUCT_COLUMNS_ID.product_name.ordinal()),row);

                }
                else if(name.equals("option_items_name")){
                    set(R.id.tv_name,"选项组合:",row);
                    set(R.id.tv_value,items_name,row);
                }
                else if(name.equals("item_default")){
                    set(R.id.tv_name,"默认选项:",row);
                    // A missing key is treated as 0. The shown text is looked up from the same
                    // value and label pairs that the check URL carries.
                    int def=product_options_item.optInt(name,0);
                    {JSONArray options=JSONHelper.toJsonArraysByPairs(1,"是",0,"否");
                        String url_filter=Api.buildURL("check",
                                "name",name,
                                "title","默认选项",
                                "value",def,
                                "options",options,
                                "request_code",1006
                        );
                        set(R.id.tv_value,JSONHelper.arrays(options).toMap().get(def),row);
                        // Request code 1006 routes the edited value back to onActivityResult,
                        // which stores it under this row's key, "item_default".
                        row.setTag(url_filter);}
                }
                else if(name.equals("item_available")){
                    set(R.id.tv_name,"选项状态:",row);
                    // Defaults to 1 when absent, and its pairs use 1 and 2 rather than 0 and 1.
                    int def=product_options_item.optInt("item_available",1);
                    {JSONArray options=JSONHelper.toJsonArraysByPairs(1,"启用",2,"关闭");
                        String url_filter=Api.buildURL("check",
                                "name",name,
                                "title","选项状态",
                                "value",def,
                                "options",options,
                                "request_code",1006
                        );
                        set(R.id.tv_value,JSONHelper.arrays(options).toMap().get(def),row);
                        row.setTag(url_filter);}
                }
                else if(name.equals("item_price_type")){
                    // Types 0 to 3; 0 shows "-" and leaves the price and limit rows read-only.
                    JSONArray options= JSONHelper.toJsonArraysByPairs(0,"-",1,"定价#",2,"加价+",3,"加价%");
                    set(R.id.tv_name,"价格类型:",row);
                    set(R.id.tv_value,JSONHelper.arrays(options).toMap().get(item_price_type),row);
                    String url_filter=Api.buildURL("check",
                            "name",name,
                            "title","价格类型",
                            "value",item_price_type,
                            "options",options,
                            "request_code",1006
                    );
                    row.setTag(url_filter);

                }
                else if(name.equals("item_price_value")){
                    // An empty or absent price shows as "-".
                    String value=product_options_item.optString("item_price_value","");
                    set(R.id.tv_value,Api.ifNullOrEmpty(value,"-"),row);
                    String title="选项价格";
                    // Types 0 and 1 both keep the title 选项价格; only 2 and 3 change it.
                    if(item_price_type==1)title="选项价格";
                    else if(item_price_type==2)title="加价金额";
                    else if(item_price_type==3)title="加价百分比";
                    View view=row.findViewById(R.id.svg_jiantou);
                    // The arrow is hidden for type 0; INVISIBLE keeps its space so the row layout
                    // does not shift.
                    view.setVisibility((item_price_type==0)?View.INVISIBLE:View.VISIBLE);
                    set(R.id.tv_name,title+":",row);
                    // An input URL is attached only when a price type is chosen, matching the
                    // visible arrow.
                    if(item_price_type!=0) {
                        String url_filter = Api.buildURL("input",
                                "name", name,
                                "title", title,
                                "value", value,
                                "numeric", "true",
                                "request_code", 1005);
                        row.setTag(url_filter);
                    }
                }
                else if(name.equals("item_limit_value")){
                    // Declared as Integer so that 0 can become null, which makes ifNullOrEmpty
                    // show "-" and gives the input URL a null value.
                    Integer value=product_options_item.optInt("item_limit_value",0);
                    if(value==0)value=null;
                    set(R.id.tv_value,Api.ifNullOrEmpty(value,"-"),row);
                    String title="限购数量";
                    set(R.id.tv_name,""+title+":",row);
                    // Editable under the same condition as the price row: the price type must be
                    // non-zero.
                    if(item_price_type!=0) {
                        String url_filter = Api.buildURL("input",
                                "name", name,
                                "title", title,
                                "value", value,
                                "numeric", "true",
                                "request_code", 1005);
                        row.setTag(url_filter);
                    }
                }
                else if(name.equals("item_pic")){
                    set(R.id.tv_name,"选项图片:",row);
                    String url=product_options_item.optString("item_pic","");
                    // Both views are set on each render, so switching between a picture and none
                    // swaps which one is visible.
                    if(Api.isNullOrEmpty(url)){
                        row.findViewById(R.id.tv_value).setVisibility(View.VISIBLE);
                        row.findViewById(R.id.iv_value).setVisibility(View.GONE);
                        set(R.id.tv_value,"-",row);
                    }
                    else{
                        row.findViewById(R.id.tv_value).setVisibility(View.GONE);
                        row.findViewById(R.id.iv_value).setVisibility(View.VISIBLE);
                        set(R.id.iv_value,url,row);
                    }
                }



            }

            @Override
            public Integer[] getLayoutOfRows() {
                Object[][] cell_map=getMap();
                Integer[] layouts=new Integer[cell_map.length];
                for(int i=0;i<cell_map.length;i++){
                    // The cast requires the first entry of every table row to be a layout id.
                    layouts[i]=(Integer) cell_map[i][0];
                }
                return layouts;
            }
        };
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        return new HeaderView.MenuButtonInfo(R.raw.ok,22);
    }

    @Override
    public boolean onRightMenuClick() {
        int product_id=product_options_item.optInt("product_id");
        // Saves the full JSON string under the item's product_id. On success the screen closes
        // with RESULT_OK; on failure it only shows the error and stays open.
        KuaimaBaseApplication.theOne.setProductOptionsItemsInfo(product_id,product_options_item.toString(),new IOKFAILED() {
            @Override
            public void ok() {
                finishWithResult(Activity.RESULT_OK);
            }

            @Override
            public void failed(String error) {
                toast(error);
            }
        },this);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the check (1006) and input (1005) screens are handled.
        if(resultCode==Activity.RESULT_OK && (requestCode==1006|| requestCode==1005)){
            Bundle bundle=data.getExtras();
            if(bundle.containsKey("name")){
                String name=bundle.getString("name");
                Object value =bundle.get("value");
                try {
                    // put overwrites the key with whatever type the bundle holds, for example 2
                    // for item_available, and refresh then redraws the dependent rows.
                    product_options_item.put(name,value);
                    refresh();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
