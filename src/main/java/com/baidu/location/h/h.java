/*
 * Runs one HTTPS POST on its own thread: the constructor captures the owner object b and the
 * target address a_3, and run() sends the entries of b.k_2 as a form body to that address. The
 * result is written back into b. On a 200 reply, j_2 holds the decoded body and b.a(true) is
 * called. Any other status, or any exception, leaves j_2 null and calls b.a(false). The connect
 * and read timeouts come from a.b and a.c.
 */
package com.baidu.location.h;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

class h extends Thread
{
  final e b;
  final String a_3;

  h(e parame, String paramString)
  {
    this.b = parame;
    this.a_3 = paramString;
  }

  // Posts the request parameters form-encoded and stores the (optionally gzipped) response body.
  @Override
  public void run()
  {
    this.b.a();
    e.access$4600(this.b);
    // h_2 is set here and then read back as the URL below, so this run always requests the string
    // passed to the constructor.
    this.b.h_2 = this.a_3;
    HttpsURLConnection connection = null;
    try
    {
      StringBuffer buffer = new StringBuffer();
      URL url = new URL(this.b.h_2);
      connection = (HttpsURLConnection) url.openConnection();
      // Redirects are not followed, so a 3xx reply lands in the non-200 branch and is reported as
      // a failure.
      connection.setInstanceFollowRedirects(false);
      connection.setDoOutput(true);
      connection.setDoInput(true);
      connection.setConnectTimeout(a.b);
      connection.setReadTimeout(a.c);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
      connection.setRequestProperty("Accept-Encoding", "gzip");
      connection.connect();
      // For a map {x=1, y=2} the loop builds "x=1&y=2&" and the trailing '&' is removed below,
      // giving "x=1&y=2"; an empty map leaves an empty body, and the length check skips the
      // delete.
      for (Map.Entry<String, Object> entry : this.b.k_2.entrySet())
      {
        buffer.append(entry.getKey());
        buffer.append("=");
        buffer.append(entry.getValue());
        buffer.append("&");
      }
      if (buffer.length() > 0)
      {
        buffer.deleteCharAt(buffer.length() - 1);
      }
      // getBytes() uses the platform default charset, which on Android is UTF-8 and so matches the
      // declared content type.
      connection.getOutputStream().write(buffer.toString().getBytes());
      connection.getOutputStream().flush();
      connection.getOutputStream().close();
      if (connection.getResponseCode() == 200)
      {
        InputStream inputStream = connection.getInputStream();
        String contentEncoding = connection.getContentEncoding();
        // Matching with contains rather than equals still detects gzip when the header lists it
        // among other tokens; with no header the raw stream is read.
        if (contentEncoding != null && contentEncoding.contains("gzip"))
        {
          inputStream = new GZIPInputStream(new BufferedInputStream(inputStream));
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] bytes = new byte[1024];
        while (true)
        {
          int read = inputStream.read(bytes);
          if (read == -1)
          {
            break;
          }
          stream.write(bytes, 0, read);
        }
        inputStream.close();
        stream.close();
        // Each branch assigns j_2 before calling b.a, so the stored body or null is in place when
        // that call runs.
        this.b.j_2 = new String(stream.toByteArray(), "utf-8");
        this.b.a(true);
      }
      else
      {
        this.b.j_2 = null;
        this.b.a(false);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      Log.i(a.a, "https NetworkCommunicationException!");
      this.b.j_2 = null;
      this.b.a(false);
    }
    finally
    {
      // connection is still null if building the URL or opening the connection throws, hence the
      // check.
      if (connection != null)
      {
        connection.disconnect();
      }
    }
  }
}
