/*
 * Sends HTTP requests through HttpHelper to the server in a ServerInfo, turning relative paths
 * into full URLs. Without a handler the request runs on the calling thread and returns the
 * response string. With a handler it runs on a new thread, and the result is posted back through a
 * Handler made on the calling thread.
 */
package com.pelvorio.comm.session.connection;

import android.content.Context;
import android.os.Handler;

import com.pelvorio.comm.app.ServerInfo;
import com.pelvorio.comm.utils.IHandler;

import java.util.List;

import org.apache.http.NameValuePair;

public class HttpConnection {
    public ServerInfo serverInfo;

    public HttpConnection( ServerInfo server ) {
        serverInfo = server;
    }

    public String getFullUrl( String path ){
        return serverInfo.getAbsoluteUrl( path );
    }

    private String http_request(final String path,final  List<NameValuePair> headers, final List<NameValuePair> params){
       // Paths starting with http, which includes https, are taken as full URLs; all others are
       // resolved through ServerInfo.
       String url =  path.startsWith( "http" ) ?path : getFullUrl( path );

        return HttpHelper.http_request(  url, headers,params );
    }

    public String http_request( final String url,final List<NameValuePair> headers_, final List<NameValuePair> params_,final IHandler handler,Context context ){
        if( handler==null ) return http_request(  url, headers_,params_ );
        //异步请求，结果通过handler在当前线程回调
        final  Handler hdl = new Handler();
        new Thread(new Runnable(){
            @Override public void run() {
                final String strResult = http_request( url, headers_,params_ );
                hdl.post( new Runnable(){
                    @Override public void run() {
                        // A null response is reported through onFailed with a null argument.
                        if( strResult != null ) handler.onResult(strResult);
                        else handler.onFailed(null);
                    }});
            }}).start();
        // This form returns null at once; the result arrives only through the handler.
        return null;            
    }
}
