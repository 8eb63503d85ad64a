/*
 * JNI bridge to a native library loaded once when the class initializes; its calls unzip, start
 * and stop a local server on a port, evaluate scripts, and save, load and clear documents. A load
 * failure is only logged, so the class still loads but its native calls then fail at runtime.
 * getDocumentInfo2 turns the native call's raw bytes into a DocumentInfo.
 */
package com.veltatix.jni;

import com.pelvorio.comm.service.Log;

public class ServerProxy{
	static {
		try{
			// Catching Throwable is needed because a missing library throws UnsatisfiedLinkError,
			// which is an Error and not an Exception.
			System.loadLibrary("ServerProxy");
		}catch(Throwable e){
			Log.e("load lib failed!");
		}
	}
	
	public static native int unzip(String zipFile, String dstPath);
	
	public static final int PROXY_PORT_WEIKE = 5591;
	public static final int PROXY_PORT_WEISHANG = 5592;
	public static final int PROXY_PORT_WEIKEADMIN = 5593;
	public static final int PROXY_PORT_KITCHEN = 5594;
	public static final int PROXY_PORT_BARCOUNTER = 5595;
	public static final int PROXY_PORT_MBSERVER = 5596;
	public static final int PROXY_PORT_WAGESSHEET = 5597;	
	public static final int PROXY_PORT_WAGESCARD = 5598;
	public static native int start(int nPort,String strRoot);
	public static native int stop(int port);
	
	public static native int testServerSpeed(String url);
	
	private static native boolean saveDocument(java.lang.String name, byte[] zipData, java.lang.String appName, int appBuildId);
	
	public static native String eval(String script,java.lang.Object o);
	
	public static native boolean clearDocument(String root);
	
	public static native String getServer();
	public static native String getLog();
	public static native String getServerEx(String postData,int port);
	public static native String getServerEx2(String postData,int port,String strUrl);
	public static native byte[] loadDocumentFromFile(String szFileName, String szType);
	
	private static native byte[] getDocumentInfo(java.lang.String appname);
	
	static private int bytesToInt(byte[] bytes, int offset) {
		int value;
		// Reads four bytes little-endian. Example: bytes 01 00 00 00 give 1.
		value = (int) ((bytes[offset] & 0xFF)
				| ((bytes[offset + 1] & 0xFF) << 8)
				| ((bytes[offset + 2] & 0xFF) << 16)
				| ((bytes[offset + 3] & 0xFF) << 24));
		return value;
	}
	
	public static DocumentInfo getDocumentInfo2(java.lang.String appname) {
		DocumentInfo info = new DocumentInfo();
		byte[] b = getDocumentInfo(appname);
		if (b == null) {
			info.rev_id = -1;
			info.app_build_id = -1;
		} else {
			// The last four bytes choose the layout. A value of 0 or more is the revision id
			// alone, with build id 0. A value of -1 means the first eight bytes hold the build id
			// and then the revision id. Any other negative value returns null.
			int rev_id = bytesToInt(b, b.length - 4);
			if (rev_id >= 0) {
				info.rev_id = rev_id;
				info.app_build_id = 0;
			} else if (rev_id == -1) {
				info.app_build_id = bytesToInt(b, 0);
				info.rev_id = bytesToInt(b, 4);
			}
			else
				return null;
		}
		return info;
	}
	
	
	public static native boolean saveDocument2(java.lang.String name, byte[] zipData, java.lang.String appName, int appBuildId, int mul);
	
}
