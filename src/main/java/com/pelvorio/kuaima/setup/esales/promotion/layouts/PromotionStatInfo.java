/*
 * Shows share statistics for the host activity's promotion: a list of sharer records and a
 * combined chart of share counts and sales over a chosen date range. onCreate installs the
 * DateRangeLayout listener, which stores the mode and dates and calls refresh. refresh sends RPC
 * 122 with those values and, on success, passes the returned record array and chart object to
 * showShareRecords. That method builds a fresh list adapter and draws the chart. The refresh
 * header button repeats the query with the current range.
 */
package com.pelvorio.kuaima.setup.esales.promotion.layouts;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.renmera.store.ui.DateRangeLayout;
import com.github.mikephil.charting.charts.CombinedChart;
import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.adapter.SingleArrayAdapter;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.main.fragments.StatFragment;
import com.pelvorio.kuaima.setup.esales.promotion.PromotionAdapter;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionStatInfo extends PromotionBaseLayout {

    public PromotionStatInfo(Context context) {
        super(context);
    }

    public PromotionStatInfo(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PromotionStatInfo(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Set in onCreate, which must run before any range change can reach this page.
     */
    DateRangeLayout dateRangeLayout;

    /**
     * Both dates start at construction time and rangeMode starts at 0. These values are sent as
     * they are until the range widget reports a change.
     */
    Date date_from = new Date();
    Date date_to = new Date();
    int rangeMode = 0;

    @Override
    public String getTitle() {
        return "分享统计";
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        dateRangeLayout = (DateRangeLayout) findViewById(R.id.date_range);

        dateRangeLayout.setDateRangeListener(new DateRangeLayout.IDateRangeListener() {
            @Override
            public void onRangeChanged(int mode, Date from, Date to) {
                rangeMode = mode;
                date_from = from;
                date_to = to;
                // Each range change reruns the query with the new mode and dates.
                refresh();
            }
        });

    }



    /**
     * Overridden with an empty body and no super call, so stopping this page runs nothing here.
     */
    @Override
    public void onStop() {
    }

    @Override
    public void refresh() {
        // The promotion is re-read from the host activity on every refresh. When it is null, no
        // request is sent.
        promotion_info = getPromotionActivity().promotion_info;
        if( promotion_info == null )
            return ;

        // date_type is rangeMode plus one, so mode 0 is sent as 1 and mode 2 as 3.
        KuaimaBaseApplication.theOne.session.rpc(122, 0, new Object[]{
                "promt_id", promotion_info.optInt("promt_id"),
                "out_trade_buyer_id", 0,
                "date_type", rangeMode + 1,
                "from", date_from,
                "to", date_to
        }, new IResponse() {
            @Override
            public void onResponse(boolean ok, Object[] response) {
                if (ok == false  ) {
                    NetApp.toast("请求失败！");
                    return;
                }

                // Index 0 is a status code. A non-zero code means index 1 holds the error text;
                // otherwise index 1 is the record array and index 2 the chart object.
                if( ( Integer ) response[0] != 0 ) {
                    NetApp.toast(response[1].toString());
                    return;
                }

                showShareRecords( (JSONArray) response[1], (JSONObject) response[2] );
            }
        },activity);

    }

    void showShareRecords(JSONArray shareRecords, JSONObject shareCharts) {
        List shares = JSONHelper.toList( shareRecords ) ;
        SingleArrayAdapter adapter = new SingleArrayAdapter<JSONArray>(activity, R.layout.cell_promt_stat_info, shares ) {
            @Override
            public void renderView(View view, JSONArray item, int position) {

                // Each record is a JSONArray read by position: 1 is the sharer, 2 the share date,
                // 3 the share count, 4 the sales, 5 the commission and 6 the income. The money
                // values pass through Api.trimFloat.
                activity.set(R.id.tv_name, String.format("分享者：%s",item.opt(1).toString()), view );

                activity.set(R.id.tv_share_count, String.format("分享数：%s", item.opt(3).toString()), view);
                activity.set(R.id.tv_sales_amount, String.format("销售：¥%s", Api.trimFloat(item.opt(4))), view);

                activity.set(R.id.tv_share_date, String.format("分享日期：%s", item.opt(2).toString()), view);

                activity.set(R.id.tv_his_cms, String.format("分佣：¥%s", Api.trimFloat(item.opt(5))), view);
                activity.set(R.id.tv_my_income, String.format("收益：¥%s", Api.trimFloat(item.opt(6))), view);

            }

            //override the cell clickable
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter builds or reuses the view, and it is then marked not clickable
                // before it is returned.
                View cur_view = super.getView(position, convertView, parent);
                cur_view.setClickable(false);
                return cur_view;
            }
        };

        // A new adapter replaces the old one on every response, so the list always shows the
        // latest query.
        listview.setAdapter(adapter);

        Double[][] share_counts = JSONHelper.array(shareCharts.optJSONArray("share_counts")).toDoubleMatrix(2);
        Double[][] sales_amounts = JSONHelper.array(shareCharts.optJSONArray("sales_amounts")).toDoubleMatrix(2);

        // rangeMode is passed along so the chart is built for the same range that was queried.
        StatFragment.createChart(activity, (CombinedChart) findViewById(R.id.chart_share), "分享数", "销售额", rangeMode,
                share_counts, sales_amounts );


    }

    /**
     * This page builds its list adapter in showShareRecords instead, so no PromotionAdapter is
     * supplied.
     */
    @Override
    protected PromotionAdapter createAdapter() {
        return null;
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        return new HeaderView.MenuButtonInfo(R.raw.refresh, 18, " 刷新");
    }

    @Override
    public boolean onRightMenuClick() {
        // Reruns the query with the range currently held in the fields.
        refresh();

        return true;
    }
}
