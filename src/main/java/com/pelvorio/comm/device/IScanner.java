/*
 * Single callback receiving a scanned barcode string and returning a boolean.
 */
package com.pelvorio.comm.device;

public interface IScanner
{
	boolean onScanned(String barcode);
}
