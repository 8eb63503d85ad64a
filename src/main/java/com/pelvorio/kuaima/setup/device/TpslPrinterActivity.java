/*
 * Shows and edits the settings of the price-label printer held by the application as printer_pos,
 * and lets the user add, connect, disconnect, delete and test it. refresh() reads the stored paper
 * settings and the state of printer_pos and writes both to the screen. It runs on start, after USB
 * plug events and after each saved change or connection outcome. Choosing a connection type in the
 * options menu saves the address first; setAdapter then stores the type and rebuilds printer_pos
 * from the saved bluetooth_name and printer_ip. The connecting flag is shared by the connect
 * button, its callbacks and refresh.
 */
package com.pelvorio.kuaima.setup.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.device.AdapterInfo;
import com.pelvorio.comm.device.bluetooth.BlueToothControl;
import com.pelvorio.comm.device.printer.PrinterControl;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.comm.utils.UriUtils;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

/**
 * Settings screen for the price-label printer; it holds no printer object of its own and reaches
 * it through the application's shared devices.
 */
public class TpslPrinterActivity extends NavigateActivity {
	int printer_id = 0;
	/**
	 * True from the moment a connect starts until its ok or failed callback runs; while true, taps
	 * on the connect button do nothing and refresh shows the connecting text.
	 */
	boolean connecting=false;
	/**
	 * Receiver for USB attach and detach broadcasts, registered in onCreate and released in
	 * onDestroy; null when not registered.
	 */
	BroadcastReceiver usbListener = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // Admins get the layout with the paper setting rows and workers a reduced one; some views
		 // below are looked up with a null check because they may be missing from the layout in
		 // use.
		 setContentView(KuaimaBaseApplication.theOne.is_admin?R.layout.activity_printer_tpsl:R.layout.activity_printer_for_worker);
		 setTitle("价签打印机");
		 // Every later call dereferences printer_pos without a check, so it is built here from the
		 // stored settings when start-up found none; the menu below sets it up.
		 if(KuaimaShouyinApplication.theOne.getShouyinDevices().printer_pos==null)createPrinter();
		 // Registered here and unregistered in onDestroy, so the receiver lives for the whole
		 // activity, not just while it is visible.
		 this.listenUsb();
		 
		 findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {deletePrinter();}
         });				 
		 ViewGroup agp = (ViewGroup) this.findViewById(R.id.access_group);
		 // Connect button: what it does depends on the printer state, which is read fresh at each
		 // tap.
		 agp.findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 // Ignores taps while a connect is still pending, so only one startConnect runs at
				 // a time.
				 if(connecting==true)return;
				 PrinterControl.PrinterState ps = KuaimaShouyinApplication.theOne.getShouyinDevices().printer_pos.getPrinterState();
				 // With no adapter chosen yet, the tap opens the options menu to pick USB, network
				 // or Bluetooth.
				 if(ps==null||ps.adapter_type==AdapterInfo.ADAPTER_TYPE.NONE.ordinal()) {addPrinter();}
				 else{
					 if(ps.connected==true){
						 // An open connection is closed, and the refresh below redraws the state
						 // after the close call.
						 KuaimaShouyinApplication.theOne.getShouyinDevices().printer_pos.close();
					 }else{
						// Set before startConnect so that the refresh at the end of this handler
						// already shows the connecting text.
						connecting=true;
						KuaimaShouyinApplication.theOne.getShouyinDevices().printer_pos.startConnect(new IOKFAILED(){
							@Override public void ok() {
								connecting=false;
								// connecting is cleared first so that refresh no longer shows the
								// pending state, and the redraw is posted through MainThread
								// rather than called directly from the callback.
								MainThread.run(TpslPrinterActivity.this, new Runnable(){ @Override public void run() {refresh();} });								
							}
							@Override public void failed(final String why) {	
								connecting=false;
								MainThread.run(TpslPrinterActivity.this, new Runnable(){ 
									@Override public void run() {
										toast(why); refresh();
									} 
								});
							}
						});
					 }
					 // Runs right away, before the connect result is known; the callbacks refresh
					 // again once the outcome arrives.
					 refresh();
				 }
			 }
         });

		 // The result of scan(2) comes back to onActivityResult under request code 2.
		 if(findViewById(R.id.qr_corde_group)!=null)findViewById(R.id.qr_corde_group).setOnClickListener(new View.OnClickListener(){
			 @Override
			 public void onClick(View v) {scan(2);}
		 });
		
		 View vg = findViewById(R.id.test_step_group);
		 if(vg!=null){
			vg.findViewById(R.id.btn_value).setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					// Sends a fixed three-byte command straight to the printer; only a failure is
					// reported, as a toast.
					byte[] data = new byte[3];data[0] = 0x1B;data[1] = 0x64;data[2]=1;
					KuaimaShouyinApplication.theOne.getShouyinDevices().printer_pos.printBytes(data, new IOKFAILED(){
						@Override public void failed(String why) {toast(why);}
						@Override public void ok() {}
					});															
				 }
			 });
		 }
		 
		 vg = findViewById(R.id.test_cut_group);
		 if(vg!=null){
			vg.findViewById(R.id.btn_value).setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 // Same pattern as the step button, but the command is given as a hex string.
				 KuaimaShouyinApplication.theOne.getShouyinDevices().printer_pos.printHex("1B69",new IOKFAILED(){
						@Override public void failed(String why) {toast(why);}
						@Override public void ok() {}
				  });													
			  }
				
		     });
		}
		
		vg = findViewById(R.id.test_print_group);
		if(vg!=null){
			// Asks for the barcode text and width, then prints; see onPrint.
			vg.findViewById(R.id.btn_value).setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {onPrint(v);}
				
		    });
		}
		
	}
	
	void addPrinter() {
		// Adding a printer means choosing its connection type from the menu built in
		// onPrepareOptionsMenu.
		openOptionsMenu();
	}

	void createPrinter() {
		// Both the Bluetooth name and the network IP are passed from stored settings, each empty
		// when unset; which one is used is left to createPosPrinter.
		KuaimaShouyinApplication.theOne.getShouyinDevices().createPosPrinter(KuaimaBaseApplication.theOne.getPrinterTpslVar("bluetooth_name",""), KuaimaBaseApplication.theOne.getPrinterTpslVar("printer_ip",""));
	}

	/**
	 * Stores how the printer is reached, which start-up needs to build it again, and rebuilds it
	 * from the stored settings.
	 */
	void setAdapter(String adapter_type) {
		// The old printer is closed before createPrinter replaces it, and all three steps run only
		// after the type is saved, so a failed save leaves the current printer untouched and just
		// shows the reason.
		KuaimaBaseApplication.theOne.setPrinterTpslVar("adapter_type", adapter_type, new IOKFAILED(){
			@Override public void ok() {
				KuaimaShouyinApplication.theOne.getShouyinDevices().printer_pos.close();
				createPrinter();
				refresh();
			}
			@Override public void failed(String why) {toast(why);}
		});
	}

	
	/**
	 * Unregisters the USB receiver so that it is not left registered after the activity ends.
	 */
	@Override protected void onDestroy() {super.onDestroy();stopListenUsb();}
	
	void deletePrinter(){
		// Nothing happens until the user confirms the dialog.
		this.confirm("您确定要删除当前打印机吗？", new IOK(){
			@Override
			public void onOK() {
				PrinterControl.PrinterState ps = KuaimaShouyinApplication.theOne.getShouyinDevices().printer_pos.getPrinterState();
				// No state means there is nothing to delete.
				if(ps==null)return;
				// Each adapter type is removed differently. Type 1 can only be removed by
				// unplugging the USB cable. Type 3 clears the stored ip. Type 2 either unbonds
				// the device or clears the saved bluetooth_name.
				if(ps.adapter_type==1){
					toast("请拔出打印机USB线");return;
				}else if(ps.adapter_type==3){
					// Only the saved IP is cleared and the screen refreshed; printer_pos itself is
					// not rebuilt here.
					KuaimaBaseApplication.theOne.setPrinterTpslVar("printer_ip","", new IOKFAILED(){
						@Override public void ok() {refresh();}
						@Override public void failed(String why) {toast(why);}
					});
				}else if(ps.adapter_type==2){		
					if(Api.isNullOrEmpty(ps.printerName)){
						boolean r = KuaimaShouyinApplication.theOne.getShouyinDevices().printer_pos.unbondDevice(ps.printerName, new IOK(){
							@Override public void onOK() {refresh();}
						});
						// unbondDevice reports failure through its return value, while success
						// arrives through the callback that refreshes.
						if(r==false)toast("删除失败！");
					}else{
						KuaimaBaseApplication.theOne.setPrinterTpslVar("bluetooth_name","", new IOKFAILED(){
							@Override public void ok() {refresh();}
							@Override public void failed(String dc) {toast(dc);}
						});
					}
				}
			}
		});
	}
	
	
	
	/**
	 * Adds a header button labelled for testing; tapping it calls onRightMenuClick.
	 */
	@Override public HeaderView.MenuButtonInfo getRightMenu() {return new HeaderView.MenuButtonInfo(0,0,"测试");}
	@Override public boolean onRightMenuClick() {
		// Runs the printer's test with this activity as context and shows only failures; returning
		// true marks the click as handled.
		KuaimaShouyinApplication.theOne.getShouyinDevices().printer_pos.test(this,new IOKFAILED(){
			@Override public void ok() {}
			@Override public void failed(String why) {toast(why);}
		});
		return true;
	}
	
	void refresh(){
		// Each setting falls back to a default when it is not stored; an unset printer gives
		// black-mark paper 80 mm by 40 mm at 300 dpi, with a 3 mm mark offset by -1.5 mm and a gap
		// of 0.
		String paper_type = KuaimaBaseApplication.theOne.getPrinterTpslVar("paper_type","bline");
		String paper_with = KuaimaBaseApplication.theOne.getPrinterTpslVar("paper_width","80");
		String paper_height = KuaimaBaseApplication.theOne.getPrinterTpslVar("paper_height","40");
		String paper_marker_height = KuaimaBaseApplication.theOne.getPrinterTpslVar("bline_height","3");		
		String paper_marker_offset = KuaimaBaseApplication.theOne.getPrinterTpslVar("bline_offset","-1.5");	
		String paper_gap = KuaimaBaseApplication.theOne.getPrinterTpslVar("paper_gap","0");
		String print_dpi = KuaimaBaseApplication.theOne.getPrinterTpslVar("print_dpi","300");
		String priceLabelTemplate = KuaimaBaseApplication.theOne.getPrinterTpslVar("price_label_template", "");

		// Button labels stay null unless a state below sets them, so each state decides which
		// actions are offered.
		String btn1=null;//delete
		String btn2=null;//connect
		
		String text_status = null;
		PrinterControl.PrinterState nps = KuaimaShouyinApplication.theOne.getShouyinDevices().printer_pos.getPrinterState();
		// A missing state or adapter type 0 counts as no printer, and only the add action is
		// offered.
		if(nps==null||nps.adapter_type==0){
			text_status="尚未设置打印机";
			btn2="添加";
		}else{
			// Example: a connected printer named P shows "P (已连接)" with only the disconnect label;
			// while connecting neither button gets a label; when idle, both delete and connect are
			// offered.
			if (nps.connected == true) {
				text_status = String.format("%s (已连接)", nps.printerName);
				btn2="断开";
			} else if (connecting == true) {
				text_status = String.format("%s，连接中...", nps.printerName);
			} else {
				text_status = String.format("%s (未连接)，请打开打印机，然后点击连接。", nps.printerName);
				btn1="删除"; btn2="连接";
			}
		}
		
		set(new Object[]{R.id.tv_title,"打印机状态",R.id.tv_info,text_status,R.id.btn1,btn1},R.id.access_group);
		set(new Object[]{R.id.tv_title,"打印机状态",R.id.tv_info,text_status,R.id.btn2,btn2},R.id.access_group);
		
		// Paper rows are filled only for admins, matching the admin layout chosen in onCreate.
		if(KuaimaBaseApplication.theOne.is_admin)
		{
			// Maps the stored paper type code to its display name; a code outside the four listed
			// yields null.
			String paper_name = (String)JSONHelper.toMap(new String[][]{{"gap","间隙纸"},{"continue","连续纸"},{"bline","黑标纸"},{"hole","定孔纸"}}).get(paper_type);
			// Black-mark paper shows the mark height and offset rows and hides the gap row; every
			// other paper type shows the gap row instead.
			findViewById(R.id.bline_height_group).setVisibility(paper_type.equals("bline")?View.VISIBLE:View.GONE);
			findViewById(R.id.bline_offset_group).setVisibility(paper_type.equals("bline")?View.VISIBLE:View.GONE);
			findViewById(R.id.paper_gap_group).setVisibility(paper_type.equals("bline")?View.GONE:View.VISIBLE);
			
			set(new Object[]{R.id.tv_name,"打印分辨率(dpi)",R.id.tv_value,print_dpi},R.id.print_dpi_group);
			set(new Object[]{R.id.tv_name,"价签纸类型",R.id.tv_value,paper_name},R.id.paper_type_group);
			set(new Object[]{R.id.tv_name,"价签宽度(mm)",R.id.tv_value,paper_with},R.id.paper_width_group);
			set(new Object[]{R.id.tv_name,"价签高度(mm)",R.id.tv_value,paper_height},R.id.paper_height_group);
			set(new Object[]{R.id.tv_name,"黑标高度(mm)",R.id.tv_value,paper_marker_height},R.id.bline_height_group);
			set(new Object[]{R.id.tv_name,"黑标偏移(mm)",R.id.tv_value,paper_marker_offset},R.id.bline_offset_group);			
			set(new Object[]{R.id.tv_name,"标签缝隙(mm)",R.id.tv_value,paper_gap},R.id.paper_gap_group);			
			set(new Object[]{R.id.tv_name,"商品价签模版",R.id.tv_value,Api.isNullOrEmpty(priceLabelTemplate)?"默认":priceLabelTemplate},R.id.product_price_template);
			
			
			// Each row's tag is a URL naming the setting key, title, current value and request
			// code 1005; edits returned under that code are saved by onActivityResult under the
			// same key.
			findViewById(R.id.print_dpi_group).setTag(Api.buildURL("input", new Object[]{"name","print_dpi","title", "打印分辨率", "value", print_dpi,"request_code",1005}));
			// The paper type row offers the same four codes that are mapped to names above.
			findViewById(R.id.paper_type_group).setTag(Api.buildURL("check", new Object[]{"name","paper_type","title", "价签纸类型", "value", paper_type,"options",JSONHelper.toJsonArraysByPairs("gap","间隙纸","continue","连续纸","bline","黑标纸","hole","定孔纸").toString(),"request_code",1005}));
			findViewById(R.id.paper_width_group).setTag(Api.buildURL("input", new Object[]{"name","paper_width","title", "价签纸宽度", "value", paper_with,"request_code",1005}));
			findViewById(R.id.paper_height_group).setTag(Api.buildURL("input", new Object[]{"name","paper_height","title", "价签纸高度", "value", paper_height,"request_code",1005}));
			findViewById(R.id.bline_height_group).setTag(Api.buildURL("input", new Object[]{"name","bline_height","title", "黑标高度", "value", paper_marker_height,"request_code",1005}));
			findViewById(R.id.bline_offset_group).setTag(Api.buildURL("input", new Object[]{"name","bline_offset","title", "黑标偏移", "value", paper_marker_offset,"request_code",1005}));
			findViewById(R.id.paper_gap_group).setTag(Api.buildURL("input", new Object[]{"name","paper_gap","title", "标签缝隙", "value", paper_gap,"request_code",1005}));			
			// An empty template is displayed with the default label but passed here as empty.
			findViewById(R.id.product_price_template).setTag(Api.buildURL("input", new Object[]{"name","price_label_template","title", "商品价签模版", "value", priceLabelTemplate,"request_code",1005
					,"hint","如有定制模版，请向客服获取模版编号。"}));
		}
	}
	
	/**
	 * Redraws each time the screen becomes visible, including after returning from the edit and
	 * device picker screens.
	 */
	@Override protected void onStart() {super.onStart();refresh();}
	
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();   //加这一行就可以使得每次的菜单不同
        // Item ids 1, 2 and 3 are what onOptionsItemSelected dispatches on; the Bluetooth item has
        // order 4, which keeps it last.
        menu.add(Menu.NONE,1,1,"USB打印机");
        menu.add(Menu.NONE,2,2,"网络打印机");

        menu.add(Menu.NONE,3,4,"蓝牙打印机");
        return true;
    }
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		// Menu.FIRST is 1, the USB item; USB needs no address, so only the adapter type is saved.
		if (Menu.FIRST == id) {
			toast("请将打印机数据线插入手机USB口");
			setAdapter("usb");
			return true;
		}else if (2 == id) {
			// Any entry is accepted, including an empty one; the trimmed IP is saved first and the
			// adapter switches to network only if that save succeeds, and a failed save is
			// silently ignored.
			this.input_or_cancel_ip("请填写打印机IP地址:", "", new MyDialog.IINPUTCANCEL(){
				@Override public boolean check(String text) {return true;}
				@Override public void input(String ip) {
					KuaimaBaseApplication.theOne.setPrinterTpslVar("printer_ip",ip.trim(), new IOKFAILED(){
						@Override public void ok() {setAdapter("network");}
						@Override public void failed(String why) {}
					});
				}
				@Override public void cancel() {}
			});
			return true;
		}else if (3 == id) {
			// With Bluetooth off, the system enable request is shown and the picker is not opened;
			// the user must pick the item again once Bluetooth is on.
			if(!BlueToothControl.isBluetoothEnabled()) {//监测当前手机蓝牙是否为开启状态
			     Intent enabler=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			     startActivity(enabler);
				 connecting=false;
			     return false;
			}
			Bundle bd = new Bundle();
			// Limits the picker to imaging-class devices; the chosen name comes back under request
			// code 1006.
			bd.putInt("major_device_class", BluetoothClass.Device.Major.IMAGING);
			Goto(SelectBTDeviceActivity.class, false, bd, 1006);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
		
	void listenUsb(){
		 IntentFilter filter=new IntentFilter();
		 this.usbListener = new BroadcastReceiver(){
			   @Override
			   public void onReceive(Context context, Intent intent) {
			    UsbDevice usbDevice=(UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			    String action=intent.getAction();
			    // Both attach and detach only redraw the status; the device in the intent is not
			    // examined.
			    if(action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)){
					refresh();
			    }else if(action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)){
			    	refresh();
			    }
			   }
		 };
		 filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		 filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		 registerReceiver(this.usbListener,filter);
	}
	
	void stopListenUsb(){
		// This guard covers a receiver already unregistered.
		if(this.usbListener==null) return;
		this.unregisterReceiver(this.usbListener);
		this.usbListener = null;
	}
	
	public void onPrint(View v){
		input_or_cancel_text("请输入要打印的内容","",new MyDialog.IINPUTCANCEL(){
			 // Empty text is refused, so a barcode always has content.
			 @Override public boolean check(String text) {return text.length()>0;}
			 @Override public void input(final String content) {
				 // The width dialog starts at 3.
				 input_or_cancel_decimal("请设置条码宽度", "3", new MyDialog.IINPUTCANCEL(){
					 @Override public boolean check(String text) {return text.isEmpty()?false:true;}
					 @Override public void input(String text) {
						 int width = 3;
						 // Width falls back to 3 when the text is not a whole number; for example,
						 // "2.5" from the decimal input throws NumberFormatException and prints
						 // with width 3.
						 try { width = Integer.parseInt(text); } catch (NumberFormatException e) { width = 3; }
						 // printBarcode returns false when it cannot print, and the toast then
						 // asks the user to connect first.
						 boolean r =	KuaimaShouyinApplication.theOne.getShouyinDevices().printer_pos.printBarcode(content,width);
						 if(r==false) toast("打印失败，请先连接打印机！");
					 }
					 @Override public void cancel() {}
				 });
			 }
			 @Override public void cancel() {}
		},this);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A settings row edit returns a name/value pair, which is stored under that name and then
		// redrawn.
		if(requestCode==1005){
			if(resultCode==RESULT_OK){
				Bundle bd=data.getExtras();
				if (bd.containsKey("name")){
					String name = bd.getString("name");
					String value = bd.getString("value");
					// An empty key is rejected rather than saved.
					if(name.isEmpty())
					{
						toast("名称无效！");return;
					}
					KuaimaBaseApplication.theOne.setPrinterTpslVar(name,value,new IOKFAILED(){
						@Override public void ok() {refresh();}
						@Override public void failed(String why) { toast(why);}
					});
				}
			}

		}else if(requestCode==1006){
			// A device picker result: the chosen Bluetooth name is shown and saved, and only then
			// does the adapter become Bluetooth, which rebuilds printer_pos with that name.
			if(resultCode==RESULT_OK){
				Bundle bd=data.getExtras();
				if (bd.containsKey("text")){
					toast(bd.getString("text"));
					KuaimaBaseApplication.theOne.setPrinterTpslVar("bluetooth_name",bd.getString("text"), new IOKFAILED(){
						@Override public void ok() {setAdapter("bluetooth");}
						@Override public void failed(String why) {toast(why);}
					});
				}
			}
		}else if(requestCode==2){
			if (resultCode == RESULT_OK) {
				// The result under request code 2 is an image URI, which is resolved to a file
				// path and decoded to a bitmap.
				Uri selectedImage = data.getData();
				/* 取得图片的路径 */
				String pathImage = UriUtils.getPath(getApplicationContext(), selectedImage);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Lets the system reclaim the decoded pixel memory when memory runs low.
				options.inPurgeable = true;
				Bitmap bitmap = BitmapFactory.decodeFile(pathImage, options);
				// A null bitmap means the file could not be read or decoded, so printing is
				// skipped.
				if(bitmap==null){toast("读取照片失败！");return;}
				// The single bitmap is wrapped in a list because printBitmaps takes several;
				// success and failure are both reported as toasts.
				KuaimaShouyinApplication.theOne.getShouyinDevices().printer_pos.printBitmaps(TpslPrinterActivity.this, Api.array2list(new Bitmap[]{bitmap}), new IOKFAILED(){
					@Override public void ok() {toast("打印成功！");}
					@Override public void failed(String why) { toast(why);}
				});
			}
		}
	}
	
}
