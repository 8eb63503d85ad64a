/*
 * Shows a product's pay QR code and can save a captioned copy to the photo album. onStart calls
 * refresh, which asks the server with rpc 96 for the code, keeps it in payCode and draws it
 * through showBarcode. showBarcode sizes the image from the view's measured size, so it draws only
 * while the window has focus, and onWindowFocusChanged draws again from the stored payCode.
 * genBitmap creates the QR bitmap and writes the product name, price and unit, plus a scan
 * caption, onto it.
 */
package com.pelvorio.kuaima.setup.product;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductPayCodeActivity extends NavigateActivity {
    int product_id=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_paycode);
        setTitle("商品付款码");

        Bundle bundle=getIntent().getExtras();
        if(bundle!=null && bundle.containsKey("product_id")){
            // product_id arrives as a string extra and is parsed to an int.
            product_id=Integer.parseInt(bundle.getString("product_id"));
        }
        else{
            toast("未指定商品!");
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        refresh();
    }

    /**
     * Empty until the server returns a code; showBarcode and the save button both do nothing while
     * it is empty.
     */
    String payCode="";
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            showBarcode(payCode);
        }
    }

    void refresh(){
        rpc(96, 1,new Object[][]{
                {"product_id",product_id},
        }, new IResponse() {
            @Override
            public void onResponse(boolean okfailed, Object[] rs) {
                if(!okfailed){toast("请求失败！");return;}
                // rs[0] equal to 0 means success, with the code in rs[1]; any other status puts a
                // message in rs[1].
                if(((Integer)rs[0])==0){
                    payCode=rs[1].toString();
                    showBarcode(payCode);
                }
                else{
                    toast(rs[1].toString());
                }
            }
        });
    }
    void showBarcode(String code){
        // Measured sizes are read from the view below, so drawing waits for window focus, and the
        // focus handler draws the stored code later.
        if(!hasWindowFocus())return;
        if(code.isEmpty())return;
        ImageView imgView =findViewById(R.id.iv_barcode);
        int height=imgView.getMeasuredHeight();

        imgView.setImageBitmap(genBitmap(code,imgView.getMeasuredWidth(),height));
    }
    Bitmap genBitmap(String code,int width,int height){
        Bitmap  bitmap= Api.createZxingqrCode(code,width,height);
        if(bitmap==null)return null;

        JSONObject product=KuaimaBaseApplication.theOne.menu.findProductObject(product_id);
        try {
            // %.2f keeps two decimals, so a price of 12.34 prints as "¥12.34". A missing field skips
            // the remaining captions and returns the QR image as it stands.
            bitmap=Api.textOut(bitmap,String.format("%s ¥%.2f/%s",product.getString("product_name"),product.getDouble("product_price"),product.getString("product_unit")),48,0,0,width);
            // The scan caption is placed 120 px above the bottom edge of the bitmap.
            bitmap=Api.textOut(bitmap,"微信扫一扫/长按（识别图中二维码）",28,0,height-120,width);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        return new HeaderView.MenuButtonInfo(R.raw.save,22,"保存到相册");
    }

    @Override
    public boolean onRightMenuClick() {
        ImageView imgView =findViewById(R.id.iv_barcode);
        if(payCode.isEmpty())return true;
        // The saved image has a fixed 300 by 400 dp size, not the on-screen size, and is named by
        // the current time in milliseconds.
        int width=Api.dp2px(this,300);
        int height=Api.dp2px(this,400);

        String fname=System.currentTimeMillis()+".jpg";
        Bitmap bitmap=genBitmap(payCode,width,height);
        if(bitmap==null)return true;
        saveToAlbum(bitmap,fname);
        return true;
    }
}
