/*
 * An activity that hosts a PageListView and forwards almost all of its events to it: options and
 * context menus, barcode scans, popup select results and backspace. Optional extras choose the
 * page ("page_id") and replace the default directory title ("page_name"). The list is refreshed on
 * every onStart and on every data change. Every key event first passes through an
 * InputDeviceListener, which sends scanner input to the list before normal dispatch.
 */
package com.pelvorio.kuaima.setup.product;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.pelvorio.comm.device.InputDeviceListener;
import com.pelvorio.comm.device.input.InputerControl;
import com.pelvorio.comm.device.input.ScannerControl;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.window.BasePopupWindow;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.setup.adapter.PageListView;

import java.util.List;

public class PageActivity extends NavigateActivity {
	PageListView listView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page);
		listView = (PageListView) findViewById(R.id.listview);
		setTitle(KuaimaBaseApplication.theOne.getMenuLabel() + "目录");
		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.containsKey("page_id")) {
				// The id arrives as a string extra and is parsed, so "12" selects page 12. A
				// non-numeric value makes parseInt throw.
				int page_id = Integer.parseInt(b.getString("page_id"));
				listView.setPage(page_id);
			}
			// When present, this replaces the "…目录" title set above.
			if (b.containsKey("page_name"))
				setTitle(b.getString("page_name"));
		}
	}
	
	@Override
	protected void onTip()
	{
		// The tip action opens the same options menu as the right header button.
		openOptionsMenu();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Refreshing on every start means the list shows changes made in screens opened from here
		// when the user comes back.
		listView.refresh();
	}

	@Override
	public HeaderView.MenuButtonInfo getRightMenu() {
		return new HeaderView.MenuButtonInfo(R.raw.add, 28);
	}

	@Override
	public boolean onRightMenuClick() {

		openOptionsMenu();
		return true;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		return listView.onContextItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The list decides what the options menu contains and whether it is shown.
		return listView.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The list handles the item first. Only items it does not consume reach the default
		// handling.
		if (listView.onOptionsItemSelected(item))
			return true;
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected boolean onScanned(String barcode)
	{
		// Scans reported through onScanned have no device control, so null is passed and both scan
		// paths end in the list.
		this.onBarcodeScanned(null, barcode);
		return true;
	}
	
	@Override
	public boolean onBarcodeScanned(InputerControl control, String barcode)
	{
		return listView.onBarcodeScanned(control, barcode);
	}
	
	/**
	 * Keyboard commands are ignored, and only barcode scans are passed on to this activity.
	 */
	InputDeviceListener barcodeListener = new InputDeviceListener(){
		@Override
		protected void onKeyboardCommand(KEYBOARD_CMD_TYPE cmd, String barcode) {
		}
	
		@Override
		protected boolean onBarcodeScanned(ScannerControl control, String barcode) {
			return PageActivity.this.onBarcodeScanned(control, barcode); 
		}
	};
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)	{
		// Every key event is offered to the barcode listener first. Events it consumes never reach
		// normal key dispatch.
		if (barcodeListener.doEvent(event))
			return true;
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onSelectResult(BasePopupWindow popup, String command, List<?> payload){
		super.onSelectResult(popup, command, payload);
		// The base class handles the result first, then the list gets the same popup, command and
		// payload.
		listView.onSelectResult(popup, command, payload);
	}
	
	@Override
	protected void onDataChanged() {
		super.onDataChanged();
		listView.refresh();
	}
	
	@Override
	public boolean onBackspace() {
		// The list can consume backspace. Only when it declines does the base behaviour run.
		if ( listView.onBackspace() )
			return true;
		return super.onBackspace();
	}
}
