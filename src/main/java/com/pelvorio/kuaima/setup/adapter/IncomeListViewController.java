/*
 * Manages a list of income records where a long press on a row stores its position and opens a
 * context menu with a single refund entry. The host forwards menu selections to
 * onContextItemSelected. That method reads the record at the stored position from the array last
 * given to showIncomes and allows a refund only for records whose type ends in 1. It then opens a
 * decimal input dialog. A confirmed amount is sent as remote call 71, and a zero result code makes
 * the subclass reload the incomes through onIncomeRefresh.
 */
package com.pelvorio.kuaima.setup.adapter;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class IncomeListViewController {
    /**
     * Rows as received by showIncomes; list positions index straight into this array.
     */
    JSONArray income_items = null;
    private NavigateActivity activity;
    private ListView listview;
    /**
     * Last long-pressed row; while it is still -1 the context menu gets no header or items.
     */
    private int longClickPosition = -1;

    public IncomeListViewController(NavigateActivity activity, ListView listview) {
        this.activity = activity;
        this.listview = listview;

        this.listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo contextmenuinfo) {
                if (longClickPosition < 0) {
                    return;
                }
                menu.setHeaderTitle(R.string.operation);
                // Item id 3 is the case onContextItemSelected handles as a refund.
                menu.add(1, 3, 0, R.string.menu_refund);
            }
        });

        this.listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterview, View view, int i, long l) {
                longClickPosition = i;
                IncomeListViewController.this.listview.showContextMenu();
                return true;
            }

        });

    }

    /**
     * Prefills the dialog with the refundable amount to two decimals, e.g. 12.5 shows as "12.50".
     * check returns false to reject text that cannot be parsed or an amount above that limit, and
     * only accepted text reaches refund.
     */
    public void confirm_refund(final int sbi_id, final double refund_able_value) {
        activity.input_or_cancel_decimal("退款金额", String.format("%.2f", refund_able_value), new MyDialog.IINPUTCANCEL() {

            @Override
            public boolean check(String value) {
                Double dval = Api.getNumber(value);
                if (dval == null) {
                    activity.toast("请输入正确的数值！");
                    return false;
                }
                if (dval > refund_able_value) {
                    activity.toast(String.format("退款金额不应超过%.2f", refund_able_value));
                    return false;
                }
                return true;
            }

            @Override
            public void input(String value) {
                refund(sbi_id, Api.getNumber(value));
            }

            @Override
            public void cancel() {

            }
        });

    }

    void refund(int sbi_id, double refund_value) {

        // Remote call 71 carries the amount and record id as named pairs. The reply's first value
        // is a result code where 0 means success; any other code shows the second value as the
        // message.
        activity.rpc(71, 0, new Object[][]{
                {"refund_value", refund_value},
                {"sbi_id", sbi_id}
        }, new IResponse() {

            @Override
            public void onResponse(boolean op_success, Object[] values) {
                if (!op_success || values == null) {
                    activity.toast("请求失败！");
                    return;
                }

                int rltId = (Integer) values[0];
                if (rltId != 0) {
                    activity.toast(values[1].toString());
                    return;
                }

                onIncomeRefresh();

            }
        });

    }

    protected abstract void onIncomeRefresh();

    public void showIncomes(JSONArray income_items) {
        this.income_items = income_items;
        IncomeAdapter adapter = new IncomeAdapter(activity, (List) JSONHelper.array(this.income_items).json2list());
        listview.setAdapter(adapter);
    }

    public boolean onContextItemSelected(android.view.MenuItem item) {
        int groupId = item.getGroupId();
        int itemId = item.getItemId();

        try {
            JSONObject obj = income_items.getJSONObject(longClickPosition);
            int sbi_id = obj.getInt("sbi_id");
            double sbi_value = obj.optDouble("sbi_value");
            int sbi_origin = obj.getInt("sbi_type");
            // Only the last decimal digit of the type decides eligibility: types 1, 11 and 21 give
            // 1 and may be refunded, while 12 gives 2 and may not.
            int sbi_type = sbi_origin % 10;

            if (sbi_type != 1) {
                activity.toast("仅收款记录可退款");
                return true;
            }

            switch (itemId) {
                case 3:
                    confirm_refund(sbi_id, sbi_value);
                    break;
            }

            return true;
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Returns true on every path, including a JSON read failure.
        return true;
    }

}
