/*
 * Shows a member's outstanding credit records and settles all of them in one payment. The member
 * id and the amount owed arrive as string extras, and the amount sets the title. refresh, called
 * from onStart, loads the records into rows through RPC 75. The 清帐 header button opens an options
 * menu of payment methods. Choosing one asks for confirmation, and then payOff sends every pp_id
 * in rows with that method through RPC 76. On success the amount owed is set to zero, the title is
 * updated and the records are reloaded.
 */
package com.pelvorio.kuaima.setup.member;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

public class CreditsActivity  extends NavigateActivity {

    ListView listview = null;
    /**
     * Both stay 0 when their extras are absent. mber_credit_value is shown in the title and in the
     * payment confirmation.
     */
    int mber_id = 0;
    double mber_credit_value = 0;
    BaseAdapter adapter = null;
    JSONArray rows = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base_listview);

        listview = (ListView) this.findViewById(R.id.listview);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            if (extras.containsKey("mber_id") )
                mber_id = Integer.parseInt(extras.getString("mber_id"));

            if (extras.containsKey("mber_credit_value") )
                mber_credit_value = Api.getNumber(extras.getString("mber_credit_value"));
        }

        // The title comes from the extra, not from the loaded records.
        setTitle(String.format("欠款%s元", Api.trimFloat(mber_credit_value)));

    }

    @Override
    protected void onStart() {
        super.onStart();

        refresh();

    }

    void refresh() {

        rpc(75, mber_id, new IResponse() {
            @Override
            public void onResponse(boolean ok, Object[] response) {

                // A null response is treated the same as a failed request.
                if (ok == false || response == null) {
                    toast("请求失败！");
                    return;
                }

                if( ( Integer ) response[0] != 0 ) {
                    toast(response[1].toString());
                    return;
                }

                rows = (JSONArray) response[1];
                // The response and index 2 are passed to the application's setHostReviseID before
                // the list is rebuilt.
                KuaimaBaseApplication.theOne.setHostReviseID( response, 2 );

                showCredits();
            }
        });
    }

    void showCredits() {

        // With no rows the member is told they owe nothing; otherwise the tip is cleared.
        if(rows.length() == 0 )
            showTip("该会员没有欠款。",null);
        else
            showTip(null,null);

        adapter = new SingleArrayAdapter<Map<String, Object>>(CreditsActivity.this, R.layout.cell_image_title_info_value, (java.util.List) JSONHelper.array(rows).json2list()  ) {

            @Override
            public void renderView(View view, Map<String, Object> item, int position) {

                set( R.id.svg_view, R.raw.credit, view);
                set( R.id.tv_title, item.get("pp_dt"), view);
                set( R.id.tv_info, item.get("sales_products"), view);
                set( R.id.tv_value, item.get("pp_value"), view );
            }

            //override the cell clickable
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View cur_view = super.getView(position, convertView, parent);
                cur_view.setClickable(false);
                return cur_view;
            }


        };

        listview.setAdapter(adapter);
    }


    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        return new HeaderView.MenuButtonInfo( R.raw.payoff, 28, "清帐");
    }

    @Override
    public boolean onRightMenuClick() {
        toast("请选择会员清账付款方式");
        // The payment methods are listed in the options menu that onPrepareOptionsMenu builds.
        openOptionsMenu();

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu is cleared and rebuilt on each prepare, so entries are not added twice.
        menu.clear();

        // Each row holds a method code, a key and a label. The code serves as both the menu item
        // id and its order, so 支付宝 gets id 60 and sorts after 银行卡 at 10. The key is not read here.
        Object [][] payMethods = {{1, "cash", "现金"},
                {10, "card", "银行卡"},
                {60, "alipay", "支付宝"},
                {70, "weixin", "微信"}
        };

        for( Object []row : payMethods )
            menu.add(0, (int)row[0], ( Integer)row[0], row[2].toString());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The item id is the payment method code. It is held in a final variable so the dialog
        // callback can use it.
        final int itemId = item.getItemId();

        // The confirmation shows the amount owed with Api.trimFloat at two places.
        confirm(String.format("您确定该会员已经支付了¥%s元吗？", Api.trimFloat(mber_credit_value,2)), new MyDialog.IYESNO() {
            @Override
            public void yes() {
                payOff(itemId);
            }

            @Override
            public void no() {
            }
        });


        return true;
    }

    void payOff( int payMethod )
    {

        JSONArray pp_ids = new JSONArray();
        // Collects the pp_id of every loaded row. A row that throws JSONException is printed and
        // left out, so only the remaining records are sent.
        for (int i = 0; i < rows.length(); i++ ) {
            try {
                pp_ids.put( rows.getJSONObject(i).getInt("pp_id") );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // mber_id is sent both as the RPC id argument and as a named parameter.
        rpc( 76, mber_id, new Object[][]{
                {"pay_method", payMethod},
                {"mber_id", mber_id},
                {"pp_ids", pp_ids }
        },  new IResponse() {
            @Override
            public void onResponse( boolean ok, Object[] response) {

                if (ok == false || response == null) {
                    toast("请求失败！");
                    return;
                }

                if( ( Integer ) response[0] != 0 ) {
                    toast(response[1].toString());
                    return;
                }

                // Reload the records after paying. The debt is settled, so the title and dialog show zero.
                mber_credit_value = 0;
                setTitle(String.format("欠款%s元", Api.trimFloat(mber_credit_value)));
                // The reload replaces rows with the server's current records.
                refresh();
            }
        });

    }


}
