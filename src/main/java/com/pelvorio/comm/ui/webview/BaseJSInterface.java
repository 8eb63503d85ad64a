/*
 * Java object exposed to page JavaScript under a name. The page calls ok() to register its message
 * callback and mark the bridge connected. After that, Java can push a string through setMessage or
 * invoke window.<name>.<func>(args) through call. call refuses while not connected, and close
 * clears the flag, which RichWebView.load does before every load. Arguments become JavaScript
 * literals through toJSValue and are assembled by buildJavascriptCall.
 */
package com.pelvorio.comm.ui.webview;

import android.webkit.JavascriptInterface;

import java.util.Locale;

import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.utils.Api;

public abstract class BaseJSInterface {
	
	protected RichWebView webView = null;	
	String onMessageFunction = "";
	protected String name;
	private boolean is_connected = false;
	
	public BaseJSInterface(String name, RichWebView webView) {		
		this.name = name;
		this.webView = webView;
	}
	
	public void setConnected(boolean connected){
		is_connected = connected;
	}
	
	public boolean isConnected(){
		return is_connected;
	}
	
	protected int getHostReviseID(){
		return 0;
	};
	
	@JavascriptInterface
	public abstract void alert(String title);
	
	@JavascriptInterface
	public void ok(String onMessageFun, boolean ret) {
		this.onMessageFunction = onMessageFun;
		setConnected(true);
	}

	public void setMessage(String message) {
		// With no callback registered yet, messages are dropped silently.
		if (onMessageFunction == null || onMessageFunction.isEmpty())
			return;		
			
		// The message is embedded in a single-quoted JavaScript string, which is why quotes are
		// escaped first.
		message = Api.formatJsonString(message, "'");
		final String script = String.format("javascript:%s('%s');", onMessageFunction, message);
		
		webView.loadUrl(script);
	}
	
	public void onResume(){	}
	public void close(){
		is_connected = false;
	}
	/**
	 * Returns true only when the bridge has a name and is connected. The script hands the page's
	 * backup function a string naming this bridge's onBackOnRoot().
	 */
	public boolean back(){
		if(name == null)
			return false;
		
		if(!isConnected())
			return false;
		
		webView.loadUrl(String.format("javascript:if(backup){backup('window.%s.onBackOnRoot()');}", name));
		
		return true;
	}
	
	/**
	 * Converts a Java value into JavaScript source. Integer 5 gives 5, and Double 1.5 gives
	 * 1.500000 (Locale.US keeps the dot). Booleans become true or false. Strings are quoted and
	 * escaped, with backslashes doubled first so the backslashes added later are not doubled
	 * again. Any other type becomes its unquoted toString.
	 */
	String toJSValue(Object arg){
		String fmt = "";
		
		if(arg == null)
			return "null";
		
		if(arg instanceof Integer || arg instanceof Long)
			fmt = "%d";
		else if(arg instanceof String){
			fmt = "'%s'";
			arg = ((String)arg).replace("\\", "\\\\");
			arg = ((String)arg).replace("\'", "\\\'");
			arg = ((String)arg).replace("\n", "\\n");
			arg = ((String)arg).replace("\r", "\\r");
		}else if(arg instanceof Float || arg instanceof Double)
			fmt = "%f";
		else if(arg instanceof Boolean)
			return ((Boolean)arg)?"true":"false";
		
		return fmt.isEmpty()? arg.toString() : String.format(Locale.US, fmt, arg);
	}
	
	/**
	 * Each argument is converted and joined with ", "; an empty array gives "()".
	 */
	String buildJavascriptCall(String func, Object[] args){
		String js_args = "";
		if(args.length > 0){
			String[] s_arr = new String[args.length];
			for(int i = 0; i < s_arr.length; i++){
				s_arr[i] = toJSValue(args[i]);
			}
			js_args = Api.join(s_arr, ", ");
		}
		
		return String.format("javascript:window.%s.%s(%s);", name, func, js_args);
	}
	
	/**
	 * Returns true as soon as the script is posted to the main thread, before the JavaScript has
	 * run.
	 */
	public boolean call(final String func, final Object... params)
	{	
	 if(isConnected() == false)
	 {
	  NetApp.toast("Not Ready!");
	  return false;
	 }
	 
	 MainThread.run(this.webView.getContext(), new Runnable() {

		@Override
		public void run() {
			String script = buildJavascriptCall(func, params);
			
			webView.loadUrl(script);
			
		}
		 
	 });
	 
	 return true;
	}
}
