/*
 * Lists the application's stored cameras and lets the user add, rename, change the ID of, delete
 * and play them. The list is reloaded from KuaimaBaseApplication.theOne on every onStart and after
 * each successful change, so the application object holds the state and this screen only renders
 * it. A long press records the row position and then opens a context menu, and each menu choice
 * reuses that position as the camera id for setCamera or deleteCamera. Adding chains two input
 * dialogs, first the camera ID and then a name, before setCamera is called with id -1. A normal
 * tap plays all cameras at once, not only the tapped one.
 */
package com.pelvorio.kuaima.setup.device;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.adapter.SingleArrayAdapter;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CamerasActivity extends NavigateActivity {

    ListView listview=null;
    /**
     * Position of the last long-pressed row; it is -1 until the first long press, which the
     * context-menu builder treats as no selection.
     */
    int longClickPosition=-1;
    /**
     * Snapshot of the camera list taken by showCameras; it feeds the adapter only.
     */
    JSONArray rows=new JSONArray();
    @Override
    protected void onCreate(Bundle savedInstantceState) {
        super.onCreate(savedInstantceState);
        setContentView(R.layout.activity_base_listview);
        listview=(ListView)findViewById(R.id.listview);
        listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // Skip building the menu when no row has been long-pressed yet, so no menu
                // appears.
                if(longClickPosition<0)return;
                contextMenu.setHeaderTitle(R.string.operation);
                contextMenu.add(1,1,0,"修改名称");
                contextMenu.add(1,2,0,"修改ID");
                contextMenu.add(1,3,0,R.string.menu_delete);
            }
        });
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Store the position before showing the menu, because onContextItemSelected reads
                // it later to pick the camera; returning true consumes the long press so no click
                // follows.
                longClickPosition=i;
                listview.showContextMenu();
                return true;
            }
        });
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                try {

                    JSONArray list=KuaimaBaseApplication.theOne.getCameraList();
                    JSONObject theone=list.getJSONObject(position);
                    Object[] param={"device_id",theone.optString("cmr_device_id"),"title"
                    ,theone.get("cmr_name"),"play_type", "live", "play_rate", "hd"};


                    // Build one live HD ezopen URL per camera from its cmr_device_id, in list
                    // order; two cameras, for example, give two URLs joined by commas into one
                    // string for the player.
                    String url_list[]=new String[list.length()];
                    for(int i=0;i<list.length();i++){
                        JSONObject one=list.getJSONObject(i);
                        String oneurl=String.format("ezopen://open.ys7.com/%s/1.hd.live",one.getString("cmr_device_id"));
                        url_list[i]=oneurl;
                    }
                    String url_string= Api.join(url_list,",",url_list.length);
                    EZUIController.startPlayActivity(CamerasActivity.this,url_string);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        setTitle("监控摄像头");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reload on every start so changes made elsewhere appear when the screen returns.
        refresh();
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        return new HeaderView.MenuButtonInfo(R.raw.add, 22);
    }

    @Override
    public boolean onRightMenuClick() {
        // Adding begins by asking for the camera ID; check rejects an empty entry.
        input_or_cancel_text("摄像头ID", "", new MyDialog.IINPUTCANCEL() {
            @Override
            public boolean check(String result) {
                return !result.isEmpty();
            }

            @Override
            public void input(String result) {
                // The ID is passed on as cmr_url, and id -1 marks an add; the suggested name
                // numbers the new camera one past the current count, so with 2 cameras it proposes
                // 摄像头3.
                setCameraName(-1,String.format("摄像头%d",KuaimaBaseApplication.theOne.getCameraList().length()+1),result);
            }

            @Override
            public void cancel() {

            }
        });
        return true;
    }

    /**
     * Asks for a name prefilled with cmr_name and saves it with the unchanged cmr_url; a negative
     * id selects the add messages, otherwise id is the list position being edited, and on success
     * the list is refreshed.
     */
    void setCameraName(final int id, final  String cmr_name, final String cmr_url){
        input_or_cancel_text("摄像头名称", cmr_name, new MyDialog.IINPUTCANCEL() {
            @Override
            public boolean check(String result) {
                return !result.isEmpty();
            }

            @Override
            public void input(String result) {
                KuaimaBaseApplication.theOne.setCamera(id, result, cmr_url, new IOKFAILED() {
                    @Override
                    public void ok() {
                        toast(id<0?"添加成功！":"修改成功！");
                        refresh();
                    }

                    @Override
                    public void failed(String info) {
                        toast(id<0?"添加失败！":"修改失败！");
                    }
                });
            }

            @Override
            public void cancel() {

            }
        });
    }
    /**
     * Counterpart of setCameraName: keeps cmr_name and replaces the camera ID with the entered
     * text.
     */
    void setCameraUrl(final int id, final  String cmr_name, String cmr_url){
        input_or_cancel_text("摄像头ID", cmr_url, new MyDialog.IINPUTCANCEL() {
            @Override
            public boolean check(String result) {
                return !result.isEmpty();
            }

            @Override
            public void input(String result) {
                KuaimaBaseApplication.theOne.setCamera(id, cmr_name, result, new IOKFAILED() {
                    @Override
                    public void ok() {
                        toast(id<0?"添加成功！":"修改成功！");
                        refresh();
                    }

                    @Override
                    public void failed(String info) {
                        toast(id<0?"添加失败！":"修改失败！");
                    }
                });
            }

            @Override
            public void cancel() {

            }
        });
    }

    void refresh(){
        showCameras();
    }
    private void showCameras() {
        rows=KuaimaBaseApplication.theOne.getCameraList();
        // Show an empty-list tip when there are no cameras, and clear it otherwise.
        if(rows.length()==0)
            showTip("尚没有摄像头。",null);
        else
            showTip(null,null);

        // The JSON objects are converted to maps, and each row shows the camera icon and its
        // cmr_name.
        SingleArrayAdapter adapter = new SingleArrayAdapter<Map<String, Object>>(this, R.layout.cell_image_label_value_access, (java.util.List) JSONHelper.array(rows).json2list()) {
            @Override
            public void renderView(View v, Map<String, Object> map, int pisiton) {
                CamerasActivity.this.set(R.id.svg_view,R.raw.camera,v);
                CamerasActivity.this.set(R.id.tv_name,map.get("cmr_name").toString(),v);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // Rows are made non-clickable so the ListView's own item click and long-click
                // listeners receive the touches.
                v.setClickable(false);
                return v;
            }
        };
        listview.setAdapter(adapter);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int group = menuItem.getGroupId();
        int item = menuItem.getItemId();
        // Only group 1 items come from the menu built above; anything else is ignored but still
        // reported as handled.
        if (group == 1) {
            try {
                // The camera is looked up again by the stored long-press position, and that same
                // position is passed on as the id.
                JSONObject cmr = KuaimaBaseApplication.theOne.getCameraList().getJSONObject(longClickPosition);
                if (item == 1) {//name
                    setCameraName(longClickPosition, cmr.getString("cmr_name"), cmr.optString("cmr_device_id"));
                } else if (item == 2) {//id
                    setCameraUrl(longClickPosition, cmr.getString("cmr_name"), cmr.optString("cmr_device_id"));
                } else if(item==3){
                    confirm(String.format("您确定要删除[%s]吗？",cmr.getString("cmr_name")), new MyDialog.IYESNO() {
                        @Override
                        public void yes() {
                            // The failure message from deleteCamera is shown as is, unlike add and
                            // edit, which use fixed text.
                            KuaimaBaseApplication.theOne.deleteCamera(longClickPosition, new IOKFAILED() {
                                @Override
                                public void ok() {
                                    toast("删除成功！");
                                    refresh();
                                }

                                @Override
                                public void failed(String info) {
                                    toast(info);
                                }
                            });

                        }

                        @Override
                        public void no() {

                        }
                    });

                }
            } catch (JSONException e) {
                // An out-of-range position or a missing cmr_name ends the action here with only a
                // log entry.
                e.printStackTrace();
            }

        }
        return true;
    }
}
