/*
 * Lists all members and serves as the entry point for adding, editing and deleting them. refresh
 * runs on every onStart, loads the member array from the server and hands it to showMembers, which
 * rebuilds a SingleArrayAdapter from it. Tapping a row opens the member editor with that row's
 * mber_id, while the tip button and the header add button open it with id 0. A long press stores
 * the row in longClickPosition and opens a context menu, and onContextItemSelected later reads
 * that same position to edit or to delete after confirmation. A successful delete triggers refresh
 * again.
 */
package com.pelvorio.kuaima.setup.member;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.adapter.SingleArrayAdapter;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MembersActivity extends NavigateActivity {

    /**
     * Set by the long-click listener before showContextMenu is called; while it is still -1 the
     * context menu adds no items.
     */
    int longClickPosition = -1;
    ListView listview = null;
    /**
     * Holds the list last loaded by refresh; item clicks, context actions and the adapter all
     * index into it by list position.
     */
    JSONArray members = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_listview);

        listview = (ListView)findViewById( R.id.listview );

        listview.setOnCreateContextMenuListener( new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                if(longClickPosition<0) return;

                contextMenu.setHeaderTitle( R.string.operation);
                // Group 1 with item ids 2 for edit and 3 for delete; onContextItemSelected
                // dispatches on these same ids.
                contextMenu.add( 1,2, 0,  R.string.menu_edit);
                contextMenu.add( 1,3, 0,  R.string.menu_delete);
            }
        } );

        listview.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                MembersActivity.this.longClickPosition = position;
                listview.showContextMenu();
                // Returning true consumes the long press, so a normal item click does not also
                // fire.
                return true;
            }
        } );

        listview.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try{
                    JSONObject member = members.getJSONObject( position );
                    int mber_id = member.getInt( "mber_id" );
                    // Opens the member editor for an existing id; MemberActivity receives this
                    // value as its mber_id extra.
                    doAction( "member?mber_id=%d", mber_id);
                } catch(JSONException e){
                    e.printStackTrace();
                }
            }
        } );

        setTitle( "会员管理" );
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading in onStart keeps the list current after returning from the editor or after a
        // delete.
        refresh();
    }

    @Override
    protected void onTip() {
        doAction( "member?mber_id=%d", 0);
    }

    void refresh(){
        rpc( 64, 0, new IResponse() {
            @Override
            public void onResponse(boolean success, Object[] response) {
                // Success requires both a completed request and a status code of 0 in response[0];
                // otherwise a toast shows either a generic failure or response[1].
                if(!success || response==null){
                    toast( "请求失败！" );
                    return ;
                }

                if(((int)response[0])!=0){
                    toast( response[1].toString() );
                    return;
                }

                members =  (JSONArray)response[1];
                KuaimaBaseApplication.theOne.setHostReviseID( response, 2 );

                showMembers();
            }
        } );
    }

    /**
     * Linear search over members; an item whose mber_id is missing or not an int counts as no
     * match instead of stopping the search.
     */
    public JSONObject findMember(final int mber_id){

        return JSONHelper.array( members ).findInArray( new JSONHelper.IFinder<JSONObject>() {
            @Override
            public boolean match(JSONObject item) {
                try{
                    return item.getInt( "mber_id" )==mber_id;
                } catch(JSONException e){
                    e.printStackTrace();
                }

                return false;
            }
        } );
    }

    BaseAdapter createAdapter(){
        // The JSON array is converted to a list of maps each time, so the adapter reflects the
        // members array as it stands when showMembers runs.
        return new SingleArrayAdapter<Map<String, Object>>( this, R.layout.cell_member, (java.util.List) JSONHelper.array( members ).json2list() ){
            @Override
            public void renderView(View view, Map<String, Object> item, int position) {
                set( R.id.tv_name, item.get( "mber_name" ), view );
                set( R.id.tv_phone, String.format("手机：%s", Api.ifNullOrEmpty( item.get( "mber_phone"), "-")), view );
                set( R.id.tv_score, String.format("积分：%.0f", Api.getNumber( item.get( "mber_score")), 0), view );
                // Only beauty mode shows held projects, for example "持有：2项5次", or "持有：-" when
                // remain_number_of_times is empty; other modes clear the field.
                if(KuaimaBaseApplication.theOne.isBeauty()) {
                    String project_value = "-";
                    if(!Api.isNullOrEmpty( item.get( "remain_number_of_times" ) )){
                        project_value = String.format( "%d项%d次", item.get( "remain_product_count" ), item.get( "remain_number_of_times" ) );
                    }

                    set( R.id.tv_remain, String.format( "持有：%s", project_value ), view );
                } else {
                    set( R.id.tv_remain, null, view );
                }
                set( R.id.tv_loan, String.format("欠款：%s", Api.ifNullOrEmpty( item.get( "mber_credit_value"), "-")), view );
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView( position, convertView, parent );
                // Leaves the cell non-clickable so that touches reach the ListView's item click
                // and long-click listeners rather than being consumed by the cell.
                view.setClickable( false );
                return view;
            }
        };
    }

    void showMembers(){
        // An empty list shows the add-member tip, and a non-empty one hides it with nulls; the
        // adapter is replaced in both cases.
        if(members.length()==0){
            showTip(  "启用会员机制，为会员设置折扣率或进行积分。", "添加会员");
        } else showTip( null, null );

        listview.setAdapter( createAdapter());
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        return new HeaderView.MenuButtonInfo( R.raw.add, 28.0F );
    }

    @Override
    public boolean onRightMenuClick() {
        doAction( "member?mber_id=%d", 0);
        return true;
    }

    /**
     * The name appears in the confirmation text; the delete request is sent only after yes is
     * chosen, and a successful delete reloads the whole list.
     */
    private void deleteMember(final int mber_id, String mber_name) {
        confirm( String.format( "您确定要删除[%s]吗？", mber_name), new MyDialog.IYESNO() {
            @Override
            public void yes() {
                rpc( 65, mber_id, new IResponse() {
                    @Override
                    public void onResponse(boolean success, Object[] response) {
                        if (!success){
                            alert("请求失败！");
                            return ;
                        }

                        if (((int)response[0])!=0){
                            alert((String) response[1]);
                            return ;
                        }
                        toast( "删除成功" );
                        refresh();
                    }
                } );
            }

            @Override
            public void no() {

            }
        } );
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        item.getGroupId();
        int id = item.getItemId();

        try{
            // Uses the position saved by the last long press, which assumes members has not been
            // reloaded since the menu opened.
            JSONObject member = members.getJSONObject( longClickPosition );
            int mber_id = member.getInt("mber_id");
            String mber_name = member.getString("mber_name");

            if(id==2){
                doAction("member?mber_id=%d", mber_id);
            } else if(id==3) {
                deleteMember(mber_id, mber_name);
            }
        } catch(JSONException e){
            e.printStackTrace();
        }

        // Returns true for every item, and any JSON error is only logged.
        return true;
    }
}
