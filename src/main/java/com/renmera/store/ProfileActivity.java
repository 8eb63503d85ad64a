/*
 * Builds the personal information page as eleven fixed cell layouts with separators. renderView
 * writes a label and a value into each data row by index. Three editable rows also get tag strings
 * that name a route together with its query parameters.
 */
package com.renmera.store;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.ui.activity.NavigateActivity;

/**
 * 个人信息   页面
 */
public class ProfileActivity extends NavigateActivity {
    @Override
    public boolean isNeedSession() { return true; }

    ListView listview=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen uses the list layout with dividers, unlike the pages that use
        // activity_base_listview_without_line.
        this.setContentView(R.layout.activity_base_listview);

        this.listview = this.findViewById(R.id.listview);

        this.setTitle("个人信息");

        this.listview.setAdapter(new MultiCellAdapter(this.getLayoutInflater())
        {
            @Override
            protected Integer[] getLayoutOfRows() {
                // The order here fixes the indices used in renderView; indices 4 and 8 are the
                // separator rows.
                return new Integer[]{
                        R.layout.cell_label_svg_access,     //头像
                        R.layout.cell_label_value_access,   //名字
                        R.layout.cell_label_value_access,   //性别
                        R.layout.cell_label_value_access,   //我的地址
                        R.layout.cell_sep,
                        R.layout.cell_label_value,          //用户ID
                        R.layout.cell_label_value,          //登入方式
                        R.layout.cell_label_value,          //绑定手机号
                        R.layout.cell_sep,
                        R.layout.cell_label_value_access,   //修改密码
                        R.layout.cell_label_value_access    //退出登录
                };
            }

            @Override public void renderView(int i, Object object, View view) {
                // Row 0, the avatar cell, gets no data, so it shows only its inflated layout.
                if (i == 1) {
                    TextView textView = view.findViewById(R.id.tv_name);
                    textView.setText("名字");
                    TextView textValue = view.findViewById(R.id.tv_value);
                    textValue.setText("网民张");

                    // The tag is a route named input whose percent-encoded query carries title and
                    // default parameters for the editing screen.
                    view.setTag("input?title=%e5%90%8d%e5%ad%97&default=%e7%bd%91%e6%b0%91%e5%bc%a0");   //name default
                } else if (i == 2) {
                    TextView textView = view.findViewById(R.id.tv_name);
                    textView.setText("性别");
                    TextView textValue = view.findViewById(R.id.tv_value);
                    textValue.setText("男");

                    // The route is named check and carries title, options and default parameters,
                    // percent-encoded in the same way.
                    view.setTag("check?title=%e6%80%a7%e5%88%ab&options=%e7%94%b7%2c%e5%a5%b3&default=%e7%94%b7");   //title options default
                } else if (i == 3) {
                    TextView textView = view.findViewById(R.id.tv_name);
                    textView.setText("我的地址");
                    TextView textValue = view.findViewById(R.id.tv_value);
                    textValue.setText("未设定");

                    // This tag is a bare route with no parameters.
                    view.setTag("addresses");
                } else if (i == 5) {
                    TextView textView = view.findViewById(R.id.tv_name);
                    textView.setText("用户ID");
                    TextView textValue = view.findViewById(R.id.tv_value);
                    textValue.setText("92817711");
                } else if (i == 6) {
                    TextView textView = view.findViewById(R.id.tv_name);
                    textView.setText("登入方式");
                    TextView textValue = view.findViewById(R.id.tv_value);
                    textValue.setText("QQ");
                } else if (i == 7) {
                    TextView textView = view.findViewById(R.id.tv_name);
                    textView.setText("绑定手机号");
                    TextView textValue = view.findViewById(R.id.tv_value);
                    textValue.setText("<未绑定>");
                } else if (i == 9) {
                    TextView textView = view.findViewById(R.id.tv_name);
                    textView.setText("修改密码");
                    TextView textValue = view.findViewById(R.id.tv_value);
                    textValue.setText("");
                } else if (i == 10) {
                    TextView textView = view.findViewById(R.id.tv_name);
                    textView.setText("退出登入");
                    TextView textValue = view.findViewById(R.id.tv_value);
                    textValue.setText("");
                }
            }
        });
    }

}
