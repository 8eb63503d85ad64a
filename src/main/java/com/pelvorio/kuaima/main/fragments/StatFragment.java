/*
 * Shows sales statistics for a date range and a chosen target type, with totals, a bar-and-line
 * chart and a sortable ranked list. The date-range picker, the target-type segment and the four
 * column header buttons each update fragment state and then call refresh. refresh rewrites the
 * header captions, empties the list and sends one rpc with the range, period, target type and
 * signed sort column. The reply fills the two summary totals, draws the chart through createChart
 * and fills the list through showResult. request_seq ensures only the newest reply is drawn, and
 * frame_revise_id makes onResume reload once the application's host revise ID moves past the one
 * recorded at the last successful load.
 */
package com.pelvorio.kuaima.main.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.renmera.store.ui.BaseFragment;
import com.renmera.store.ui.DateRangeLayout;
import com.renmera.store.ui.SegmentLayout;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.comm.utils.Logger;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatFragment extends BaseFragment {

    DateRangeLayout dateRangeLayout;

    ListView listview = null;
    Button btnCol1;
    Button btnCol2;
    Button btnCol3;
    Button btnCol4;
    private CombinedChart chart;
    SegmentLayout seg_target_type;
    /**
     * Holds the clicked column number, 1 to 4, starting at 3; the direction lives in is_order_desc
     * and is folded into a sign only when order_by is built in refresh.
     */
    int order_column  = 3; // 0不排序，1列一，2列二，负数表示逆序
    boolean is_order_desc = true;
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // A recreated view is returned as is, so listeners are not attached a second time; the
        // lookups below rely on super.onCreateView having filled rootView.
        if(rootView != null) return rootView;
        super.onCreateView(inflater, container, savedInstanceState);
        dateRangeLayout = (DateRangeLayout)rootView.findViewById(R.id.date_range);
        dateRangeLayout.setDateRangeListener(new DateRangeLayout.IDateRangeListener() {
            @Override
            public void onRangeChanged(int period_mode, Date date_from, Date date_to) {
                // These fields are read by refresh when it builds the request, so they must be set
                // before refresh is called.
                StatFragment.this.date_from = date_from;
                StatFragment.this.date_to = date_to;
                StatFragment.this.period_mode = period_mode;
                refresh();
            }
        });
        btnCol1 = (Button)rootView.findViewById(R.id.btn_column1);
        btnCol2 = (Button)rootView.findViewById(R.id.btn_column2);
        btnCol3 = (Button)rootView.findViewById(R.id.btn_column3);
        btnCol4 = (Button)rootView.findViewById(R.id.btn_column4);

        btnCol1.setOnClickListener(onOrder);
        btnCol2.setOnClickListener(onOrder);
        btnCol3.setOnClickListener(onOrder);
        btnCol4.setOnClickListener(onOrder);

        seg_target_type = (SegmentLayout)rootView.findViewById(R.id.seg_target_type);
        seg_target_type.setListener(new SegmentLayout.IStateListener() {
            @Override
            public boolean onWillChange(int oldIndex, int newIndex, Object oldItem, Object newItem) {
                return true;
            }

            @Override
            public void onChanged(int oldIndex, int newIndex, Object oldItem, Object newItem) {
                // Reselecting the first segment is ignored; any other change, including
                // reselecting another segment, reloads.
                if(oldIndex == 0 && newIndex == 0)return;
                refresh();
            }
        });
        listview = (ListView)rootView.findViewById(R.id.listview);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows that showResult tagged (product rows) react; the tag string is handed
                // to the host activity as an action.
                if(Api.isNullOrEmpty(view.getTag())) return;
                getHostActivity().doAction(view.getTag().toString());
            }
        });
        return  rootView;
    }

    View.OnClickListener onOrder = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A view matching none of the four buttons leaves col at 0, which then becomes the
            // sort column.
            int col = 0;
            if(v == btnCol1)col = 1;
            else if(v == btnCol2)col = 2;
            else if( v == btnCol3)col = 3;
            else if( v== btnCol4)col = 4;

            // Tapping the current sort column flips the direction; a new column starts descending,
            // except column 1, which starts ascending. Example: sorted on 3 descending, tap 3 to
            // get ascending; tap 1 to get order_column 1 ascending.
            if(col == order_column)is_order_desc = !is_order_desc;
            else {
                order_column = col;
                if(col == 1) is_order_desc = false;
                else is_order_desc = true;
            }

            refresh();
        }
    };
    public String getTitle(){return "统计汇总";}
    /**
     * Fills the four header captions for target types 0 to 2 and adds an arrow to the sorted
     * column; any other type returns early and leaves the headers as they were.
     */
    void refreshColumns(){
        int target_type = seg_target_type.getSelectedItem();

        String col1 = "", col2="", col3 = "", col4="";
        if(target_type == 0){
            col1 = "品名/规格";
            col2 = "销量";
            col3 = "营收(¥)";
            col4 = "毛利(¥)";
        }
        else if(target_type == 1){
            col1 = "工号/姓名";
            col2 = "销量";
            col3 = "业绩(¥)";
            col4 = "毛利(¥)";

        }
        else if(target_type == 2){
            col1 = "会员/手机";
            col2 = "销量";
            col3 = "消费(¥)";
            col4 = "毛利(¥)";
        }
        else return;

        if(order_column == 1){
            col1 += is_order_desc?" ↓":" ↑";
        }
        else if(order_column == 2){
            // Columns 2 and 4 rebuild their caption from the same literal set above, so the result
            // is the same as appending.
            col2 = "销量" + (is_order_desc?" ↓":" ↑");
        }
        else if(order_column == 3){
            col3 += is_order_desc?" ↓":" ↑";
        }
        else if(order_column == 4){
            col4 = "毛利(¥)" + (is_order_desc?" ↓":" ↑");
        }

        set(R.id.btn_column1, col1);
        set(R.id.btn_column2, col2);
        set(R.id.btn_column3, col3);
        set(R.id.btn_column4, col4);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when the application's revise ID is newer than the one stored after the
        // last successful reply.
        if(frame_revise_id < KuaimaBaseApplication.theOne.getHostReviseID())
            refresh();
    }

    Date date_from, date_to;
    int period_mode; // 0: day, 1: week, 2: month
    int request_seq = 0; // bumped per request; only the latest reply is shown
    public void refresh() {
        // With no host, a detached fragment or no segment selected, nothing is sent and the screen
        // is left unchanged.
        if(getHostActivity() == null)return;
        if(!isAdded())return;
        if(seg_target_type.getSelectedItem() < 0) return;
        refreshColumns();
        // Empties the list before the request so rows from the previous query are not shown while
        // the reply is pending.
        showResult(getHostActivity(), seg_target_type.getSelectedItem(),listview, R.layout.cell_product_report, new JSONArray());

        // Each request takes a new number; the callback compares it with the field, so a slow
        // earlier reply that arrives after a later request is dropped.
        final int req_seq = ++request_seq;
        // "to" is the day after date_to, so a range ending on the 10th sends the 11th; date_type
        // shifts period_mode 0..2 to 1..3; order_by is negated for descending, so column 3
        // descending sends -3.
        getHostActivity().rpc(99, 0, new Object[][]{
                {"from", Api.datetime.formatDate(date_from)}
                , {"to", Api.datetime.formatDate(Api.datetime.nextDays(date_to, 1))}
                , {"date_type", period_mode+1}
                ,{"target_type", seg_target_type.getSelectedItem()}
                ,{"order_by", is_order_desc?-order_column:order_column}
                },new IResponse() {
            @Override
            public void onResponse(boolean result, Object[] args) {
                if(req_seq != request_seq) return;
                if(!result){
                    NetApp.toast("请求失败！");
                    return;
                }
                // args[0] is a status code, where 0 means success and any other value comes with a
                // message in args[1]; on success args[2] is the summary, args[3] the chart series
                // and args[4] the list rows.
                if((Integer)args[0] != 0){
                    getHostActivity().alert(args[1].toString());
                    return;
                }
                // The revise ID is recorded only after a successful reply, so onResume keeps
                // retrying until a load succeeds.
                frame_revise_id = KuaimaBaseApplication.theOne.getHostReviseID();
                JSONObject summary = (JSONObject)args[2];
                set(R.id.tv_income_amount, String.format("¥ %.1f", summary.optDouble("income_amount")));
                set(R.id.tv_profit_amount, String.format("¥ %.1f", summary.optDouble("profit_amount")));

                JSONObject arc = (JSONObject)args[3];
                Double[][] profit_list = null;
                Double[][] income_list = null;

                try{
                    // Both series are read from the chart object; the chart generators later plot
                    // only the first value of each row.
                    profit_list = JSONHelper.array(arc.getJSONArray("profits")).toDoubleMatrix(2);

                    income_list = JSONHelper.array(arc.getJSONArray("incomes")).toDoubleMatrix(2);
                }
                catch(JSONException ex){
                    ex.printStackTrace();
                    // A parse failure stops here, after the summary totals are set, leaving the
                    // chart as it was and the list empty.
                    return;
                }
                // The fragment can be detached while the request is in flight; this check keeps
                // rootView and the host from being used after that.
                if(!isAdded()){
                    Logger.app_log("activity not added");
                    return;
                }
                // Incomes are drawn as bars and profits as the line.
                createChart(getHostActivity(), (CombinedChart)rootView.findViewById(R.id.chart1), "应收","毛利", period_mode, income_list, profit_list );

                JSONArray by_target = (JSONArray)args[4];
                showResult(getHostActivity(),seg_target_type.getSelectedItem(),listview, R.layout.cell_product_report, by_target);

            }
        });
    }

    /**
     * Turns the JSON rows into maps keyed by the columns of the given target type, 0 to 3, and
     * installs an adapter whose getView fills each cell by hand; any other type returns without
     * touching the list.
     */
    public static void showResult(final BaseActivity activity, final int target_type, ListView listView, int cellLayout, JSONArray list){
        List<Map<String, Object>> array_list= null;
        if(target_type == 0){
             array_list = JSONHelper.arrays(list).toMaps(new String[]{"product_id"
                    ,"product_name_spec"
                    ,"sales_count"
                    , "sales_amount"
                    , "profit_amount"});
        }
        else if(target_type == 1){
            array_list = JSONHelper.arrays(list).toMaps(new String[]{"worker_id"
                    , "worker_no_name"
                    ,"sales_count"
                    , "sales_amount"
                    , "profit_amount"});
        }
        else if(target_type == 2){
            array_list = JSONHelper.arrays(list).toMaps(new String[]{"mber_id"
                    ,"mber_name_phone"
                    ,"sales_count"
                    , "sales_amount"
                    , "profit_amount"});
        }
        else if(target_type == 3){
            array_list = JSONHelper.arrays(list).toMaps(new String[]{"agr_id"
                    ,"agr_start_dt"
                    ,"mber_name_phone"
                    ,"sales_count"
                    , "sales_amount"});
        }
        else return;

        SimpleAdapter adapter = new SimpleAdapter(activity,array_list,cellLayout,new String[]{"product_name_spec","amount"},new int[]{R.id.tv_name,R.id.tv_value}){
            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                view = super.getView(i,view,viewGroup);
                Map<String,Object> dict = (Map<String,Object>)getItem(i);

                // Only product rows get a tag; the others clear it because row views are recycled,
                // and a reused product row would otherwise keep its old action.
                if(target_type == 0){
                    // Api.ifNull is given 0 as the fallback for the id.
                    int product_id = Api.ifNull(dict.get("product_id"), 0);
                    view.setTag(Api.buildURL("product_info",new Object[]{"product_id",product_id ,"init_frame","stat"}));
                }
                else
                    view.setTag(null);

                if(target_type == 0)
                    activity.set(R.id.tv_product_name_spec, dict.get("product_name_spec"), view);
                else if(target_type == 1)
                    activity.set(R.id.tv_product_name_spec, dict.get("worker_no_name"), view);
                else if(target_type == 2)
                    activity.set(R.id.tv_product_name_spec, dict.get("mber_name_phone"), view);
                else if(target_type == 3){
                    activity.set(R.id.tv_datetime, dict.get("agr_start_dt"), view);
                    activity.set(R.id.tv_member, dict.get("mber_name_phone"), view);
                }

                // Counts and amounts are formatted by Api.trimDouble with 2 passed; a
                // profit_amount that arrives as a String is shown verbatim.
                String sales_count = Api.trimDouble(Api.getNumber(dict.get("sales_count")), 2);
                String sales_amount = Api.trimDouble(Api.getNumber(dict.get("sales_amount")), 2);
                String profit_amount;
                if(dict.get("profit_amount") instanceof String) profit_amount = dict.get("profit_amount").toString();
                else profit_amount = Api.trimDouble(Api.getNumber(dict.get("profit_amount")), 2);

                activity.set(R.id.tv_sales_count, sales_count, view);
                activity.set(R.id.tv_sales_amount, sales_amount, view);


                activity.set(R.id.tv_profit_amount, profit_amount,view);
                return view;
            }
        };
        listView.setAdapter(adapter);
    }

    protected float getRandom(float range, float startsfrom) {
        return (float) (Math.random() * range) + startsfrom;
    }
    /**
     * Sets up the chart on every call and replaces its data; each series row index i is plotted at
     * x = i + 1 using the row's first value.
     */
    public static void createChart(Activity hostActivity,CombinedChart mChart, String label1, String label2, int period_mode, Double[][] bar_list, Double[][] line_list) {
        mChart.getDescription().setEnabled(false);
        mChart.setBackgroundColor(Color.WHITE);
        mChart.setDrawGridBackground(false);
        mChart.setDrawBarShadow(false);
        mChart.setHighlightFullBarEnabled(false);
        // draw bars behind lines
        mChart.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE
        });
        Legend l = mChart.getLegend();
        l.setWordWrapEnabled(true);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);

        mChart.getAxisRight().setDrawGridLines(false);
        // Both y axes start at 0, and both data sets are bound to the left axis.
        mChart.getAxisRight().setAxisMinimum(0);
        YAxis rightAxis = mChart.getAxisLeft();
        rightAxis.setDrawGridLines(false);
        rightAxis.setAxisMinimum(0);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
        xAxis.setAxisMinimum(0f);
        // Integer division: 31 daily rows give granularity 5, 12 monthly rows give 2, and fewer
        // than 6 rows give 0.
        xAxis.setGranularity(bar_list.length/6);
        xAxis.setDrawGridLines(false);

        // Because x starts at 1, the maximums 31.99, 52.99 and 12.99 leave room for the last day,
        // week or month bar; other period values leave the label count and maximum unset here.
        if(period_mode == 0) {
            xAxis.setLabelCount(6);
            xAxis.setAxisMaximum(31.99f);
        }
        else if(period_mode == 1){
            xAxis.setLabelCount(10);
            xAxis.setAxisMaximum(52.99f);
        }
        else if(period_mode == 2){
            xAxis.setLabelCount(6);
            xAxis.setAxisMaximum(12.99f);
        }
        CombinedData data = new CombinedData();

        data.setData(generateBarData(hostActivity,label1,bar_list));
        data.setData(generateLineData(hostActivity,label2, line_list));
        // Typeface.createFromAsset throws if the font asset is missing from the app.
        data.setValueTypeface(Typeface.createFromAsset(hostActivity.getAssets(), "OpenSans-Light.ttf"));

        // Tapping, highlighting and dragging are turned off and the chart is disabled, but scaling
        // is left on.
        mChart.setHighlightPerTapEnabled(false);
        mChart.setHighlightPerDragEnabled(false);

        mChart.setFocusable(false);
        mChart.setEnabled(false);
        mChart.setClickable(false);

        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(true);

        mChart.setData(data);
        mChart.invalidate();
    }

    /**
     * Builds one smooth cubic line with a point at x = index + 1 and y = row[0] for each row;
     * value labels are hidden.
     */
    private static LineData generateLineData(Activity hostActivity,String label, Double[][] list) {

        LineData d = new LineData();

        ArrayList<Entry> entries = new ArrayList<>();

        for (int index = 0; index < list.length; index++)
            entries.add(new Entry(index+1, list[index][0].floatValue()));

        LineDataSet set = new LineDataSet(entries, label);
        set.setColor(hostActivity.getResources().getColor(R.color.green));
        set.setLineWidth(2f);
        set.setCircleColor(hostActivity.getResources().getColor(R.color.green));
        set.setCircleRadius(2f);
        set.setFillColor(Color.rgb(240, 238, 70));
        set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set.setDrawValues(false);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        d.addDataSet(set);

        return d;
    }


    /**
     * Builds one bar per row at x = index + 1 from row[0], using the single-value stacked entry
     * form.
     */
    private static BarData generateBarData(Activity hostActivity, String label, Double[][] list) {

        ArrayList<BarEntry> entries1 = new ArrayList<>();

        for (int index = 0; index < list.length; index++) {
            entries1.add(new BarEntry(index+1, new float[]{list[index][0].floatValue()}));

        }

        BarDataSet set1 = new BarDataSet(entries1, "");
        set1.setLabel(label);
        set1.setColor(hostActivity.getResources().getColor(R.color.blue));
        set1.setDrawValues(false);
        set1.setValueTextColor(Color.rgb(61, 165, 255));
        set1.setValueTextSize(10f);
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);

        // Each bar is 0.3 of an x unit wide, so neighbouring bars one unit apart leave a gap
        // between them.
        float barWidth = 0.3f;
        BarData bd = new BarData(set1);

        bd.setBarWidth(barWidth);

        return bd;
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_statistics;
    }
}
