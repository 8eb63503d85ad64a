/*
 * Lets the user browse the menu's pages and pick either a product or the current page, returning
 * the choice through finishWithResult. The "item_type", "page_id" and "title" extras arrive as
 * strings. onStart builds a PageAdapter for current_page_id; tapping an entry of type 1 opens that
 * page, and tapping one of type 2 returns its product_id. The right OK button appears only when
 * item_type has bit 1 set and returns the page being shown. Back first lets the adapter handle it,
 * and barcode scans look up a product by barcode.
 */
package com.pelvorio.kuaima.setup.product;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvorio.comm.device.InputDeviceListener;
import com.pelvorio.comm.device.input.ScannerControl;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.setup.adapter.PageAdapter;

import org.json.JSONObject;

public class ProductSelectActivity extends NavigateActivity {
    ListView listview=null;
    int current_page_id =0;
    /**
     * Passed to PageAdapter and tested here for bit 1 only; the default 3 has that bit set.
     */
    int item_type =3;
    String root_title="全部";
    PageAdapter adapter=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_listview);

        listview=findViewById(R.id.listview);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                PageAdapter.ItemInfo item=adapter.getItemInfo(position);
                // Type 1 opens that page in place; type 2 ends the screen with the product's id.
                if(item.item_type==1){
                    current_page_id =item.item_id;
                    showPage();
                }
                else if(item.item_type==2){
                    toast(item.name);
                    Bundle bundle=new Bundle();
                    bundle.putInt("product_id", item.item_id);
                    finishWithResult(Activity.RESULT_OK,bundle);
                }
            }
        });
        // Replaces the default before the extras are read, so a "title" extra still wins.
        root_title="选择商品";

        Bundle bundle=getIntent().getExtras();
        if(bundle!=null ) {
            if(bundle.containsKey("item_type"))
                item_type =Integer.parseInt(bundle.getString("item_type"));

            if(bundle.containsKey("page_id"))
                current_page_id =Integer.parseInt(bundle.getString("page_id"));

            if(bundle.containsKey("title"))
                root_title=bundle.getString("title");
        }
        setTitle(root_title);
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        // For example, item_type 2 gives 2 & 1 = 0, so no button is shown and no page can be
        // picked.
        if((item_type &1)!=0)
            return new HeaderView.MenuButtonInfo(R.raw.ok,20," 选中");
        else return null;
    }

    @Override
    public boolean onRightMenuClick() {
        Bundle bundle=new Bundle();
        // Returns the page now shown; 0 is the root.
        bundle.putInt("page_id", current_page_id);
        finishWithResult(Activity.RESULT_OK,bundle);
        return true;
    }

    void showPage(){
        // A new adapter is made on every page change; onPageChanged shows root_title for page 0
        // and the page name otherwise.
        adapter= new PageAdapter(this, KuaimaBaseApplication.theOne.isRestaurant(),KuaimaBaseApplication.theOne.menu, current_page_id, item_type){
            @Override
            public void onPageChanged(int page_id, int parent_page_id, String page_name){
                if(page_id==0)
                    setTitle(root_title);
                else setTitle( page_name);
            }
        };
        listview.setAdapter(adapter);
        refreshRightMenu();
    }
    @Override
    protected void onStart() {
        super.onStart();

        // Runs each time the activity starts, so returning to it rebuilds the list at
        // current_page_id.
        showPage();

    }

    @Override
    protected boolean onScanned(String code) {
        onBarcodeScanned(code);
        return true;
    }
    public boolean onBarcodeScanned(String code) {
        // A null or empty code returns false; otherwise the result is true whether or not a
        // product matches.
        if(code==null || code.isEmpty())return false;
        JSONObject product=KuaimaBaseApplication.theOne.menu.findProductByBarcode(code);
        if(product!=null){
            // A matching product is passed to onProductSelected, whose body is empty.
            onProductSelected(product);
            return true;
        }
        return true;
    }
    void onProductSelected(JSONObject product){

    }
    @Override
    public boolean onBackspace() {
        // If the adapter handles Back, the event stops there; otherwise normal Back handling runs.
        if(adapter.onBackspace())
            return true;
        return super.onBackspace();
    }
    InputDeviceListener barcodeListener=new InputDeviceListener() {
        @Override
        protected void onKeyboardCommand(KEYBOARD_CMD_TYPE cmd, String value) {

        }

        @Override
        protected boolean onBarcodeScanned(ScannerControl device, String barcode) {
            return ProductSelectActivity.this.onBarcodeScanned(device,barcode);
        }
    };
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event goes to barcodeListener first, and one it consumes never reaches normal
        // dispatch.
        if(barcodeListener.doEvent(event))
            return true;
        return super.dispatchKeyEvent(event);
    }
}
