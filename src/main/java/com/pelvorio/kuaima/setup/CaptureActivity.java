/*
 * Edits a photo field for a caller: it shows the current image, takes a new photo, uploads it and
 * finishes with the server's value under "name" and "value". Deleting finishes with an empty value
 * instead. On start, if value is set and nothing is displayed yet, the image is downloaded on a
 * worker thread and shown on the main thread. A capture passes through startCapture, saveToCache,
 * http_upload and MainThread.run before finishWithResult returns the uploaded reference.
 */
package com.pelvorio.kuaima.setup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.session.connection.HttpHelper;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.activity.StackActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class CaptureActivity extends NavigateActivity {
    ImageView imageView;
    Button btnSave;
    /**
     * name keys the result for the caller. value is the stored image reference, and when it is
     * empty there is no photo yet.
     */
    String name = "", title = "", value = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_old);
        imageView = (ImageView)findViewById(R.id.image1);
        this.btnSave = (Button)findViewById(R.id.btn_save);
        Bundle bundle = getIntent().getExtras();
        // Without extras, the save button gets no click listener and no title is set.
        if(bundle != null) {
            name = bundle.getString("name");
            title 	= bundle.getString("title");
            // A "value" extra takes precedence over "default", which is used only when "value" is
            // absent.
            if(bundle.containsKey("value"))
                value	= bundle.getString("value");
            else if(bundle.containsKey("default"))
                value = bundle.getString("default");
            // The label reads "take" when there is no photo and "retake" when one exists.
            this.btnSave.setText(Api.isNullOrEmpty(value) ? "拍摄" : "重拍");
            this.btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    captureImage();
                }
            });


            setTitle(title);
        }
    }
    @Override public HeaderView.MenuButtonInfo getRightMenu() {
        // The delete button appears only when there is a stored value.
        if(Api.isNullOrEmpty(value)) return null;
        return new HeaderView.MenuButtonInfo(R.raw.remove, 18, "删除");
    }
    @Override public boolean onRightMenuClick() {
        // After confirmation, an empty value tells the caller to clear the field.
        confirm("您确定要删除此照片吗？", new IOK() {
            @Override
            public void onOK() {
                Bundle bundle = new Bundle();
                bundle.putString("name", name);
                bundle.putString("value", "");

                finishWithResult(Activity.RESULT_OK, bundle);
            }
        });
        return true;
    }
    void captureImage() {
        startCapture(new StackActivity.IImageCapture() {
            @Override
            public void onOK(final Bitmap bmp) {
                // Compresses to JPEG at quality 80 into the cache file "pic", which each capture
                // overwrites.
                final File file = saveToCache(bmp, 80,"pic");
                String uploadPicUrl = ShopApplication.theOne.session.getAbsoluteUrl("/erp/pss/counter_upload.aspx?type=pic&ext=jpg");
                // Uploads with the session cookie. On failure the file is left in place, and the
                // next capture replaces it.
                HttpHelper.http_upload(uploadPicUrl, file,"", KuaimaBaseApplication.theOne.getSessionCookie(), new IResponse() {
                    @Override
                    public void onResponse(boolean success, final Object[] result) {
                        if(!success) {
                            alert("上传失败！");
                            return;
                        }
                        file.delete();
                        // A "OK" in result[1] means result[0] holds the body as a JSON array:
                        // status 0 then the URL, or a nonzero status then a message.
                        if(result[1].toString().equals("OK")) {
                            try {
                                final JSONArray ja = new JSONArray(result[0].toString());
                                if(ja.getInt(0) != 0) {
                                    alert("上传失败！"+ja.getString(1));
                                    return;
                                }
                                // Showing the new photo and finishing are posted through
                                // MainThread.run.
                                MainThread.run(CaptureActivity.this, new Runnable() {
                                    @Override
                                    public void run() {
                                        imageView.setImageBitmap(bmp); //显示图片
                                        try {
                                            String url = ja.getString(1);

                                            Bundle bundle = new Bundle();
                                            bundle.putString("name", name);
                                            bundle.putString("value", url);

                                            finishWithResult(Activity.RESULT_OK, bundle);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                            } catch(JSONException e) {
                                e.printStackTrace();
                                alert("上传失败！"+result[0].toString());
                            }
                        } else
                            alert("上传失败！"+result[1].toString());
                    }
                });
            }

            @Override
            public void onFailed(String message) {

            }
        });
    }
    private File saveToCache(Bitmap bitmap, int quality, String fileName) {
        // The file name is fixed inside the cache directory, and an existing file is deleted
        // before writing.
        File file = new File(getCacheDir().getAbsolutePath(), fileName);
        if(file.exists())
            file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
            out.close();
            return file;
        } catch (FileNotFoundException e) {
            toast("保存失败！");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            toast("保存失败！");
        }
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Skips the download when an image is already shown, for example after a capture has set
        // one.
        if(!value.isEmpty() && imageView.getDrawable() == null) {
            loadImage();
        }
    }
    private void loadImage() {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.show();
        // The download and decoding run on a new thread, and only dismissing the dialog and
        // setting the image go to the main thread.
        final String url = KuaimaBaseApplication.theOne.getImgUrl(value);
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is = HttpHelper.http_download(url, null, null);
                if(is == null) {
                    pd.dismiss();
                    toast("加载失败！");
                    return;
                }
                final Bitmap bmp = BitmapFactory.decodeStream(is);
                try { is.close(); } catch (IOException e) { e.printStackTrace(); }
                MainThread.run(CaptureActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        pd.dismiss();
                        // If the stream does not decode, the dialog still closes and the image
                        // stays empty.
                        if(bmp != null) {
                            imageView.setImageBitmap(bmp);
                        }
                    }
                });
            }
        }).start();
    }
}
