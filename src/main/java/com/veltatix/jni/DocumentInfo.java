/*
 * Build and revision ids for a document, both -1 by default.
 */
package com.veltatix.jni;

public class DocumentInfo {
	public int app_build_id = -1;
	public int rev_id = -1;
}
