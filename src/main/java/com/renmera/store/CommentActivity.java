/*
 * Displays comments as two cell_comment rows with a cell_sep row between them, on the
 * activity_comment layout. renderView is empty, so the rows show their layout content unchanged.
 */
package com.renmera.store;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.ui.activity.NavigateActivity;

public class CommentActivity extends NavigateActivity
{
    ListView listview = null;
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
    	listview = (ListView)findViewById(R.id.listview);
    	setTitle("查看评论");
        
        listview.setAdapter(new MultiCellAdapter(getLayoutInflater()) {
			@Override
            protected Integer[] getLayoutOfRows() {
            	// The separator sits only between the two comments, so there is none before the
            	// first or after the last.
            	return new Integer[]{R.layout.cell_comment, R.layout.cell_sep, R.layout.cell_comment};
            }
			@Override
			public void renderView(int row, Object data, View v) {
			}
        });
    }

    @Override
    public boolean isNeedSession() {
    	return true;
    }
}
