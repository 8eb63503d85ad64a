/*
 * Connects one image slot in a StackActivity to the activity's image request. Clicking the button
 * asks the activity for an image keyed by this picker's key. onResult then shows the returned Uri,
 * resolves it to a file path and hands both to the listener, or toasts the path if there is no
 * listener. setLayoutView must run first, because it sets the context and views that the other
 * methods use. The picking flag ties each result to a request made here.
 */
package com.pelvorio.kuaima.common;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.pelvorio.comm.ui.activity.StackActivity;
import com.pelvorio.comm.ui.view.SVGButton;
import com.pelvorio.comm.utils.UriUtils;
import com.pelvorio.kuaima.control.IPickerListener;

public class ImagePicker {
    StackActivity context;
    ImageView imageView=null;
    SVGButton btnView=null;
    IPickerListener listener=null;
    /**
     * Passed to the listener and to the activity's request, so several pickers on one screen can
     * be told apart.
     */
    Object key=null;
    boolean picking=false;
    public void setLayoutView(StackActivity context, int id, IPickerListener listener, Object key){
        this.context=context;
        imageView=context.findViewByClass(ImageView.class,id);
        // Both views are looked up with the same id.
        btnView=context.findViewByClass(SVGButton.class,id);
        btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });

        this.listener=listener;
        this.key=key;
    }

    public void pickImage(){
        if (listener!=null){
            // The listener hears about the pick before the activity request is made.
            listener.startPicker(key);
        }

        picking = true;
        context.requestImage(key);
    }

    public void onResult(Uri uri){
        // A result with no pending pickImage is ignored. Clearing the flag also drops a repeated
        // result for the same request.
        if(!picking){
            return;
        }
        picking = false;
        showImage(uri);
        String filename= UriUtils.getPath(context,uri);

        if(listener!=null){
            listener.onResult(key, uri, filename);
        }else{
            context.toast(filename);
        }
    }
    public void showImage(Uri uri){
        // A null uri resets the slot: the image is hidden and the pick button is shown again.
        if (uri==null){
            imageView.setVisibility(View.GONE);
            btnView.setVisibility(View.VISIBLE);
        }else {
            imageView.setImageURI(uri);
            imageView.setVisibility(View.VISIBLE);
            btnView.setVisibility(View.GONE);
        }
    }
}
