/*
 * Opens a product's tabbed detail screen. onCreate checks the product_id extra against the cached
 * menu and builds up to four segments: setup, an optional "more", stat and an optional stock list.
 * It removes the frame views of the segments left out and starts on the segment named by the
 * init_frame extra. The options menu opens either a check list of all options or the option
 * selector for this product. The stock action switches to the stock list segment.
 */
package com.pelvorio.kuaima.setup.product;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.renmera.store.ui.SegmentsActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductInfoActivity extends SegmentsActivity {
    int product_id = 0;
    /**
     * Read from the product in onCreate. Value 3 changes the word used in the setup caption, and 1
     * keeps the stock list segment in restaurant mode.
     */
    int product_cate = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();

        if(bundle == null)
        {
            finish();
            return;
        }

        if(!bundle.containsKey("product_id")) {
            finish();
            return;
        }

        product_id = Integer.parseInt(bundle.getString("product_id"));

        if (product_id == 0) {
            finish();
            return;
        }

        JSONObject product = KuaimaShouyinApplication.theOne.menu.findProductObject(product_id);
        if (product == null) {
            finish();
            return;
        }

        String frame = "";
        if(bundle.containsKey("init_frame"))
            frame = bundle.getString("init_frame");

        product_cate = product.optInt("product_cate");
        String setupCaption = formatName("%s信息");
        // Each segment is {raw icon resource, key, caption}. A null entry marks a segment that is
        // left out for this app setting or product.
        Object[][] segs = new Object[][] {
                {R.raw.setup, "setup", setupCaption},
                KuaimaBaseApplication.theOne.hasProductOption() ? new Object[] {R.raw.more, "more", "更多" } : null,
                {R.raw.stat, "stat", "销售统计"},
                (!KuaimaBaseApplication.theOne.isRestaurant() || product_cate == 1) ? new Object[] {R.raw.list, "list", "库存流水"} : null
        };

        FrameLayout fl = (FrameLayout)findViewById(R.id.fl_frames);
        // Frames are removed from the end backwards so that lower indexes stay valid while
        // removing. This requires fl_frames to hold one child per slot of segs, in the same order.
        for(int i = segs.length -1; i >= 0; i--) {
            if(segs[i] == null)
                fl.removeViewAt(i);
        }

        // removeNull compacts the list, so its positions match the frames that remain.
        Object[] layout_folder = JSONHelper.array(segs).removeNull();

        // Starts on the first segment by default. A segment whose key matches init_frame is
        // selected instead, and its caption becomes the title.
        int init_seg = 0;
        for(int i = 0; i < layout_folder.length; i++) {
            Object[] seg = (Object[])layout_folder[i];
            if(Api.ifNull(frame, "") != "" && seg[1].equals(frame)) {
                init_seg = i;
                setupCaption = seg[2].toString();
                break;
            }
        }

        segmentsControl.segmentLayout.createBySvgViews(getLayoutInflater(), layout_folder, init_seg);
        setTitle(setupCaption);
    }

    private String formatName(String text) {
        String name = KuaimaBaseApplication.theOne.getProductLabel();
        // Example: product_cate 3 puts the set-meal word into "%s信息"; any other category uses the
        // app's product label.
        return String.format(text, (product_cate == 3 ? "套餐" : name));
    }
    @Override
    public boolean onPerform(String action) {
        if(action.equals("stock")) {
            // Indexes count in the compacted list, so the stock ledger segment comes after
            // "setup", the optional "more" and "stat".
            segmentsControl.setCurrentLayoutItem(KuaimaBaseApplication.theOne.hasProductOption() ? 3 : 2, action);
            return true;
        }

        return super.onPerform(action);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int value = item.getItemId();
        // Item 1 turns every menu option into an [opt_id, opt_name] pair. Options that fail to
        // parse are printed and skipped, and a check list opens with request code 1006.
        if(1 == value) {
            JSONArray options = new JSONArray();
            JSONArray allOptions = KuaimaBaseApplication.theOne.menu.getOptions();
            for(int i = 0; i < allOptions.length(); i++) {
                try {
                    JSONObject obj = allOptions.getJSONObject(i);
                    Integer id = obj.getInt("opt_id");
                    String name = obj.getString("opt_name");
                    JSONArray row = new JSONArray();
                    row.put(id);
                    row.put(name);
                    options.put(row);
                }catch(JSONException e)
                {
                    e.printStackTrace();
                }
            }
            String url = Api.buildURL(
                    "check",
                    new Object[]{
                            "request_code", 1006,
                            "title", "选项",
                            "options", options
                    });

            getStack().doAction(url, this);
            return true;
        } else if(2 == value) {
            // Item 2 opens the option selector for this product with request code 1.
            String url = String .format("option_selector?request_code=1&product_id=%d", product_id);
            getStack().doAction(url, this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * These three ids tell the segment base class which activity layout, frame container and
     * segment bar to use.
     */
    @Override
    protected int getActivityLayout() {
        return R.layout.activity_product_info;
    }

    @Override
    protected int getFrameLayout() {
        return R.id.fl_frames;
    }

    @Override
    protected int getSegmentLayout() {
        return R.id.seg_product_pages;
    }
}
