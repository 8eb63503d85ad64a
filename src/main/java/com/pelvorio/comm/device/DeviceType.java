/*
 * Integer constants distinguishing printer, scanner and keyboard device kinds.
 */
package com.pelvorio.comm.device;

public class DeviceType
{
	public static final int PRINTER = 1;
	public static final int SCANNER = 2;
	public static final int KEYBOARD = 3;
}
