/*
 * Lists the vending machines kept by the application object and lets the user add, edit, delete
 * and open them. refresh() reloads the shared rows into a new adapter each time the activity
 * starts or an edit succeeds. Each rendered row then fetches its online status in the background:
 * by RPC for machines with a number, or by a direct AVMController query for machines with only an
 * IP. A long press records longClickPosition before opening the context menu, and
 * onContextItemSelected later reads the row at that index, so both rely on the application's list
 * order staying the same in between.
 */
package com.pelvorio.kuaima.setup.device;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.session.IResponseContext;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.adapter.SingleArrayAdapter;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.comm.utils.Param;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.AVMController;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VendingMachinesActivity extends NavigateActivity{
	ListView listview=null;
	/**
	 * Stays -1 until the first long press; onCreateContextMenu uses it to suppress the menu, and
	 * the context actions use it as the row index.
	 */
	int longClickPosition=-1;
	/**
	 * Snapshot of the machine list taken by refresh(); the click handlers re-read the
	 * application's list rather than this field.
	 */
	JSONArray rows=new JSONArray();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_base_listview);
		listview=(ListView)this.findViewById(R.id.listview);
		listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// Returning without adding items leaves the menu empty, so nothing shows before
				// any row has been long-pressed.
				if(longClickPosition<0)
					return;
				menu.setHeaderTitle(R.string.operation);
				// Item ids 1, 2, 3 and 5 in group 1 are the values onContextItemSelected
				// dispatches on.
				menu.add(1,1,0,"修改编号/IP");
				menu.add(1,2,0,"补齐所有货道");
				menu.add(1,3,0,R.string.menu_delete);
				menu.add(1,5,0,"商品选购二维码");
			}});
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Stored before showContextMenu() because the menu callbacks receive no position
				// of their own.
				longClickPosition=position;
				listview.showContextMenu();
				return true;
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try{
						// throws if the row no longer exists
						KuaimaBaseApplication.theOne.getVendingMachines().getJSONObject(position);
						// The row index itself is passed as device_id; for example, tapping the
						// third row opens vending_machine with device_id 2.
						String action=Api.buildURL("vending_machine",new Object[]{"device_id",position});
						doAction(action);
					}catch(JSONException e){
						e.printStackTrace();
					}
			}
		});
		this.setTitle("自动售货机");
	}
	@Override
	protected void onStart(){
		super.onStart();
		refresh();
	}
	@Override
	public HeaderView.MenuButtonInfo getRightMenu(){
		return new HeaderView.MenuButtonInfo(R.raw.add,22);
	}
	@Override
	public boolean onRightMenuClick(){
		this.openOptionsMenu();
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// Cleared first because this runs every time the menu opens; without it the two entries
		// would be added again on each opening.
		menu.clear();
		menu.add(Menu.NONE,1,1,"移动售货机");
		menu.add(Menu.NONE,2,2,"固定售货机");
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		int id=item.getItemId();
		if(1==id){
			// An id of -1 means a new machine; entry 1 creates one identified by a number, entry 2
			// one identified by an IP.
			setMachineCode(-1, "");
			return true;
		}
		if(2==id){
			setMachineIP(-1,"");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Shows a text prompt prefilled with bind_code, and check() refuses empty input. The number is
	 * saved with an empty IP, and on success the list is reloaded, with the toast chosen by
	 * whether id was -1 (add) or a row index (edit).
	 */
	void setMachineCode(final int id,String bind_code){
		input_or_cancel_text("售货机编号",  bind_code, new MyDialog.IINPUTCANCEL() {@Override
			public boolean check(String result) { return !result.isEmpty(); }@Override
			public void input(String result) {
				KuaimaBaseApplication.theOne.setVendingMachine(id,result,"",new IOKFAILED(){@Override
				public void ok(){
					toast(id==-1? "添加成功！" : "修改成功！");
					refresh();
				}@Override
				public void failed(String err){
					toast(err);
				}
				});
			}@Override
			public void cancel() {

			}
		});
	}
	/**
	 * Same flow as setMachineCode, but the input is saved as the IP with an empty number.
	 */
	void setMachineIP(final int id,String avm_ip){
		input_or_cancel_text("售货机IP",avm_ip, new MyDialog.IINPUTCANCEL() {@Override
			public boolean check(String result) { return !result.isEmpty(); }@Override
			public void input(String result) {
				KuaimaBaseApplication.theOne.setVendingMachine(id,"",result,new IOKFAILED(){@Override
				public void ok(){
					toast(id==-1? "添加成功！" : "修改成功！");
					refresh();
				}@Override
				public void failed(String err){
					toast(err);
				}
				});
			}@Override
			public void cancel() {

			}
		});
	}
	void refresh(){
		rows=KuaimaBaseApplication.theOne.getVendingMachines();
		// An empty list shows a tip, and passing null hides it again once rows exist.
		if(0==rows.length()){
			showTip("尚没有售货机。",null);
		}else{
			showTip(null,null);
		}
		SingleArrayAdapter adapter=new SingleArrayAdapter<Map<String,Object>>(this,R.layout.cell_image_label_value_access,(java.util.List) JSONHelper.array(rows).json2list()){
			@Override
			public void renderView(final View view,Map<String,Object> data,final int position){
				set(R.id.svg_view,R.raw.avm,view);
				// A new token is tagged on the row view, and the async status callbacks compare
				// against it, dropping their result if the recycled view has since been rendered
				// for another row.
				final Object token=new Object();
				view.setTag(R.id.tv_value,token);

				final Object code=data.get("avm_no");
				set(R.id.tv_name,Api.ifNullOrEmpty(code,data.get("avm_ip")),view);


				// Rows with a number get their status by RPC 98; a row is queried directly only
				// when it has no number but does have an IP.
				if(!Api.isNullOrEmpty(data.get("avm_no"))) {
					rpc(98, 0,
							new Object[][]{{"avm_no", code}},
							new IResponseContext() {
								@Override
								public Context getContext() {
									return VendingMachinesActivity.this;
								}
								@Override
								public void onResponse(boolean err, Object[] diagram) {
									if(view.getTag(R.id.tv_value)!=token)
										return;
									if(!err){
										toast("请求失败！");
										return;
									}

									// diagram[0] is a result code: nonzero means diagram[1] is a
									// message to show, and zero means diagram[1] is a JSON object
									// whose "online" flag picks 在线 or 离线.
									int code=(Integer)diagram[0];
									if(0!=code){
										toast(diagram[1].toString());
									}else{
										JSONObject online=(JSONObject)diagram[1];
										try {
											Boolean is_online=online.getBoolean("online");
											set(R.id.tv_value,is_online?"在线":"离线",view);
										} catch (JSONException e) {
											e.printStackTrace();
											set(R.id.tv_value,"状态出错",view);
										}
									}
								}
							});
				}else if(!Api.isNullOrEmpty(data.get("avm_ip"))) {
					// The controller is numbered from 1, so row 0 gets number 1. getStatus runs on
					// a background thread and its result is applied on the main thread; a null
					// result shows the text getStatus wrote into error.
					final AVMController ctl = new AVMController(position + 1, data.get("avm_ip").toString());
					set(R.id.tv_value, "查询中...",view);
					new Thread(new Runnable() {
						@Override
						public void run() {
						final Param<String> error = new Param<String>("");
						final AVMController.AVM_STATUS result = ctl.getStatus(error);

						MainThread.run(view.getContext(), new Runnable() {
							@Override
							public void run() {
								if(view.getTag(R.id.tv_value)!=token)
									return;
								if (result == null) {
									set(R.id.tv_value, error.get(),view);
								} else {
									set(R.id.tv_value, result.getStatusString(),view);
								}
							}
						});
						}
					}).start();
				}
			}
			@Override
			public View getView(int index,View convertView,ViewGroup parent){
				View v=super.getView(index,convertView,parent);
				//avoid touch,if in listview
				v.setClickable(false);
				return v;
			}
		};
		listview.setAdapter(adapter);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item){
		int groupId=item.getGroupId();
		int itemId=item.getItemId();
		if(groupId==1){
		try {
			// Re-reads the row at the long-pressed index; if it no longer exists, the
			// JSONException is printed and the selection still counts as handled.
			JSONObject item_data = KuaimaBaseApplication.theOne.getVendingMachines().getJSONObject(longClickPosition);
			if(1==itemId){
				// Machines with a number are edited by number and the rest by IP, matching how
				// they were added.
				if(!Api.isNullOrEmpty(item_data.opt("avm_no"))){
					setMachineCode(longClickPosition,item_data.getString("avm_no"));
				}else{
					setMachineIP(longClickPosition,item_data.optString("avm_ip"));
				}
			}else if(2==itemId){
				toast("补齐所有货道,功能未实现！");
			}else if(3==itemId){
				confirm(String.format("您确定要删除售货机[%s]吗？", item_data.getString("avm_ip")), new MyDialog.IYESNO() {
					@Override
					public void yes() {
						// deleteAVM receives the same index that was read when the menu opened,
						// and on success the list is reloaded.
						KuaimaBaseApplication.theOne.deleteAVM(longClickPosition, new IOKFAILED() {
							@Override
							public void ok()   {
								toast("删除成功！");
								refresh();
							}

							@Override
							public void failed(String err) {
								toast(err);
							}
						});
					}

					@Override
					public void no() {

					}
				});
			}else if(5==itemId){
				// The row index is sent as avm_id, in the same way device_id is sent on a normal
				// tap.
				doAction(String.format("vending_machine_buy_code?avm_id=%d", longClickPosition));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		}//groupId
		return true;
	}
	
}
