/*
 * Shows a QR code of a vending machine's buy code and can save one to the photo album. onCreate
 * reads avm_id, and onStart's refresh fetches the code through rpc 97 into buyCode. showBarcode
 * draws only when the window has focus and buyCode is non-empty, and sizes the image from the
 * ImageView's measured size, so both the rpc response and onWindowFocusChanged call it and
 * whichever of the two comes later draws the image.
 */
package com.pelvorio.kuaima.setup.device;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.kuaima.R;

public class VendingMachineBuyCodeActivity extends NavigateActivity {

    int avm_id = 0;
    /**
     * Stays empty until a refresh succeeds, and showBarcode skips drawing while it is empty.
     */
    String buyCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avm_buycode);
        setTitle("售货机选购码");
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null && bundle.containsKey("avm_id")) {
            avm_id = Integer.parseInt(bundle.getString("avm_id"));
        } else {
            toast("未指定机器!");
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        refresh();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            showBarcode(buyCode);
        }
    }

    void refresh() {
        rpc(97, 2, new Object[][]{
                {"avm_id", avm_id},
        }, new IResponse() {
            @Override
            public void onResponse(boolean succ, Object[] results) {
                if (!succ) {
                    toast("请求失败！");
                    return;
                }
                int errcode = (int) results[0];
                if (errcode != 0) {
                    toast(results[1].toString());
                    return;
                }
                // On success results[1] carries the code itself rather than an error message.
                buyCode = results[1].toString();
                showBarcode(buyCode);
            }
        });
    }

    void showBarcode(String code) {
        // Before the window gains focus the view may not be measured, which would give a
        // zero-sized bitmap.
        if(!hasWindowFocus()) return;
        if (code.isEmpty()) return;
        ImageView iv = (ImageView) findViewById(R.id.iv_barcode);
        int h = iv.getMeasuredHeight();
        Bitmap bmp = Api.createZxingqrCode(code, iv.getMeasuredWidth(), h);
        iv.setImageBitmap(bmp);
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        return new HeaderView.MenuButtonInfo(R.raw.save, 22, "保存到相册");
    }

    @Override
    public boolean onRightMenuClick() {
        final ImageView iv = (ImageView) findViewById(R.id.iv_barcode);
        String fileName = System.currentTimeMillis() + ".jpg";
        // The saved image is built at a fixed 300 by 400 dp, independent of the view's size, and
        // named by the current time in milliseconds.
        Bitmap bmp = Api.createZxingqrCode(buyCode, Api.dp2px(this, 300), Api.dp2px(this, 400));
        saveToAlbum(bmp, fileName);
        return true;
    }
}
