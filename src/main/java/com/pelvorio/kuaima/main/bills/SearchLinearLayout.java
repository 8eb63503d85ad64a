/*
 * Builds a searchable order list: the user picks a date range and category and state chips, types
 * keywords and taps column headers to sort, and each change ends in refresh. refresh reads the
 * chips' selected state back into the cate_items and state_items triples, redraws the header
 * labels and date buttons, clears the list, and then sends every filter in one remote call whose
 * reply showResult draws. Sort state lives in order_column and is_order_desc, which onOrder sets,
 * and dates come back from the picker through onActivityResult_2. Tapping a result row hands its
 * tag, a sales action with the order id, to the screen's doAction.
 */
package com.pelvorio.kuaima.main.bills;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.renmera.store.ui.CellsAdapter;
import com.renmera.store.ui.FrameLayoutItem;
import com.renmera.store.ui.RightDownLayout;
import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.device.input.InputerControl;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.view.SVGView;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class SearchLinearLayout extends FrameLayoutItem {
    ListAdapter adapter;
    Map<Integer,List<String>> selectedItems = new HashMap<Integer, List<String>>();
    Button btnCol1;
    Button btnCol2;
    Button btnCol3;
    Button btnCol4;
    Button btnCol5;
    EditText editKeywords;
    RightDownLayout rdlCates;
    RightDownLayout rdlStates;
    ListView searchResult = null;
    public SearchLinearLayout(Context context) {
        super(context);
    }

    public SearchLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The default range runs from 14 days back, as passed to nextDays, to now; updateDateRange
        // and the remote call in refresh read these fields.
        date_from = Api.datetime.nextDays(null,-14);
        date_to = new Date();
        searchResult = (ListView)findViewById(R.id.lv_search_result);
        searchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row tags are set in showResult; a click passes that action text straight to the
                // screen.
                activity.doAction(view.getTag().toString());
            }
        });
        btnCol1 = (Button)findViewById(R.id.btn_column1);
        btnCol2 = (Button)findViewById(R.id.btn_column2);
        btnCol3 = (Button)findViewById(R.id.btn_column3);
        btnCol4 = (Button)findViewById(R.id.btn_column4);
        btnCol5 = (Button)findViewById(R.id.btn_column5);
        // All five headers share one listener, which tells them apart by comparing the clicked
        // view with each button.
        btnCol1.setOnClickListener(onOrder);
        btnCol2.setOnClickListener(onOrder);
        btnCol3.setOnClickListener(onOrder);
        btnCol4.setOnClickListener(onOrder);
        btnCol5.setOnClickListener(onOrder);
        editKeywords = (EditText)findViewById(R.id.et_keywords);
        editKeywords.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the keyboard's search action starts a query; returning false leaves the
                // editor's default handling in place.
                if(i == EditorInfo.IME_ACTION_SEARCH){
                    refresh();
                }
                return false;
            }
        });
        rdlCates = (RightDownLayout) findViewById(R.id.cates);
        // Category chips: each button is tagged cate_<id> so refresh can find it again by tag, and
        // its selected look comes from the stored flag through isCateSelected.
        CellsAdapter<Map<String,Object>> catesAdapter = new CellsAdapter<Map<String, Object>>(activity,R.layout.cell_search_select_button) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Map<String,Object> item = getItem(position);
                int item_id = (int)item.get("item_id");
                String item_name = item.get("item_name").toString();
                ((Button)view).setText(item_name);
                view.setTag(String.format("cate_%d",item_id));
                view.setSelected(isCateSelected(item_id));
                return view;
            }

            @Override
            public void onLayout(LinearLayout layout, int widthMode) {

            }
        };
        // Splits the flat triples into one map per chip; the array length must be a multiple of
        // three, or the i+1 and i+2 reads run past its end.
        for (int i = 0; i< cate_items.length; i+=3){
            Map<String,Object> map= JSONHelper.toMap(new Object[]{"item_id",cate_items[i],"item_name",cate_items[i+1],"selected",cate_items[i+2]});
            catesAdapter.add(map);
        }
        rdlCates.setAdapter(activity,catesAdapter);

        rdlStates = (RightDownLayout) findViewById(R.id.options);
        // State chips work like the category chips, with tags of the form state_<id>.
        CellsAdapter<Map<String,Object>> statesAdapter = new CellsAdapter<Map<String, Object>>(activity,R.layout.cell_search_select_button) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Map<String,Object> item = getItem(position);
                int item_id = (int)item.get("item_id");
                String item_name = item.get("item_name").toString();
                ((Button)view).setText(item_name);
                view.setTag(String.format("state_%d",item_id));
                view.setSelected(isStateSelected(item_id));
                return view;
            }

            @Override
            public void onLayout(LinearLayout layout, int widthMode) {

            }
        };
        for (int i = 0;i<state_items.length;i+=3) {
            Map<String,Object> map= JSONHelper.toMap(new Object[]{"item_id",state_items[i],"item_name",state_items[i+1],"selected",state_items[i+2]});
            statesAdapter.add(map);
        }
        rdlStates.setAdapter(activity,statesAdapter);
    }

    /**
     * Header being sorted, from 1 to 5; 0 means none has been picked, which sends an order_by of
     * 0.
     */
    int order_column = 0;
    /**
     * Together with order_column, this forms the signed order_by sent to the server.
     */
    boolean is_order_desc = true;
    /**
     * Tapping the current header flips the direction; tapping another one selects it with its
     * starting direction, ascending for column 1 and descending for the rest. Example: from column
     * 3 descending (order_by -3), tapping column 3 gives 3, and tapping column 1 next gives 1.
     */
    View.OnClickListener onOrder = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int new_order_column = 0;
            if(v==btnCol1) new_order_column=1;
            else if(v==btnCol2) new_order_column=2;
            else if(v==btnCol3) new_order_column=3;
            else if(v==btnCol4) new_order_column=4;
            else if(v==btnCol5) new_order_column=5;
            if(new_order_column == order_column){
                is_order_desc = !is_order_desc;
            }else{
                order_column = new_order_column;
                if(order_column==1)
                    is_order_desc = false;
                else
                    is_order_desc = true;
            }
            refresh();
        }
    };
    // Flat triples: item id, display name, selected flag
    Object[] cate_items = new Object[]{1,"线上",0,2,"线下",0};
    /**
     * Same layout as cate_items; the ids here are not consecutive, so lookups match on the id
     * value, not on position.
     */
    Object[] state_items = new Object[]{1,"进行中",0,12,"已成功",0,13,"交易失败",0,14,"退货退款",0};
    Date date_from,date_to;
    /**
     * Shows each date, or a placeholder label when it is null, on the two date buttons. It also
     * stores picker actions in their tags, whose name and request_code match what
     * onActivityResult_2 expects.
     */
    void updateDateRange(){
        Button btnDate1 = (Button)findViewById(R.id.btn_date_from);
        Button btnDate2 = (Button)findViewById(R.id.btn_date_to);
        if(date_from==null)btnDate1.setText("开始日期");
        else btnDate1.setText(Api.datetime.formatDate(date_from));
        if(date_to==null)btnDate2.setText("截止日期");
        else btnDate2.setText(Api.datetime.formatDate(date_to));
        String action_from = Api.buildURL("date",
                "title","开始日期",
                "name","date_from",
                "date", Api.datetime.formatDate(date_from),
                "request_code", R.layout.activity_select_date);
        String action_to = Api.buildURL("date",
                "title","截止日期",
                "name","date_to",
                "date", Api.datetime.formatDate(date_to),
                "request_code", R.layout.activity_select_date);
        btnDate1.setTag(action_from);
        btnDate2.setTag(action_to);
    }
    @Override
    public void onStart() {
        refresh();
    }

    @Override
    public void onStop() {
        // An active scan is stopped when the item stops, and the scan icon is reset to the scan
        // image.
        if(activity.isScanning()){ //如果处于扫描状态
            activity.stopScan();
            ((SVGView) this.findViewById(R.id.svg_scan)).setImageRawResource(R.raw.scan,255);}
    }

    /**
     * Returns true only when the triple with this id has a flag of 1; a missing id gives false.
     * Example: isStateSelected(12) reads the flag of the second triple.
     */
    boolean isStateSelected(int state_id){
        for (int i=0;i<state_items.length;i+=3){
            int item_id = (int)state_items[i];
            if(item_id==state_id) {
                if ((int) state_items[i + 2] == 1) return true;
                else return false;
            }
        }
        return false;
    }
    /**
     * Same lookup as isStateSelected, over the category triples.
     */
    private boolean isCateSelected(int cate_id){
        for (int i=0;i<cate_items.length;i+=3){
            if((int)cate_items[i]==cate_id) return (int)cate_items[i+2]==1;
        }
        return false;
    }
    /**
     * Order matters here. Labels and date buttons are redrawn and the list is emptied first, so
     * old rows do not stay on screen while the request runs, and the chip states are read before
     * the call that uses them.
     */
    @Override
    public void refresh() {
        updateDateRange();
        refreshColumns();
        showResult(new JSONArray());
        String key_words = editKeywords.getText().toString().trim();

        LinearLayout catesRow = (LinearLayout) rdlCates.getChildAt(0);
        List<String> selected_cates = new ArrayList<String>();
        // Copies each chip's on-screen selected state into its triple's flag and collects the ids
        // of the selected ones; with both category chips on, cates is sent as "1,2". A chip not
        // found by its tag keeps its old flag and is left out.
        for(int i = 0;i<cate_items.length;i+=3){
            int item_id = (int)cate_items[i];
            String tag = String.format("cate_%d",item_id);
            Button buttonCate = (Button)rdlCates.findViewWithTag(tag);
            if(buttonCate!=null){
                if(buttonCate.isSelected()) {
                    cate_items[i+2]=1;
                    selected_cates.add(cate_items[i].toString());
                }
                else cate_items[i+2]=0;
            }
        }
        LinearLayout stateRow = (LinearLayout) rdlStates.getChildAt(0);
        List<String> selected_states = new ArrayList<String>();
        for(int i = 0;i<state_items.length;i+=3){
            int item_id = (int)state_items[i];
            String tag = String.format("state_%d",item_id);
            Button buttonCate = (Button)rdlStates.findViewWithTag(tag);
            if(buttonCate!=null) {
                if (buttonCate.isSelected()){
                    state_items[i+2]=1;
                    selected_states.add(state_items[i].toString());
                }
                else state_items[i+2]=0;
            }
        }
        // Remote call 150, sub-code 1, carries every filter. order_by is negative for descending,
        // and the end date is sent one day after date_to so a same-day range still spans one day.
        activity.rpc(150,1,new Object[][]{
                {"order_by",is_order_desc?-order_column:order_column},
                {"date_from",Api.datetime.formatDate(date_from)},
                {"date_to",Api.datetime.formatDate(Api.datetime.nextDays(date_to,1))},
                {"cates",Api.join(selected_cates,",")},
                {"states",Api.join(selected_states,",")},
                {"key_words",key_words}
        }, new IResponse() {
            @Override
            public void onResponse(boolean success, Object[] response) {
            if(success){
                if ((int) response[0] == 0){
                    showResult((JSONArray)response[1]);
                }else{
                    activity.alert(response[1].toString());
                }
            }else{
                    NetApp.toast("请求失败！");
                }
            }
        });
    }

    /**
     * Fills the two summary values from counts[1] and counts[2] and relabels the five headers.
     * With counts[1] of 200 and counts[2] of 30, the ratio is 30*100/200, shown as "15.0%". A zero
     * counts[1] keeps "0" and "-" and skips the division.
     */
    void refreshColumns(){
        Double[] counts = KuaimaBaseApplication.theOne.menu.getProductStockRemainCountAndValue(0);
        String value_text = "0";
        String will_exp_text = "-";
        if(counts[1]!=0){
            value_text = String.format("¥ %.1f",counts[1]);
            will_exp_text = String.format("%.1f%%",counts[2]*100/counts[1]);
        }
        activity.set(R.id.tv_value,value_text,this);
        activity.set(R.id.tv_will_exp_value,will_exp_text,this);
        int[] column_buttons = new int[]{R.id.btn_column1,R.id.btn_column2,R.id.btn_column3,R.id.btn_column4,R.id.btn_column5};
        String[] column_names = new String[]{"订单号","产品摘要","金额(¥)","会员","状态"};
        // index advances in both branches, so column_names[index-1] is always the current button's
        // label; only the sorted column gets an arrow, ↓ for descending and ↑ for ascending.
        int index = 0;
        for(int id:column_buttons){
            if(order_column==index+1)
                column_names[index++] += is_order_desc?" ↓":" ↑";
            else index++;
            activity.set(id,column_names[index-1],this);
        }
    }
    /**
     * Keeps only the listed keys from each record; products and the status name are bound
     * directly, and the rest are formatted per row in getView.
     */
    void showResult(JSONArray json_result){
        List<Map<String,Object>> list = JSONHelper.arrays(json_result).toMaps(new String[]{"agr_id","agr_no","products","amount","mber_name","mber_phone","agr_state","sod_status","bill_status_name","refunded_value"});
        adapter = new SimpleAdapter(this.activity, list, R.layout.cell_bill,
                new String[]{"products","bill_status_name"}, new int[]{R.id.tv_names, R.id.tv_bill_status}){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Map<String,Object> item = (Map<String,Object> )getItem(position);
                View view = super.getView(position, convertView, parent);

                TextView textStatus= (TextView)view.findViewById(R.id.tv_bill_status);
                // Status text is red for state 3, green for state 1 and dark gray otherwise;
                // agr_state must hold an Integer for this cast.
                int state_id = (int)item.get("agr_state");
                if(state_id==3) textStatus.setTextColor(Color.rgb(200,0,0));
                else if(state_id==1) textStatus.setTextColor(Color.rgb(0,200,0));
                else textStatus.setTextColor(getResources().getColor(R.color.darkGray));

                activity.set(R.id.tv_bill_no,String.format("订单号: %s",item.get("agr_no")),view);
                String amount_text = String.format("¥: %s",Api.trim(item.get("amount"),2,"0"));
                activity.set(R.id.tv_amount,amount_text,view);
                TextView tvRefunded = (TextView)view.findViewById(R.id.tv_refunded_amount);
                String refunded_text = null;
                // A non-zero refunded_value is shown with its sign flipped, so -12.5 is formatted
                // from 12.5; a zero value leaves the text null, which hides the refund line.
                Double refunded = Api.getNumber(item.get("refunded_value"));
                if(refunded!=0){
                    refunded_text = String.format("已退%s",Api.trimDouble(-refunded,2));
                    tvRefunded.setTextColor(Color.rgb(200,0,0));
                }
                tvRefunded.setVisibility(Api.isNullOrEmpty(refunded_text)?View.GONE:View.VISIBLE);
                activity.set(R.id.tv_refunded_amount,refunded_text,view);
                activity.set(R.id.tv_mber_info,String.format("会员: %s",item.get("mber_phone")),view);
                // This tag is the action that a click passes to doAction, keyed on the order id.
                view.setTag(Api.buildURL("sales",
                        "bill_id",(Integer)item.get("agr_id")));
                return view;
            }
        };
        searchResult.setAdapter(adapter);
    }
    /**
     * Any selection reruns the search; false is returned whatever was selected.
     */
    @Override
    public boolean onSelect(View v) {
        refresh();
        return false;
    }

    @Override
    public boolean onBarcodeScanned(InputerControl controller,String code) {
        // Accepts any non-empty code but starts no search itself.
        return code != null && !code.isEmpty();
    }

    @Override
    public boolean onActivityResult_2(int requestCode, int resultCode, Intent action){
        // Any OK result is reported as handled, whatever its request code; only the date picker's
        // request changes a date and reruns the search. Results that are not OK go to the base
        // class.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == R.layout.activity_select_date){
                Bundle extras = action.getExtras();
                String name = extras.getString("name");
                String value = extras.getString("value");
                // The name extra, set in updateDateRange's actions, chooses which end to replace;
                // an unknown name returns false without a refresh.
                if(name.equals("date_from")) {
                    date_from = Api.datetime.dateFromString(value);
                }else if(name.equals("date_to")){
                    date_to = Api.datetime.dateFromString(value);
                }else return false;
                refresh();
            }
            return true;
        }
        return super.onActivityResult_2(requestCode,resultCode,action);
    }


    @Override
    public String getTitle() {
        return "订单查询";
    }
}
