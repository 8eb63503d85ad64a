/*
 * Shows a list of sales settings and promotions whose rows come from the abstract getRows, and
 * turns taps, long presses and returned results into calls on the shared application object.
 * onCreate finds the ListView in the layout, wires its click, long-click and context-menu
 * listeners, and installs an adapter that calls back into getRows; onStart then refreshes by
 * reloading promotions and redrawing. A long press stores the row array in contextItem, which both
 * the context-menu builder and onContextItemSelected read, so that press has to come before either
 * of them. Edited values, picked logo files and deletions each go to the application object
 * asynchronously, and the list is redrawn once that call reports success.
 */
package com.pelvorio.kuaima.setup.esales.SalesMngt.layouts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.renmera.store.ui.FrameLayoutItem;
import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOF;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.IResult;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.comm.utils.UriUtils;
import com.pelvorio.comm.utils.Waiter;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply only getRows; each row is an Object array whose index 1 holds a tag string
 * and, for promotion rows, index 2 holds the promotion id as an Integer.
 */
public abstract class SalesSetupLinearLayout extends FrameLayoutItem {

    BaseAdapter adapter;
    ListView listview = null;
    /**
     * Row picked by the latest long press; it stays null until the first one, and while it is null
     * onCreateContextMenu adds nothing.
     */
    Object contextItem[];
    abstract Object[] getRows();
    public SalesSetupLinearLayout(Context context) {
        super(context);
    }

    public SalesSetupLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SalesSetupLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {


        // Takes the ListView that Api.findViewByClass locates inside this layout; every listener
        // below is attached to it, so the layout has to contain one.
        listview = Api.findViewByClass(ListView.class, this);

        listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if(contextItem == null){
                    return;
                }
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                int pos = info.position;

                String promotion_tag = contextItem[1].toString();

                // Only the two promotion tags get a menu; item ids 2 (edit) and 3 (delete) are the
                // values onContextItemSelected switches on.
                if ( promotion_tag.equals("in_shop_promotion") || promotion_tag.equals("wechat_promotion")) {
                    menu.setHeaderTitle(R.string.operation);
                    menu.add(1, 2, 0, R.string.menu_edit);
                    menu.add(1, 3, 0, R.string.menu_delete);
                }

            }
        });
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // The row is saved before showContextMenu so that the menu builder and the
                // selection handler both know which row was pressed; returning true marks the long
                // press as handled.
                contextItem = (Object[]) parent.getItemAtPosition(position);
                parent.showContextMenu();
                return true;
            }
        });
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row view carries its action as a string tag, and the dispatch reads it
                // unconditionally, so every clickable row has to set one.
                String tag = view.getTag().toString();
                if(tag.equals("add_offline_promotion")){
                    // The values 0 and 1 fill promt_id and promt_cate in the action string;
                    // PromotionActivity treats a promt_id of 0 as a new promotion, and the online
                    // entry below passes category 2 instead.
                    activity.doAction("promotion?promt_id=%d&promt_cate=%d", 0, 1);

                }else if(tag.equals("add_online_promotion")) {
                    activity.doAction("promotion?promt_id=%d&promt_cate=%d", 0, 2);
                }else if(tag.equals("share_logo")){
                    // The logo row opens the options menu, whose two items onPrepareOptionsMenu
                    // builds.
                    activity.openOptionsMenu();
                }
                else {
                    // Any other tag is passed through unchanged as the action itself.
                    activity.doAction(tag);
                }
            }
        });


        // The adapter's getRows is overridden to return this layout's getRows, so the subclass
        // decides the rows and notifyDataSetChanged is enough to show fresh data.
        adapter = new SalesManagementAdapter(activity){
            @Override
            Object[] getRows() {
                return SalesSetupLinearLayout.this.getRows();
            }
        };
        listview.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        // Reloads on every start, so changes made while this item was stopped are picked up.
        refresh();

    }

    @Override
    public void onStop() {

    }

    @Override
    public void refresh() {
        // Promotions are reloaded through the application object first; the list is redrawn only
        // on success, and a failure just shows the message.
        KuaimaBaseApplication.theOne.reloadPromotions(new IOF() {
            @Override
            public void onOK() {
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(String errmsg) {
                NetApp.toast(errmsg);
            }
        }, activity);
    }

    @Override
    public String getTitle() {
        return "历史订单";
    }
    @Override
    public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
        // Only request 1005 with an OK result and data is handled; each such result carries a
        // field name and its new value. Every path returns false.
        if(requestCode == 1005) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {

                    Bundle result_bundle = data.getExtras();
                    if (result_bundle.containsKey("name")) {
                        String name = result_bundle.getString("name");
                        Object value = result_bundle.get("value");
                        // A post_fee value is stored as the price of a special product, created
                        // when none is found, and that product is then updated through the
                        // application object.
                        if(name.equals("post_fee")){
                            JSONObject postfee_item = KuaimaBaseApplication.theOne.menu.findPostFeeProduct();
                            if(postfee_item == null) {
                                postfee_item = KuaimaBaseApplication.theOne.menu.createPostFeeProduct();
                            }
                            try {
                                // Api.getNumber converts the returned value; a JSONException from
                                // put is only logged, so the update below still runs.
                                postfee_item.put("product_price", Api.getNumber(value));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            KuaimaBaseApplication.theOne.updateProductInfo(postfee_item.optInt("product_id"), postfee_item, new IOKFAILED() {
                                @Override
                                public void ok() {
                                    adapter.notifyDataSetChanged();
                                }

                                @Override
                                public void failed(String errmsg) {
                                    activity.toast(errmsg);
                                }
                            }, activity);
                        }else if (name.equals("post_fee") || name.equals("post_free_limit")) {
                            // The value has to pass Api.isNumber before it is sent as a sales
                            // order variable; otherwise a message is shown and nothing is saved.
                            if(!Api.isNumber(value.toString())){
                                activity.toast("请输入正确确的金额");
                                return false;
                            }
                            KuaimaBaseApplication.theOne.setSalesOrderVar(name, value.toString(), new IOKFAILED() {
                                @Override
                                public void ok() {
                                    adapter.notifyDataSetChanged();
                                }

                                @Override
                                public void failed(String errmsg) {
                                    activity.toast(errmsg);
                                }
                            });
                        }
                        else if (name.equals("share_title")
                                || name.equals("share_content")
                                ) {
                            // Share title and content go to the share variables, and the list
                            // redraws once they are saved.
                            KuaimaBaseApplication.theOne.setSalesShareVar(name, value.toString(), new IOKFAILED() {
                                @Override
                                public void ok() {
                                    adapter.notifyDataSetChanged();
                                }

                                @Override
                                public void failed(String errmsg) {
                                    activity.toast(errmsg);

                                }
                            });


                        }

                    }
                }
            }
        }
        return false;
    }
    @Override
    public boolean onPickFile(Uri uri, Object reqCode) {
        // The picked Uri is turned into a path and uploaded as SHOP_LOGO, and the returned URL is
        // saved as the share_logo variable; the list redraws only after both steps succeed, and a
        // failure at either step shows its message.
        String path = UriUtils.getPath(activity, uri);
        KuaimaBaseApplication.theOne.uploadShopMedia(activity, path, "SHOP_LOGO", 0, 256, new IResult<String>() {

            @Override
            public void ok(String url) {
                KuaimaBaseApplication.theOne.setSalesShareVar("share_logo", url, new IOKFAILED() {
                    @Override
                    public void ok() {
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void failed(String errmsg) {
                        activity.toast(errmsg);

                    }
                });
            }

            @Override
            public void failed(String errmsg) {
                activity.toast(errmsg);
            }
        });

        // True is returned right away; success or failure of the upload is reported later through
        // the callbacks.
        return true;
    }

    /**
     * Asks for confirmation showing the promotion name, then sends RPC 95 with the id; values[0]
     * is a status where 0 means success, otherwise values[1] holds the message. On success,
     * refresh reloads the promotions and redraws the list.
     */
    private void deletePromotion(final int promt_id, String promt_name) {
        activity.confirm(String.format("您确定要删除[%s]吗？", promt_name), new MyDialog.IYESNO() {
            @Override
            public void yes() {
                activity.rpc(95, promt_id, new IResponse() {
                    @Override
                    public void onResponse(boolean ok, Object[] values) {
                        if (!ok) {
                            activity.alert("请求失败！");
                        } else if ((Integer) values[0] != 0) {
                            activity.alert((String) values[1]);
                        } else {
                            activity.toast("删除成功");
                            refresh();

                        }
                    }

                });

            }

            @Override
            public void no() {

            }
        });
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        item.getGroupId();
        final int item_id = item.getItemId();


        // Reads the row stored by the last long press; the id at index 2 is looked up in the
        // application's promotion list to get the name used by the delete prompt.
        String promotion_tag = contextItem[1].toString();

        if( promotion_tag.equals("in_shop_promotion") || promotion_tag.equals("wechat_promotion")) {

            final int promt_id = (Integer) contextItem[2];
            JSONObject process = JSONHelper.array(KuaimaBaseApplication.theOne.promotions).findInArray(new JSONHelper.IFinder<JSONObject>() {
                @Override
                public boolean match(JSONObject item) {
                    return item.optInt("promt_id") == promt_id;
                }
            });
            if(process == null){
                activity.toast("invalid promotion");
                return  true;
            }

            try {
                final String promt_name = process.getString("promt_name");
                // Item 2 opens the promotion for editing by id and item 3 asks before deleting;
                // any other id does nothing, and the method returns true in every case.
                if (item_id == 2) {
                    activity.doAction("promotion?promt_id=%d", promt_id);
                }else if(item_id == 3){
                    deletePromotion(promt_id, promt_name);
                }


            } catch (JSONException e) {
                e.printStackTrace();

            }
        }


        return  true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
       // Builds a two-item menu where each entry is a label, an icon and an action key; the chosen
       // key comes back through onResult.
       activity.createOptionsMenu(
                new Object[][]
                        {
                                { "上传图标", R.raw.add_product, "upload_logo"},
                                { "选择图标", R.raw.image, "select_logo"},

                        }

                , new Waiter.IWaitListener<String>() {
                    @Override
                    public void onResult(String s) {

                        // upload_logo requests an image under the key promt_share_logo; the other
                        // key, select_logo, is run as an action.
                        if(s.equals("upload_logo")){
                            activity.requestImage("promt_share_logo");
                        }else{
                            activity.doAction(s);
                        }


                    }
                }
        );
        return false;
    }
}
