/*
 * Edits a single member: an mber_id of 0 means adding a new member, and a positive id makes
 * refresh, which runs on every onStart, load the existing record from the server. All row values
 * live in the shared mber_info JSON object. showMember builds a MultiCellAdapter whose renderView
 * reads mber_info through getItemValue and whose saveViewData writes the edit rows back into it.
 * The header's confirm button calls onOK, which copies the edits into mber_info with saveRowsData,
 * validates name, phone and discount rate, and then calls doCommit. doCommit sends mber_info and,
 * on success, closes the screen with RESULT_OK.
 */
package com.pelvorio.kuaima.setup.member;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import org.json.JSONException;
import org.json.JSONObject;

//会员信息编辑

public class MemberActivity extends NavigateActivity {

    ListView listview = null;
    MultiCellAdapter adapter = null;
    /**
     * Single source of truth for every row: filled with defaults for a new member, replaced
     * wholesale by the server copy in refresh, and mutated in place by saveViewData.
     */
    JSONObject mber_info = new JSONObject();
    /**
     * 0 selects add mode; it also stays 0 when no mber_id extra is passed, in which case mber_info
     * starts empty without the defaults below.
     */
    int mber_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member);

        listview = (ListView)findViewById(R.id.listview);

        Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
            if(bundle.containsKey( "mber_id" )){
                // The id arrives as a string extra and is parsed here, so the caller must pass a
                // numeric string.
                mber_id = Integer.parseInt( bundle.getString( "mber_id" ) );

                // Defaults for a new member: status 1 and both rates at 1.0, so the discount and
                // score-rate fields start filled instead of blank.
                if(mber_id==0){
                    try{
                        mber_info.put( "mber_status", 1 );
                        mber_info.put( "mber_discount_rate", 1.0 );
                        mber_info.put( "mber_score_rate", 1.0 );
                    } catch(JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        }

        setTitle(mber_id==0? "添加会员" : "会员信息" );
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Running refresh from onStart rather than onCreate reloads and redraws the rows each time
        // the screen becomes visible again.
        refresh();
    }

    /**
     * For an existing member, showMember runs only after a successful server response; for a new
     * member it runs at once on the defaults.
     */
    void refresh(){
        if(mber_id>0){
            rpc( 67, mber_id, new IResponse() {
                @Override
                public void onResponse(boolean success, Object[] response) {
                    if (!success) {
                        alert( "请求失败！" );
                        return;
                    }

                    // Response convention: response[0] is a status code where 0 means success,
                    // otherwise response[1] carries the message to show.
                    if (((int)response[0])!=0) {
                        alert( (String) response[1] );
                        return;
                    }

                    // Replaces the local object, so any values put into the earlier mber_info are
                    // dropped in favour of the server copy.
                    mber_info = (JSONObject)response[1];

                    showMember();
                }
            } );
        } else {
            showMember();
        }
    }

    void showMember(){

        adapter = new MultiCellAdapter( this ) {
            @Override
            public Integer[] getLayoutOfRows() {
                // Add mode shows only the four editable rows: name, phone, discount rate and score
                // rate.
                if(mber_id==0)
                    return new Integer[]{
                            R.layout.cell_label_edit,
                            R.layout.cell_label_edit,
                            R.layout.cell_label_edit,
                            R.layout.cell_label_edit,

                    };

                // Existing members get a separator at row 4, score at row 5 and credit at row 6;
                // beauty mode adds the held-projects row 7.
                if(KuaimaBaseApplication.theOne.isBeauty()) {
                    return new Integer[]{
                        R.layout.cell_label_edit,
                        R.layout.cell_label_edit,
                        R.layout.cell_label_edit,
                        R.layout.cell_label_edit,
                        R.layout.cell_sep,
                        R.layout.cell_label_value_access,
                        R.layout.cell_label_value_access,

                        R.layout.cell_label_value_access,
                    };
                }

                return new Integer[]{
                        R.layout.cell_label_edit,
                        R.layout.cell_label_edit,
                        R.layout.cell_label_edit,
                        R.layout.cell_label_edit,
                        R.layout.cell_sep,
                        R.layout.cell_label_value_access,
                        R.layout.cell_label_value_access               };

            }

            @Override
            public void renderView(int row, Object data, View view) {
                // Rows are matched by index, so these branches must stay in step with
                // getLayoutOfRows; row 4 is the separator and has no branch.
                if(row==0){
                    set( R.id.tv_name, "会员名:", view );
                    set( R.id.et_value, getItemValue( "mber_name" ), view );
                    EditText et = (EditText)view.findViewById( R.id.et_value );
                    et.setHint( "请输入会员姓名");
                } else if(row==1){
                    set( R.id.tv_name, "手机号:", view );
                    set( R.id.et_value, getItemValue( "mber_phone" ), view );

                    EditText et = (EditText)view.findViewById( R.id.et_value );
                    et.setInputType( InputType.TYPE_CLASS_PHONE );
                    et.setHint("请输入会员手机号");
                } else if(row==2){
                    set( R.id.tv_name, "会员折扣:", view );
                    set( R.id.et_value, getItemValue( "mber_discount_rate"), view );

                    EditText et = (EditText)view.findViewById( R.id.et_value );
                    if(et!=null){
                        et.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
                        et.setHint( "输入小数，如0.9表示9折" );
                    }
                } else if(row==3){
                    set( R.id.tv_name, "积分系数:", view );
                    set( R.id.et_value, getItemValue( "mber_score_rate" ), view );

                    EditText et = (EditText)view.findViewById( R.id.et_value );
                    if(et!=null) {
                        et.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
                        et.setHint( "每消费一元所获得积分数量" );
                    }
                } else if(row==5){
                    set( R.id.tv_name, "会员积分:", view );
                    // A missing or empty score is shown as 0, so the row always displays a number,
                    // for example 120.0 becomes "共120分".
                    Object value = getItemValue( "mber_score" );
                    if(Api.isNullOrEmpty(value)) value = 0;
                    if(Api.getNumber( value )!=null){
                        set( R.id.tv_value, String.format( "共%.0f分", Api.getNumber( value )), view );

                        // The built URL carries the member id, current score and request code
                        // 1005, and is stored on the row's view tag.
                        String url = Api.buildURL( "scores", new Object[]{ "mber_id", String.format( "%d", mber_id), "mber_score", value.toString(),
                                "request_code", 1005 } );
                        view.setTag( url );
                    }
                } else if(row==6){
                    set( R.id.tv_name, "会员欠款:", view );
                    Object value = getItemValue( "mber_credit_value" );
                    if(Api.isNullOrEmpty(value)) value = 0;
                    Double amount = Api.getNumber( value );
                    // A missing, unparsable or zero credit shows "-" and sets no tag; for example
                    // 35.5 shows "35.50" and gets a credits URL.
                    if(amount==null || amount==0)
                        set( R.id.tv_value, "-", view );
                    else {
                        set( R.id.tv_value, String.format( "%.2f", amount), view );
                        String url = Api.buildURL( "credits", new Object[]{ "mber_id", String.format( "%d", mber_id), "mber_credit_value", amount.toString(),
                                "request_code", 1005 } );
                        view.setTag( url );
                    }
                } else if(row==7){
                    set( R.id.tv_name, "持有项目:", view );
                    // Shows "-" unless remain_number_of_times is present, in which case both
                    // counts are formatted with %d, for example 2 and 5 give "2项5次".
                    String project_value = "-";
                    if(!Api.isNullOrEmpty( getItemValue( "remain_number_of_times" ) )){
                        project_value = String.format( "%d项%d次", getItemValue( "remain_product_count" ), getItemValue( "remain_number_of_times" ) );
                    }
                    set( R.id.tv_value, project_value, view );
                    // Unlike the score and credit rows, this row always gets its URL tag, even
                    // when the member holds no projects.
                    String url = Api.buildURL( "projects", new Object[]{ "mber_id", String.format( "%d", mber_id), "request_code", 1005 } );
                    view.setTag(url);
                }
            }

            @Override
            protected boolean saveViewData(int row, View view) {
                // Writes straight into mber_info, so onOK validates exactly what was typed after
                // saveRowsData has run.
                JSONObject info = mber_info;

                try {
                    if (row == 0) {
                        Object value = get( R.id.et_value, view );
                        info.put( "mber_name", value );
                    } else if (row == 1) {
                        Object value = get( R.id.et_value, view );
                        info.put( "mber_phone", value );
                    } else if (row == 2) {
                        String value = (String) get( R.id.et_value, view );
                        // A cleared rate field is stored as JSONObject.NULL; otherwise the typed
                        // text is stored as a string, and onOK checks later that it is numeric.
                        if (Api.isNullOrEmpty( value )) info.put( "mber_discount_rate", JSONObject.NULL );
                        else
                            info.put( "mber_discount_rate", value );
                    } else if (row == 3) {
                        String value = (String) get( R.id.et_value, view );
                        if (Api.isNullOrEmpty( value )) info.put( "mber_score_rate", JSONObject.NULL );
                        else
                            info.put( "mber_score_rate", value );
                    }

                    // Non-edit rows write nothing but still report success; false is returned only
                    // when a put throws.
                    return true;
                } catch(JSONException e){
                    e.printStackTrace();
                    return false;
                }
            }
        };

        listview.setAdapter( adapter );
    }

    /**
     * Returns null when the key is absent; a key holding JSONObject.NULL returns that NULL object
     * rather than null.
     */
    Object getItemValue(String key){
        JSONObject info = mber_info;
        try {
            if(info.has( key )){
                return info.get( key );
            }
        } catch(JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        return new HeaderView.MenuButtonInfo( R.raw.ok, 22.0F);
    }

    @Override
    public boolean onRightMenuClick() {
        // Passes null as the view because onOK does not use its argument.
        onOK( null );
        return true;
    }

    public void onOK(View view){

        // Must run before the checks below, because validation reads mber_info rather than the
        // EditText views.
        adapter.saveRowsData();

        try {
            String name = mber_info.getString( "mber_name" );
            String phone = mber_info.getString( "mber_phone" );
            // At least one of name and phone is required; a name alone is enough and skips the
            // phone checks.
            if (Api.isNullOrEmpty( name ) && Api.isNullOrEmpty( phone )) {
                toast( "请至少输入会员名或手机号中的一项！" );
                return;
            }

            // A non-empty phone must be exactly 11 characters and must also pass Api.checkPhone.
            if (!Api.isNullOrEmpty( phone )) {
                if (phone.length() != 11) {
                    toast( "请输入11位手机号！" );
                    return;
                }

                if (!Api.checkPhone(phone)) {
                    toast( "请输入准确有效的手机号码！");
                    return;
                }
            }

            // A discount rate that is not numeric blocks saving; a value above 1, for example 1.2,
            // asks for confirmation, while 0.9 goes straight to doCommit.
            Object rate = mber_info.get( "mber_discount_rate" );
            if(!Api.isNullOrEmpty(rate)){
                if(Api.getNumber( rate )==null){
                    toast( "请输入有效的折扣率！" );
                    return;
                }

                if(Double.parseDouble(rate.toString())>1){
                    confirm( "折扣率通常为小于1的小数，您确定该会员的折扣率是正确的的吗？", new MyDialog.IYESNO() {
                        @Override
                        public void yes() {
                            doCommit();
                        }

                        @Override
                        public void no() {

                        }
                    } );
                    // Returning here leaves the commit to the dialog's yes() callback, so
                    // answering no keeps the screen open without saving.
                    return ;
                }
            }
        } catch(JSONException e){
            e.printStackTrace();
        }

        // A JSONException raised by the reads above is only logged, and execution then continues
        // to this commit.
        doCommit();
    }

    void doCommit(){
        // Sends the whole mber_info with mber_id; an id of 0 goes through the same call for a new
        // member.
        rpc( 63, mber_id, mber_info, new IResponse() {
            @Override
            public void onResponse(boolean success, Object[] response) {
                // Transport failures return silently here, unlike refresh, which alerts.
                if (!success) {
                    return;
                }

                if (((int)response[0])!=0) {
                    alert( (String) response[1] );
                    return;
                }

                // On success the result is RESULT_OK, so the caller can tell that the member was
                // added or changed.
                toast( mber_id==0? "添加成功！" : "保存成功！" );
                finishWithResult( Activity.RESULT_OK );
            }
        } );
    }
}
