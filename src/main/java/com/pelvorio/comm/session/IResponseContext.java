package com.pelvorio.comm.session;

import android.content.Context;

/**
 * A response callback that also supplies the Context it is tied to.
 */
public interface IResponseContext extends IResponse {
	Context getContext();
}
