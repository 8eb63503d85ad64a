package com.pelvorio.comm.datasource;

import android.content.Context;

/**
 * Receives a check-in result: status, code, message, revision and fragments.
 */
public interface IPostWaitor {
    void onResponse(boolean successed, int result, String errmsg, int rev_id, Fragments nodes);
    Context getContext();
}
