package com.pelvorio.comm.app;

import java.net.URI;
import java.util.Locale;

/**
 * Where a session connects: host, port, SSL, path, and the session id sent as cookie.
 */
public class ServerInfo {
    public String server;
    public int port;
    public boolean is_ssl;
    public String path;
    public String session_id;
    public boolean is_local_server;

    /**
     * wss and https mean SSL. A URI without port takes 443 with SSL, else 80.
     */
    public void loadByUri(URI uri) {
        String scheme = uri.getScheme();
        server = uri.getHost();
        is_ssl = scheme != null && (scheme.equalsIgnoreCase("wss") || scheme.equalsIgnoreCase("https"));
        port = uri.getPort() > 0 ? uri.getPort() : (is_ssl ? 443 : 80);
        path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null)
            path += "?" + uri.getRawQuery();
    }

    /**
     * "host:port", with a trailing "s" for SSL, e.g. "server.example:8090s".
     */
    public void loadByString(String text) {
        is_ssl = text.endsWith("s");
        if (is_ssl)
            text = text.substring(0, text.length() - 1);
        int i = text.lastIndexOf(':');
        server = text.substring(0, i);
        port = Integer.parseInt(text.substring(i + 1));
    }

    /**
     * A path that is already a full http(s) address is returned as it is.
     */
    public String getAbsoluteUrl(String path) {
        if (path.startsWith("http"))
            return path;
        return String.format(Locale.US, "%s://%s:%d%s", is_ssl ? "https" : "http", server, port, path);
    }
}
