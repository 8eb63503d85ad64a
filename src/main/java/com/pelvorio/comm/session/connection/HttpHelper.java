/*
 * Wraps blocking and asynchronous HTTP calls using three stacks: the Apache HttpClient for form
 * GET/POST requests, HttpURLConnection for file downloads, streamed downloads and multipart
 * uploads, and OkHttp for asynchronous body uploads. The string-array and JSON helpers turn
 * key/value input into NameValuePair lists, which http_get_response sends as a form POST, or as a
 * GET when the list is null. Many methods catch I/O errors, print the stack trace and return null,
 * so callers must check for null rather than rely on exceptions. The blocking methods do network
 * I/O and must run off the Android main thread.
 */
package com.pelvorio.comm.session.connection;

import android.os.NetworkOnMainThreadException;
import android.util.Log;

import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IProgress;
import com.pelvorio.comm.utils.Param;
import com.pelvorio.comm.utils.TimeLogger;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.zip.InflaterInputStream;
import java.util.zip.GZIPInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper{

    /**
     * Charset used both to decode upload responses and to encode form entities.
     */
    private static final String HTTP_CHARSET = "utf-8";
    private static final String CHARERT = "UTF-8";

    /**
     * Reads the whole stream as UTF-8 in 1024-char chunks. On a decoding or read error it returns
     * an empty string, so "" can mean either an empty body or a failure. The stream is not closed
     * here; the caller closes it.
     */
    private static String convertStreamToString(InputStream is) {
        char[] tmp = new char[1024];
        StringBuilder buf = new StringBuilder();
        try {
            Reader r = new InputStreamReader(is, HTTP_CHARSET);
            int i;
            while ((i = r.read(tmp, 0, tmp.length)) >= 0) {
                buf.append(tmp, 0, i);
            }
            return buf.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Pairs alternating entries as key then value, so {"a","1","b","2"} becomes [(a,1),(b,2)]. The
     * length must be even, because an odd length makes data[i + 1] index past the end. A null
     * array gives null, which later selects a GET instead of a POST.
     */
    private static List<NameValuePair> stringArray2List(String[] data){
        if(data == null)
            return null;
        List<NameValuePair> list_data = new ArrayList<NameValuePair>();
        for(int i = 0; i < data.length;i+=2){
            String key = data[i], value = data[i + 1];
            list_data.add(new BasicNameValuePair(key, value));
        }
        return list_data;
    }

    /**
     * Turns each top-level key of a JSON object into a name/value pair, in the order of the
     * object's key iterator. A key whose value getString rejects is skipped rather than failing
     * the whole conversion.
     */
    public static List<NameValuePair> parseQueryString(JSONObject params){
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        Iterator<String> keys = params.keys();
        while(keys.hasNext()){
            final String key = keys.next();
            final String f_value;

            try {
                f_value = params.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }

            // The anonymous pair captures the final key and value, so each entry keeps its own
            // values after the loop advances.
            list.add(new NameValuePair(){

                @Override
                public String getValue() {
                    return f_value;
                }

                @Override
                public String getName() {
                    return key;
                }
            });
        }
        return list;
    }

    /**
     * Returns null when the text is not a JSON object, and a null list makes http_get_response
     * send a GET.
     */
    public static List<NameValuePair> parseQueryString(String params){
        try {
            return parseQueryString(new JSONObject(params));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Downloads url to dst and reports progress to pg, or logs percentages through a TimeLogger
     * when pg is null. Returns null when no content length is given, an existing dst cannot be
     * deleted, the copy fails, or the byte count differs from the announced length. Errors while
     * opening the connection propagate as exceptions.
     */
    public static File getFileFromServer(String url, String dst, IProgress pg) throws Exception{
        URL u = new URL(url);
        HttpURLConnection con = (HttpURLConnection) u.openConnection();
        con.setConnectTimeout(5 * 1000);
        // A negative length means the server sent no Content-Length. The method gives up here
        // because both the progress maximum and the final completeness check depend on it.
        int nLength = con.getContentLength();
        if (nLength < 0) {
            con.disconnect();
            return null;
        }
        if(pg != null)
            pg.setMax(nLength);
        InputStream is = con.getInputStream();

        int nBytes = 0;
        File ret = new File(dst);

        if (ret.exists()) {
            if (!ret.delete()) {
                is.close();
                con.disconnect();
                return null;
            }
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(ret);
            BufferedInputStream bis = new BufferedInputStream(is);
            byte[] buffer = new byte[1024];
            int len;
            // The logger is created only when there is no progress listener, and the loop branches
            // on the same test, so it is never used while null. With 512 of 2048 bytes read, the
            // log text is "25.0%, 512/2048".
            TimeLogger logger = pg == null ? new TimeLogger(1000) : null;
            while ((len = bis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                nBytes += len;
                if(pg != null)
                    pg.setProgress(nBytes);
                else
                    logger.app_log(String.format("%.1f%%, %d/%d", (float)nBytes*100/nLength, nBytes, nLength));
            }
            fos.close();
            bis.close();
            is.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A stream that ends early leaves nBytes below nLength, and the call then reports failure
        // even though the partial file stays on disk.
        if (nBytes != nLength)
            return null;
        return ret;
    }

    /**
     * Sends a form POST when params is non-null and a plain GET otherwise, copying each header
     * onto the request. A fresh DefaultHttpClient is built for each call. Protocol, DNS and other
     * I/O failures return null.
     */
    private static HttpResponse http_get_response(String url, List<NameValuePair> headers,
                                                  List<NameValuePair> params){
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpResponse response;
            if (params != null) {
                HttpPost httpPost = new HttpPost(url);
                if(headers != null)
                    for(NameValuePair header : headers)
                        httpPost.setHeader(header.getName(), header.getValue());
                if(params != null)
                    httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP_CHARSET));
                response = httpClient.execute(httpPost);
            } else {
                HttpGet httpGet = new HttpGet(url);
                if(headers != null)
                    for(NameValuePair header : headers)
                        httpGet.setHeader(header.getName(), header.getValue());
                response = httpClient.execute(httpGet);
            }
            return response;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the body decoded by EntityUtils only for status 200. Any other status, a failed
     * request or a body read error yields null.
     */
    public static String http_request(String url, List<NameValuePair> headers, List<NameValuePair> params){
        HttpResponse response = http_get_response(url, headers, params);
        if(response == null){
            Log.e("HttpConnection", params != null ? "http_post_response log failed!" :
                    "http_get_response failed!");
            return null;
        }
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            String result = null;
            try {
                result = EntityUtils.toString(response.getEntity());
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }
        return null;
    }

    /**
     * Sends the cookie as "Cookie: session=<cookie>", so cookie must be the bare session value.
     * With no headers an empty list is created so the cookie header can still be added.
     */
    public static String http_request(String url, String[] headers, String[] params, String cookie){
        List<NameValuePair> list_headers = stringArray2List(headers);
        if(list_headers == null)
            list_headers = new ArrayList<NameValuePair>();
        if(!Api.isNullOrEmpty(cookie))
            list_headers.add(new BasicNameValuePair("Cookie", String.format("session=%s", cookie)));
        return http_request(url, list_headers, stringArray2List(params));
    }

    /**
     * Unlike the cookie overload, null headers stay null and no header is sent.
     */
    public static String http_request(String url, String[] headers, String[] params){
        return http_request(url, stringArray2List(headers),
                stringArray2List(params));
    }

    /**
     * Returns the raw body bytes for any status, stores the status in res_code, and stores the
     * first Content-Encoding value (matched case-insensitively) in headers_cache, leaving
     * decompression to the caller. res_code must be non-null, and headers_cache must be too
     * whenever the server sends that header. When the header is absent, headers_cache is left
     * untouched.
     */
    public static byte[] http_request_data(String url, List<NameValuePair> headers,
                                           List<NameValuePair> params, Param<Integer> res_code, Param<String> headers_cache){
        HttpResponse response = http_get_response(url, headers, params);
        if(response == null)
            return null;
        Header[] allHeaders = response.getAllHeaders();
        for (int i = 0; i < allHeaders.length; i++) {
            Header header = allHeaders[i];
            if (header.getName().equalsIgnoreCase("content-encoding")) {
                headers_cache.set(header.getValue());
                break;
            }
        }
        try {
            HttpEntity entity = response.getEntity();
            res_code.set(response.getStatusLine().getStatusCode());
            return EntityUtils.toByteArray(entity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uploads a file asynchronously as the raw request body, defaulting the MIME type to
     * application/octet-stream when none is given.
     */
    public static void http_upload(String url,
                                   File file,
                                   String type_mime,
                                   String cookie,
                                   final IResponse callback){
        http_upload_body(url,
                RequestBody.create(MediaType.parse(Api.isNullOrEmpty(type_mime) ? "application/octet-stream":type_mime), file),
                cookie,
                callback);
    }

    /**
     * Works like the file overload, but uses an in-memory byte array as the body.
     */
    public static void http_upload(String url,
                                   byte[] data,
                                   String type_mime,
                                   String cookie,
                                   final IResponse callback){
        http_upload_body(url,
                RequestBody.create(MediaType.parse(Api.isNullOrEmpty(type_mime) ? "application/octet-stream":type_mime), data),
                cookie,
                callback);
    }

    /**
     * Posts body with OkHttp and returns at once; the result arrives later on an OkHttp worker
     * thread, not the caller's thread. The cookie is sent verbatim as the Cookie header, unlike
     * http_request, which prefixes session=.
     */
    public static void http_upload_body(String url, RequestBody body, String cookie,
                                        final IResponse callback){
        OkHttpClient client = new OkHttpClient();
        Request.Builder requestBuilder = new Request.Builder();

        requestBuilder.url(url).post(body);
        if(!Api.isNullOrEmpty(cookie))
            requestBuilder.header("Cookie", cookie);

        Request request = requestBuilder.build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // On a 2xx response the callback gets true with {body text, status message}.
                // Otherwise it gets false with {status message} on HTTP errors, or with {exception
                // message} on network failure.
                if (response.isSuccessful()) {
                    final String resp = response.body().string();
                    String responseHeader = response.message();
                    callback.onResponse(true, new Object[]{resp, responseHeader});
                } else {
                    String responseHeader = response.message();
                    response.close();
                    callback.onResponse(false, new Object[]{responseHeader});
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResponse(false, new Object[]{e.getMessage()});
            }
        });
    }

    /**
     * Opens a GET and returns the body stream, wrapped in a GZIP or Inflater decoder when the
     * server reports that Content-Encoding, so callers read decompressed bytes. The content type
     * is stored in type_mime before the length check, so it can be set even when null is returned.
     * The caller owns the returned stream and must close it.
     */
    public static InputStream http_download(String url, String cookie, Param<String> type_mime) throws NetworkOnMainThreadException{
        try {
            URL u = new URL(url);
            HttpURLConnection con = (HttpURLConnection) u.openConnection();
            con.setConnectTimeout(5 * 1000);
            con.setRequestMethod("GET");
            con.setRequestProperty("Accept-Encoding", "gzip, deflate");
            con.setRequestProperty("Accept-Charset", "UTF-8");
            con.setRequestProperty("ContentType", "UTF-8");
            con.setRequestProperty("Content-type", "application/x-www-form-urlencoded;charset=UTF-8");
            if (!Api.isNullOrEmpty(cookie))
                con.setRequestProperty("Cookie", cookie);
            con.connect();

            String encoding = con.getContentEncoding();
            if(type_mime != null)
                type_mime.set(con.getContentType());
            int nLength = con.getContentLength();
            if (nLength < 0) {
                con.disconnect();
                return null;
            }

            InputStream is = con.getInputStream();
            // Any encoding other than gzip or deflate falls through, and the stream is returned
            // undecoded.
            if(encoding != null){
                if(encoding.equals("gzip"))
                    return new GZIPInputStream(is);
                else if(encoding.equals("deflate"))
                    return new InflaterInputStream(is);
            }
            return is;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends file as a single multipart/form-data field named "file" and blocks until the response
     * arrives; it returns the body only for HTTP 200, else null. With boundary B the body is
     * "--B", CRLF, the disposition and content-type lines, a blank line, the file bytes, CRLF,
     * then "--B--" and CRLF. A null file sends only the closing boundary.
     */
    private static String http_upload(String url, File file, String filename, IProgress pg) throws IOException{
        String end = "\r\n";
        String twoHyphens = "--";
        // A random UUID makes it unlikely that the boundary text appears inside the file bytes.
        String boundary = UUID.randomUUID().toString();
        String charert = CHARERT;
        URL uurl = new URL(url);
        HttpURLConnection con = (HttpURLConnection) uurl.openConnection();
        con.setReadTimeout(5 * 1000);
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setUseCaches(false);
        con.setRequestMethod("POST");
        con.setRequestProperty("session", "keep-alive");
        con.setRequestProperty("Charsert", charert);
        con.setRequestProperty("Content-Type", "multipart/form-data;"+ "boundary=" + boundary);
        DataOutputStream ds = new DataOutputStream(con.getOutputStream());
        if(file != null){
            long nLength = file.length();
            StringBuilder sb = new StringBuilder();
            sb.append(twoHyphens)
                    .append(boundary)
                    .append(end);
            String file_prop = String.format("Content-Disposition: form-data;name=\"file\";filename=\"%s\"", filename) + end;
            sb.append(file_prop)
                    .append("Content-Type: application/octet-stream; charset=")
                    .append(charert)
                    .append(end)
                    .append(end);
            ds.write(sb.toString().getBytes());
            byte[] buf = new byte[1024];
            int len;
            long transferred = 0;
            if(pg != null)
                pg.setMax((int)nLength);
            InputStream is = new FileInputStream(file);
            try {
                while((len = is.read(buf)) != -1){
                    ds.write(buf, 0, len);
                    transferred += len;
                    // stop uploading when the progress listener declines
                    if(pg != null){
                        // After a decline, the closing boundary is still written, so the server
                        // receives a well-formed request carrying only the bytes sent so far.
                        if(!pg.setProgress((int)transferred)){
                            break;
                        }
                    }
                }
            } finally {
                is.close();
            }
            ds.write(end.getBytes());
        }
        ds.write((twoHyphens + boundary + twoHyphens + end).getBytes());
        ds.flush();

        // getResponseCode completes the request and waits for the server, so the body must be
        // fully written and flushed before this point.
        int responseCode = con.getResponseCode();
        String result = null;
        if(responseCode == HttpURLConnection.HTTP_OK){
            InputStream is = con.getInputStream();
            result = convertStreamToString(is);
            is.close();
        }
        ds.close();
        con.disconnect();
        return result;
    }
}
