/*
 * Shows the voice reminder settings and edits them one at a time. refresh() reads each value from
 * the application with a default, writes its label into the row, and stores in the row's tag a URL
 * describing the editor (slider, input or check) with the setting's name, current value and a
 * request code. onActivityResult accepts only codes 1005 and 1006, saves the returned name/value
 * pair and reloads the rows. A changed speak_volume is also applied to the device.
 */
package com.pelvorio.kuaima.setup.device;

import android.content.Intent;
import android.os.Bundle;

import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

public class VoiceActivity extends NavigateActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_voice);

		this.setTitle("语音提醒");
	}
	void refresh(){
		String speak_volume=KuaimaBaseApplication.theOne.getVoiceVar("speak_volume","0");
		String bye_words=KuaimaBaseApplication.theOne.getVoiceVar("bye_words","");
		set(new Object[]{R.id.tv_name,"语音音量",R.id.tv_value,speak_volume.equals("0")?"自动":speak_volume},R.id.group_speak_volumne);
		set(R.id.tv_title,"到账提醒",R.id.sep_speak_get_money);
		set(R.id.tv_title,"前台收银",R.id.sep_speak_front);
		set(R.id.tv_title,"后台收银",R.id.sep_speak_back);
		// The slider ranges from 0, meaning automatic, up to the device maximum reported by
		// Api.getMaxVolume.
		findViewById(R.id.group_speak_volumne).setTag(Api.buildURL(
				"slider",new Object[]{
					"name","speak_volume","title","语音音量","value",speak_volume,"min","0","max",String.format("%d",Api.getMaxVolume(this)),
					"request_code",1005}));
		set(new Object[]{R.id.tv_name,"付款完成答谢语",R.id.tv_value,bye_words},R.id.group_speak_bye_words);
		findViewById(R.id.group_speak_bye_words).setTag(Api.buildURL(
				"input",new Object[]{
				"name","bye_words","title","答谢语","value",bye_words,"request_code",1005}));

		//checked&radio
		for (Object[] address_etc_and_title_but_speak : new Object[][]{
				{R.id.group_speak_alipay,"支付宝到账语音提醒","alipay_speak_out","on"},
				{R.id.group_speak_weixin,"微信收款语音提醒","weixin_speak_out","on"},
				{R.id.group_front_speak_count,"播报件数","front_speak_count","on"},
				{R.id.group_front_speak_amount_each_one,"每件播报总金额","front_speak_amount_each_one","off"},
				{R.id.group_back_speak_count,"播报件数","back_speak_count","on"},
				{R.id.group_back_speak_amount_each_one,"每件播报总金额","back_speak_amount_each_one","on"}}) {
			// Each row gives the view id, title, setting key and default; a stored value of "on"
			// shows 开启, and any other value shows 关闭.
			String value=KuaimaBaseApplication.theOne.getVoiceVar(address_etc_and_title_but_speak[2].toString(),address_etc_and_title_but_speak[3].toString());

			set(new Object[]{R.id.tv_name, address_etc_and_title_but_speak[1], R.id.tv_value,value.equals("on")?"开启":"关闭"}, (Integer)address_etc_and_title_but_speak[0]);
			//listener and passing data!!!
			findViewById((Integer)address_etc_and_title_but_speak[0]).setTag(Api.buildURL(
					"check",new Object[]{
						"name",address_etc_and_title_but_speak[2].toString(),
						"title",address_etc_and_title_but_speak[1].toString(),
						"value",value,
						"options", JSONHelper.toJsonArraysByPairs("on", "开启", "off", "关闭").toString(),
						"request_code",1006}));
		}
	}
	@Override
	protected void onStart(){
		super.onStart();
		refresh();
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((1005 != requestCode && 1006!=requestCode) || RESULT_OK != resultCode) // 如果用户没有操作则resultCode为RESULT_CANCELED
			return;
		Bundle extras = data.getExtras();
		// Results without a setting name are ignored.
		if(!extras.containsKey("name")){
			return;
		}
		final String name= extras.getString("name");
		final String value= extras.getString("value");

		KuaimaBaseApplication.theOne.setVoiceVar( name, value, new IOKFAILED() {
			@Override public void ok() {
				refresh();
				if(name.equals("speak_volume")){
					int v=Api.getVolume(VoiceActivity.this);
					int vt=Integer.parseInt(value);
					// Example with a device volume of 5: choosing 8 sends 8 with 音量放大, choosing 3
					// sends 3 with 音量减小, choosing 5 sends 0 with an empty action, and choosing 0
					// sends 0 with 音量自动.
					String action="";
					if(vt==0){
						action="音量自动";
					}else{
						if(vt>v)
							action="音量放大";
						else if(vt<v)
							action="音量减小";
					}
					KuaimaBaseApplication.theOne.setSpeakVolume(vt==v?0:vt,action);
				}}
			@Override public void failed(String err) { toast(err); }});
	}
}
