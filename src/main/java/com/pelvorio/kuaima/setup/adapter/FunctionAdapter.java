/*
 * Builds a settings-style menu whose rows come from the key array that subclasses return from
 * getMap. getLayoutOfRows picks a separator cell for null or empty keys and an icon/label/value
 * cell for any other key. renderView fills each row with a fixed label and icon for its key, then
 * stores the key as the view's tag for click handling elsewhere. Both methods read getMap anew, so
 * it must return the same sequence on every call or layouts and contents stop lining up by
 * position.
 */
package com.pelvorio.kuaima.setup.adapter;

import android.view.View;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

public abstract class FunctionAdapter extends MultiCellAdapter {
    /**
     * Kept as a BaseActivity so renderView can use the activity's set helpers for labels and
     * icons.
     */
    BaseActivity activity=null;
    public FunctionAdapter(BaseActivity activity){
        super(activity);
        this.activity = activity;

    }
    protected abstract String[] getMap();

    public void renderView(int position,Object value,View view) {
        Object[] map = JSONHelper.array(getMap()).removeNull();

        // A position past the end of the key list leaves the view exactly as it was.
        if(position>=map.length) return;

        // A null entry hides the whole row.
        if(map[position]==null){
            view.setVisibility(View.GONE);
            return;
        }
        // An empty key is a separator row: it is made visible but gets no label, icon or tag.
        if(map[position].toString().isEmpty()){
            view.setVisibility(View.VISIBLE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        // From here the key string picks the label and icon. Every branch except "page" also
        // clears tv_value.
        String v = (String)map[position];

        KuaimaBaseApplication.theOne.getBussinessCate(0);
        // The "page" row is the only one made clickable here. Its label is the application's menu
        // label followed by 目录.
        if(v.equals("page")){
            view.setClickable(true);
            String title = KuaimaBaseApplication.theOne.getMenuLabel()+"目录";
            activity.set(R.id.tv_name,title, view);
            activity.set(R.id.svg_view,R.raw.cate, view);
        }else if(v.equals("options")){
            // The options title depends on whether the application reports the shop as a
            // restaurant.
            String title = KuaimaBaseApplication.theOne.isRestaurant()?"制作选项":"产品选项";
            activity.set(R.id.tv_name,title, view);
            activity.set(R.id.svg_view,R.raw.option, view);
            activity.set(R.id.tv_value,"", view);
        }else if(v.equals("attachment")){
            activity.set(R.id.tv_name,"附加项目", view);
            activity.set(R.id.svg_view,R.raw.attachment, view);
            activity.set(R.id.tv_value,"", view);
        }else if(v.equals("sales_mngt")){
            activity.set(R.id.tv_name,"销售管理",view);
            activity.set(R.id.svg_view,R.raw.auto, view);
            activity.set(R.id.tv_value,"", view);
        }else if(v.equals("e-sales")){
            activity.set(R.id.tv_name,"网络销售",view);
            activity.set(R.id.svg_view,R.raw.share, view);
            activity.set(R.id.tv_value,"", view);
        }else if(v.equals("suppliers")){
            activity.set(R.id.tv_name,"云供应链",view);
            activity.set(R.id.svg_view,R.raw.supplier, view);
            activity.set(R.id.tv_value,"", view);
        }else if(v.equals("members")){
            activity.set(R.id.tv_name,"会员管理",view);
            activity.set(R.id.svg_view,R.raw.member, view);
            activity.set(R.id.tv_value,"", view);
        }else if(v.equals("promotions")){
            activity.set(R.id.tv_name,"网络促销",view);
            activity.set(R.id.svg_view,R.raw.auto, view);
            activity.set(R.id.tv_value,"", view);
        }else if(v.equals("comments")){
            KuaimaBaseApplication.theOne.isRestaurant();
            activity.set(R.id.tv_name,"订单备注", view);
            activity.set(R.id.svg_view,R.raw.comment, view);
            activity.set(R.id.tv_value,"", view);
        }else if(v.equals("device_info")){
            activity.set(R.id.tv_name,"设备管理", view);
            activity.set(R.id.svg_view,R.raw.device, view);
            activity.set(R.id.tv_value,"", view);
        }else if(v.equals("function_setup")){
            activity.set(R.id.tv_name,"功能设置", view);
            activity.set(R.id.svg_view,R.raw.more, view);
            activity.set(R.id.tv_value,"", view);
        }else if(v.equals("dinner_tables")){
            activity.set(R.id.tv_name,"台桌设置", view);
            activity.set(R.id.svg_view,R.raw.table, view);
            activity.set(R.id.tv_value,"", view);
        }else if(v.equals("rest_setup")){
            activity.set(R.id.tv_name,"餐饮设置", view);
            activity.set(R.id.svg_view,R.raw.dinner, view);
            activity.set(R.id.tv_value,"", view);
        }else if(v.equals("shop_info")){
            activity.set(R.id.tv_name,"店铺设置", view);
            activity.set(R.id.svg_view,R.raw.shop, view);
            activity.set(R.id.tv_value,"", view);
        }else if(v.equals("payments")){
            activity.set(R.id.tv_name,"支付管理", view);
            activity.set(R.id.svg_view,R.raw.pay, view);
            activity.set(R.id.tv_value,"", view);
        }else if(v.equals("pay_methods")){
            activity.set(R.id.tv_name,"支付方式", view);
            activity.set(R.id.svg_view,R.raw.pay, view);
            activity.set(R.id.tv_value,"", view);
        }else if(v.equals("wallet")){
            activity.set(R.id.tv_name,"我的钱包", view);
            activity.set(R.id.svg_view,R.raw.wallet, view);
            activity.set(R.id.tv_value,"", view);
        }else if(v.equals("users")){
            activity.set(R.id.tv_name,"店员账号", view);
            activity.set(R.id.svg_view,R.raw.staff, view);
            activity.set(R.id.tv_value,"", view);
        }else if(v.equals("app_info")){
            activity.set(R.id.tv_name,"软件信息", view);
            activity.set(R.id.svg_view,R.raw.app_info, view);
            activity.set(R.id.tv_value,"", view);
        }else if(v.equals("switch_shops")){
            activity.set(R.id.tv_name,"切换店铺", view);
            activity.set(R.id.svg_view,R.raw.switch_shops, view);
            activity.set(R.id.tv_value,"", view);
        }else{
            // An unrecognised key returns before setTag, so the view keeps its earlier tag and
            // contents while staying visible.
            return;
        }
        // Click handling can read the key back from the row view's tag.
        view.setTag(v);
    }
    public Integer[] getLayoutOfRows(){
        Object[] map = JSONHelper.array(getMap()).removeNull();
        Integer[] layouts = new Integer[map.length];
        // For example, keys {"shop_info", "", "wallet"} give cell_image_label_value_access,
        // cell_sep and cell_image_label_value_access, in that order.
        for(int i=0;i<map.length;i++){
            if(map[i]==null||map[i].toString().isEmpty()){
                layouts[i] = R.layout.cell_sep;
            }
            else {
                layouts[i] = R.layout.cell_image_label_value_access;
            }
        }
        return layouts;
    }

}
