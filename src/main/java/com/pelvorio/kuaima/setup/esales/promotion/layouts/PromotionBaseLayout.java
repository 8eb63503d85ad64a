/*
 * Base for the pages that edit one promotion inside PromotionActivity. Each start rebuilds the
 * list adapter from the activity's promotion_info, after saving the rows held by the adapter it
 * replaces. Subclasses build the adapter through createAdapter, and all edits go through that
 * adapter's PromotionEditor. A picked file is uploaded first; on success its path is written to
 * the editor under the slot named by the pick tag, and the activity then saves. The share_logo
 * options menu sends view, delete and replace actions to the same editor.
 */
package com.pelvorio.kuaima.setup.esales.promotion.layouts;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Menu;
import android.widget.ListView;

import com.renmera.store.ui.FrameLayoutItem;
import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.comm.utils.IResult;
import com.pelvorio.comm.utils.UriUtils;
import com.pelvorio.comm.utils.Waiter;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.setup.esales.promotion.PromotionActivity;
import com.pelvorio.kuaima.setup.esales.promotion.PromotionAdapter;

import org.json.JSONObject;

public abstract class PromotionBaseLayout extends FrameLayoutItem {

    /**
     * Copied from the activity on every refresh, so createAdapter always builds from the
     * activity's current data.
     */
    protected JSONObject promotion_info = null;
    /**
     * Assigned only in refresh, so it stays null until onStart; onStop and onPickFile rely on
     * refresh having run.
     */
    PromotionAdapter adapter = null;
    /**
     * Looked up in onCreate and used by refresh, so onCreate has to run before onStart.
     */
    ListView listview = null;
    public PromotionBaseLayout(Context context) {
        super(context);
    }

    public PromotionBaseLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PromotionBaseLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Unchecked cast: the hosting activity must be a PromotionActivity.
     */
    PromotionActivity getPromotionActivity(){
        return (PromotionActivity)this.activity;
    }
    /**
     * Called on every refresh; each call should return a new adapter bound to the promotion_info
     * just copied.
     */
    protected abstract PromotionAdapter createAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        listview = findViewByClass(ListView.class);
    }
    @Override
    public void onStart() {
        refresh();
    }

    @Override
    public void refresh(){

        this.promotion_info = ((PromotionActivity)this.activity).promotion_info;
        // This local shadows the field and reads the adapter still attached, so the old rows are
        // saved before the list switches adapters.
        PromotionAdapter adapter = (PromotionAdapter)this.listview.getAdapter();
        if(adapter!=null){
            adapter.saveRowsData();
        }
        this.adapter = createAdapter();
        this.listview.setAdapter(this.adapter);
    }

    @Override
    public void onStop(){
        this.adapter.saveRowsData();
    }

    public void doSave( boolean finish, boolean update_index ){
        ((PromotionActivity)this.activity).doSave(finish, update_index);
    }

    @Override
    public boolean onPickFile(Uri uri, final Object pick_tag) {
        // The content Uri is resolved to a local path for the upload; the ok callback gets its own
        // file_path from uploadShopMedia.
        String filepath = UriUtils.getPath(this.getContext(), uri);
        IResult<String> callback = new IResult<String>() {
            @Override
            public void ok(String file_path) {
                // Tags look like an optional "insert_" prefix plus "promotion_photo_N",
                // "promotion_video_N" or "share_logo"; for example, "insert_promotion_photo_3"
                // sets is_insert and leaves t as "promotion_photo_3".
                String t = pick_tag.toString();
                boolean is_insert = false;
                if(t.startsWith("insert_")){
                    t = t.split("insert_")[1];
                    is_insert = true;
                }
                if(t.startsWith("promotion_photo_")){
                    // N in the tag counts from 1, so "promotion_photo_3" targets editor slot 2.
                    int image_index = Integer.parseInt(t.split("promotion_photo_")[1]);
                    if(is_insert){
                        adapter.getPromotionEditor().insertPromotionPhoto(image_index-1, file_path);
                    }else{
                        adapter.getPromotionEditor().setPromotionPhoto(image_index-1, file_path);
                    }
                }else if(t.startsWith("promotion_video_")){
                    int vid_index = Integer.parseInt(t.split("promotion_video_")[1]);
                    adapter.getPromotionEditor().setPromotionVideo(vid_index-1, file_path);
                }else if(t.equals("share_logo")){
                    adapter.getPromotionEditor().editShareItemValue(t, file_path);
                }else{
                    // An unrecognised tag returns here, so nothing is saved.
                    return;
                }
                // Saves without closing the page and without updating the index.
                doSave(false, false);
            }

            @Override
            public void failed(String message) {
                NetApp.toast(message);
            }
        };
        // A promotion that has not been saved yet has no promt_id, so the upload is made under id
        // 0.
        int promt_id = this.adapter.getPromotionEditor().getItemValue("promt_id", 0);
        // share logos are uploaded with media flag 256, other media with 0
        KuaimaBaseApplication.theOne.uploadShopMedia(this.getContext(), filepath, "PRMT", promt_id, pick_tag.equals("share_logo")?256:0, callback);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu v) {
        // Only the share_logo tag builds a menu here; no other tag gets one.
        if(this.activity.options_tag.equals("share_logo")){
            Object[][] menus = {
                    {"替换图片", R.raw.replace, "upload_image"},
                    {"删除图片", R.raw.close, "delete_media"},
                    {"查看图片", R.raw.view, "view"},
            };
            this.activity.createOptionsMenu(menus, new Waiter.IWaitListener<String>() {
                @Override
                public void onResult(String op) {
                    if(op.equals("view")){
                        String share_logo = adapter.getPromotionEditor().getShareItemValue(activity.options_tag.toString(), "");
                        // An empty stored logo falls back to the application's default share logo
                        // URL; otherwise the stored value is turned into a media URL.
                        String share_logo_url = Api.isNullOrEmpty(share_logo)?KuaimaBaseApplication.theOne.getShareLogUrl():KuaimaBaseApplication.theOne.getMediaUrl(share_logo);
                        activity.doAction(Api.buildURL("image_view", "title", "查看图片", "src", share_logo_url));
                    }else if(op.equals("delete_media")){
                        activity.confirm("确定要删除该图片吗?", new IOK() {
                            @Override
                            public void onOK() {
                                // When the editor reports that nothing was removed, the confirm
                                // ends without saving.
                                if(!adapter.getPromotionEditor().deleteMedia(activity.options_tag.toString())){
                                    return;
                                }
                                doSave(false, false);
                            }
                        });
                    }
                    else if(op.equals("upload_image")){
                        activity.requestImage(activity.options_tag);
                    }else{
                        activity.doAction(op);
                    }
                }
            });

        }
        // Returns false in every case; the menu itself is shown through
        // activity.createOptionsMenu.
        return false;
    }
}
