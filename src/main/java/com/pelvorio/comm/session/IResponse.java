package com.pelvorio.comm.session;

public interface IResponse {
	void onResponse(boolean isOK, Object[] objs);

	interface IHook {
		/**
		 * Receives the result objects and returns the array to use in their place.
		 */
		Object[] onHook(Object[] objs);
	}
}
