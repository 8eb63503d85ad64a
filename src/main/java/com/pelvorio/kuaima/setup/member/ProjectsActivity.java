/*
 * Shows the projects a member holds, in two segments: remaining projects at index 0 and past
 * projects at index 1. The screen needs an mber_id string extra and closes immediately without
 * one. Switching segments calls refresh with the new index, which is sent together with mber_id in
 * the request. The ProjectAdapter reads rows through getRows, so replacing rows and calling
 * notifyDataSetChanged is enough to redraw the list. onView navigates to the URL stored on a
 * tapped view's tag, and a RESULT_OK coming back reloads the application info before redrawing.
 */
package com.pelvorio.kuaima.setup.member;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.renmera.store.ui.SegmentLayout;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.setup.adapter.ProjectAdapter;

import org.json.JSONArray;

//会员项目管理
public class ProjectsActivity extends NavigateActivity {

    SegmentLayout segment;
    BaseAdapter adapter;
    int mber_id;
    /**
     * Read by the adapter on every redraw; refresh replaces this reference rather than changing it
     * in place.
     */
    JSONArray rows = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bills);
        ListView listview = (ListView)findViewById(R.id.listview);

        setTitle("会员项目");

        Bundle bundle = getIntent().getExtras();
        if(bundle==null || !bundle.containsKey( "mber_id" )){
            finish();
            return;
        }

        mber_id = Integer.parseInt( bundle.getString( "mber_id" ) );

        segment = (SegmentLayout)findViewById( R.id.sl_state );
        segment.setButtonText( 0, "存余项目" );
        segment.setButtonText( 1, "历史项目" );
        segment.setListener( new SegmentLayout.IStateListener() {
            @Override
            public boolean onWillChange(int from, int to, Object fromValue, Object toValue) {
                return true;
            }

            @Override
            public void onChanged(int from, int to, Object fromValue, Object toValue) {
                // The target segment index is passed on as the request type, so 0 loads remaining
                // projects and 1 loads past projects.
                refresh( to);
            }
        } );

        adapter = new ProjectAdapter( this ){
            @Override
            public JSONArray getRows() {
                return rows;
            }
        };

        listview.setAdapter( adapter );
    }

    void refresh(int type){
        // rows is cleared before the request, so after a failed request the next redraw shows an
        // empty list.
        rows = new JSONArray();

        rpc( 79, type,  new Object[][]{{"mber_id", mber_id}} , new IResponse() {
            @Override
            public void onResponse(boolean success, Object[] response) {
                if(!success || response==null){
                    toast( "请求失败！" );
                    return ;
                }

                if(((int)response[0])!=0){
                    toast( response[1].toString() );
                    return;
                }

                rows =  (JSONArray)response[1];

                // The adapter only needs notifying, because getRows already returns the new array.
                adapter.notifyDataSetChanged();
            }
        } );
    }

    public void onView(View view) {
        // The view must carry a tag, and its text is passed as the URL to the navigation stack.
        String url = view.getTag().toString();
        getStack().doAction( url, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data );

        if(resultCode==Activity.RESULT_OK){
            // On RESULT_OK only the application info is reloaded; the rows themselves are not
            // fetched again before the list is redrawn.
            KuaimaBaseApplication.theOne.loadOutAppInfo( new IOKFAILED() {
                @Override
                public void ok() {
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void failed(String info) {
                    toast( info );
                }
            } ,ProjectsActivity.this);
        }
    }
}
