/*
 * A landscape web page for a print demo. The page loads from a path beside the license URL and is
 * fed an HTML table of sample items. The header's printer button sends a rotated bitmap from the
 * assets to the device printer, followed by a paper cut.
 */
package com.pelvorio.kuaima;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.webkit.WebView;

import com.renmera.store.ui.WebActivity;
import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;

public class WebPrintActivity extends WebActivity
{
	@Override
	public String getURL()
	{
		// The "/../" segment makes the page resolve as a sibling of the last path part of the
		// license URL.
		return String.format( "%s/../print_land.html", KuaimaBaseApplication.theOne.app_license_url );
	}
	
	@Override
	public String getData() {
		return buildContent( new String[] { "桌子", "椅子", "其它" }, new int[] { 1, 4, 1 }, new float[] { 100, 25.0f, 80.0f } );
	}
	
	@Override
	protected void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
		
		super.onCreate(savedInstanceState);
		
		setTitle( "票据打印" );
	}
	
	@Override
	protected boolean shouldShowTitle()
	{
		return true;
	}
	
	@Override
	public boolean isNeedSession()
	{
		return false;
	}
	
	@Override
	public HeaderView.MenuButtonInfo getRightMenu()
	{
		return new HeaderView.MenuButtonInfo( R.raw.printer, 22.0f );
	}
	
	@Override
	public boolean onRightMenuClick()
	{
		toast ( "printing" );
		
		// 从assets加载位图。
		Bitmap bmp;
		
		try {
			// Loads demo.png from the application's assets, turns it 90 degrees, then prints it.
			// An IOException is only logged, and the click still counts as handled.
			InputStream is = NetApp.theOne.getAssets() .open( "demo.png" );
			
			bmp = BitmapFactory .decodeStream( is );
			is.close();
			
			// 旋转角度
			bmp = Api.adjustPhotoRotation( bmp, 90 );
			
			doPrint ( bmp );
		} catch (IOException e) {
			e.printStackTrace();
		}
		

		
		return true;
	}
	
	void doPrint ( Bitmap bmp  )
	{
		// Only failure reaches the user, as a toast of the error text.
		IOKFAILED cb = new IOKFAILED() {
			
			@Override
			public void ok() {
				
			}
			
			@Override
			public void failed(String error)
			{
				toast( error );
			}
		}
		;

		// 构造内容
		JSONArray data = new JSONArray();
		
		// bitmap to forward
		JSONArray bmpAct = new JSONArray();
		
		bmpAct.put( "bitmap" );
		bmpAct.put( bmp );

		data.put( bmpAct );
		
		// cut
		JSONArray cutAct = new JSONArray();
		
		cutAct.put( "cut" );
		cutAct.put( "" );
		
		data.put( cutAct );
		
		KuaimaBaseApplication.theOne .getDevices() .printJob( data, cb ); 
	}
	
	
	/**
	 * @param titles ["work desk",...] like
	 * @param num [1, 4 , ...] like
	 * @param price [100, 25,...] like
	 * @return html like "<body>...<table>...</table></body>"
	 */
	public String buildContent( String[] titles, int[] num, float[] price){
		try {
			StringBuilder buffer = new StringBuilder();
			// Placeholders are filled by text replace. For example, title 椅子 with num 4 and price
			// 25.0f gives <tr><td height=30>椅子</td><td>25.0</td><td>4</td></tr>. The arrays are
			// indexed together, so num and price need at least titles.length items.
			for(int i=0; i<titles.length; i++){
				String row = "<tr><td height=30>name</td><td>price</td><td>num</td></tr>";
				row = row .replace( "name", titles[i] );
				row = row .replace( "price", "" + price[i] );
				row = row .replace( "num", "" + num[i] );
				buffer.append( row );
			}
			String html = "<body><p>打印测试</p><table width=100%><tr><td height=30 width=70%>名称</td><td width=15%>单价</td><td width=15%>数量</td></tr>";
			html += buffer.toString() + "</table></body>";
			return html;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception, such as one from a shorter num or price array, is logged and yields this
		// empty string.
		return "";
	}

	@Override
	protected int getWebLayout()
	{
		return R.layout.activity_web_print;
	}
}
