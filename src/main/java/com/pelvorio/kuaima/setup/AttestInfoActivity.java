/*
 * Shows and edits the real-name verification data for either the shop admin or an employee, chosen
 * by KuaimaBaseApplication.theOne.is_admin, in a list of label/value rows. onCreate builds a
 * MultiCellAdapter whose row map depends on the role and on isModifyAble(), then asks the
 * application to reload its info and, when that succeeds, showAttestInfo sets the tip, reject
 * comment and save button. Editable rows carry an action URL with request_code 1005 in their view
 * tag; the matching results return through onActivityResult, which stores the new value and
 * refreshes the list. onOK checks that every required field is filled and then submits the
 * verification by rpc.
 */
package com.pelvorio.kuaima.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.session.IResponseContext;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

import java.util.Date;

import org.json.JSONException;

public class AttestInfoActivity extends NavigateActivity 
{
	/**
	 * List whose rows are drawn by the adapter built in onCreate.
	 */
	ListView listview;
	/**
	 * Shared with showAttestInfo, onStart and the result callbacks, which call
	 * notifyDataSetChanged on it to redraw rows after data changes.
	 */
	BaseAdapter adapter;

	/**
	 * Reads the admin status for admins and the employee status otherwise; statuses 10 and 2 lock
	 * editing, and any other value (for example 3 or 0) allows it.
	 */
	boolean isModifyAble()
	{
		int admin_attest_status = KuaimaBaseApplication.theOne.is_admin?KuaimaBaseApplication.theOne.admin_attest_status:KuaimaBaseApplication.theOne.wek_attest_status;
		if(admin_attest_status == 10)
			return false;
		return admin_attest_status != 2;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attestation);

		this.listview = (ListView)findViewById(R.id.listview);

		// Admins see the exit button only when this activity is the task root; employees never see
		// it.
		if(KuaimaBaseApplication.theOne.is_admin)
		{
			this.setTitle("实名认证");
			if(this.isTaskRoot()==true)
				findViewById(R.id.btn_exit).setVisibility(View.VISIBLE);
		}
		else
		{
			this.setTitle("员工实名认证");
			findViewById(R.id.btn_exit).setVisibility(View.GONE);
		}

		// Reloads application info first so the status read by showAttestInfo is current; on
		// failure nothing is shown beyond the defaults.
		KuaimaBaseApplication.theOne.loadOutAppInfo(new IOKFAILED() 
		{
			@Override
			public void ok() 
			{
				showAttestInfo();
			}

			@Override
			public void failed(String detail) 
			{
			}
		}, this);

		// Rows are drawn by position, and each position looks up its entry in getMap(), so the
		// layout list and the rendering always follow the same map.
		adapter = new MultiCellAdapter(this)
		{
			// Each entry is {field name, cell layout} and a null entry is a separator. When
			// editing is locked, every row uses the plain label/value layout instead of the access
			// layout.
			Object[][] getMap()
			{
				if(KuaimaBaseApplication.theOne.is_admin==true)
				{
					int cell_layout = R.layout.cell_label_value_access;
					if(isModifyAble()==false)
						cell_layout=R.layout.cell_label_value;
					// Admins get 12 rows and can edit shop fields; phone_no always uses the plain
					// layout because it is never editable.
					return new Object [][]
					{
						{"phone_no",R.layout.cell_label_value},
						{"shop_name",cell_layout},
						{"shop_address",cell_layout},
						{"shop_position_lng_lat",cell_layout},
						{"shop_id_pic",cell_layout},
						{"shop_real_pic",cell_layout},
						null,
						{"person_name",cell_layout},
						{"person_id_no",cell_layout},
						{"persion_id_card_pic_front",cell_layout},
						{"persion_id_card_pic_back",cell_layout},
						{"person_pic_face_with_id_card",cell_layout}
					};
				}
				else
				{
					// Employees get 8 rows; shop_name, phone_no and person_name are fixed and only
					// the ID number and the three photos follow isModifyAble().
					int cell_layout = R.layout.cell_label_value_access;
					if(isModifyAble()==false)
						cell_layout=R.layout.cell_label_value;
					return new Object [][]
					{
						{"shop_name",R.layout.cell_label_value},
						{"phone_no",R.layout.cell_label_value},
						null,
						{"person_name",R.layout.cell_label_value},
						{"person_id_no",cell_layout},
						{"persion_id_card_pic_front",cell_layout},
						{"persion_id_card_pic_back",cell_layout},
						{"person_pic_face_with_id_card",cell_layout}
					};
				}
			}
			
			// Maps each row to a layout: null gives the separator, a two-element entry gives its
			// own layout, and a one-element entry falls back to the image row layout.
			@Override
			public Integer[] getLayoutOfRows()
			{
				Object[][] map = getMap();
				Integer[] rst = new Integer[map.length];
				for(int ix=0;ix<map.length;++ix)
				{
					if(map[ix]==null)
						rst[ix] = R.layout.cell_sep;
					else if(map[ix].length>1)
						rst[ix] = (Integer) map[ix][1];
					else
						rst[ix] = R.layout.cell_image_label_value_access;
				}
				return rst;
			}
			
			// Fills the name and value labels for one row and, when editing is allowed, stores the
			// action URL for that row in the cell's tag.
			@Override
			public void renderView(int loc,Object itemModel,View cellView)
			{
				Object[][] map = getMap();
				// Separator rows and positions past the map are left untouched.
				if(loc>=map.length)
					return;
				Object[] col = map[loc];
				if(col==null)
					return;
				
				TextView tv_name = (TextView)cellView.findViewById(R.id.tv_name);
				TextView tv_value = (TextView)cellView.findViewById(R.id.tv_value);
				// Skips cells whose layout lacks either label, such as the separator layout.
				if(tv_name==null || tv_value == null)
					return;
				
				// The first element of the map entry selects which field this row shows.
				String varName = col[0].toString();
				if(varName.equals("phone_no"))
				{
					if(KuaimaBaseApplication.theOne.is_admin==true)
					{
						tv_name.setText("账号");
						tv_value.setText(KuaimaBaseApplication.theOne.app_bind_phone);
					}
					else
					{
						tv_name.setText("员工手机号");
						tv_value.setText(KuaimaBaseApplication.theOne.account);
					}
				}
				else if(varName.equals("shop_name"))
				{
					tv_name.setText("店铺名称");
					String default_value = KuaimaBaseApplication.theOne.shop_info.optString(varName);
					tv_value.setText(default_value);

					// The tag is only set while editable; its request_code 1005 is the same code
					// onActivityResult accepts, so the edited value comes back there.
					if(isModifyAble())
						cellView.setTag(Api.buildURL(
							"input",
							new Object[] 
							{ 
								"request_code",Integer.valueOf(1005) ,
								"name", varName, 
								"title", "店铺名称" ,
								"default", default_value
							}));
				}
				else if(varName.equals("shop_address"))
				{
					tv_name.setText("店铺地址");
					String default_value = KuaimaBaseApplication.theOne.shop_info.optString(varName);
					tv_value.setText(default_value);
					if(isModifyAble())
						cellView.setTag(Api.buildURL(
							"input",
							new Object[] 
							{ 
								"request_code",Integer.valueOf(1005) ,
								"name", varName, 
								"title", "店铺地址" ,
								"default", default_value
							}));
				}
				else if(varName.equals("shop_id_pic"))
				{
					tv_name.setText("企业/店铺营业执照照片");
					// Photo fields only show whether a value exists, not the value itself; the
					// text switches between capture/view prompts when editable and
					// uploaded/not-uploaded when locked.
					String v = KuaimaBaseApplication.theOne.getAttestationVar(varName,"");
					if(isModifyAble())
					{
						cellView.setTag(Api.buildURL(
							"capture",
							new Object[] 
							{ 
								"request_code",Integer.valueOf(1005) ,
								"name", varName, 
								"title", "营业执照照片" ,
								"default", v
							}));
						tv_value.setText(Api.isNullOrEmpty(v)?"点击拍摄":"点击查看");
					}
					else
					{
						tv_value.setText(Api.isNullOrEmpty(v)?"未上传":"已上传");
					}
				}
				else if(varName.equals("shop_real_pic"))
				{
					tv_name.setText("企业/店铺场地照片");
					String v = KuaimaBaseApplication.theOne.getAttestationVar(varName,"");
					if(isModifyAble())
					{
						cellView.setTag(Api.buildURL(
							"capture",
							new Object[] 
							{ 
								"request_code",Integer.valueOf(1005) ,
								"name", varName, 
								"title", "场地照片" ,
								"default", v
							}));
						tv_value.setText(Api.isNullOrEmpty(v)?"点击拍摄":"点击查看");
					}
					else
					{
						tv_value.setText(Api.isNullOrEmpty(v)?"未上传":"已上传");
					}
				}
				else if(varName.equals("shop_position_lng_lat"))
				{
					tv_name.setText("店铺定位");
					// The stored position is "lng,lat"; any other shape, including an empty
					// string, leaves both coordinates empty.
					String lng = "",lat="";
					String v = KuaimaBaseApplication.theOne.getAttestationVar(varName,"");
					// For example "116.4,39.9" splits into lng "116.4" and lat "39.9"; "" splits
					// into one element and fails the length check.
					String[] lng_lat = v.split(",");
					if(lng_lat.length==2)
					{
						lng = lng_lat[0];
						lat = lng_lat[1];
					}
					// The map action gets the current coordinates so an existing mark can be
					// shown.
					if(isModifyAble())
					{
						cellView.setTag(Api.buildURL(
							"baidu_map",
							new Object[] 
							{ 
								"request_code",Integer.valueOf(1005) ,
								"url", String.format("http://%s/baidu_map.html", "www.shop-pos.example"),
								"title", "标注位置" ,
								"name", varName ,
								"lng", lng ,
								"lat", lat 
							}));
						tv_value.setText(Api.isNullOrEmpty(v)?"点击标注":"点击查看");
					}
					else
					{
						tv_value.setText(Api.isNullOrEmpty(v)?"未标注":"已标注");
					}
				}
				else if(varName.equals("person_name"))
				{
					// Only admins can enter a name here; employees see user_name from the
					// application with no tag.
					if(KuaimaBaseApplication.theOne.is_admin==true)
					{
						tv_name.setText("负责人姓名");
						String v = KuaimaBaseApplication.theOne.getAttestationVar(varName,"");
						if(isModifyAble())
							cellView.setTag(Api.buildURL(
								"input",
								new Object[] 
								{ 
									"request_code",Integer.valueOf(1005) ,
									"name", varName, 
									"title", "姓名" ,
									"default", v
								}));
						tv_value.setText(Api.ifNullOrEmpty(v, ""));
					}
					else
					{
						tv_name.setText("员工姓名");
						tv_value.setText(KuaimaBaseApplication.theOne.user_name);
					}
				}
				else if(varName.equals("person_id_no"))
				{
					tv_name.setText("身份证号");
					String default_value = KuaimaBaseApplication.theOne.getAttestationVar(varName,"");
					tv_value.setText(Api.ifNullOrEmpty(default_value, ""));
					if(isModifyAble())
						cellView.setTag(Api.buildURL(
							"input",
							new Object[] 
							{ 
								"request_code",Integer.valueOf(1005) ,
								"name", varName, 
								"title", "身份证号" ,
								"default", default_value
							}));
				}
				else if(varName.equals("persion_id_card_pic_front"))
				{
					tv_name.setText("身份证照片-正面");
					String v = KuaimaBaseApplication.theOne.getAttestationVar(varName,"");
					if(isModifyAble())
					{
						cellView.setTag(Api.buildURL(
							"capture",
							new Object[] 
							{ 
								"request_code",Integer.valueOf(1005) ,
								"name", varName, 
								"title", "身份证照片-正面" ,
								"default", v
							}));
						tv_value.setText(Api.isNullOrEmpty(v)?"点击拍摄":"点击查看");
					}
					else
					{
						tv_value.setText(Api.isNullOrEmpty(v)?"未上传":"已上传");
					}
				}
				else if(varName.equals("persion_id_card_pic_back"))
				{
					tv_name.setText("身份证照片-反面");
					String v = KuaimaBaseApplication.theOne.getAttestationVar(varName,"");
					if(isModifyAble())
					{
						cellView.setTag(Api.buildURL(
							"capture",
							new Object[] 
							{ 
								"request_code",Integer.valueOf(1005) ,
								"name", varName, 
								"title", "身份证照片-反面" ,
								"default", v
							}));
						tv_value.setText(Api.isNullOrEmpty(v)?"点击拍摄":"点击查看");
					}
					else
					{
						tv_value.setText(Api.isNullOrEmpty(v)?"未上传":"已上传");
					}
				}
				else if(varName.equals("person_pic_face_with_id_card"))
				{
					tv_name.setText("本人持证照片");
					String v = KuaimaBaseApplication.theOne.getAttestationVar(varName,"");
					if(isModifyAble())
					{
						cellView.setTag(Api.buildURL(
							"capture",
							new Object[] 
							{ 
								"request_code",Integer.valueOf(1005) ,
								"name", varName, 
								"title", "本人持证照片" ,
								"default", v
							}));
						tv_value.setText(Api.isNullOrEmpty(v)?"点击拍摄":"点击查看");
					}
					else
					{
						tv_value.setText(Api.isNullOrEmpty(v)?"未上传":"已上传");
					}
				}
			}
		};
		
		listview.setAdapter(adapter);
	}
	
	/**
	 * No right header button unless this activity is the task root; admins get a help button,
	 * employees an exit button.
	 */
	@Override
	public HeaderView.MenuButtonInfo getRightMenu() 
	{
		if(this.isTaskRoot()==false)
			return null;
		if(KuaimaBaseApplication.theOne.is_admin==true)
		{
			return new HeaderView.MenuButtonInfo(
				R.raw.help_down, //background_resource
				22.0F,	//text_size_in_sp
				"帮助"	//button_text
				);
		}
		else
		{
			return new HeaderView.MenuButtonInfo(
				R.raw.exit_down, //background_resource
				22.0F,	//text_size_in_sp
				"退出"	//button_text
				);
		}
	}

	/**
	 * Admins open the support URL in a web page, employees get the exit confirmation; returning
	 * true marks the click as handled.
	 */
	@Override
	public boolean onRightMenuClick() 
	{
		if(KuaimaBaseApplication.theOne.is_admin==true)
		{
			doAction(Api.buildURL("web",new Object[]{"url",KuaimaBaseApplication.theOne.app_support_url,"title","获得帮助"}));
		}
		else
		{
			onExit(null);
		}
		return true;
	}
	
	/**
	 * Exits the whole application only after the user confirms.
	 */
	public void onExit(View sender)
	{
		confirm("您确定要退出吗？",new IOK()
		{
			@Override
			public void onOK() 
			{
				KuaimaShouyinApplication.theOne.exit();
			}
		});
	}

	/**
	 * Clears the tip, reject comment and save button, redraws the rows, then sets them again
	 * according to the current status.
	 */
	void showAttestInfo()
	{
		set(R.id.txt_tip,"");
		set(R.id.txt_reject_comment,"");
		set(R.id.btn_save,null);
		adapter.notifyDataSetChanged();
		
		// Status and reject comment come from the admin fields for admins and from the employee
		// fields otherwise, as in isModifyAble().
		int admin_attest_status = KuaimaBaseApplication.theOne.is_admin?KuaimaBaseApplication.theOne.admin_attest_status:KuaimaBaseApplication.theOne.wek_attest_status;
		String admin_attest_comment =KuaimaBaseApplication.theOne.is_admin? KuaimaBaseApplication.theOne.admin_attest_comment:KuaimaBaseApplication.theOne.wek_attest_comment;
		// Statuses 10 and 2 show only a tip and no save button; status 3 shows the reject comment
		// with a resubmit button; status 0 shows a submit button. Any other status keeps the
		// cleared state.
		if(admin_attest_status == 10)
		{
			set(R.id.txt_tip, " * 已认证。");
			set(R.id.txt_reject_comment,null);
			set(R.id.btn_save,null);
		}
		else if(admin_attest_status == 2)
		{
			set(R.id.btn_save,null);
			set(R.id.txt_tip, " * 认证审核将在5个工作日内完成。");
			set(R.id.txt_reject_comment,null);
		}
		else if( admin_attest_status == 3)
		{
			// The title here does not depend on the role.
			setTitle("实名认证 - 未通过");
			set(R.id.btn_save,"重新认证");
			set(R.id.txt_tip,null);
			set(R.id.txt_reject_comment," * "+admin_attest_comment);
		}
		else if( admin_attest_status == 0)
		{
			// With app_block_mode 2 the tip text differs between admin and employee; otherwise one
			// general tip is used.
			if(KuaimaBaseApplication.theOne.app_block_mode==2)
			{
				if(KuaimaBaseApplication.theOne.is_admin==true)
					set(R.id.txt_tip," * 您的店铺待需实名认证，提交信息后认证审核将在5个工作日内完成。");
				else
					set(R.id.txt_tip," * 您的店铺需要您完成实名认证，提交信息后认证审核将在5个工作日内完成。");
				
				set(R.id.txt_reject_comment,null);
				set(R.id.btn_save,"提交认证");
			}
			else
			{
				set(R.id.txt_tip," * 提交后认证审核将在5个工作日内完成。");
				set(R.id.txt_reject_comment,null);
				set(R.id.btn_save,"提交认证");
			}
		}
	}
	
	/**
	 * Validates the form, confirms with the user and submits it; each check stops at the first
	 * missing field with an alert.
	 */
	public void onOK(View sender)
	{
		// Refuses submission when the app validity ends before three months from now, for example
		// if it ends in two months.
		if(KuaimaBaseApplication.theOne.app_valid_date.before(Api.datetime.nextMonths(new Date(),3)))
		{
			alert("软件有效期不足3个月，无法进行店铺实名认证！");
			return;
		}
		// Only admins must supply the shop name, address, position, licence photo, site photo and
		// person name.
		if(KuaimaBaseApplication.theOne.is_admin==true)
		{
			if(Api.isNullOrEmpty(KuaimaBaseApplication.theOne.shop_info.optString("shop_name")))
			{
				alert("信息不完整，请设置您的店铺名称！");
				return;
			}
			if(Api.isNullOrEmpty(KuaimaBaseApplication.theOne.shop_info.optString("shop_address")))
			{
				alert("信息不完整，请设置您的店铺地址！");
				return;
			}
			if(Api.isNullOrEmpty(KuaimaBaseApplication.theOne.getAttestationVar("shop_position_lng_lat","")))
			{
				alert("信息不完整，请标注店铺位置！");
				return;
			}
			if(Api.isNullOrEmpty(KuaimaBaseApplication.theOne.getAttestationVar("shop_id_pic","")))
			{
				alert("信息不完整，请拍摄营业执照照片！");
				return;
			}
			if(Api.isNullOrEmpty(KuaimaBaseApplication.theOne.getAttestationVar("shop_real_pic","")))
			{
				alert("信息不完整，请拍摄营业场所照片！");
				return;
			}
			if(Api.isNullOrEmpty(KuaimaBaseApplication.theOne.getAttestationVar("person_name","")))
			{
				alert("信息不完整，请填写责任人姓名！");
				return;
			}
		}
		// These four checks apply to both roles.
		if(Api.isNullOrEmpty(KuaimaBaseApplication.theOne.getAttestationVar("person_id_no","")))
		{
			alert("信息不完整，请填写责任人身份证号！");
			return;
		}
		if(Api.isNullOrEmpty(KuaimaBaseApplication.theOne.getAttestationVar("persion_id_card_pic_front","")))
		{
			alert("信息不完整，请拍摄上传身份证正面照片！");
			return;
		}
		if(Api.isNullOrEmpty(KuaimaBaseApplication.theOne.getAttestationVar("persion_id_card_pic_back","")))
		{
			alert("信息不完整，请拍摄上传身份证反面照片！");
			return;
		}
		if(Api.isNullOrEmpty(KuaimaBaseApplication.theOne.getAttestationVar("person_pic_face_with_id_card","")))
		{
			alert("信息不完整，请拍摄上传责任人本人手持身份证照片！");
			return;
		}
		
		confirm("您确定要提交认证吗？",new IOK() 
		{
			@Override
			public void onOK() 
			{
				// values[0] is a result code and values[1] the message to show; a failed call
				// shows a fixed failure alert.
				rpc(100, 1, new IResponse() 
				{
					@Override
					public void onResponse(boolean success, Object[] values) 
					{
						if(success==false)
						{
							alert("提交认证失败！");
							return;
						}
						// Code 0 is the success path: its message is shown and the next step waits
						// for the user to dismiss it. Any other code only shows the message.
						if(((Integer)values[0]).intValue()==0)
						{
							alert(values[1].toString(),new IOK() 
							{
								@Override
								public void onOK() 
								{
									// As task root the application exits; otherwise app info is
									// reloaded so the caller sees the new status before this
									// activity finishes with RESULT_OK.
									if(isTaskRoot()==true)
									{
										KuaimaShouyinApplication.theOne.exit();
									}
									else
									{
										KuaimaBaseApplication.theOne.loadOutAppInfo(new IOKFAILED() 
										{
											@Override
											public void ok() 
											{
												finishWithResult(RESULT_OK);
											}
											
											@Override
											public void failed(String detail) 
											{
												
											}
										},AttestInfoActivity.this); 
									}
								}
							});
						}
						else
						{
							alert(values[1].toString());
							return;
						}
					}
				});
			}
		});
	}
	
	/**
	 * Rows are redrawn on every start, so values changed while another screen was open appear.
	 */
	@Override
	protected void onStart() 
	{
		super.onStart();
		// Without location permission the method returns before refreshing the list.
		if(this.checkLocationPermission(true,"认证服务需要先获得位置权限许可")==false)
			return;
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Accepts results tagged with request code 1005 or the input activity layout id; other codes,
	 * non-OK results and results without a "name" extra are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==R.layout.activity_input || requestCode==1005)
		{
			if(resultCode==RESULT_OK)
			{
				if(data!=null)
				{
					Bundle getted = data.getExtras();
					if(getted.containsKey("name"))
					{
						final String name = getted.getString("name");
						final Object value = getted.get("value");
						// Shop name and address are saved through updateShopInfo; every other
						// field goes through setAttestationVar as a string.
						if(name.equals("shop_name") || name.equals("shop_address"))
						{
							KuaimaBaseApplication.theOne.updateShopInfo(name, value, new IResponseContext() 
							{
								
								@Override
								public void onResponse(boolean success, Object[] values) 
								{
									// The local shop_info copy is changed only after the server
									// reports success with code 0, so a failed save leaves the old
									// value shown.
									if(success==false || ((Integer)values[0]).intValue() != 0)
										return;
									try
									{
										if(name.equals("shop_name") || name.equals("shop_address"))
											KuaimaBaseApplication.theOne.shop_info.put(name, value);
									} 
									catch (JSONException e)
									{
										e.printStackTrace();
									}
									adapter.notifyDataSetChanged();
								}
								
								@Override
								public Context getContext() 
								{
									return AttestInfoActivity.this;
								}
							});
						}
						else
						{
							// On success the list is redrawn; on failure the detail text is shown
							// as an alert.
							KuaimaBaseApplication.theOne.setAttestationVar(name,value.toString(), 
								new IOKFAILED() 
								{
									@Override
									public void ok()
									{
										adapter.notifyDataSetChanged();
									}
									
									@Override
									public void failed(String detail) 
									{
										alert(detail);
									}
								}
							,this);
						}
					}
				}
			}
		}
	}
}
