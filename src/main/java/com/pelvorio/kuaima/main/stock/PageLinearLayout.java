/*
 * A paged list item that hands its work to the PageListView with id lvPage. onStart and refresh
 * reload that list. Barcode scans, options-menu preparation and selection, context-menu selection
 * and backspace are all forwarded, and the list's boolean result is returned unchanged. onCreate
 * must run before any of these, because it is where the list is looked up.
 */
package com.pelvorio.kuaima.main.stock;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;

import com.renmera.store.ui.FrameLayoutItem;
import com.pelvorio.comm.device.input.InputerControl;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.setup.adapter.PageListView;

public class PageLinearLayout extends FrameLayoutItem{
    /**
     * The list stays null until onCreate, and every delegating method below dereferences it.
     */
    PageListView listViewPage = null;

    public PageLinearLayout(Context context) {
        super(context);
    }
    public PageLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
    public PageLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public  void onCreate(Bundle savedInstanceState){
        this.listViewPage = (PageListView)findViewById(R.id.lvPage);
    }

    @Override
    public  void onStart(){
        this.listViewPage.refresh();
    }

    @Override
    public void refresh(){
        this.listViewPage.refresh();
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu(){
        return new HeaderView.MenuButtonInfo(R.raw.add,28f);
    }

    @Override
    public boolean onRightMenuClick(){
        // Opens the host activity's options menu. onPrepareOptionsMenu and onOptionsItemSelected
        // then hand that menu to the list. Returning true marks the header click as handled.
        this.activity.openOptionsMenu();
        return true;
    }

    @Override
    public  void onStop(){

    }

    @Override
    public boolean onBarcodeScanned(InputerControl inputer, String barcode){
        return  this.listViewPage.onBarcodeScanned(inputer, barcode);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        return  this.listViewPage.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        return  this.listViewPage.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return  this.listViewPage.onContextItemSelected(item);
    }

    @Override
    public boolean onBackspace(){
        return  this.listViewPage.onBackspace();
    }
}
