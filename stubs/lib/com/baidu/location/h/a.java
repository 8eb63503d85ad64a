// Stand-in for a class of the Baidu location SDK (com.baidu.location.h.a; the SDK is not served by
// any registry), with only the members that h.java uses: its log tag and timeouts.
package com.baidu.location.h;

class a {

	/** Log tag. */
	static String a = "baidu_location";
	/** Connect timeout, in milliseconds. */
	static int b = 12000;
	/** Read timeout, in milliseconds. */
	static int c = 12000;
}
