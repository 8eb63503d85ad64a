/*
 * Provides a keypad-style product search. Keys 1–9 append a digit to search_keys, delete removes
 * the last digit, and the key-string view clears them all. Each added or removed digit restarts a
 * HitTimer, and when it fires, refresh runs through MainThread.run. refresh sends the comma-joined
 * digits as rpc 27 and ignores stale replies. It greys out keys whose next count is zero and fills
 * the result list with the returned product ids found in the menu. The scan key toggles the
 * activity's scanner, and scanned barcodes open the product directly. onCreate must run first,
 * since it binds the views that the other methods use.
 */
package com.pelvorio.kuaima.main.stock;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renmera.store.ui.FrameLayoutItem;
import com.pelvorio.comm.device.input.InputerControl;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.view.SVGView;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.HitTimer;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;
import com.pelvorio.kuaima.setup.adapter.PageAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchLinearLayout  extends FrameLayoutItem{
    /**
     * Digits in the order typed. They are joined with "" for display and with "," for the request
     * and the staleness check.
     */
    List<String> search_keys = new ArrayList<String>();
    ListView searchResult = null;
    TextView tvSearchTip = null;
    TextView tvSearchKey = null;
    FrameLayout parentLayout = null;
    /**
     * Maps a key number to its view id. Index 0 is a placeholder, so next_counts[n] lines up with
     * the key labelled n.
     */
    int[] key_res_ids = new int[] {0, R.id.inc_key_1, R.id.inc_key_2, R.id.inc_key_3,
                                          R.id.inc_key_4, R.id.inc_key_5, R.id.inc_key_6,
                                          R.id.inc_key_7, R.id.inc_key_8, R.id.inc_key_9
                                       };
    /**
     * refresh changes views, so Bomb routes it through MainThread.run. Each hit restarts the
     * countdown, so only the last burst of typing triggers a search.
     */
    HitTimer hitTimer = new HitTimer() {
        @Override
        protected void Bomb() {
            MainThread.run(SearchLinearLayout.this.getContext(), new Runnable() {
                @Override
                public void run() {
                    SearchLinearLayout.this.refresh();
                }
            });
        }
    };

    public SearchLinearLayout(Context context) {
        super(context);
    }
    public SearchLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
    public SearchLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public  void onCreate(Bundle savedInstanceState){
        // The key views are later looked up through this parent, both in onClick and in the RPC
        // reply, so the parent must be a FrameLayout that contains them.
        this.parentLayout = (FrameLayout) getParent();
        this.searchResult = (ListView)findViewById(R.id.listview);
        this.searchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on a result row is handed to the host activity's onClick with the row
                // view, so the activity decides what a row tap does.
                SearchLinearLayout.this.activity.onClick(view);
            }
        });

        this.tvSearchTip = (TextView)this.findViewById(R.id.tv_result_tip);
        View key_str = this.findViewById(R.id.inc_key_str).findViewById(R.id.tv_sub);
        this.tvSearchKey = (TextView)key_str;

        this.initSearchKey("1", "(0)", this.findViewById(R.id.inc_key_1));
        this.initSearchKey("2", "ABC", this.findViewById(R.id.inc_key_2));
        this.initSearchKey("3", "DEF", this.findViewById(R.id.inc_key_3));
        this.initSearchKey("4", "GHI", this.findViewById(R.id.inc_key_4));
        this.initSearchKey("5", "JKL", this.findViewById(R.id.inc_key_5));
        this.initSearchKey("6", "MNO", this.findViewById(R.id.inc_key_6));
        this.initSearchKey("7", "PQRS", this.findViewById(R.id.inc_key_7));
        this.initSearchKey("8", "TUV", this.findViewById(R.id.inc_key_8));
        this.initSearchKey("9", "WXYZ", this.findViewById(R.id.inc_key_9));

        // The key-string view shows only its sub text, which tvSearchKey uses to display the typed
        // digits.
        this.findViewById(R.id.inc_key_str).findViewById(R.id.tv_main).setVisibility(View.GONE);
        this.initSearchKey(null, "", this.findViewById(R.id.inc_key_str));
    }

    void initSearchKey(String main, String sub, View layout){
        this.activity.set(R.id.tv_main, main, layout);
        this.activity.set(R.id.tv_sub, sub,  layout);
    }

    @Override
    public  void onStop(){
        // A scan still running when the page stops is ended, and the scan icon is put back.
        if(this.activity.isScanning()){
            this.activity.stopScan();
            SVGView svg_scan = (SVGView)findViewById(R.id.svg_scan);
            svg_scan.setImageRawResource(R.raw.scan,255);
        }
    }

    @Override
    public boolean onClick(View v) {
        // key stays null for the clear key, so the timer is not hit and no search is sent; an
        // empty string marks delete.
        String key = null;
        switch (v.getId()){
            case R.id.inc_key_1: key = "1";break;
            case R.id.inc_key_2: key = "2";break;
            case R.id.inc_key_3: key = "3";break;
            case R.id.inc_key_4: key = "4";break;
            case R.id.inc_key_5: key = "5";break;
            case R.id.inc_key_6: key = "6";break;
            case R.id.inc_key_7: key = "7";break;
            case R.id.inc_key_8: key = "8";break;
            case R.id.inc_key_9: key = "9";break;
            case R.id.inc_key_str:this.search_keys.clear();break;
            case R.id.inc_key_delete: key = "";break;
            // Toggles scanning. The icon switches to cancel only when scan(1) reports it started.
            // The early return leaves digits and results untouched.
            case R.id.inc_key_scan: {
                if(this.activity.isScanning()){
                    this.activity.stopScan();
                    SVGView svg_scan = (SVGView)v.findViewById(R.id.svg_scan);
                    svg_scan.setImageRawResource(R.raw.scan,255);
                }
                else{
                    if(this.activity.scan(1)){
                        SVGView svg_scan = (SVGView)v.findViewById(R.id.svg_scan);
                        svg_scan.setImageRawResource(R.raw.cancel,255);
                    }
                }
                return true;
            }
            // Views this page does not own return false, so the caller can handle them.
            default: return  false;
        }
        // After n digits the delay is 1600 − 400·n ms: 1200 ms for one digit, 800 for two, 400 for
        // three.
        if(key != null){
            if(key.equals("")){
                // Delete on an empty list removes nothing but still restarts the timer; refresh
                // then returns early on the empty string.
                if(this.search_keys.size() > 0){
                    this.search_keys.remove(this.search_keys.size()-1);
                }
            }
            else {
                this.search_keys.add(key);
            }
            // the more keys typed, the sooner the search runs
            hitTimer.hit(1600 - search_keys.size() * 400);
        }

        // Every handled key press at once blanks the results and re-enables all nine keys; the RPC
        // reply later redraws both.
        tvSearchKey.setText(Api.join(search_keys, ""));
        this.searchResult.setAdapter(new PageAdapter(this.activity, KuaimaBaseApplication.theOne.isRestaurant(), KuaimaBaseApplication.theOne.menu, new JSONArray()) {
            @Override
            public void onPageChanged(int pageId, int productCount, String productTip) {

            }
        });

        Resources resources = this.activity.getResources();
        // Walks indexes 1–9 of key_res_ids and skips the placeholder at 0.
        for(int lv = 1; lv < 10; lv++){
            View key_node = this.parentLayout.findViewById(key_res_ids[lv]);
            TextView tv_key = (TextView)key_node.findViewById(R.id.tv_main);
            tv_key.setTextColor(resources.getColor(R.color.black));
            key_node.setClickable(true);
        }
        tvSearchTip.setText("请输入条码/编码/拼音首字母，查询您想要的商品。");
        return true;
    }

    @Override
    public  void onStart(){
    }

    @Override
    public void refresh(){
        // For example, digits 2, 2, 6 give "2,2,6". An empty list means there is nothing to
        // search, so no request is sent.
        final String search_str = Api.join(this.search_keys, ",");
        if(search_str.isEmpty()){
            return;
        }

        KuaimaBaseApplication.theOne.session.rpc(27, 0, search_str, new IResponse() {
            @Override
            public void onResponse(boolean ok, Object[] results) {
                if(!ok){
                    SearchLinearLayout.this.activity.alert("请求失败！");
                    return;
                }

                // On success, results[0] is an error code, where 0 means success. A non-zero code
                // comes with a message in results[1] that is shown as an alert.
                int err_code = (int) results[0];
                if(err_code != 0){
                    SearchLinearLayout.this.activity.alert((results[1]).toString());
                    return;
                }

                // ignore responses to a search that is no longer current
                String last_search_str = Api.join(SearchLinearLayout.this.search_keys, ",");
                if(!last_search_str.equals(search_str)){
                    return;
                }

                // With code 0, results[1] is an object carrying next_counts and total_keys.
                JSONObject data = (JSONObject)results[1];
                try {
                    Resources resources = SearchLinearLayout.this.activity.getResources();
                    JSONArray next_counts = data.getJSONArray("next_counts");
                    // next_counts[n] is read as the match count if key n is typed next. A count of
                    // 0 greys that key and makes it unclickable, so it cannot lead to an empty
                    // search. Keys beyond the array's length keep the black, clickable state set
                    // in onClick.
                    for(int lv = 1; lv < next_counts.length(); lv++){
                        View key_node = SearchLinearLayout.this.parentLayout.findViewById(key_res_ids[lv]);
                        TextView tv_key = (TextView)key_node.findViewById(R.id.tv_main);
                        int count = next_counts.optInt(lv);
                        tv_key.setTextColor(count == 0? resources.getColor(R.color.darkGray):resources.getColor(R.color.black));
                        key_node.setClickable(!(count == 0));
                    }

                    JSONArray total_keys = data.getJSONArray("total_keys");
                    JSONArray next_pages = new JSONArray();
                    // total_keys holds product ids. Ids missing from the local menu are skipped,
                    // so the shown count covers only products found there.
                    for(int lv = 0; lv < total_keys.length(); lv++){
                        int product_id = total_keys.getInt(lv);
                        JSONArray page_product = KuaimaBaseApplication.theOne.menu.findProduct(product_id);
                        if(page_product != null){
                           next_pages.put(page_product);
                        }
                    }

                    // For example, five ids with four found in the menu show a total of 4.
                    SearchLinearLayout.this.tvSearchTip.setText(String.format("共找到%d条记录。", next_pages.length()));
                    SearchLinearLayout.this.searchResult.setAdapter(new PageAdapter(SearchLinearLayout.this.activity, KuaimaBaseApplication.theOne.isRestaurant(), KuaimaBaseApplication.theOne.menu, next_pages) {
                        @Override
                        public void onPageChanged(int pageId, int productCount, String productTip) {

                        }
                    });
                } catch (JSONException e) {
                    // A reply without next_counts or total_keys is only logged. Whatever was
                    // already applied stays, and the list remains as onClick left it.
                    e.printStackTrace();
                }
            }
        }, this.activity);
    }

    @Override
    public boolean onBarcodeScanned(InputerControl inputer, String barcode){
        // A null or empty barcode returns false so the caller can handle it. Otherwise the product
        // is opened by barcode, bypassing the keypad search.
        if(barcode == null || barcode.isEmpty()){
            return false;
        }
        KuaimaShouyinApplication.theOne.showProductByBarcode(barcode, 0, this.activity);
        return  true;
    }
}
