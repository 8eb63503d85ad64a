/*
 * Edits a single value and returns it to the caller. The launching intent's extras configure the
 * field: name, title, value or default, hint, numeric and single. onOK sends name, title and the
 * current text back with RESULT_OK, then finishes. It is reached from the header's OK button or,
 * in single-line mode, from the Enter key.
 */
package com.renmera.store;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.pelvorio.comm.ui.activity.BannerView;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.view.SVGButton;

public class InputActivity extends NavigateActivity
{
	EditText editText = null;
	SVGButton btnClear = null;
	/**
	 * These stay empty strings when the intent has no extras, and onOK then returns an empty name
	 * and title.
	 */
	String name = "";
	String title = "";
	String value = "";
	@Override
	protected boolean shouldShowBanner(BannerView.BANNER_TYPE bannerType) {
		// The banner is hidden for every banner type.
		return false;
	}

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input);
        editText = (EditText)findViewById(R.id.edit_text);
        btnClear = (SVGButton)findViewById(R.id.btn_clear);
        
        Bundle bundle = getIntent().getExtras();
        if (bundle != null){
        	name = bundle.getString("name");
        	title = bundle.getString("title");
        	// value takes precedence over default when both are present; either way
        	// select-all-on-focus lets the first keystroke replace the prefilled text.
        	if (bundle.containsKey("value")){
        		value = bundle.getString("value");
        		editText.setSelectAllOnFocus(true);
        	} else if (bundle.containsKey("default")){
        		value = bundle.getString("default");
        		editText.setSelectAllOnFocus(true);
        	}
        	if (bundle.containsKey("hint")){
        		editText.setHint(bundle.getString("hint"));
        	}
        	// Only the exact string "true" enables the decimal number keyboard.
        	if (bundle.containsKey("numeric") && bundle.getString("numeric").equals("true")){
        		editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        	}
        	// single defaults to true when the key is absent; any other string switches the field
        	// to multi-line.
        	boolean bSingle = !bundle.containsKey("single") || bundle.getString("single").equals("true");
        	if (!bSingle){
        		// The multi-line flag is OR-ed onto the current type, so a numeric field keeps its
        		// number class.
        		editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        		editText.setSingleLine(false);
        	}

        	setTitle(title);
        	editText.setText(value);

        	// Only single-line fields get this listener, so in multi-line mode Enter is left to
        	// the EditText.
        	if (bSingle){
        		editText.setOnKeyListener(new View.OnKeyListener() {
        			@Override
        			public boolean onKey(View v, int keyCode, KeyEvent event) {
        				// Enter is consumed on both down and up, so the field never receives it,
        				// but onOK fires only on ACTION_UP, giving one submit per press.
        				if (keyCode ==  KeyEvent.KEYCODE_ENTER){
        					if (event.getAction() == KeyEvent.ACTION_UP){
        						onOK();
        					}
        					return true;
        				}
        				return false;
        			}
        		});
        	}
        }
        
        btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setText("");
			}
        });
        // Focus and the keyboard come last, after the text and input type are set.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        showKeyboard(editText, true);
    }
    
	@Override
	protected void onStart() {
		super.onStart();
	}
    
	@Override
	protected void onStop() {
		super.onStop();
	}

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
    	return new HeaderView.MenuButtonInfo(R.raw.ok, 18.0f);
    }
    
    @Override
    public boolean onRightMenuClick(){
    	onOK();
    	return true;
    }
    
    /**
     * Echoes the incoming name and title back unchanged alongside the field's text at the moment
     * of the call, then closes the screen.
     */
    void onOK(){
    	// 设置返回值。
    	Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("title", title);
        bundle.putString("value", editText.getText().toString());

        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
}
