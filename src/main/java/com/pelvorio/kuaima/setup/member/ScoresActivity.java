/*
 * Lists one member's score records and lets staff consume points or delete consumption records.
 * The member id and current score arrive as string extras, and onStart calls refresh, which
 * fetches the records with rpc 67 and rebuilds the list from the shared scores array. The header's
 * right button opens an amount prompt capped by mber_score, and reduceScore then sends rpc 69. A
 * long press stores longClickPosition and opens a context menu whose delete item leads to
 * deleteScore and rpc 68. Each successful change calls refresh again.
 */
package com.pelvorio.kuaima.setup.member;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.adapter.SingleArrayAdapter;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoresActivity extends NavigateActivity{
    ListView listview = null;
    int mber_id;
    /**
     * Score balance taken from the extras; it caps the consume prompt and is lowered locally after
     * each successful consume, since refresh does not reload it.
     */
    double mber_score;
    /**
     * Index into scores of the row last long-pressed; onContextItemSelected reads the record at
     * this index.
     */
    int longClickPosition = -1;
    /**
     * Holds the records from the last rpc 67 reply; the adapter is built from this same array, so
     * a row position is also an index here.
     */
    JSONArray scores = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_listview);
        listview = findViewById(R.id.listview);
        listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Until a long press has set a position the menu gets no items, so nothing is
                // shown.
                if(longClickPosition < 0) return;
                menu.setHeaderTitle(R.string.operation);
                // Item id 3 is the value onContextItemSelected checks before deleting.
                menu.add(1, 3, 0, R.string.menu_delete);
            }
        });

        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The position must be stored before showContextMenu, because the menu callbacks
                // read it; returning true consumes the long press.
                longClickPosition = position;
                listview.showContextMenu();
                return true;
            }
        });

        Bundle extras = getIntent().getExtras();
        // Without extras there is no member to show, so the screen closes, and the return skips
        // the parsing below.
        if(extras == null){
            this.finish();
            return;
        }
        // Both extras are strings and are parsed here; a missing key leaves the field at 0.
        if(extras.containsKey("mber_id")) mber_id = Integer.parseInt(extras.getString("mber_id"));
        if(extras.containsKey("mber_score")) mber_score = Double.parseDouble(extras.getString("mber_score"));

        setTitle("会员积分");
    }

    @Override
    protected void onStart(){
        super.onStart();
        refresh();
    }

    void refresh(){
        // request the member's score records
        rpc(67, mber_id, new IResponse(){

            @Override
            public void onResponse(boolean ok, Object[] rets){
                if(!ok) {
                    alert("请求失败！");
                    return;
                }
                // Replies carry a status in rets[0]; any value other than 0 means rets[1] is an
                // error message, while on 0 rets[1] is a JSONObject with a scores array.
                if((int)rets[0] != 0){
                    alert((String)rets[1]);
                    return;
                }

                JSONObject details = (JSONObject)rets[1];
                try{
                    // The array is replaced as a whole, so the rebuilt list and the stored
                    // long-press index refer to the same records.
                    scores = details.getJSONArray("scores");
                    showScores();
                } catch(JSONException err){
                    err.printStackTrace();
                }
            }
        });
    }

    private void showScores(){
        if(scores.length() != 0) showTip(null, null);

        SingleArrayAdapter adapter = new SingleArrayAdapter<Map<String, Object>>(this, R.layout.cell_label_value, (java.util.List) JSONHelper.array(scores).json2list()){
            @Override
            public void renderView(View v, Map<String, Object> item, int pos){
                set(R.id.tv_name, item.get("score_create_dt"), v);
                // The amount is shown signed and rounded to whole points, e.g. -20 gives "-20 "
                // and 15.6 gives "+16 ".
                double value = Api.getNumber(item.get("score_value"));
                set(R.id.tv_value, String.format("%s%.0f ", value < 0 ? "-" : "+", Math.abs(value)), v);
            }

            @Override
            public View getView(int pos, View v, ViewGroup vg){
                v = super.getView(pos, v, vg);
                // The row view is made non-clickable so the touch reaches the ListView and its
                // long-click listener.
                v.setClickable(false);
                return v;
            }
        };

        listview.setAdapter(adapter);
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu(){
        return new HeaderView.MenuButtonInfo(R.raw.remove, 28.0F);
    }

    @Override
    public boolean onRightMenuClick(){
        // The prompt shows the cap as a whole number of points.
        this.input_or_cancel_decimal("消兑积分", String.format("请输入要消兑分数(最多%.0f分)", mber_score), new MyDialog.IINPUTCANCEL(){

            @Override
            public boolean check(String value){
                // Input must parse as a number and not exceed mber_score; with a balance of 50,
                // entering 60 shows a toast and check returns false.
                if(Api.getNumber(value) == null){
                    toast("请输入有效的数字！");
                    return false;
                }
                if(Double.parseDouble(value) > ScoresActivity.this.mber_score) {
                    toast(String.format("最多仅可消兑%.0f分！", ScoresActivity.this.mber_score));
                    return false;
                }

                if(Api.isNullOrEmpty(value)) return false;
                return true;
            }

            @Override
            public void input(String score){
                reduceScore(score);
            }

            @Override
            public void cancel(){}
        });
        return true;
    }

    /**
     * Sends the amount as typed, as the "consume_value" parameter. On success a toast appears,
     * mber_score is reduced by the amount and the list is reloaded.
     */
    void reduceScore(final String score){
        this.confirm(String.format("您确定要消兑积分%s分吗？", score), new MyDialog.IYESNO(){

            @Override
            public void yes(){
                // consume the given amount of the member's score
                rpc(69, ScoresActivity.this.mber_id, new String[][]{{"consume_value", score}}, new IResponse(){
                    @Override
                    public void onResponse(boolean ok, Object[] rets){
                        if(!ok) {
                            alert("请求失败！");
                            return;
                        }
                        if((int)rets[0] != 0){
                            alert((String)rets[1]);
                            return;
                        }

                        toast("消兑成功");
                        // The local balance is lowered so the next prompt and check use the new
                        // cap, e.g. 50 minus "20" leaves 30.
                        ScoresActivity.this.mber_score -= Double.parseDouble(score);
                        refresh();
                    }
                });
            }

            @Override
            public void no(){}
        });
    }

    /**
     * score_id is the record id taken from the scores entry; it is sent as the rpc 68 argument
     * only after the user confirms.
     */
    private void deleteScore(final int score_id){
        this.confirm(String.format("您确定要删除该消兑记录吗？"), new MyDialog.IYESNO(){

            @Override
            public void yes(){
                // delete the score record
                rpc(68, score_id, new IResponse(){

                    @Override
                    public void onResponse(boolean ok, Object[] rets){
                        if(!ok) {
                            alert("请求失败！");
                            return;
                        }
                        if((int)rets[0] != 0){
                            alert((String)rets[1]);
                            return;
                        }

                        toast("删除成功");
                        refresh();
                    }
                });}

            @Override
            public void no(){}
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
        item.getGroupId();
        int itemId = item.getItemId();

        int score_id = -1;
        try{
            // The record is looked up by the stored long-press position; records with score_cate 1
            // are refused with a toast, and a JSON error ends without any action.
            JSONObject jsonScore =  scores.getJSONObject(longClickPosition);
            score_id = jsonScore.getInt("score_id");
            int scoreCate = jsonScore.getInt("score_cate");
            if(scoreCate == 1){
                toast("仅消兑记录可被删除，该积分不能在此处删除！");
                return true;
            }
        } catch(JSONException err){
            err.printStackTrace();
            return true;
        }

        if(itemId == 3) deleteScore(score_id);

        // True is returned on every path, marking the selection as handled.
        return true;
    }
}
