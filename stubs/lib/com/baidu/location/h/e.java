// Stand-in for a class of the Baidu location SDK (com.baidu.location.h.e; the SDK is not served by
// any registry), with only the members that h.java, a decompiled piece of the SDK kept in the
// tree, uses: a request that h posts. A subclass fills the form fields in a() and takes the
// outcome in a(boolean); h stores the URL in h_2 and the answer's body in j_2.
package com.baidu.location.h;

import java.util.HashMap;
import java.util.Map;

abstract class e {

	/** URL the request goes to. */
	String h_2;
	/** Body of the answer, null after a failure. */
	String j_2;
	/** Form fields of the request. */
	Map<String, Object> k_2 = new HashMap<String, Object>();

	/** Prepares the request (fills k_2) before it is sent. */
	abstract void a();

	/** Takes the outcome: true with the body in j_2. */
	abstract void a(boolean ok);

	/**
	 * A compiler-made accessor in the decompiled code; what it gave access to is not in the tree, so
	 * it does nothing.
	 */
	static void access$4600(e request) {
	}
}
