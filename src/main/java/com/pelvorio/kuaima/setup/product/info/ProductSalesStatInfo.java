/*
 * Shows sales statistics for one product: a date range control and four sortable column buttons
 * feed a single refresh. refresh redraws the product header, clears the list and sends an RPC
 * whose response fills the income and profit totals, a combined chart and the sales list. The sort
 * state (column and direction) and the range state (mode, from, to) live in fields that the
 * listeners write and refresh reads. onCreate must run first so the buttons and list exist, and
 * refresh does nothing until product_info is set.
 */
package com.pelvorio.kuaima.setup.product.info;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.renmera.store.ui.DateRangeLayout;
import com.github.mikephil.charting.charts.CombinedChart;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.main.fragments.StatFragment;
import com.pelvorio.kuaima.setup.adapter.ProductCellRender;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductSalesStatInfo extends ProductBaseLayout {

    /**
     * Both bounds start as the current moment until the DateRangeLayout reports a range.
     */
    Date date_from = new Date();
    Date date_to = new Date();
    DateRangeLayout dateRangeLayout;
    ListView lvSales;
    /**
     * Mode from the DateRangeLayout; it is sent as date_type after adding one and is also passed
     * to the chart builder.
     */
    int rangeMode = 0;

    Button btnCol1;
    Button btnCol2;
    Button btnCol3;
    Button btnCol4;

    /**
     * Active sort column, 1 to 4, matching btnCol1 to btnCol4; refresh sends it as order_by,
     * negated when is_order_desc is true.
     */
    int order_column = 1;
    boolean is_order_desc = false;


    NavigateActivity activity;

    public ProductSalesStatInfo(Context context) {
        super(context);
        // The host context must be a NavigateActivity, or the cast throws a ClassCastException.
        activity = (NavigateActivity )context;
    }

    public ProductSalesStatInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (NavigateActivity) context;
    }

    public ProductSalesStatInfo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        activity = (NavigateActivity) context;
    }

    View.OnClickListener onOrder = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int col = 0;
            if (view == btnCol1) {
                col = 1;
            }
            else if (view == btnCol2) {
                col = 2;
            } else if (view == btnCol3) {
                col = 3;
            } else if (view == btnCol4) {
                col = 4;
            }

            // Clicking the active column flips the direction. Choosing a new column starts
            // ascending for column 1 and descending for the others: from column 1 ascending, a
            // click on btnCol3 sets column 3 descending, so order_by becomes -3.
            if (col == order_column) {
                is_order_desc = !is_order_desc;
            } else {
                order_column = col;
                is_order_desc = (col != 1);
            }

            refresh();
        }
    };

    void refreshColumns() {
        // The labels are rebuilt on every call, so only the active column carries an arrow: down
        // for descending, up for ascending.
        String col_1 = "日期/时间", col_2 = "会员", col_3 = "数量", col_4 = "营收(¥)";
        String arrow_down = " \u2193";
        if (order_column == 1) {
            col_1 += (is_order_desc ? arrow_down : " \u2191");
        } else if (order_column == 2) {
            col_2 += (is_order_desc ? arrow_down : " \u2191");
        }
        else if (order_column == 3) {
            col_3 += (is_order_desc ? arrow_down : " \u2191");
        }
        else if (order_column == 4) {
            col_4 += (is_order_desc ? arrow_down : " \u2191");
        }

        activity.set(R.id.btn_column1, col_1);
        activity.set(R.id.btn_column2, col_2);
        activity.set(R.id.btn_column3, col_3);
        activity.set(R.id.btn_column4, col_4);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lvSales = (ListView) findViewById(R.id.lv_sales);
        // Without the list in this layout, the buttons and date range are never wired, and later
        // refreshes find null views.
        if (lvSales == null) return;

        btnCol1 = (Button) findViewById(R.id.btn_column1);
        btnCol2 = (Button) findViewById(R.id.btn_column2);
        btnCol3 = (Button) findViewById(R.id.btn_column3);
        btnCol4 = (Button) findViewById(R.id.btn_column4);

        btnCol1.setOnClickListener(onOrder);
        btnCol2.setOnClickListener(onOrder);
        btnCol3.setOnClickListener(onOrder);
        btnCol4.setOnClickListener(onOrder);

        dateRangeLayout = (DateRangeLayout) findViewById(R.id.date_range);
        // A range change stores the mode and bounds before refreshing, so the request uses the new
        // values.
        dateRangeLayout.setDateRangeListener(new DateRangeLayout.IDateRangeListener() {
            @Override
            public void onRangeChanged(int mode, Date from, Date to) {
                rangeMode = mode;
                date_from = from;
                date_to = to;

                refresh();
            }
        });
    }

    @Override
    public String getTitle() {
        return "销售统计";
    }

    @Override
    public void refresh() {
        if (product_info == null) {
            return;
        }

        refreshColumns();
        // The list is cleared with an empty array before the request, so old rows are not shown
        // while the reply is pending.
        new ProductCellRender(activity).renderProductSales(product_info, findViewById(R.id.ll_product_sales), false, false);
        StatFragment.showResult(activity, 3, lvSales, R.layout.cell_product_sales, new JSONArray());

        // "to" is sent as the day after date_to, so a range ending on the 5th sends the 6th.
        activity.rpc(99, 0, new Object[][]{
                {"from", Api.datetime.formatDate(date_from)},
                {"to", Api.datetime.formatDate(Api.datetime.nextDays(date_to, 1))},
                {"date_type", rangeMode + 1},
                {"target_type", 3},
                {"product_id", product_info.optInt("product_id")},
                {"order_by", is_order_desc ? -order_column : order_column}
        }, new IResponse() {
            @Override
            public void onResponse(boolean success, Object[] results) {
                if (!success) {
                    activity.toast("请求失败！");
                    return;
                }

                // results[0] is a status code; when it is non-zero, results[1] carries the message
                // to show.
                if ((Integer) results[0] != 0) {
                    activity.alert(results[1].toString());
                    return;
                }

                // results[2] holds the totals, shown with one decimal; optDouble yields NaN for a
                // missing key.
                JSONObject data = (JSONObject) results[2];
                activity.set(R.id.tv_income_amount, String.format("\u00A5 %.1f", data.optDouble("income_amount")));
                activity.set(R.id.tv_profit_amount, String.format("\u00A5 %.1f", data.optDouble("profit_amount")));

                JSONObject chart = (JSONObject) results[3];
                Double[][] incomes = null, profits = null;

                // Both series become two-column matrices. A parse failure returns before the chart
                // and the list are filled, so the list stays empty.
                try {
                    profits = JSONHelper.array(chart.getJSONArray("profits")).toDoubleMatrix(2);
                    incomes = JSONHelper.array(chart.getJSONArray("incomes")).toDoubleMatrix(2);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                StatFragment.createChart(activity, (CombinedChart) findViewById(R.id.chart1),
                        "销售", "毛利", rangeMode, incomes, profits);

                // results[4] replaces the empty list shown at the start of refresh.
                JSONArray sales = (JSONArray) results[4];
                StatFragment.showResult(activity, 3, lvSales, R.layout.cell_product_sales, sales);
            }
        });
    }
}
