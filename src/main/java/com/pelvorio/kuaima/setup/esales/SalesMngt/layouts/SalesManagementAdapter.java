/*
 * Renders sales-management settings rows that subclasses supply through getRows, each an Object[]
 * of layout id, key and optional argument. getItem and getLayoutOfRows both read from getRows.
 * renderView dispatches on the key and fills the cell through the activity's set helper, using
 * data held on KuaimaBaseApplication.theOne. It then tags the view with a navigation target, such
 * as an input URL or a promotion address, or with the bare key for rows that have none.
 */
package com.pelvorio.kuaima.setup.esales.SalesMngt.layouts;

import android.view.View;
import android.view.ViewGroup;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IPicker;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import java.util.Map;

import org.json.JSONObject;

public abstract class SalesManagementAdapter extends MultiCellAdapter<Object[]> {

    /**
     * This activity supplies the layout inflater and the set helper used for every field written
     * in renderView.
     */
    NavigateActivity activity;
    public SalesManagementAdapter(NavigateActivity activity) {
        // These are the six cell layouts that rows may name at index 0.
        super(activity.getLayoutInflater(), R.layout.cell_sep_title_sub, R.layout.cell_label_value_access, R.layout.cell_image_label_value, R.layout.cell_label_image_access, R.layout.cell_title_info_value_access, R.layout.cell_image_title_info_value_access);
        this.activity=activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View o= super.getView(position, convertView, parent);
        // A null from the base class is passed through untouched.
        if(o==null) return null;
        // The row view is made non-clickable so the click is not consumed by the row itself.
        o.setClickable(false);
        return o;
    }

    /**
     * This code is passed as request_code in every input URL built below.
     */
    int REQUEST_EDIT=1005;

    @Override
    public void renderView(int position, Object[] dict, View view) {
        // Keys with no branch below fall through, and their tag is the key itself.
        String key=dict[1].toString();
        if (key.equals("sep")) {
            activity.set(R.id.tv_title,dict[2].toString(),view);
        } else if (key.equals("add_offline_promotion")) {
            activity.set(R.id.svg_view, R.raw.add,view);
            activity.set(R.id.tv_name, "添加店内促销方案",view);
        } else if (key.equals("add_online_promotion")) {
            activity.set(R.id.svg_view, R.raw.add,view);
            activity.set(R.id.tv_name, "添加微信促销方案",view);
        } else if (key.equals("add_photo_promotion")) {
            activity.set(R.id.svg_view, R.raw.add,view);
            activity.set(R.id.tv_name, "添加图文方案",view);
        }else   if(key.equals("post_fee")){
            String post_fee="";

            JSONObject product= KuaimaBaseApplication.theOne.menu.findPostFeeProduct();
            // With no post-fee product, the field and the editor value are both an empty string.
            if(product!=null) post_fee= Api.trimDouble(product.optDouble("product_price"),1);

            activity.set(R.id.tv_value,post_fee,view);
            activity.set(R.id.tv_name,"配送费:",view);

            // The tag is replaced by an input target that carries the field name, title and
            // current value plus numeric and single flags.
            key=Api.buildURL("input",new Object[]{"name",key,"title","配送费","value",post_fee,"single","true","numeric","true","request_code",REQUEST_EDIT});
        }else if(key.equals("post_free_limit")){
            String post_free_limit=KuaimaBaseApplication.theOne.getSalesOrderVar(key,"");
            activity.set(R.id.tv_name,"满免金额:",view);
            activity.set(R.id.tv_value,post_free_limit,view);
            key=Api.buildURL("input",new Object[]{"name",key,"title","满免配送费订单金额","value",post_free_limit,"single","true","numeric","true","request_code",REQUEST_EDIT});
        }else if(key.equals("share_logo")){
            activity.set(R.id.tv_name, "分享图标",view);
            String shareLogUrl= KuaimaBaseApplication.theOne.getShareLogUrl();
            activity.set(R.id.iv_value,shareLogUrl,  view);
        }else if(key.equals("share_title")){
            activity.set(R.id.tv_name, "分享标题",view);
            // The display falls back to the shop name, but the editor value below defaults to "".
            // When nothing is saved, the cell shows the shop name while the editor opens empty.
            String share_value=KuaimaBaseApplication.theOne.getSalesShareVar(key,KuaimaBaseApplication.theOne.shop_info.optString("shop_name"));
            activity.set(R.id.tv_value, share_value,view);

            key=Api.buildURL("input",new Object[]{"name",key,"title","分享标题","value",KuaimaBaseApplication.theOne.getSalesShareVar(key,""),"single","true","request_code",REQUEST_EDIT});
        }else if(key.equals("share_content")){
            activity.set(R.id.tv_name, "分享内容",view);

            // The displayed text has a fixed default, but the editor value again defaults to "".
            String share_value=KuaimaBaseApplication.theOne.getSalesShareVar(key,"点击下单，送货到家！");
            activity.set(R.id.tv_value, share_value,view);

            key=Api.buildURL("input",new Object[]{"name",key,"title","分享内容","value",KuaimaBaseApplication.theOne.getSalesShareVar(key,""),"request_code",REQUEST_EDIT});
        }else if (key.equals("promotions")){
            activity.set(R.id.svg_view, R.raw.share,view);
            activity.set(R.id.tv_name, "营销方案",view);

            // This counts every entry in theOne.promotions, yet the tag targets cate=2 only.
            activity.set(R.id.tv_value,String.format("%d",KuaimaBaseApplication.theOne.promotions.length()),view);
            key=String.format("promotions?cate=%d",2);
        } else if (key.equals("offline_promotions")) {
            activity.set(R.id.svg_view, R.raw.rate,view);
            activity.set(R.id.tv_name, "店内促销",view);

            activity.set(R.id.tv_value,String.format("%d",KuaimaBaseApplication.theOne.getPromotions(1).size()),view);
            key=String.format("promotions?cate=%d",1);
        } else if (key.equals("online_promotions")) {
            activity.set(R.id.svg_view, R.raw.share,view);
            activity.set(R.id.tv_name, "微信营销",view);

            activity.set(R.id.tv_value,String.format("%d",KuaimaBaseApplication.theOne.getPromotions(2).size()),view);
            key=String.format("promotions?cate=%d",2);
        } else if (key.equals("in_shop_promotion") ||key.equals("wechat_promotion")){
            // The id comes from index 2 and must be an Integer.
            int promt_id=(int)dict[2];
            JSONObject p=KuaimaBaseApplication.theOne.findPromotion(promt_id);
            // When the promotion is not found, the method returns before setTag, so the view's tag
            // is left as it was.
            if(p==null) return;

            Map<String,Object> p2= JSONHelper.object(p).json2map();
            if (key.equals("in_shop_promotion"))
                activity.set(R.id.svg_view, R.raw.rate,view);
            else activity.set(R.id.svg_view, R.raw.share,view);

            activity.set(R.id.tv_title, p2.get("promt_name"),view);
            String rate= Api.getNumber(p2.get("promt_discount_rate"),1d).toString();
            activity.set(R.id.tv_info, String.format("折扣：%s", rate),view);
            // A status of 1 shows 启用 and any other value shows 停用. A missing status would fail on
            // unboxing.
            activity.set(R.id.tv_value,((Integer)p2.get("promt_status"))==1?"启用":"停用",view);

            key=String.format("promotion?promt_id=%d",promt_id);
        }

        view.setTag(key);
    }

    @Override
    public Object[] getItem(int position) {
        // getRows is rebuilt on every call, so the position must be in range of the current list.
        return (Object[]) getRows()[position];
    }

    abstract Object[] getRows();

    @Override
    public Integer[] getLayoutOfRows() {
        // Each row's index-0 layout id is picked in row order. getRows must yield rows in the same
        // order as for getItem so positions line up.
        return JSONHelper.array(getRows()).select(new IPicker<Object[], Integer>() {
            @Override
            public Integer pick(int position, Object[] row) {
                // Index 0 must hold an Integer layout id.
                return (int)row[0];
            }
        });
    }
}
