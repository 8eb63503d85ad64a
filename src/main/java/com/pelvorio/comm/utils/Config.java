/*
 * Server host and port, with SERVER_PORT joining them as host:port for building URLs.
 */
package com.pelvorio.comm.utils;

public class Config {
    public static final String SERVER = "www.server.example";
    public static final int PORT = 90;
    public static final String SERVER_PORT = String.format("%s:%d", SERVER, PORT);
}
