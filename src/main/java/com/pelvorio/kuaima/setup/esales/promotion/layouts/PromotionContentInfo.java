/*
 * Page for the promotion's share template content. Its rows list the template choice, then one row
 * per stored photo or per stored video, depending on the template. A header "more" menu offers
 * preview, plus cancel and commit while share info is being edited. Each media row has its own
 * menu to insert, replace, delete or view. Commit and cancel both ask for confirmation before the
 * editor acts and the activity saves.
 */
package com.pelvorio.kuaima.setup.esales.promotion.layouts;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.comm.utils.Waiter;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;
import com.pelvorio.kuaima.setup.esales.promotion.PromotionAdapter;

import java.util.ArrayList;

import org.json.JSONArray;

//模版内容
public class PromotionContentInfo extends PromotionBaseLayout {
    public PromotionContentInfo(Context context) {
        super(context);
    }

    public PromotionContentInfo(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PromotionContentInfo(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The save button is optional in the layout; when present it is relabelled and its click
        // runs onCommit.
        Button btn_save = (Button)findViewById(R.id.btn_save);
        if(btn_save!=null){
            btn_save.setText("提交");
            btn_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCommit();
                }
            });
        }
    }

    @Override
    public String getTitle() {
        // adapter is null until the first refresh in onStart, so the title has to cope with that.
        if ( adapter == null ){
            return  "模版内容";
        }
        if(this.adapter.getPromotionEditor().isShareInfoEditing()){
            return "模版内容（修改中）";
        }
        return "模版内容";
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        if ( adapter == null ){
            // No header button is shown until an adapter exists.
            return null;
        }
        return  new HeaderView.MenuButtonInfo(R.raw.more, 24f);
    }

    @Override
    public boolean onRightMenuClick() {
        this.activity.openOptionsMenu("menu");
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu v) {
        // A menu is built only after openOptionsMenu has set a tag and an adapter exists.
        if(this.activity.options_tag==null){
            return false;
        }
        if(this.adapter==null){
            return false;
        }
        PromotionAdapter.PromotionEditor promotionEditor = adapter.getPromotionEditor();
        Object[][] menus;
        // "menu" comes from the header button and "share_logo" from the logo cell; any other tag
        // is taken as a photo or video row key.
        if(this.activity.options_tag.equals("menu")){

            // Cancel and commit are offered only while the editor reports share info being edited.
            if (promotionEditor != null && promotionEditor.isShareInfoEditing()) {
                menus = new Object[][]{
                        {"撤销修改", R.raw.cancel, "cancel"},
                        {"分享预览", R.raw.preview, "preview"},
                        {"提交修改", R.raw.commit, "commit"},
                };
            }
            else{
                menus = new Object[][]{
                        {"分享预览", R.raw.preview, "preview"},
                };
            }

        }
        else if(this.activity.options_tag.equals("share_logo")){
            menus = new Object[][]{
                    {"上传图标", R.raw.add_product, "upload_logo"},
                    {"删除图标", R.raw.close, "delete_media"},
                    {"查看图标", R.raw.view, "view"},
            };
        }else{
            menus = new Object[][]{
                    {"插入图片", R.raw.add_product, "insert_image"},
                    {"替换图片", R.raw.replace, "upload_image"},
                    {"删除图片", R.raw.close, "delete_media"},
                    {"查看图片", R.raw.view, "view"},
            };
        }
        this.activity.createOptionsMenu(menus, new Waiter.IWaitListener<String>() {
            @Override
            public void onResult(String op) {
                if(op.equals("cancel")){
                    onCancel();
                }else if(op.equals("commit")){
                    onCommit();
                }else if(op.equals("preview")){
                    onPreview();
                }else if(op.equals("view")){
                    onView(activity.options_tag.toString());
                }else if(op.equals("delete_media")){
                    deleteMedia(activity.options_tag.toString());
                }
                else if(op.equals("upload_logo") || op.equals("upload_image")){
                    activity.requestImage(activity.options_tag);
                }
                else if(op.equals("insert_image")){
                    // Insert adds the prefix, so tag "promotion_photo_2" becomes
                    // "insert_promotion_photo_2", which onPickFile inserts at slot 1.
                    activity.requestImage("insert_"+activity.options_tag);
                }
                else{
                    // Ops not handled above are passed to the activity.
                    activity.doAction(op);
                }
            }
        });
        // Returns false, as the base class does.
        return false;

    }
    public void deleteMedia(String key ){
        // Saves only when the editor reports that something was removed.
        if(!this.adapter.getPromotionEditor().deleteMedia(key)){
            return;
        }
        doSave(false, false);
    }
    void onPreview(){
        // Shares by the promotion's id, which is 0 if the promotion has never been saved.
        KuaimaShouyinApplication.theOne.shareTo(3, 1, this.adapter.getPromotionEditor().getItemValue("promt_id", 0), this.activity);
    }
    void onView(String key ){
        // Looks up the stored media for the row key, then opens the image viewer on its media URL.
        String src = this.adapter.getPromotionEditor().getPromotionMedia(key);
        this.activity.doAction(Api.buildURL("image_view", "title", "查看图片", "src", KuaimaShouyinApplication.theOne.getMediaUrl(src)));
    }
    void onCommit(){
        this.activity.confirm("确定要提交吗？", new IOK() {
            @Override
            public void onOK() {
                // If commit fails, a toast is shown and nothing is saved, so the page stays open.
                if(!adapter.getPromotionEditor().commitEditing()){
                    activity.toast("提交失败！");
                }else{
                    doSave(true, true);
                }
            }
        });
    }
    void onCancel(){
        this.activity.confirm("确定要撤消所有修改吗？", new IOK() {
            @Override
            public void onOK() {
                PromotionContentInfo.this.adapter.getPromotionEditor().cancelEditing();
                // Unlike commit, cancel closes the page without updating the index.
                doSave(true, false);
            }
        });

    }
    @Override
    public void refresh() {
        super.refresh();
    }

    @Override
    protected PromotionAdapter createAdapter() {
        final PromotionAdapter.PromotionEditor promotionEditor = new PromotionAdapter.PromotionEditor(this.promotion_info);

        PromotionAdapter adapter = new PromotionAdapter(this.activity, R.layout.cell_sep_title_sub, R.layout.cell_label_value, R.layout.cell_label_value_access, R.layout.cell_label_image_access, R.layout.cell_image_label_value){
            @Override
            public PromotionEditor getPromotionEditor() {
                return promotionEditor;
            }

            @Override
            public void openOptionsMenu(String  v) {
                activity.openOptionsMenu(v);
            }

            @Override
            public Object[] getMatrix() {
                // The template section and its selector row head every layout.
                ArrayList rows = JSONHelper.toList(new Object[][]{
                        {R.layout.cell_sep_title_sub, "sep", "模版"},
                        {R.layout.cell_label_value_access, "share_content_template"},
                });
                // Template 1 is assumed when none is stored.
                int share_content_template = promotionEditor.getShareItemValue("share_content_template", 1);
                // templates 1 and 2 show photos, template 3 shows videos
                if(share_content_template==1 || share_content_template==2){
                    rows.add(new Object[]{R.layout.cell_sep_title_sub, "sep", "图片"});
                    JSONArray promotion_photos = promotionEditor.getShareItemValue("promotion_photos", new JSONArray());
                    for(int i=0;i<promotion_photos.length();i++){
                        // Row keys count from 1: with three stored photos the rows are
                        // promotion_photo_1 to promotion_photo_3, matching the 1-based parsing in
                        // onPickFile.
                        String key = String.format("%s%d", "promotion_photo_", i+1);
                        rows.add(new Object[]{ R.layout.cell_label_image_access, key});
                    }
                    // Only photo templates end with an add row; the video list has none.
                    rows.add(new Object[]{R.layout.cell_image_label_value, "add_promotion_photo"});
                }else if(share_content_template==3){
                    rows.add(new Object[]{R.layout.cell_sep_title_sub, "sep", "视频"});
                    JSONArray promotion_videos = promotionEditor.getShareItemValue("promotion_videos", new JSONArray());
                    for(int i=0;i<promotion_videos.length();i++){
                        String key = String.format("%s%d", "promotion_video_", i+1);
                        rows.add(new Object[]{ R.layout.cell_label_image_access, key});
                    }
                }
                // Any template other than 1, 2 or 3 leaves just the two template rows.
                return rows.toArray();
            }

        };
        return adapter;
    }
}
